/*
 * Holds the application's built-in configuration as public fields and exposes them through the
 * ICoreAppInfo getters. ApplySettings copies identity values into the Registry singleton and the
 * default SharedPreferences. For each runtime setting it then either reads the stored preference
 * or writes the default back, and pushes the result into static fields on
 * LocationService.Settings, LogPublisher and SyncAgent. All preference writes share one editor,
 * applied once, before the command processor is looked up. The fields are public and non-final, so
 * an override reaches the Registry and preferences only if it is made before ApplySettings runs.
 */
package general;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import gps.LocationService;

import log.LogPublisher;

import settings.beSetting;
import settings.daSettings;

import synchronization.SyncAgent;

public class CoreAppInfo implements ICoreAppInfo {
    public String NAMESPACE = "MOBILESYNC";
    public String WSURL = "http://ws.example/";
    public String RESTURL = "https://api.example/mobilesync/";
    public int APPLICATIONID = 45;
    /**
     * The class name is stored under "DBConstructor" in both the Registry and preferences.
     */
    public String DATABASE_CLASS = "dataaccess.DataBaseHelper";
    /**
     * Stored under the key "passPhrase", while initVector below is stored under "plainText", not
     * under its own name.
     */
    public String passPhrase = "CHANGE_ME_16CHAR";
    public String initVector = "CHANGE_ME_IV_16B";
    /**
     * While this stays empty, ApplySettings skips the module lookup and CommandProcessor stays
     * null.
     */
    public String APPLICATION_COMMAND_CLASS = "";
    public boolean DEFAULT_TRACKING_STARTED = true;
    public boolean DEFAULT_TRACKING_ONLOGOUT = true;
    public boolean DEFAULT_TRACKING_SAVE = true;
    public boolean DEFAULT_SYNC_STARTED = true;
    public int DEFAULT_SYNC_FREQUENCY = 180000; //1000 * 60 * 3
    /**
     * Used only when no "pref_serverIP" preference exists yet; the ServerIP() getter still returns
     * this value even after a stored one has been loaded.
     */
    public String DEFAULT_SERVERIP = "203.0.113.10";
    public int DEFAULT_SERVERPORT = 10525;
    public boolean ENABLED_PUSH_NOTIFICATIONS = true;
    public String NFC_DOMAIN = "tracking.solutions.framework";
    public boolean USE_IOIO = false;
    public boolean ENABLED_SERIAL_PORT = false;
    public String SERIALPORT_CLASS = "";
    public boolean ENABLED_ECM_READER = false;
    public boolean ENABLED_ECM_READER_LOG = false;
    public boolean ENABLED_VIDEO = false;
    public boolean ENABLED_LINKTOUNIT_LIST = false;
    public boolean ENABLED_SPEAKER = false;
    public boolean LOCATION_SERVICE_MUSTBE_ON = false;
    public boolean LOCATION_BACKGROUND_ON = false;
    /**
     * Null until ApplySettings finds a Registry module named by APPLICATION_COMMAND_CLASS.
     */
    public CoreCommandProcessor CommandProcessor = null;
    public boolean ENABLED_ALWAYS_SCREEN_ON = false;
    public boolean START_ON_BOOT = false;
    public String STARTAR_ON_BOOT_CLASS = "";

    public void ApplySettings() {
        try {
            Registry mRegistry = Registry.GetInstance();
            SharedPreferences.Editor editor;
            // The Registry instance serves as the Context for the default preferences file.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mRegistry);
            editor = prefs.edit();

            //Application
            mRegistry.SetAttribute("passPhrase", passPhrase);
            editor.putString("passPhrase", passPhrase);
            mRegistry.SetAttribute("plainText", initVector);
            editor.putString("plainText", initVector);
            mRegistry.SetAttribute("DBConstructor", DATABASE_CLASS);
            editor.putString("DBConstructor", DATABASE_CLASS);
            mRegistry.SetAttribute("AppCommandClass", APPLICATION_COMMAND_CLASS);
            editor.putString("AppCommandClass", APPLICATION_COMMAND_CLASS);
            editor.putString("SerialPort_Class", SERIALPORT_CLASS);
            // ApplicationID and NFCDomain go only to the Registry, and SerialPort_Class above goes
            // only to preferences.
            mRegistry.SetAttribute("ApplicationID", APPLICATIONID);
            mRegistry.SetAttribute("NFCDomain", NFC_DOMAIN);

            //Settings
            LocationService.Settings.Default_Sync_Started = DEFAULT_SYNC_STARTED;
            // A stored preference always wins. Otherwise the default is written back, so later
            // runs and the settings screen find the key.
            if (prefs.contains("pref_serverIP"))
                LocationService.Settings.ServerIP = prefs.getString("pref_serverIP", DEFAULT_SERVERIP);
            else {
                editor.putString("pref_serverIP", DEFAULT_SERVERIP);
                LocationService.Settings.ServerIP = DEFAULT_SERVERIP;
            }
            // The port is kept as a string and parsed. For example, "10525" gives 10525. A
            // non-numeric value throws, and the outer catch then skips every later setting and the
            // pending editor.apply().
            if (prefs.contains("pref_serverPort"))
                LocationService.Settings.ServerPort = Integer.parseInt(prefs.getString("pref_serverPort", String.valueOf(DEFAULT_SERVERPORT)));
            else {
                editor.putString("pref_serverPort", String.valueOf(DEFAULT_SERVERPORT));
                LocationService.Settings.ServerPort = DEFAULT_SERVERPORT;
            }

            if (prefs.contains("pref_tracking_logout"))
                LocationService.Settings.TrackingOnLogout = prefs.getBoolean("pref_tracking_logout", DEFAULT_TRACKING_ONLOGOUT);
            else {
                editor.putBoolean("pref_tracking_logout", DEFAULT_TRACKING_ONLOGOUT);
                LocationService.Settings.TrackingOnLogout = DEFAULT_TRACKING_ONLOGOUT;
            }
            if (prefs.contains("pref_trackingSave"))
                LocationService.Settings.TrackingSave = prefs.getBoolean("pref_trackingSave", DEFAULT_TRACKING_SAVE);
            else {
                editor.putBoolean("pref_trackingSave", DEFAULT_TRACKING_SAVE);
                LocationService.Settings.TrackingSave = DEFAULT_TRACKING_SAVE;
            }
            // Only the key's presence is tested, not its value. This must come after the
            // "pref_tracking_logout" block, because the absent case copies the TrackingOnLogout
            // value resolved there.
            if (prefs.contains("LoggedIn"))
                LocationService.Settings.TrackingOn = DEFAULT_TRACKING_STARTED;
            else
                LocationService.Settings.TrackingOn = LocationService.Settings.TrackingOnLogout;

            // The current static value doubles as the default and is persisted when the key is
            // absent.
            if (prefs.contains("pref_showToast"))
                LogPublisher.showToast = prefs.getBoolean("pref_showToast", LogPublisher.showToast);
            else
                editor.putBoolean("pref_showToast", LogPublisher.showToast);

            // The default of 180000 is three minutes if read as milliseconds. It is stored as a
            // string and parsed like the port.
            if (prefs.contains("pref_freqSync"))
                SyncAgent.Frequency_Sync = Integer.parseInt(prefs.getString("pref_freqSync", String.valueOf(DEFAULT_SYNC_FREQUENCY)));
            else {
                editor.putString("pref_freqSync", String.valueOf(DEFAULT_SYNC_FREQUENCY));
                SyncAgent.Frequency_Sync = DEFAULT_SYNC_FREQUENCY;
            }

            // When no preference exists, the database device setting decides: the value "1" gives
            // true and any other non-null value gives false. A missing setting keeps the current
            // static value. The result is then saved, so the database is read only until the
            // preference exists.
            if (prefs.contains("pref_IgnitionFromBatteryConnection"))
                LocationService.Settings.IgnitionFromBatteryConnection = prefs.getBoolean("pref_IgnitionFromBatteryConnection", LocationService.Settings.IgnitionFromBatteryConnection);
            else {
                daSettings dbSettings = new daSettings();
                beSetting setting = dbSettings.GetDeviceSetting("IGNITION_FROM_BATERY_CONNECTION");
                if (setting != null && setting.Value != null)
                    LocationService.Settings.IgnitionFromBatteryConnection = setting.Value.equals("1");
                editor.putBoolean("pref_IgnitionFromBatteryConnection", LocationService.Settings.IgnitionFromBatteryConnection);
            }

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();

            if (!APPLICATION_COMMAND_CLASS.equals("")) {
                ICoreModule module = mRegistry.GetModule(APPLICATION_COMMAND_CLASS);
                // The cast needs the module to be a CoreCommandProcessor; any other type throws
                // and lands in the catch below.
                if (module != null)
                    CommandProcessor = (CoreCommandProcessor) module;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String GetNamespace() {
        return NAMESPACE;
    }

    @Override
    public String GetWSUrl() {
        return WSURL;
    }

    @Override
    public String GetDataBaseClass() {
        return DATABASE_CLASS;
    }

    @Override
    public String GetApplicationCommandClass() {
        return APPLICATION_COMMAND_CLASS;
    }

    @Override
    public String GetRestUrl() {
        return RESTURL;
    }

    @Override
    public void SetRestUrl(String url) {
        // An empty string leaves the current URL unchanged, and a null argument throws
        // NullPointerException.
        if (!url.equals(""))
            RESTURL = url;
    }

    @Override
    public int GetApplicationID() {
        return APPLICATIONID;
    }

    /**
     * Returns the built-in default, not the LocationService.Settings.TrackingOn value that
     * ApplySettings resolved.
     */
    @Override
    public boolean TrackingStarted() {
        return DEFAULT_TRACKING_STARTED;
    }

    @Override
    public boolean TrackingOnLogout() {
        return DEFAULT_TRACKING_ONLOGOUT;
    }

    @Override
    public boolean TrackingSave() {
        return DEFAULT_TRACKING_SAVE;
    }

    @Override
    public boolean SyncStarted() {
        return DEFAULT_SYNC_STARTED;
    }

    @Override
    public String ServerIP() {
        return DEFAULT_SERVERIP;
    }

    @Override
    public int ServerPort() {
        return DEFAULT_SERVERPORT;
    }

    @Override
    public boolean EnabledPushNotifications() {
        return ENABLED_PUSH_NOTIFICATIONS;
    }

    @Override
    public String GetNFCDomain() {
        return NFC_DOMAIN;
    }

    @Override
    public boolean UseIOIO() {
        return USE_IOIO;
    }

    @Override
    public boolean EnabledSerialPort() {
        return ENABLED_SERIAL_PORT;
    }

    @Override
    public String SerialPort_Class() {
        return SERIALPORT_CLASS;
    }

    @Override
    public boolean EnabledECMReader() {
        return ENABLED_ECM_READER;
    }

    @Override
    public boolean EnabledECMReaderLog() { return ENABLED_ECM_READER_LOG; }

    @Override
    public boolean EnabledVideo() {
        return ENABLED_VIDEO;
    }

    @Override
    public boolean EnabledLinkToUnitList() {
        return ENABLED_LINKTOUNIT_LIST;
    }

    @Override
    public boolean EnabledSpeaker() {
        return ENABLED_SPEAKER;
    }

    @Override
    public boolean LocationServiceMustBeOn() {
        return LOCATION_SERVICE_MUSTBE_ON;
    }

    @Override
    public boolean ScreenON() {
        return ENABLED_ALWAYS_SCREEN_ON;
    }

    @Override
    public boolean StartOnBoot() {
        return START_ON_BOOT;
    }

    @Override
    public String GetStartOnBootClass() {
        return STARTAR_ON_BOOT_CLASS;
    }
}
