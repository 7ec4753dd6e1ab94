package ecm;

import exceptions.ExceptionManager;

import org.json.JSONObject;

/**
 * The reader selected in the OBD_DEVICES setting (the entry with IsSelected = 1) and the processor
 * for its type.
 */
public class ECMReaderInfo {

    public enumReaderType ReaderType = enumReaderType.UNDEFINED;
    public ICoreECMProcessor ECMProcessor;
    /** Bluetooth address (upper case) or Wi-Fi Direct peer address of the reader. */
    public String DeviceID = "";
    /** Reader name; the SSID for Wi-Fi readers. */
    public String Name = "";
    /** Wi-Fi key or Wi-Fi Direct WPS pin. */
    public String Passphrase = "";

    /** No reader selected. */
    public ECMReaderInfo() {
    }

    public ECMReaderInfo(JSONObject obdDevice) {
        try {
            // A missing DeviceTypeID is read as 0.
            ReaderType = enumReaderType.fromInteger(obdDevice.optInt("DeviceTypeID", 0));
            // Stored upper case whatever case the setting holds, so address comparisons do not
            // depend on it.
            DeviceID = obdDevice.optString("DeviceID", "").toUpperCase();
            Name = obdDevice.optString("Name", "");
            Passphrase = obdDevice.optString("Passphrase", "");

            // A reader type whose processor class is not in the program gets no processor.
            String processorClass = ReaderType.ProcessorClass();
            if (!processorClass.equals("")) {
                // Built by reflection, so the processor class needs a no-argument constructor.
                ECMProcessor = (ICoreECMProcessor) Class.forName(processorClass).getDeclaredConstructor().newInstance();
            }
        } catch (ClassNotFoundException ex) {
            // A missing class only leaves no processor and is not published.
            ECMProcessor = null;
        } catch (Exception ex) {
            // Other failures are published; fields set before the failure keep their values.
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ECMReaderInfo", false);
        }
    }
}
