package settings;

/**
 * Device setting; mirrors a row of the DeviceSettings table.
 */
public class beSetting {
    public String Key;
    public String Value;
    public String Value1;
    public String Value2;
    public String UpdatedOn;

    /**
     * Leaves every field null; only Key and Value are set by the other constructor.
     */
    public beSetting() {
    }

    public beSetting(String key, String value) {
        Key = key;
        Value = value;
    }
}
