/*
 * Application object that holds process-wide state: an in-memory key/value session, mirrored to
 * the default SharedPreferences for identity and login values, and a static self-reference that
 * other components reach through GetInstance. onCreate installs the crash handler, loads the
 * app-info module by reflection and restores a stored login into the session. InitializeApp is run
 * from an activity: directly, after LoggedIn, from the permission dialog, or from
 * onRequestPermissionsResult. It creates the working folders and requests permissions. Only once
 * permissions are granted does it start connectivity monitoring, GPS, sync, push and device
 * services and copy server device settings into the session. Login and logout methods write
 * preferences first, then session attributes, and then start or stop SyncAgent and
 * LocationService. The class also manages wake locks, repeating service alarms, network speed
 * estimates, a lazily built S3 client and a crash-report writer.
 */
package general;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import android_serialport_api.SerialPortService;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import dataaccess.ConnectionManager;

import devices.lilliput.LilliputController;

import ecm.ECMService;

import exceptions.ExceptionManager;

import gps.LocationService;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.UUID;

import log.LogPublisher;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

import synchronization.MobileSync;
import synchronization.SyncAgent;
import synchronization.beSyncInfo;
import synchronization.brSync;

import tracking.solutions.framework.R;

import tts.SpeakerServices;

import utilities.Encryption;
import utilities.Utilities;

public class Registry extends MultiDexApplication
{
    /**
     * Set by InitializeApp to the application folder on external storage, always ending in "/"; it
     * stays null until InitializeApp has run, and the crash handler builds its file path from it.
     */
    public static String TEMP_FOLDER;
    // Binary files folder
    public static String BINARIES_FOLDER;
    /**
     * Set by InitializeApp to a hidden ".Logs/" folder inside TEMP_FOLDER, so it depends on
     * TEMP_FOLDER having been assigned first.
     */
    public static String LOGS_FOLDER;
    public static final String APPLICATION_USER = "user";
    /**
     * Supplies the default endpoint for getS3Client when the "pref_s3Endpoint" preference is
     * absent; it is read only when the client is first built, so changing it afterwards has no
     * effect on an existing client.
     */
    public static enumAWSRepositories AWSRepository = enumAWSRepositories.AWS;
    /**
     * Fully qualified name loaded by reflection in onCreate; the class needs a public no-argument
     * constructor and must implement ICoreModule and extend CoreAppInfo. Otherwise GetModule
     * yields null or the cast fails, and onCreate stops with a published exception before reaching
     * preferences.
     */
    public static final String APPLICATION_INFO_CLASS = "dalledor.ApplicationInfo";
    public CoreAppInfo coreAppInfo = null;
    /**
     * Assigned only on one board, matched by manufacturer and model prefix in InitializeApp;
     * onUserInteraction forwards to it when it is non-null.
     */
    public ICoreDeviceController coreDeviceController = null;
    /**
     * Shared store behind every Get/SetAttribute call, keyed by arbitrary objects; it also caches
     * modules loaded by GetModule and settings from SetApplicationSetting under the same keys.
     * Hashtable rejects null values, which is why SetAttribute turns a null value into a removal.
     * The 0.3 load factor makes it rehash once it is about a third full.
     */
    private Hashtable<Object, Object> session;
    /**
     * -1 means not yet known; GetApplicationID fills it lazily from the session or preferences,
     * and onCreate sets it from the app-info module.
     */
    public int ApplicationID = -1;
    /**
     * Assigned in onCreate, so GetInstance returns null for any caller that runs before the
     * application object is created.
     */
    private static Registry registry;
    /**
     * Read by RequestOtherPermissionsBackGroundLocation to get a fragment manager; it must be
     * non-null there or that method only publishes an exception.
     */
    public static ActivityBase contextActivity;
    /**
     * One static lock per purpose, each created, acquired and released by its matching WakeLock
     * method; null means no lock is currently tracked.
     */
    protected static PowerManager.WakeLock mWakeLock,mWakeLockAcc,mWakeLockGPS;
    /**
     * Built once by getS3Client and reused by getTransferUtility for the life of the process.
     */
    private static AmazonS3Client s3Client;
    private static TransferUtility transferUtility;

    /**
     * Runs before onCreate, so the session table exists by the time onCreate calls SetAttribute.
     */
    public Registry()
    {
        try
        {
            this.session = new Hashtable<>(10, 0.3f);
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "Registry");
        }
    }

    /**
     * Returns the instance captured in onCreate; callers must handle null if they can run before
     * the application is created.
     */
    public static Registry GetInstance()
    {
        return registry;
    }



    public void onConfigurationChanged(Configuration newConfigurationChanged)
    {
        super.onConfigurationChanged(newConfigurationChanged);
    }

    // Initialize all params
    public void onCreate()
    {
        try
        {
            super.onCreate();
            // Installed first so that failures in the rest of onCreate are also written as crash
            // reports; the handler captures the previous default in its constructor and chains to
            // it.
            Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
            // Assigned before the module is loaded, so any code that runs during the module's
            // construction and calls GetInstance gets this instance.
            registry = this;
            // GetModule instantiates the class and caches it in the session under its class name,
            // so later GetModule calls with the same name return the same object.
            coreAppInfo = (CoreAppInfo) GetModule(APPLICATION_INFO_CLASS);
            ApplicationID = coreAppInfo.GetApplicationID();
            SetAttribute("ApplicationID", ApplicationID);
            // The channel the push notifications (FBNotificationService, GCMNotification) post to.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ((NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE)).createNotificationChannel(new android.app.NotificationChannel("1", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            // A stored login is restored only when a DeviceID was saved earlier; on a fresh
            // install none of these attributes are set here.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (sharedPreferences.contains("DeviceID"))
            {
                SetAttribute("DeviceID", sharedPreferences.getString("DeviceID", ""));
                if (sharedPreferences.contains("LoggedIn"))
                {
                    int companyID = sharedPreferences.getInt("CompanyID", -1);
                    int userID = sharedPreferences.getInt("UserID", -1);
                    // A login counts only when both IDs were saved. For example, with LoggedIn
                    // present, CompanyID 12 and no UserID, the user ID reads as -1, so the
                    // LoggedIn flag is removed and later InitializeAttributes calls return false.
                    if (companyID != -1 && userID != -1)
                    {
                        SetAttribute("UserID", userID);
                        SetAttribute("Token", sharedPreferences.getString("Token", ""));
                        SetAttribute("CompanyID", companyID);
                    }
                    else
                    {
                        sharedPreferences.edit().remove("LoggedIn").apply();
                    }
                }
            }
            // The passPhrase and initVector resource values are rewritten into preferences on
            // every start, so the preference copies follow the current resources.
            SharedPreferences.Editor editorPreferences = PreferenceManager.getDefaultSharedPreferences(this).edit();
            String passPhrase = getResources().getString(R.string.passPhrase);
            String initVector = getResources().getString(R.string.initVector);
            editorPreferences.putString("passPhrase", passPhrase);
            editorPreferences.putString("initVector", initVector);
            editorPreferences.apply();
            MultiDex.install(this);
        }
        catch( Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onCreate"); }
    }

    public void onLowMemory( ) {
        try
        {
            super.onLowMemory();
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onLowMemory");
        }
    }

    // When close app
    public void onTerminate() {
        try
        {
            // Clears every notification this app posted, including the sync and push ones, before
            // the serial link is closed.
            NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            SerialPortService serialPortService = SerialPortService.GetInstance();
            if (serialPortService != null)
                serialPortService.CloseCommunication();
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onTerminate");
        }

        // Called outside the try block, so the platform's terminate handling runs even if the
        // cleanup above throws.
        super.onTerminate();
    }
    /**
     * Reloads every identity value from preferences into the session using the current device ID.
     * Returns true only when the LoggedIn flag is set and UserID is not -1; any failure gives
     * false.
     */
    public boolean isAuthenticated(Context context) {
        boolean result = false;
        try {
            result = this.InitializeAttributes(this.GetDeviceID(), context);
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "isAuthenticated");
        }
        return result;
    }

    public void InitializeApp(Context context) {
        try {
            File TempFile = null;
            File BinariesFile = null;

            // Create the working directories
            TEMP_FOLDER = (Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.application_dir) + "/");
            // Each folder is created in its own try block, so a failure creating one is published
            // and the others are still attempted.
            try {
                TempFile = new File(TEMP_FOLDER);
                if (!TempFile.exists()) {
                    TempFile.mkdirs();
                }
            } catch (Exception e) {
                ExceptionManager.Publish(e, this.getClass().getSimpleName(), "InitializeDirectories");
            }

            new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "FilShare");
            File fileShared = null;
            // From API 10 on, shared files go to a "FilShare" folder in the app's external
            // pictures directory; before that, the external storage root is used as is.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                fileShared = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "FilShare");
            } else {
                fileShared = new File(Environment.getExternalStorageDirectory().toString());
            }
            if (!fileShared.exists()) {
                fileShared.mkdir();
            }
            // The trailing "/" lets callers append file names directly.
            BINARIES_FOLDER = fileShared.toString() + "/";

            try {
                BinariesFile = new File(BINARIES_FOLDER);
                if (!BinariesFile.exists()) {
                    BinariesFile.mkdirs();
                }
            } catch (Exception e) {
                ExceptionManager.Publish(e, this.getClass().getSimpleName(), "InitializeDirectories.Binaries");
            }

            // Built from TEMP_FOLDER, so this must stay after TEMP_FOLDER is assigned above.
            LOGS_FOLDER = (TEMP_FOLDER + ".Logs/");
            try {
                File logsDir = new File(LOGS_FOLDER);
                if (!logsDir.exists()) {
                    logsDir.mkdirs();
                }
            } catch (Exception e) {
                ExceptionManager.Publish(e, this.getClass().getSimpleName(), "InitializeDirectories.Logs");
            }

            //CHECK IF THERE IS A CONNECTION PROBLEM
            try {
                // Opens and immediately closes a local database connection as a start-up probe;
                // failures are only printed, so start-up continues regardless.
                ConnectionManager conMgr = new ConnectionManager();
                conMgr.GetConnection();
                conMgr.CloseConnection();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // Login state is read before the permission check so that the GPS and sync decisions
            // below use the stored session.
            boolean isLogged = InitializeAttributes(GetDeviceID(), context);

            // When everything is already granted this sets PERMISSIONS_GRANTED synchronously.
            // Otherwise it only starts the request and the block below is skipped;
            // onRequestPermissionsResult then calls InitializeApp again once the user grants
            // everything.
            RequestUserPermissions(context);

            if (PERMISSIONS_GRANTED) {
                RequestOtherPermissions(context);

                // The overlay settings screen is opened only when PERMISSION_OVERLAY has been set
                // to true.
                if (PERMISSION_OVERLAY) {
                    CheckDrawOverlayPermission(context);
                }

                // INITIALIZE CONNECTIVITY
                try {
                    // From API 21 a network callback on internet-capable networks drives the sync
                    // agent; older versions register MainReceiver for the connectivity broadcast
                    // instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        NetworkRequest requestBuilder = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
                        ConnectivityManager manager = (ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                        manager.registerNetworkCallback(requestBuilder, new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                try {
                                    SetConnectivityValues();
                                } catch (Exception e) {
                                    ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onAvailable");
                                }
                            }

                            @Override
                            public void onLost(Network network) {
                                try {
                                    SetConnectivityValues();
                                } catch (Exception e) {
                                    ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onLost");
                                }
                            }

                            // Saves SyncAgent's isConnected flag before calling Connected() and
                            // acts only when the two differ. The branch then reads isConnected
                            // again after Connected() has run: when connected, sync is restarted;
                            // when disconnected, it is paused. With no SyncAgent running, nothing
                            // happens.
                            public void SetConnectivityValues() {
                                try {
                                    SyncAgent syncAgent = SyncAgent.GetInstance();
                                    if (syncAgent != null) {
                                        boolean isConnected = syncAgent.isConnected;
                                        if (syncAgent.Connected() != isConnected) {
                                            if (syncAgent.isConnected) {
                                                LogPublisher.Publish("Connection has been detected (Registry)");

                                                // Only a sync that was STARTED or PAUSED is
                                                // restarted, so a stopped sync stays stopped when
                                                // the network returns.
                                                if (syncAgent.SYNCSTATUS == beSyncInfo.enumSyncStatus.STARTED || syncAgent.SYNCSTATUS == beSyncInfo.enumSyncStatus.PAUSED)
                                                    syncAgent.StartService(false);
                                            } else {
                                                LogPublisher.Publish("Device has been disconnected (Registry)");

                                                syncAgent.PauseService();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SetConnectivityValues");
                                }
                            }
                        });
                    } else {
                        MainReceiver receiverObject = new MainReceiver();
                        registerReceiver(receiverObject, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    }
                }
                catch (Exception ei) {
                    ei.printStackTrace();
                }

                // INITIALIZE GPS SERVICES
                EvaluateTrackingAgent(isLogged);

                // INITIALIZE SYNC AGENT
                SyncAgent syncAgent = SyncAgent.GetInstance();
                // The sync service is started only when no SyncAgent instance exists yet, using
                // the default start flag and the login state read above.
                if (syncAgent == null) {
                    StartSyncService(LocationService.Settings.Default_Sync_Started, isLogged);
                }

                // initializeApp must run before RegisterToPushNotifications, because that method
                // uses the default FirebaseMessaging instance.
                if (coreAppInfo.EnabledPushNotifications()) {
                    FirebaseApp.initializeApp(this);
                    RegisterToPushNotifications();
                }

                if (coreAppInfo.UseIOIO()) {
                    StartIOIOService();
                }

                // AGENT TO TAKE CARE OF SERIAL PORT
                if (coreAppInfo.EnabledSerialPort())
                    SerialPortService.GetInstance().StartCommunication();

                if (coreAppInfo.EnabledECMReader())
                    StartBluetoothService();

                // The video service is loaded by class name and started only if the class is
                // present. If the loaded object is not a Service, the cast throws and the outer
                // catch publishes it, which also skips every step below.
                if (coreAppInfo.EnabledVideo()) {
                    ICoreModule coreModule = GetModule("video.VideoService");
                    if (coreModule != null) {
                        Service agent = (Service) coreModule;
                        startService(new Intent(this, agent.getClass()));
                    }
                }

                if (coreAppInfo.EnabledSpeaker())
                    StartSpeakerService();

                // Only this board, identified by exact manufacturer and model prefix, gets a
                // device controller; on every other device coreDeviceController stays null.
                if (Build.MANUFACTURER.equals("Freescale") && Build.MODEL.startsWith("SABRESD-MX"))
                    coreDeviceController = LilliputController.GetInstance();


                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                int versionCode = pInfo.versionCode;

                // On the first run the version is only recorded. Later, a changed version is
                // reported to the server before being stored: stored 41 and current 42 calls
                // UpdateVersion, then stores 42. If UpdateVersion throws, 41 remains stored and
                // the outer catch skips the remaining steps, so the report is retried on the next
                // start.
                if (preferences.contains("AppVersion")) {
                    int ver = preferences.getInt("AppVersion", 0);
                    if (ver != versionCode) {

                        JSONObject jsonObject = new Utilities().GetDeviceInfo();

                        MobileSync mobileSync = new MobileSync();
                        mobileSync.UpdateVersion(GetApplicationID(), GetDeviceID(), versionCode, jsonObject.toString());

                        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        edit.putInt("AppVersion", versionCode);
                        edit.apply();
                    }

                } else {

                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    edit.putInt("AppVersion", versionCode);
                    edit.apply();

                }


                boolean ecmMotionEnabled = false;

                // Device settings are read from local storage through daSettings; a missing
                // setting returns null and leaves the session untouched.
                daSettings daSettings = new daSettings();
                beSetting ecmBeSetting = daSettings.GetDeviceSetting("ECMMOTIONENABLED");

                // Only the exact value "1" enables ECM motion; any other value stores false in
                // both the session and the "pref_enableEcmMovingSystem" preference.
                if (ecmBeSetting != null) {
                    if (ecmBeSetting.Value.equals("1")) {
                        ecmMotionEnabled = true;
                    }
                    SetAttribute("ecmMotionEnabled", ecmMotionEnabled);

                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    edit.putBoolean("pref_enableEcmMovingSystem", ecmMotionEnabled);
                    edit.apply();

                }

                //URL FOR REPORT SERVICES
                beSetting reportUrlSettings = daSettings.GetDeviceSetting("REPORTURL");


                // An empty report URL is ignored. A non-empty one is copied to the session as
                // "reportURL", to preferences under "reportRUL", and overrides coreAppInfo.RESTURL
                // for the rest of the process.
                if (reportUrlSettings != null ) {
                    if (!reportUrlSettings.Value.equals("")) {
                        SetAttribute("reportURL", reportUrlSettings.Value);

                        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        edit.putString("reportRUL", reportUrlSettings.Value);
                        edit.apply();

                        coreAppInfo.RESTURL = reportUrlSettings.Value;

                    }
                }
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "InitializeApp");
        }
    }

    // Initialize common global values to application
    public boolean InitializeAttributes(String newDeviceID, Context context) {
        // Copies the stored identity into the session. Missing integers become -1 and a missing
        // token becomes "". Because SetAttribute stores any non-null value, these defaults are
        // stored rather than removed. Returns true only when LoggedIn is set and UserID is not -1.
        // Failures are published with the extra false argument and give false.
        boolean isLogged = false;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // A null context keeps whatever CurrentContext was stored before. appInstalledOrNot,
            // isConnectedToWifi and ShowToast all read this attribute, and ShowToast needs it to
            // be an Activity.
            if (context != null) {
                SetAttribute("CurrentContext", context);
            }

            SetAttribute("DeviceID", newDeviceID);

            int UserID = preferences.getInt("UserID", -1);
            SetAttribute("UserID", UserID);
            SetAttribute("CompanyID", preferences.getInt("CompanyID", -1));
            SetAttribute("DriverID", preferences.getInt("DriverID", -1));
            SetAttribute("Token", preferences.getString("Token", ""));

            // UnitID may be stored as an int or as a String. getInt throws ClassCastException for
            // a String, so the fallback parses it instead: a stored "17" becomes 17. A non-numeric
            // string makes the whole method fail into its outer catch.
            if (preferences.contains("UnitID")) {
                try {
                    SetAttribute("UnitID", preferences.getInt("UnitID", -1));
                } catch (Exception sEx) {
                    SetAttribute("UnitID", Integer.valueOf(preferences.getString("UnitID", "-1")));
                }
            }

            SetAttribute("CoDriverID", preferences.getInt("CoDriverID", -1));
            SetAttribute("CoUserID", preferences.getInt("CoUserID", -1));

            boolean hasLoggedIn = preferences.getBoolean("LoggedIn", false);

            if (hasLoggedIn && UserID != -1)
                isLogged = true;
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "InitializeAttributes", false);
        }

        return isLogged;

    }


    /**
     * Shows a dialog that cannot be dismissed by tapping outside it. Allow records
     * "showDisclosure" as true and runs InitializeApp, which starts the permission requests.
     * Cancel finishes the activity, so the context must be an Activity.
     */
    public void ShowMessagePermissionsExplanations(final Context context) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setCancelable(false);
            alert.setTitle(context.getString(R.string.permissions_title));
            alert.setMessage(context.getString(R.string.permissions_explanation_message));
            alert.setPositiveButton(R.string.permissions_allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(GetInstance());
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("showDisclosure", true);
                    editor.apply();
                    InitializeApp(context);
                }
            });
            alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((Activity)context).finish();
                }
            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, this.getClass().getName(), "ShowMessagePermissionsExplanations");
        }
    }

    /**
     * Returns UNDEFINED when the NAVIGATION_PLUGIN setting is missing or reading it fails;
     * otherwise the stored package name is mapped through enumMapPlugin.fromPackageName.
     */
    public enumMapPlugin GetMapPlugin() {
        enumMapPlugin mapService = enumMapPlugin.UNDEFINED;
        try {
            daSettings daSettings = new daSettings();
            beSetting beSetting = daSettings.GetDeviceSetting("NAVIGATION_PLUGIN");
            if (beSetting != null) {
                mapService = enumMapPlugin.fromPackageName(beSetting.Value);
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getName(), "GetMapPlugin");
        }
        return mapService;
    }

    //GET DEVICE INFO FROM OBD
    public JSONObject GetOBDSelectedDevice() {
        // The OBD_DEVICES setting holds a JSON array of device objects, and the first one whose
        // IsSelected equals 1 is returned. For [{"IsSelected":0},{"IsSelected":1}] the second
        // object is returned. An empty value or no match gives null, and malformed JSON is
        // published and also gives null.
        JSONObject selectedDevice = null;
        try {
            daSettings daSettings = new daSettings();
            beSetting beSetting = daSettings.GetDeviceSetting("OBD_DEVICES");


            if (beSetting != null) {
                if (beSetting.Value.length() > 0) {
                    JSONArray jsonArray = new JSONArray(beSetting.Value);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (jsonObject.getInt("IsSelected") == 1) {
                            selectedDevice = jsonObject;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getName(), "GetMapPlugin");
        }
        return selectedDevice;
    }




    /**
     * Writes the credentials first, because InitializeApp reads them back through
     * InitializeAttributes. apply updates the in-memory preferences immediately, so the rerun sees
     * the new login. A sync service found running is restarted with the login flag; otherwise a
     * new one is started.
     */
    public void LoggedIn(int userID, int companyID, int driverID, String token, Context context) {
        try {

            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
            edit.putInt("UserID", userID);
            edit.putInt("DriverID", driverID);
            edit.putInt("CompanyID", companyID);
            edit.putString("Token", token);
            edit.putBoolean("LoggedIn", true);
            edit.apply();

            InitializeApp(context);

            // The service start requested inside InitializeApp is asynchronous, so GetInstance can
            // still be null here; in that case another start request is sent with the logged-in
            // flag.
            SyncAgent syncAgent = SyncAgent.GetInstance();
            if (syncAgent != null) {
                syncAgent.StartService(true);
            } else {
                StartSyncService(coreAppInfo.SyncStarted(), true);
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getName(), "LoggedIn");
        }
    }

    /**
     * Stores the co-user in preferences and copies it back into the session; a missing value reads
     * back as -1 or "". A running sync agent restarts only its data part and UDP part, each
     * according to its own app-info flag.
     */
    public void LoggedInCoUser(int coUserID, int coDriverID, String coUserToken) {
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.putInt("CoUserID", coUserID);
            edit.putInt("CoDriverID", coDriverID);
            edit.putString("CoUserToken", coUserToken);
            edit.apply();

            SetAttribute("CoUserID", sharedPrefs.getInt("CoUserID", -1));
            SetAttribute("CoDriverID", sharedPrefs.getInt("CoDriverID", -1));
            SetAttribute("CoUserToken", sharedPrefs.getString("CoUserToken", ""));

            SyncAgent syncAgent = SyncAgent.GetInstance();
            if (syncAgent != null) {
                if (coreAppInfo.SyncStarted())
                    syncAgent.StartService_Data();

                if (coreAppInfo.TrackingSave())
                    syncAgent.StartService_UDP();
            } else {
                StartSyncService(coreAppInfo.SyncStarted(), true);
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getName(), "LoggedInCoUser");
        }
    }

    /**
     * Swaps the main user and the co-user in both preferences and session. The new main user's
     * token is written under "UserToken", so the "Token" key and attribute set at login stay as
     * they were.
     */
    public void SwithUserToCoUser(int coUserID, int coDriverID, String coUserToken, int userID, int driverID, String userToken) {
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.putInt("UserID", coUserID);
            edit.putInt("DriverID", coDriverID);
            edit.putString("UserToken", coUserToken);
            edit.putInt("CoUserID", userID);
            edit.putInt("CoDriverID", driverID);
            edit.putString("CoUserToken", userToken);
            edit.apply();

            SetAttribute("UserID", sharedPrefs.getInt("UserID", -1));
            SetAttribute("DriverID", sharedPrefs.getInt("DriverID", -1));
            SetAttribute("UserToken", sharedPrefs.getString("UserToken", ""));
            SetAttribute("CoUserID", sharedPrefs.getInt("CoUserID", -1));
            SetAttribute("CoDriverID", sharedPrefs.getInt("CoDriverID", -1));
            SetAttribute("CoUserToken", sharedPrefs.getString("CoUserToken", ""));
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getName(), "SwithUserCoUser");
        }
    }

    // **************************************************************************************************
    // *** PUSH NOTIFICATIONS *******
    // **************************************************************************************************
    private void RegisterToPushNotifications() {
        // Fetches the current messaging token asynchronously whether or not one was stored before.
        // On success it saves the token as "FBToken" and registers it through brSync; on failure
        // it only logs, leaving any earlier token in place.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        brSync brSync = new brSync();

        // INITIALIZE FIREBASE CLOUD MESSAGING
        if (!sharedPrefs.contains("FBToken")) {
            FirebaseMessaging.getInstance().getToken().
                    addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w("FIREBASE", "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();

                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(GetInstance());
                            SharedPreferences.Editor edit = sharedPrefs.edit();
                            edit.putString("FBToken", token);
                            edit.apply();

                            brSync brSync = new brSync();
                            brSync.RegisterToPushNotification(token);

                            Log.d("FIREBASE", token);
                        }
                    });
        } else {
            FirebaseMessaging.getInstance().getToken().
                    addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w("FIREBASE", "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();

                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(GetInstance());
                            SharedPreferences.Editor edit = sharedPrefs.edit();
                            edit.putString("FBToken", token);
                            edit.apply();

                            brSync brSync = new brSync();
                            brSync.RegisterToPushNotification(token);

                            Log.d("FIREBASE", token);
                        }
                    });
        }
    }

    /**
     * TrackingOn follows the app-info tracking default when a user is logged in, and
     * TrackingOnLogout otherwise. When tracking is on, the location service is started. When off,
     * a running service stops GPS and the accelerometer but keeps running. If none is running, the
     * service is still started, for example right after launch with tracking off.
     */
    public void EvaluateTrackingAgent(boolean _isLogged) {
        try {
            //CHECK FOR LOGOUT AND LOCATION_SETTING
            if (GetAttributeAsInt("UserID") != (-1) && _isLogged)
                LocationService.Settings.TrackingOn = coreAppInfo.TrackingStarted();
            else
                LocationService.Settings.TrackingOn = LocationService.Settings.TrackingOnLogout;

            if (LocationService.Settings.TrackingOn) {
                StartGPSService();

            } else {
                LocationService locationService = LocationService.GetInstance();

                if (locationService != null) {
                    locationService.stopGPS();
                    locationService.stopAccelerometer();
                }
                else
                    StartGPSService();
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getName(), "EvaluateTrackingAgent");
        }
    }

    /**
     * A null value removes the key, since Hashtable.put rejects null; a non-null value replaces
     * any earlier one. Errors are published instead of thrown, so callers never see a failure.
     */
    public void SetAttribute(Object key, Object value) {
        try {
            if (session.containsKey(key)) {
                session.remove(key);

                if (value != null) session.put(key, value);
            } else if (value != null) session.put(key, value);
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SetAttribute");
        }
    }

    public void RemoveAttribute(Object key) {
        try {
            if (session.containsKey(key))
                session.remove(key);
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "RemoveAttribute");
        }
    }

    /**
     * Returns null both when the key is absent and when the lookup throws, so callers cannot tell
     * the two apart.
     */
    public Object GetAttribute(Object key) {
        Object value = null;
        try {
            if (session.containsKey(key)) value = session.get(key);
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetAttribute - " + key.toString());
        }
        return value;
    }

    /**
     * Absent keys give "", and stored objects are returned through toString, so an int 5 comes
     * back as "5".
     */
    public String GetAttributeAsString(Object key) {
        String response = "";
        try {
            if (session.containsKey(key)) response = session.get(key).toString();
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetAttributeAsString - " + key.toString());
        }
        return response;
    }

    /**
     * Parses the stored value's text. Absent, empty or non-numeric values give -1, and a
     * non-numeric value is also published. A stored -1 reads the same as a missing key, which is
     * why callers treat -1 as unset. Example: "12" gives 12, "abc" gives -1.
     */
    public int GetAttributeAsInt(Object key) {
        int value = -1;
        try {
            if (session.containsKey(key) && session.get(key).toString().length() > 0)
                value = Integer.parseInt(session.get(key).toString());
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetAttributeAsInt - " + key.toString());
        }
        return value;
    }

    public long GetAttributeAsLong( Object key )
    {
        long value = -1;
        // Same rules as GetAttributeAsInt with a long result: absent, empty or non-numeric values
        // give -1.
        try { if(session.containsKey(key) && session.get(key).toString().length() > 0) value = Long.parseLong(session.get(key).toString()); } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetAttributeAsLong - " + key.toString()); }
        return value;
    }

    public double GetAttributeAsDouble( Object key ) {
        double value = -1;
        // Unlike the int and long readers there is no empty check, so an empty string throws
        // inside parseDouble, is published, and -1 is returned.
        try { if(session.containsKey(key) ) value = Double.parseDouble(session.get(key).toString()); } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetAttributeAsDouble - " + key.toString()); }
        return value;
    }

    public boolean GetAttributeAsBoolean( Object key )
    {
        boolean value = false;
        try {
            // parseBoolean is true only for the text "true" in any letter case, so a stored
            // Boolean true or the string "TRUE" gives true, while 1 or "1" gives false.
            if(session.containsKey(key) ) value = Boolean.parseBoolean(session.get(key).toString()); } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetAttributeAsBoolean - " + key.toString()); }
        return value;
    }
    /**
     * Reads the session first and falls back to the stored "DeviceID" preference, caching a
     * non-empty value back into the session. Gives "" when neither holds a value.
     */
    public String GetDeviceID() {
        String deviceID = "";
        try {
            String attributeID = GetAttributeAsString("DeviceID");
            if(attributeID.equals("")) {
                SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(this);
                if( sharedPrefs.contains("DeviceID") ) {
                    deviceID = sharedPrefs.getString("DeviceID","");
                    if(!deviceID.equals("")) SetAttribute("DeviceID", deviceID);
                }
            }else deviceID = attributeID;
        } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetDeviceID"); }
        return deviceID;
    }
    /**
     * Return Application ID.
     * @return Application ID
     */
    public int GetApplicationID() {
        try {
            if( ApplicationID == -1 )
            {
                ApplicationID = GetAttributeAsInt("ApplicationID");
                if( ApplicationID == -1 )
                {
                    SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(this);
                    if( sharedPrefs.contains("ApplicationID") )
                    {
                        ApplicationID = sharedPrefs.getInt("ApplicationID",-1);
                        if (ApplicationID != -1) SetAttribute("ApplicationID", ApplicationID);
                    }
                }
            }
        } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetApplicationID"); }
        return ApplicationID;
    }

    /**
     * Updates preferences, the session and a running SyncAgent's DeviceID, so sync picks up the
     * new ID without a restart.
     */
    public void SetDeviceID(String newDeviceID) {
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor setEditor = preferences.edit();
            setEditor.putString("DeviceID", newDeviceID);
            setEditor.apply();
            SetAttribute("DeviceID", newDeviceID);

            SyncAgent syncAgent = SyncAgent.GetInstance();
            if (syncAgent != null) syncAgent.DeviceID = newDeviceID;
        } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SetDeviceID"); }
    }

    // STORES THE UNIT ID IN SHARED PREFERENCES
    public void SetUnitID(int _unitID) {
        try
        {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor setEditor = sharedPrefs.edit();
            // Stored as an int; InitializeAttributes also accepts an older String value under this
            // key.
            setEditor.putInt("UnitID", _unitID);
            setEditor.apply();
            SetAttribute("UnitID", _unitID);
        } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SetUnitID"); }
    }

    /**
     * Session first, then the int preference. A String stored under "UnitID" makes getInt throw,
     * which is published, and -1 is returned.
     */
    public int GetUnitID() {
        int unitID = -1;
        try {
            unitID = GetAttributeAsInt("UnitID");
            if( unitID == -1 ) {
                SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(this);
                if( sharedPrefs.contains("UnitID") )
                {
                    unitID = sharedPrefs.getInt("UnitID",-1);
                    if (unitID != -1) SetAttribute("UnitID", unitID);
                }
            }
        } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetUnitID"); }
        return unitID;
    }
    // STORES THE UNIT NAME IN SHARED PREFERENCES
    public void SetUnitName(String _unitName) {
        try
        {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor setEditor = sharedPrefs.edit();
            setEditor.putString("UnitName", _unitName);
            setEditor.apply();
            SetAttribute("UnitName",_unitName);

        } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SetUnitName"); }
    }

    /**
     * Session first, then preferences; a non-empty stored name is cached in the session, and ""
     * means none is stored.
     */
    public String GetUnitName() {
        String unitName = "";
        try {
            unitName = GetAttributeAsString("UnitName");
            if(unitName .equals("")) {
                SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(this);
                if( sharedPrefs.contains("UnitName") )
                {
                    unitName = sharedPrefs.getString("UnitName","");
                    if(!unitName.equals("")) SetAttribute("UnitName",unitName);
                }
            }
        } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetUnitName"); }
        return unitName;
    }
    // STORES THE SERIAL NUMBER IN SHARED PREFERENCES
    public void SetSerialNumber(String _serialNumber) {
        try
        {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor setEditor = sharedPrefs.edit();
            setEditor.putString("SerialNumber", _serialNumber);
            setEditor.apply();
            SetAttribute("SerialNumber",_serialNumber);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SetSerialNumber"); }
    }
    public String GetSerialNumber() {
        String serialNumber = "";
        try
        {
            serialNumber = GetAttributeAsString("SerialNumber");
            if( serialNumber .equals("") )
            {
                SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(this);
                if( sharedPrefs.contains("SerialNumber") )
                {
                    serialNumber = sharedPrefs.getString("SerialNumber","");
                    if(!serialNumber.equals("")) SetAttribute("SerialNumber", serialNumber);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetSerialNumber");
        }
        return serialNumber;
    }
    /**
     * Kept as 1 or 0 rather than a boolean in both stores, so GetHasMPC can use -1 from
     * GetAttributeAsInt to mean unknown.
     */
    public void SetHasMPC(boolean _hasMPC) {
        try
        {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor setEditor = sharedPrefs.edit();
            setEditor.putInt("HasMPC", _hasMPC ? 1 : 0);
            setEditor.apply();
            SetAttribute("HasMPC", _hasMPC ? 1 : 0);
        } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SetHasMPC"); }
    }

    /**
     * -1 from the session means unknown, so preferences are consulted; only the value 1 gives
     * true, and a missing key gives false.
     */
    public boolean GetHasMPC() {
        boolean hasMPC = false;
        try {
            int _hasMPCINT = GetAttributeAsInt("HasMPC");
            if( _hasMPCINT == -1 )
            {
                SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(this);
                if( sharedPrefs.contains("HasMPC") )
                {
                    _hasMPCINT = sharedPrefs.getInt("HasMPC",-1);
                    if (_hasMPCINT != -1) SetAttribute("HasMPC", _hasMPCINT);
                }
            }
            if (_hasMPCINT == 1) hasMPC = true;
        } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetHasMPC"); }
        return hasMPC;
    }
    // STORES THE UNIT ID STRING IN SHARED PREFERENCES
    public void SetStrUnitID(String _strUnitID) {
        try
        {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor setEditor = sharedPrefs.edit();
            setEditor.putString("StrUnitID", _strUnitID);
            setEditor.apply();
            SetAttribute("StrUnitID", _strUnitID);
        } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SetStrUnitID"); }
    }

    public void SetLoadNumber(String _loadNumber) {
        try
        {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor setEditor = sharedPrefs.edit();
            setEditor.putString("LoadNumber", _loadNumber);
            setEditor.apply();
            SetAttribute("LoadNumber", _loadNumber);
        } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "LoadNumber"); }
    }

    /**
     * Same lookup as GetUnitName: session first, then the "StrUnitID" preference, with a non-empty
     * result cached.
     */
    public String GetStrUnitID() {
        String unitID = "";
        try {
            unitID = GetAttributeAsString("StrUnitID");
            if(unitID.equals("")) {
                SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(this);
                if( sharedPrefs.contains("StrUnitID") )
                {
                    unitID = sharedPrefs.getString("StrUnitID","");
                    if(!unitID.equals("")) SetAttribute("StrUnitID", unitID);
                }
            }
        } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetStrUnitID"); }
        return unitID;
    }

    /**
     * Session first, then the "LoadNumber" preference; a non-empty result is cached, and "" means
     * none is stored.
     */
    public String GetLoadNumber() {
        String loadNumber = "";
        try {
            loadNumber = GetAttributeAsString("LoadNumber");
            if( loadNumber .equals("") )
            {
                SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(this);
                if( sharedPrefs.contains("LoadNumber") )
                {
                    loadNumber = sharedPrefs.getString("LoadNumber","");
                    if(!loadNumber.equals("")) SetAttribute("LoadNumber", loadNumber);
                }
            }
        } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetLoadNumber"); }
        return loadNumber;
    }

    /**
     * Return a GUID base on Internet Standard.
     * @return GUID
     */
    public String GetGUID() {
        String newID = "";
        // Produces a random 36-character UUID with hyphens, in upper case.
        try { newID = UUID.randomUUID().toString().toUpperCase(); } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetGUID"); }
        return newID;
    }


    public String GetUniqueDID() throws Exception {
        // Computed once and then cached in "UniqueDID". A stored value, even an empty one, is
        // returned without recomputing. If the advertising-ID lookup throws, null is returned and
        // nothing is stored, so the next call tries again. Errors in the other paths are rethrown
        // through PublishThrow.
        String uuid = null;
        SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(this);
        try {
            if(sharedPrefs.contains("UniqueDID") ) {
                uuid = sharedPrefs.getString("UniqueDID","");
                return uuid;
            }

            // Mitavik devices use the hardware serial. Build.getSerial is required from Oreo on.
            if(android.os.Build.MANUFACTURER.equals("Mitavik") ){
                // For that manufacturer the hardware serial is used as is, and this branch has no
                // fallback to a random ID.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    final String deviceId = Build.SERIAL;
                    uuid = deviceId;
                } else {

                    final String deviceId = Build.getSerial();
                    uuid = deviceId;
                }
            } else {
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Before Android S the IMEI-style device ID is used, but only with the
                // READ_PHONE_STATE permission and before Q, which refuses it to apps (a random ID
                // then). From S on, the advertising ID is used.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && telephonyManager != null && ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        final String deviceId = telephonyManager.getDeviceId();
                        uuid = deviceId;
                    }
                } else {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                        uuid = adInfo.getId();
                        System.out.println("LOGCAT: deviceID"+uuid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                try {
                    // Null, empty, "unknown" and "desconocido" all count as missing and are
                    // replaced by a random UUID.
                    if (uuid == null || uuid.equals("")||uuid.equals("unknown")||uuid.equals("desconocido")) {
                        uuid = UUID.randomUUID().toString();
                    }
                } catch (Exception e) {
                    ExceptionManager.PublishThrow(e, this.getClass().getSimpleName(), "GetUniqueDID");
                    return uuid;
                }
            }
            // Hyphens are removed before storing, so a random UUID is saved as 32 hexadecimal
            // characters.
            uuid = uuid.replace("-","");
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.putString("UniqueDID", uuid);
            edit.apply();
        } catch (Exception e) {
            ExceptionManager.PublishThrow(e, this.getClass().getSimpleName(), "GetUniqueDID");
        }
        return uuid;
    }

    public static boolean hasReadPhoneStatePermission(Context context)
    {
        return ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * ECM Motion Alert Settings
     * @return true when ECM motion alerts are enabled
     */
    public boolean GetECMMotionValue() {
        boolean isEnabledEcmMotion = false;
        try {
            // The attribute is set by InitializeApp only when the ECMMOTIONENABLED setting exists;
            // otherwise this reads false.
            isEnabledEcmMotion = GetAttributeAsBoolean("ecmMotionEnabled");
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetECMMotionValue");
        }
        return isEnabledEcmMotion;
    }

    public boolean appInstalledOrNot(String uri) {
        boolean appInstalled = true;
        try {
            // Uses the stored CurrentContext. A package that is not installed throws
            // NameNotFoundException, which is published and gives false; a missing context also
            // gives false.
            Context context = (Context) registry.GetAttribute("CurrentContext");
            context.getPackageManager().getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "appInstalledOrNot");
            appInstalled = false;
        }
        return appInstalled;
    }

    public boolean isConnectedToWifi() {
        try {
            // Uses CurrentContext and the Wi-Fi NetworkInfo, reporting true for a connected or
            // still-connecting state; any failure, including a missing context, gives false.
            ConnectivityManager connManager = (ConnectivityManager) ((Context) GetAttribute("CurrentContext")).getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (mWifi.getState() == NetworkInfo.State.CONNECTED || mWifi.getState() == NetworkInfo.State.CONNECTING) {
                return true;
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "isConnectedToWifi");
        }
        return false;
    }

    // SET APPLICATION SETTINGS
    public void SetApplicationSetting(String settingID, String _value, String _groupName) {
        try {
            // Settings share the session keyspace with other attributes, so a setting ID equal to
            // a key such as "UserID" would replace that attribute.
            CoreAppSetting newSetting = new CoreAppSetting();
            newSetting.SettingId = settingID;
            newSetting.SettingValue = _value;
            newSetting.GroupName = _groupName;

            SetAttribute(newSetting.SettingId, newSetting);
        } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SetApplicationSetting"); }
    }

    // SET APPLICATION SETTINGS
    public void SetApplicationSetting(String settingID, String _value, String _groupName, boolean _isNew) {
        try
        {
            CoreAppSetting newSetting = new CoreAppSetting();
            newSetting.SettingId    = settingID;
            newSetting.SettingValue = _value;
            newSetting.GroupName    = _groupName;
            // Uploaded takes the _isNew argument as given; the three-argument overload leaves it
            // at CoreAppSetting's default.
            newSetting.Uploaded     = _isNew;

            SetAttribute(newSetting.SettingId, newSetting);
        }
        catch(Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SetApplicationSetting - uploaded"); }
    }

    // SET APPLICATION SETTINGS
    public void SetApplicationSetting(String settingID, String _value, String _value1, String _groupName, boolean _isNew) {
        try
        {
            CoreAppSetting newSetting = new CoreAppSetting();
            newSetting.SettingId    = settingID;
            newSetting.SettingValue = _value;
            // Same as the overload above, with a second value stored in SettingValue1.
            newSetting.SettingValue1= _value1;
            newSetting.GroupName    = _groupName;
            newSetting.Uploaded     = _isNew;

            SetAttribute(newSetting.SettingId, newSetting);
        }
        catch(Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SetApplicationSetting - uploaded - _value1"); }
    }

    public CoreAppSetting GetSetting(String _settingID) {
        try {
            // Returns the stored setting itself, not a copy. A missing key gives null. A key
            // holding another type fails the cast, which is published and also gives null.
            CoreAppSetting newSetting = new CoreAppSetting();
            newSetting.SettingId = _settingID;

            Object setting = GetAttribute(newSetting.SettingId);
            if (setting != null) {
                newSetting = (CoreAppSetting) setting;
                return newSetting;
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetSetting"); }
        return null;
    }

    public ICoreModule GetModule( String _className ) {
        // Successful loads are cached in the session under the class name, so each module is a
        // single instance; failed loads are not cached and are retried on every call.
        ICoreModule module = null;
        try
        {
            if( session.containsKey(_className) )
            {
                module = (ICoreModule)session.get(_className);
            }
            else
            {
                Object classInstance = this.GetClass(_className);
                if( classInstance != null && classInstance instanceof ICoreModule )
                {
                    module = (ICoreModule)classInstance;
                    SetAttribute(_className, module);
                }
            }
        } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetModule"); }
        return module;
    }
    private Object GetClass( String _className ) {
        Object classInstance = null;
        try
        {
            // newInstance needs a public no-argument constructor; any failure to load or build the
            // class is published and gives null.
            classInstance = this.getClass().getClassLoader().loadClass(_className).newInstance();
        } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetClass"); }
        return classInstance;
    }
    // Repeating alarm that starts the given service every minute
    public void SetServiceAlarm(Context context,Class className) {
        // The PendingIntent is keyed by the service class and request code 0, so setting the alarm
        // again for the same class replaces it. It first fires immediately and then repeats every
        // 60000 ms, waking the device.
        try {
            AlarmManager alarm = (AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
            Intent intent = new Intent(context, className);
            PendingIntent pendingIntent;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                pendingIntent = PendingIntent.getService(context, 0,  intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            else
                pendingIntent = PendingIntent.getService(context, 0,  intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000, pendingIntent);
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SetServicesAlarm");
        }
    }

    public void CancelServiceAlarm(Context context,Class className) {
        try {
            // Rebuilds a PendingIntent with the same class and request code 0 so that it matches
            // the one registered by SetServiceAlarm.
            Intent intent = new Intent(context, className);
            PendingIntent pendingIntent;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                pendingIntent = PendingIntent.getService(context, 0,  intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else
                pendingIntent = PendingIntent.getService(context, 0,  intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
            alarm.cancel(pendingIntent);
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "CancelServicesAlarm");
        }
    }

    //Wakelock for service to work even when screen is in off state
    public void WakeLockService(boolean enable){
        try {
            if(enable) {
                // A new lock is created only when none is held, so repeated enable calls do not
                // stack. acquire has no timeout, so the CPU stays awake until
                // WakeLockService(false) releases it.
                if (mWakeLock == null || !mWakeLock.isHeld()) {
                    PowerManager powerManager = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock:Service");
                    mWakeLock.acquire();
                }
            }
            else{
                if (mWakeLock != null) {
                    if (mWakeLock.isHeld())
                        mWakeLock.release();
                    mWakeLock = null;
                }
            }
        }
        catch(Exception ex){ExceptionManager.Publish(ex,getClass().getSimpleName(),"WakeLockService");}
    }
    //Wakelock for service to work even when screen is in off state
    public void WakeLockAcc(boolean enable){
        try {
            if(enable) {
                // Same pattern as WakeLockService for the accelerometer lock, which is held until
                // WakeLockAcc(false).
                if (mWakeLockAcc == null || !mWakeLockAcc.isHeld()) {
                    PowerManager powerManager = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    mWakeLockAcc = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock:Accelerometer");
                    mWakeLockAcc.acquire();
                }
            }
            else{
                if (mWakeLockAcc != null) {
                    if (mWakeLockAcc.isHeld())
                        mWakeLockAcc.release();
                    mWakeLockAcc = null;
                }
            }
        }
        catch (Exception ex){ExceptionManager.Publish(ex,getClass().getSimpleName(),"wakeLockAcc");}
    }

    public void WakeLockGPS(boolean enable){
        try {
            if(enable){
                // Same pattern for the GPS lock; disabling releases it if held and clears the
                // reference so the next enable creates a new one.
                if (mWakeLockGPS == null || !mWakeLockGPS.isHeld()) {
                    PowerManager powerManager = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    mWakeLockGPS = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock:GPS");
                    mWakeLockGPS.acquire();
                }
            }
            else {
                if (mWakeLockGPS != null) {
                    if (mWakeLockGPS.isHeld())
                        mWakeLockGPS.release();
                    mWakeLockGPS = null;
                }
            }
        }
        catch (Exception ex){ExceptionManager.Publish(ex,getClass().getSimpleName(),"wakeLockGPS");}
    }
    public void StartGPSService() {
        try {
            // startService returns null when the service component is not found; that case is only
            // logged and the method returns normally.
            ComponentName result = startService(new Intent(this, LocationService.class));
            if (result == null) { LogPublisher.Publish("GPS Service was not started"); }
        } catch (Exception e) { ExceptionManager.Publish(e,"Registry","StartGPSService"); }
    }

    public void StartSyncService(boolean _syncStarted, boolean _loggedIn) {
        try {
            // The SyncStarted and LoggedIn extras carry the two flags to the sync service when it
            // starts.
            Intent startAgent = new Intent(this, SyncAgent.class);
            startAgent.putExtra("SyncStarted", _syncStarted);
            startAgent.putExtra("LoggedIn", _loggedIn);
            ComponentName result = startService(startAgent);
            if (result == null) {
                LogPublisher.Publish("SyncAgent was not started, the service was not found");
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, "Registry", "StartSyncService");
        }
    }

    public void StartBluetoothService() {
        try {
                // Starts ECMService with no extras and does not check the result.
                Intent bluetoothInstance = new Intent(this, ECMService.class);
                startService(bluetoothInstance);

        } catch (Exception e) {
            ExceptionManager.Publish(e, "Registry", "StartBluetoothService");
        }
    }

    public void StartSpeakerService() {
        try
        {
            // A null result, meaning the component was not found, is logged rather than thrown.
            ComponentName result = startService(new Intent(this, SpeakerServices.class));
            if(result == null) { LogPublisher.Publish("SpeakerService was not started, the service was not found"); }
        }
        catch (Exception e) { ExceptionManager.Publish(e, "Registry", "StartSpeakerService"); }
    }

    public void Logout(JSONObject jsonObject) {
        try {
            // Queue a logout action for the server before clearing the session

            int userID = GetAttributeAsInt("UserID");
            // A server action is queued only while a user is logged in, using action code 2 with
            // the user and driver IDs. The JSON is built by concatenating two ints, so no escaping
            // is needed. If no SyncAgent exists, the immediate sync call throws after the action
            // is saved, and the action waits for a later sync.
            if (userID != -1) {
                try {
                    daMobileActions mobileActions = new daMobileActions();
                    beMobileAction mobileAction = new beMobileAction();

                    String deviceID = GetAttributeAsString("DeviceID");
                    int companyID = GetAttributeAsInt("CompanyID");
                    int newUserID = GetAttributeAsInt("UserID");
                    int driverID = GetAttributeAsInt("DriverID");
                    UUID guid = UUID.randomUUID();

                    mobileAction.GUID = guid.toString();
                    mobileAction.AppID = coreAppInfo.GetApplicationID();
                    mobileAction.CompanyID = companyID;
                    mobileAction.UserID = newUserID;
                    mobileAction.ActionID = 2;
                    mobileAction.JSONAction = "{ \"userID\": " + String.valueOf(userID) + ", \"driverID\": " + String.valueOf(driverID) + " }";
                    mobileAction.DeviceID = deviceID;
                    mobileActions.CreateMobileAction(mobileAction);

                    SyncAgent syncAgent = SyncAgent.GetInstance();
                    syncAgent.SyncNowInThread();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                LocationService locationService = LocationService.GetInstance();
                if (locationService != null) {
                    // Tracking stops on logout only when TrackingOnLogout is false; otherwise the
                    // location service keeps its GPS, accelerometer and timers running.
                    if (!LocationService.Settings.TrackingOnLogout) {
                        locationService.stopAccelerometer();

                        locationService.StopTimer_Idling();
                        locationService.StopTimer_HeartBeat();

                        locationService.StopTimer_POIsMonitor();
                        locationService.stopGPS();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }



            // FORCES TO STOP SYNC SERVICE BEFORE LOGOUT
            try {
                SyncAgent syncAgent = SyncAgent.GetInstance();
                if (syncAgent != null) {
                    syncAgent.UserID = -1;
                    syncAgent.ClearProgress();
                    // The user ID is cleared before stopping, and StopService receives three times
                    // Frequency_Sync.
                    syncAgent.StopService(SyncAgent.Frequency_Sync * 3, false);
                }
                NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // CLEAR STORED SESSION
            try {
                SharedPreferences.Editor sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
                sharedPrefs.remove("UserID");
                sharedPrefs.remove("CompanyID");
                sharedPrefs.remove("DriverID");
                sharedPrefs.remove("Token");
                sharedPrefs.remove("Pwd");
                sharedPrefs.remove("LoggedIn");
                sharedPrefs.remove("CoUserID");
                sharedPrefs.remove("CoDriverID");
                sharedPrefs.remove("CoUserToken");

                // For application IDs 70 and 64 the unit assignment survives logout; for every
                // other ID it is cleared from both stores.
                if (coreAppInfo.GetApplicationID() != 70 && coreAppInfo.GetApplicationID() != 64) {
                    sharedPrefs.remove("UnitID");
                    SetAttribute("UnitID", null);
                }
                // Preference removals are applied before the session keys are cleared, so a
                // failure in the session clears still leaves preferences logged out.
                sharedPrefs.apply();

                SetAttribute("UserID", null);
                SetAttribute("CompanyID", null);
                SetAttribute("DriverID", null);
                SetAttribute("Token", null);
                SetAttribute("Pwd", null);
                SetAttribute("CoUserID", null);
                SetAttribute("CoDriverID", null);
                SetAttribute("CoUserToken", null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // REMOVES NOTIFICATIONS
            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Restart the launcher activity
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            // These flags clear the existing task and start the launcher activity as a new one.
            // The optional JSON parameters are passed as the "JSONParams" extra.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (jsonObject != null)
                i.putExtra("JSONParams", jsonObject.toString());
            startActivity(i);

        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "Logout");
        }
    }

    public void LogoutCoUser(JSONObject jsonObject) {
        try {
            // Queue a co-user logout action for the server before clearing the co-user session

            int userID = GetAttributeAsInt("CoUserID");
            // Queues action code 6 only when a co-user is set; the action carries the main user's
            // ID while its JSON names the co-user and co-driver. Unlike Logout, neither tracking
            // nor the activity stack is touched.
            if (userID != -1) {
                try {
                    daMobileActions mobileActions = new daMobileActions();
                    beMobileAction mobileAction = new beMobileAction();

                    String deviceID = GetAttributeAsString("DeviceID");
                    int companyID = GetAttributeAsInt("CompanyID");
                    int coUserID = GetAttributeAsInt("CoUserID");
                    int driverID = GetAttributeAsInt("CoDriverID");
                    UUID guid = UUID.randomUUID();

                    int mainUserID = GetAttributeAsInt("UserID");

                    mobileAction.GUID = guid.toString();
                    mobileAction.AppID = coreAppInfo.GetApplicationID();
                    mobileAction.CompanyID = companyID;
                    mobileAction.UserID = mainUserID;
                    mobileAction.ActionID = 6;
                    mobileAction.JSONAction = "{ \"userID\": " + String.valueOf(coUserID) + ", \"driverID\": " + String.valueOf(driverID) + " }";
                    mobileAction.DeviceID = deviceID;
                    mobileActions.CreateMobileAction(mobileAction);

                    SyncAgent syncAgent = SyncAgent.GetInstance();
                    syncAgent.SyncNowInThread();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // CLEAR STORED CO-USER SESSION
            try {
                // Only the co-user keys are removed, so the main user's session stays intact.
                SharedPreferences.Editor sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
                sharedPrefs.remove("CoUserID");
                sharedPrefs.remove("CoDriverID");
                sharedPrefs.remove("CoUserToken");
                sharedPrefs.apply();

                SetAttribute("CoUserID", null);
                SetAttribute("CoDriverID", null);
                SetAttribute("CoUserToken", null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "LogoutCoUser");
        }
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
    public void ShowToast(final String message, final int toastLenth){
        try{


            // Needs CurrentContext to be an Activity; runOnUiThread makes the method callable from
            // background threads. Any failure, such as a non-Activity context, is silently
            // ignored.
            final Activity activity = (Activity)GetAttribute("CurrentContext");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity,message, toastLenth).show();
                }
            });
        }catch (Exception ex){}
    }
    public void RequestOtherPermissionsBackGroundLocation(final Context context)
    {
        try{
            // Unlike RequestOtherPermissions, this shows the battery fragment through the static
            // contextActivity without checking whether the app is already exempt from battery
            // optimization.
            if( coreAppInfo.DEFAULT_TRACKING_SAVE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                //Intent message in case of battery optimization is enable
                FragmentManager fm = contextActivity.getSupportFragmentManager();
                PermissionBatteryFragment permissionBatteryFragment = new PermissionBatteryFragment();
                permissionBatteryFragment.activity = context;
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(permissionBatteryFragment, "BATTERY_MSG");
                ft.commit();
            }


        }catch (Exception e){
            ExceptionManager.Publish(e,getClass().getSimpleName(),"RequestOtherPermissions");
        }
    }
    public void RequestOtherPermissions(final Context context){
        try{
            // Shows the battery-optimization fragment only when tracking save is on, the version
            // is API 23 or later, and the app is not yet exempt. The context must be an
            // ActivityBase; the fragment is added without a view under the tag "BATTERY_MSG".
            if( coreAppInfo.DEFAULT_TRACKING_SAVE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

                //Intent message in case of battery optimization is enable
                PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                if (!pm.isIgnoringBatteryOptimizations( getPackageName() )) {
                    FragmentManager fm = ((ActivityBase) context).getSupportFragmentManager();
                    PermissionBatteryFragment permissionBatteryFragment = new PermissionBatteryFragment();
                    permissionBatteryFragment.activity = context;
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(permissionBatteryFragment, "BATTERY_MSG");
                    ft.commit();
                }

            }


        }catch (Exception e){
            ExceptionManager.Publish(e,getClass().getSimpleName(),"RequestOtherPermissions");
        }
    }
    public void CheckDrawOverlayPermission(final Context context){
        try{
            // On API 23 and later, opens the overlay settings screen for this package when drawing
            // over other apps is not allowed; the context must be an Activity.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                //Intent message to allow app to draw on top of other apps
                if(!Settings.canDrawOverlays(context)){
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+getPackageName()));
                    ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
                }
            }

        }catch (Exception e){
            ExceptionManager.Publish(e,getClass().getSimpleName(),"CheckDrawOverlayPermission");
        }
    }
    /**
     * Request code shared by the overlay settings screen and the runtime permission request;
     * onRequestPermissionsResult acts only on this code.
     */
    public static final int REQUEST_CODE = 100;
    public static final int REQUEST_CODE_PERMISSIONS = 101;
    /**
     * Gate for the second half of InitializeApp; set by RequestUserPermissions and
     * onRequestPermissionsResult.
     */
    public boolean PERMISSIONS_GRANTED = false;
    public boolean PERMISSION_OVERLAY = false;
    public boolean PERMISSION_ALLOW_MAGOFFALLFILES = false;

    /**
     * Checks each permission in the REQUIRED_PERMISSIONS resource array. State 0 sets
     * PERMISSIONS_GRANTED. States 1 and 2 both request the missing permissions with REQUEST_CODE,
     * leaving the flag unchanged until the result arrives. Before API 23 permissions are granted
     * at install, so the flag is simply set. The context must be an Activity.
     */
    public void RequestUserPermissions(Context context){
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ArrayList<String> permissionList = new ArrayList<>();
                String[] permissionArray = getResources().getStringArray(R.array.REQUIRED_PERMISSIONS);

                // 0 = all granted, 1 = some missing, 2 = some missing and a rationale should be shown
                int permissionState = 0;
                for(String permission: permissionArray){
                    if(ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED){
                        permissionList.add(permission);
                        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,permission)) {
                            permissionState = 2;
                        }
                        else if (permissionState != 2) {
                            permissionState = 1;
                        }
                    }
                }
                int hasLocationPermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
                if(permissionState == 0){
                    PERMISSIONS_GRANTED = true;
                }
                else{
                    if (permissionState == 1) {
                        ActivityCompat.requestPermissions((Activity)context,permissionList.toArray(new String[permissionList.size()]), REQUEST_CODE);
                    }
                    else{
                        ActivityCompat.requestPermissions((Activity) context,permissionList.toArray(new String[permissionList.size()]), REQUEST_CODE);
                    }
                }
            }
            else{
                PERMISSIONS_GRANTED = true;
            }

        }catch (Exception e){
            ExceptionManager.Publish(e,getClass().getSimpleName(),"RequestUserPermissions");
        }
    }


    /**
     * The activity must forward its result here. An empty result, as when the request is
     * interrupted, counts as denied, and any single denial clears the flag. When everything is
     * granted, InitializeApp runs again and this time passes the permission gate.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            try {
                if (grantResults.length > 0) {
                    boolean permissionGranted = true;
                    for (int i : grantResults) {
                        if (i != PackageManager.PERMISSION_GRANTED) {
                            permissionGranted = false;
                            break;
                        }
                    }
                    GetInstance().PERMISSIONS_GRANTED = permissionGranted;
                } else {
                    GetInstance().PERMISSIONS_GRANTED = false;
                }
                if (GetInstance().PERMISSIONS_GRANTED) {
                    InitializeApp(activity);
                }
            } catch (Exception e) {
                ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onRequestPermissionsResult");
            }
        }
    }
    /**
     * Transfers of 300 bytes or fewer are ignored, so tiny transfers do not skew the speed
     * figures.
     */
    private static final int UPDATE_THRESHOLD = 300;
    private DeviceInfo deviceInfo;
    public DeviceInfo getDeviceInfo(){
        return deviceInfo;
    }
    /**
     * Records the speed of one transfer as bytes per second, then derives the kilobit and megabit
     * figures. Example: 512000 bytes in 2000 ms gives 256000 B/s, then 2000 kbit/s, then 1.953125
     * Mbit/s. A duration of 0 gives Infinity rather than an exception, because the division is on
     * doubles. Upload and download results are kept separately.
     */
    public void calculateInfoNetwork(long durationInMillis, long sizeFile, Boolean isDownload ) {
        if(deviceInfo == null){
            deviceInfo = new DeviceInfo();
        }
        if (sizeFile > UPDATE_THRESHOLD) {
            double bps = (sizeFile / (double) durationInMillis) * 1000L;
            double kbps = bps * BYTE_TO_KILOBIT;
            double mbps = kbps * KILOBIT_TO_MEGABIT;

            if (isDownload) {
                deviceInfo.downbps = bps;
                deviceInfo.downKbps = kbps;
                deviceInfo.downMbps = mbps;
            } else {
                deviceInfo.upbps = bps;
                deviceInfo.upKbps = kbps;
                deviceInfo.upMbps = mbps;
            }

            ConnectivityManager cm =
                    (ConnectivityManager) getApplicationContext().getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            try {
                // With no active network, getActiveNetworkInfo returns null, the call throws, and
                // the type is recorded as "Unknown".
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                connectionType(networkInfo.getType(),
                        networkInfo.getSubtype());
            } catch (Exception e) {
                deviceInfo.connectionType = "Unknown";
            }

        }
    }

    /**
     * Maps the network type and mobile subtype to a label, for example Wi-Fi to "Wifi" and LTE to
     * "LTE". An UNKNOWN subtype keeps the previous label. Any other pair is spelled out, so mobile
     * type 0 with subtype 20 becomes "Unknown 0 20". deviceInfo must already exist;
     * calculateInfoNetwork creates it.
     */
    public void connectionType(int networkType, int networkSubType) {
        String connectionType = deviceInfo.connectionType;
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            connectionType = "Wifi";
        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            switch (networkSubType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    connectionType = "RTT";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    connectionType = "CDMA";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    connectionType = "EDGE";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    connectionType = "EVDO_0";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    connectionType = "EVDO_A";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    connectionType = "GPRS";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    connectionType = "HSDPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    connectionType = "HSPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    connectionType = "HSUPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    connectionType = "UMTS";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    connectionType = "EHRPD";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    connectionType = "EVDO_B";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    connectionType = "HSPAP";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    connectionType = "IDEN";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    connectionType = "LTE";
                    break;
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    break;
                default:
                    connectionType = "Unknown " + String
                            .valueOf(networkType)
                            + " " + String.valueOf(networkSubType);
                    break;
            }
        } else {
            connectionType = "Unknown " + String
                    .valueOf(networkType) + " "
                    + String.valueOf(networkSubType);
        }
        deviceInfo.connectionType = connectionType;
    }

    /**
     * Holds the most recent upload and download speeds in three units each, plus the last
     * connection label; it is created lazily by calculateInfoNetwork.
     */
    public class DeviceInfo {
        public double upbps, upKbps, upMbps;
        public double downbps, downKbps, downMbps;
        public String connectionType = "Unknown";
    }
    /**
     * Dividing bytes per second by 128 multiplies by 8 bits and divides by 1024, giving kilobits
     * per second.
     */
    private static final double BYTE_TO_KILOBIT = 1.0 / 128;
    private static final double KILOBIT_TO_MEGABIT = 1.0 / 1024;
    /**
     * Each constant carries a fixed int (0, 1 or 2) returned by getValue.
     */
    public static enum DetailAction{
        NONE(0),
        MODIFIED(1),
        DELETED(2);
        int value;
        public int getValue(){ return value; }
        DetailAction(int value) { this.value = value;}
    }

    /**
     * Built once from the first caller's context and the shared S3 client; contexts passed on
     * later calls are ignored.
     */
    public static TransferUtility getTransferUtility(Context context){
        if(transferUtility==null){
            transferUtility = TransferUtility.builder().context(context).s3Client(getS3Client(context)).build();
        }
        return transferUtility;
    }

    public  static AmazonS3Client getS3Client(Context context){
        if(s3Client==null){
            // The credential getters are called whenever the SDK asks for keys, so the values come
            // from Encryption each time rather than being kept in this object.
            AWSCredentials awsCredentials = new AWSCredentials() {
                @Override
                public String getAWSSecretKey() {
                    return Encryption.GetBKN_KS_aws_secret_key();
                }
                @Override
                public String getAWSAccessKeyId() {
                    return Encryption.GetBKN_KS_aws_secret_id();
                }
            };

            // Connection attempts time out after 25 seconds and socket reads after 45 seconds.
            ClientConfiguration config = new ClientConfiguration();
            config.setConnectionTimeout(25000);
            config.setSocketTimeout(45000);

            s3Client = new AmazonS3Client(awsCredentials, Region.getRegion(Regions.US_EAST_1), config);
            // The endpoint from the "pref_s3Endpoint" preference overrides the region default; it
            // is read only when the client is first built.
            s3Client.setEndpoint(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_s3Endpoint", AWSRepository.endPoint()));
        }
        return s3Client;
    }

    public void onUserInteraction()
    {
        try
        {
            // Forwards user interaction only on the board that has a device controller; any
            // failure is ignored.
            if( coreDeviceController != null ) coreDeviceController.onUserInteraction();
        }
        catch(Exception e) {}
    }

    /**
     * Each overload delegates to daGeneral with "" for a missing permission code and -1 for a
     * missing user ID.
     */
    public boolean HasPermissions(String moduleKey, String permissionCode, int userID ) {
        return new daGeneral().HasPermissions(moduleKey, permissionCode, userID);
    }

    public boolean HasPermissions(String moduleKey, String permissionCode ) {
        return new daGeneral().HasPermissions(moduleKey, permissionCode, -1);
    }

    public boolean HasPermissions(String moduleKey ) {
        return new daGeneral().HasPermissions(moduleKey, "",-1);
    }

    public boolean HasPermissions(String moduleKey, int userID ) {
        return new daGeneral().HasPermissions(moduleKey, "",userID);
    }

    public boolean HasApplicationAccess() {
        // Checks general application access by passing an empty module key and code with user -1.
        return new daGeneral().HasPermissions("", "",-1);
    }

    public void StartIOIOService() {
    }


    /**
     * Created before it is installed as the default handler, so its constructor captures the
     * handler that was in place before it.
     */
    private class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler defaultHandler;
        private PendingIntent intent;
        public DefaultExceptionHandler()
        {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // The crash file sits in TEMP_FOLDER and is opened in append mode, so reports from
            // successive crashes accumulate in one file.
            File file = new File(TEMP_FOLDER+ "exception.txt");
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ex.printStackTrace(new PrintStream(baos));
                StringBuilder report = new StringBuilder();
                String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                String codeVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode+"";
                report.append("Version  "+version+" - "+codeVersion+"\n")
                 .append(DateFormat.format("dd.MM.yyyy h:mm:ss", GregorianCalendar.getInstance().getTimeInMillis()));

                try {
                    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                    if (pi != null) {
                        report.append("\nApk Version : ").append(pi.versionName).append(" ").append(pi.versionCode);
                    }
                }
                catch (Throwable ignored) { ignored.printStackTrace(); }

                // The report holds the version, the time, the APK version, the thread name and the
                // full stack trace captured into the byte buffer above.
                report.append("\n").append( "Exception occured in thread "+thread.toString()+" : \n" )
                .append( new String(baos.toByteArray()) );

                try {
                    // The file is written only when its folder is writable, and a write failure is
                    // only printed, so publishing the report still happens.
                    if(file.getParentFile().canWrite() ) {
                        BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
                        writer.write(report.toString());
                        writer.close();
                    }

                } catch (Throwable ignored) { ignored.printStackTrace(); }

                // The report travels as the message of a new exception whose cause is the
                // original, so both the text and the original stack reach ExceptionManager.
                ExceptionManager.Publish(new Exception(report.toString(), ex), this.getClass().getSimpleName(), "DefaultExceptionHandler");

            }
            catch (Exception exception) {}
            // The handler in place before (the platform's ends the process) still runs.
            if (defaultHandler != null)
                defaultHandler.uncaughtException(thread, ex);
        }
    }
}
