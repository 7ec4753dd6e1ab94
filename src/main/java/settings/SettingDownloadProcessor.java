/*
 * Applies downloaded device settings to the running app after a settings sync. The three-argument
 * AfterDownload first restarts the serial port service when the stored SERIAL_PORTS setting has a
 * new UpdatedOn. It then copies a non-empty REPORTURL into the registry, default shared
 * preferences and coreAppInfo.RESTURL, and forwards the callback to the command processor. Finally
 * it reads the ignition-from-battery flag into LocationService settings and preferences. All steps
 * run in that order inside one try, so an exception stops every later step. The two-argument
 * overload does nothing.
 */
package settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import android_serialport_api.SerialPortService;

import general.ICoreSync;
import general.Registry;

import gps.LocationService;

public class SettingDownloadProcessor implements ICoreSync {

    @Override
    public void AfterDownload(int pSettingItemID, boolean pIsMoreData) {
    }

    @Override
    public void AfterDownload(int pSettingForDevice, int pPri_Key, boolean pData) {
        try {
            SerialPortService serialPortService = SerialPortService.GetInstance();
            if (serialPortService != null) {
                daSettings daS = new daSettings();
                beSetting setting = daS.GetDeviceSetting("SERIAL_PORTS");
                if (setting != null) {
                    // No restart when the service has no stored timestamp yet or the setting is unchanged.
                    if (serialPortService.SettingUpdatedOn != null && !serialPortService.SettingUpdatedOn.equals(setting.UpdatedOn)) {
                        // Restart serial ports module
                        serialPortService.Restart();
                    }
                }
            }

            // RestURL
            daSettings daS = new daSettings();
            Registry registry = Registry.GetInstance();
            beSetting setting = daS.GetDeviceSetting("REPORTURL");
            if (setting != null) {
                // An empty value is skipped, so a blank download leaves the current URL in place.
                if (!setting.Value.equals("")) {
                    registry.SetAttribute("reportURL", setting.Value);

                    // The registry instance serves as the Context for default preferences, so the
                    // URL is persisted as well as held in memory.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(registry);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("reportURL", setting.Value);
                    editor.apply();

                    registry.coreAppInfo.RESTURL = setting.Value;
                }
            }

            // The command processor is called before the ignition setting is read, and only when
            // both coreAppInfo and its CommandProcessor are set.
            if (Registry.GetInstance().coreAppInfo != null && Registry.GetInstance().coreAppInfo.CommandProcessor != null) {
                Registry.GetInstance().coreAppInfo.CommandProcessor.AfterDownload_Settings(pSettingForDevice, pPri_Key, pData);
            }

            // Locations
            setting = daS.GetDeviceSetting("IGNITION_FROM_BATERY_CONNECTION");
            if (setting != null) {
                if (!setting.Value.equals("")) {
                    // Only "1" means true; any other non-empty value, such as "0" or "yes", sets
                    // false.
                    LocationService.Settings.IgnitionFromBatteryConnection = setting.Value.equals("1") ? true : false;

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(registry);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("pref_IgnitionFromBatteryConnection", LocationService.Settings.IgnitionFromBatteryConnection);
                    editor.apply();
                }
            }
        } catch (Exception ex) {
            // Failures are only printed, and nothing is reported back to the caller.
            ex.printStackTrace();
        }
    }
}
