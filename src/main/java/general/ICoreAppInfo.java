/*
 * Extends the module marker, so an implementation can be loaded by name and cached like the other
 * modules. Apart from SetRestUrl, every member takes no argument and returns a string, an int or
 * an on/off flag.
 */
package general;

/**
 * Application configuration read by the framework; CoreAppInfo holds the defaults.
 */
public interface ICoreAppInfo extends ICoreModule {
    String GetNamespace();

    String GetWSUrl();

    String GetDataBaseClass();

    String GetApplicationCommandClass();

    String GetRestUrl();

    /**
     * The only member that takes a value; all the others just return one.
     */
    void SetRestUrl(String url);

    int GetApplicationID();

    boolean TrackingStarted();

    boolean TrackingOnLogout();

    boolean TrackingSave();

    boolean SyncStarted();

    String ServerIP();

    int ServerPort();

    boolean EnabledPushNotifications();

    String GetNFCDomain();

    boolean UseIOIO();

    boolean EnabledSerialPort();

    String SerialPort_Class();

    boolean EnabledECMReader();

    boolean EnabledECMReaderLog();

    boolean EnabledVideo();

    boolean EnabledLinkToUnitList();

    boolean EnabledSpeaker();

    boolean LocationServiceMustBeOn();

    boolean ScreenON();

    boolean StartOnBoot();

    String GetStartOnBootClass();
}
