package general;

/**
 * Application setting kept in the Registry session under its SettingId.
 */
public class CoreAppSetting {
    /**
     * SettingId is the lookup key; the value fields start null.
     */
    public String SettingId;
    public String SettingValue;
    public String SettingValue1;
    public String GroupName;
    public boolean Uploaded;
}
