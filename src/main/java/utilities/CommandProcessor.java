/*
 * Applies remote commands to the device by command type and records each one once it has been
 * handled. ProcessCommand maps the command's type id to a case and skips commands whose GUID is
 * already stored. It then runs the matching case, saves the command through daUtilities and
 * returns its Processed flag. The logout, co-driver logout and unlink cases first let the
 * application module named by the "AppCommandClass" registry attribute veto the logout, then mark
 * the affected user for online login in the local Users table. The diagnostic and export cases
 * build JSON snapshots or binary records and start a background sync so they reach the server.
 */
package utilities;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.legacy.content.WakefulBroadcastReceiver;

import binaries.beBinary;
import binaries.daBinaries;

import dataaccess.ConnectionManager;

import ecm.ECMService;
import ecm.VehicleInfo;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.GCMNotification;
import general.ICoreCommandProcessor;
import general.ICoreDB;
import general.Registry;
import general.beCommand;
import general.beMobileAction;
import general.daMobileActions;

import gps.LocationService;
import gps.beAddress;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

import log.LogPublisher;

import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

import synchronization.SyncAgent;
import synchronization.Updater;
import synchronization.daSync;

import tracking.solutions.framework.R;

/**
 * Has no fields, so every call works only through the Registry singleton, shared preferences and
 * the static settings of LocationService, ECMService and SyncAgent.
 */
public class CommandProcessor {

    /**
     * Returns command.Processed after the case has run, or false for a duplicate GUID. A
     * duplicate, an undefined type or a setup failure returns before SaveCommand, so those
     * commands are not stored again.
     */
    public boolean ProcessCommand(beCommand command) {
        boolean bResult = false;
        Registry registry;
        SharedPreferences prefs;
        SharedPreferences.Editor prefEditor;
        enumCommandType commandType;
        daUtilities daUtils;
        try {
            registry = Registry.GetInstance();
            prefs = PreferenceManager.getDefaultSharedPreferences(registry);

            // Ids with no matching enum value come back as UNDEFINED, which the next check stops.
            commandType = enumCommandType.fromInteger(command.CommandTypeID);

            if (commandType == enumCommandType.UNDEFINED) {
                registry.ShowToast("The command type " + command.CommandTypeID + "=" + command.Command + " is undefined", Toast.LENGTH_LONG);
                // Returns whatever Processed flag the command arrived with and does not save it.
                return command.Processed;
            }

            daUtils = new daUtilities();
            // Only commands that carry a GUID are checked for duplicates. With an empty GUID the
            // same command can run again. A null GUID throws here and lands in the catch below.
            if (command.CommandGUID.length() > 0) {
                if (daUtils.ExistCommand(command)) {
                    LogPublisher.Publish(this.getClass().getName(), "ProcessCommand", "Command ignored: " + command.AppCommand + ", Type: " + command.CommandTypeID + ", Source: " + command.Source);
                    // Returns false even if the stored copy was processed, so callers cannot tell
                    // a repeat apart from a failure.
                    return false;
                }
            }
        } catch (Exception ex) {
            // A failure while reading the registry, preferences or duplicate state leaves the
            // command unsaved.
            ExceptionManager.Publish(ex, this.getClass().getName(), "ProcessCommand");
            return command.Processed;
        }

        try {
            // An exception thrown inside any case stops that case where it is and falls to the
            // catch after the switch. The command is still saved with whatever Processed value it
            // holds at that point.
            switch (commandType) {
                case APP_COMMAND:
                    //Delegate to the application specific command processor
                    String appCommandClassName = registry.GetAttributeAsString("AppCommandClass");
                    // With no application processor configured, only a toast is shown and
                    // Processed keeps its incoming value.
                    if (appCommandClassName.equals("")) {
                        registry.ShowToast("The application does not have command class defined, Command: " + command.Command, Toast.LENGTH_LONG);
                    } else {
                        ICoreCommandProcessor appCommandProcessor = (ICoreCommandProcessor) registry.GetModule(appCommandClassName);
                        // The application module decides entirely whether the command counts as
                        // processed.
                        command.Processed = appCommandProcessor.ProcessCommand(command);
                    }
                    break;
                case DB_SCRIPT:
                    // An empty script counts as done without touching the database.
                    if (command.Command.equals(""))
                        command.Processed = true;
                    else {
                        daSync da = new daSync();
                        // The script text is run as it stands, and its success becomes the
                        // Processed flag.
                        command.Processed = da.ExecuteScript("", command.Command);
                    }
                    break;
                case PUSH_NOTIFICATION:
                    String jsonNotification = command.Command;

                    // The payload must be a JSON object with string keys "typ", "title" and "msg".
                    // A missing key makes getString throw, so nothing is shown.
                    JSONObject notification = new JSONObject(jsonNotification);
                    String typ = notification.getString("typ");
                    String title = notification.getString("title");
                    String msg = notification.getString("msg");

                    Intent notificationIntent = new Intent();
                    notificationIntent.putExtra("typ", typ);
                    notificationIntent.putExtra("title", title);
                    notificationIntent.putExtra("msg", msg);

                    ComponentName comp = new ComponentName(Registry.GetInstance(), GCMNotification.class.getName());
                    // startWakefulService holds a wake lock while GCMNotification handles the
                    // intent. This case never assigns Processed, so the command is saved with the
                    // flag it arrived with.
                    WakefulBroadcastReceiver.startWakefulService(Registry.GetInstance(), (notificationIntent.setComponent(comp)));
                    break;
                case LOGOUT:
                    int userToLogout;
                    int unitToLogout;

                    // The payload is "user" or "user,unit". For example, "15,7" gives user 15 and
                    // unit 7, while "15" gives user 15 and unit -1, meaning no unit was named.
                    if (command.Command.contains(",")) {
                        String[] commandLogout = command.Command.split(",");
                        userToLogout = Integer.parseInt(commandLogout[0]);
                        unitToLogout = Integer.parseInt(commandLogout[1]);
                    } else {
                        userToLogout = Integer.parseInt(command.Command);
                        unitToLogout = -1;
                    }

                    int iCurrentUserID = registry.GetAttributeAsInt("UserID");
                    int iCurrentUnitID = registry.GetUnitID();

                    // When nobody is signed in, the command is marked processed without a logout
                    // or a Users table update.
                    if (registry.isAuthenticated(null)) {
                        // The current session is left alone only when it has a user and neither
                        // the user nor a named unit matches. With current user 15 on unit 7: "20"
                        // skips the logout. "15" and "15,9" log out because the user matches.
                        // "20,7" logs out because the unit matches.
                        if (iCurrentUserID != -1 && (userToLogout == -1 || iCurrentUserID != userToLogout) && (unitToLogout == -1 || unitToLogout != iCurrentUnitID)) {
                            bResult = true;
                        } else {
                            // The logout is allowed by default. Only the application's
                            // BeforeLogoutCommand can veto it, and an exception while asking it
                            // leaves the logout allowed.
                            bResult = true;
                            try {
                                //Run the command specific rules to determine if you can be logged out
                                String commandClassName = registry.GetAttributeAsString("AppCommandClass");
                                if (!commandClassName.equals("")) {
                                    //Instantiate the main Application class for this specific application
                                    ICoreCommandProcessor coreCommandProcessor = (ICoreCommandProcessor) registry.GetModule(commandClassName);

                                    //Process specific command
                                    bResult = coreCommandProcessor.BeforeLogoutCommand(command);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            if (bResult) {
                                prefEditor = prefs.edit();
                                // Stored before Logout runs, so the flag is already saved when the
                                // session ends.
                                prefEditor.putBoolean("ForceOnlineLogin", true);
                                prefEditor.apply();
                                JSONObject json = new JSONObject();
                                // The LoggedToOtherDevice flag travels with the logout call so the
                                // registry knows why the session ended.
                                json.put("LoggedToOtherDevice", true);
                                registry.Logout(json);
                                registry.ShowToast(registry.getString(R.string.logout_message), Toast.LENGTH_LONG);
                            }
                        }
                        // The target user's row is marked for online login whenever the logout was
                        // not vetoed, even if this device's session was left open.
                        if (bResult) {
                            ForceOnlineLogin(userToLogout);
                        }
                        // A veto saves the command as unprocessed.
                        command.Processed = bResult;
                    } else {
                        command.Processed = true;
                    }
                    break;
                case UPDATE_APP:
                    prefEditor = prefs.edit();
                    // The updater status and the JSON payload are written and applied before
                    // Execute is called. Processed is set to true no matter what the update itself
                    // does.
                    prefEditor.putInt("UPDATER_STATUS", Updater.enumUpdaterStatus.DOWNLOAD.getValue());
                    prefEditor.putString("UPDATER_JSON", command.Command);
                    prefEditor.apply();

                    new Updater().Execute();
                    command.Processed = true;
                    break;
                case DELETE_DATABASE:
                    // Acts only when the payload equals this device's id. Otherwise nothing is
                    // deleted and Processed keeps its incoming value.
                    if (command.Command.equals(registry.GetDeviceID())) {
                        // Returns false when no DBConstructor module is configured. In that case
                        // the user stays logged in.
                        bResult = DeleteDatabase();
                        command.Processed = bResult;
                        if (bResult) {
                            prefEditor = prefs.edit();
                            prefEditor.putBoolean("ForceOnlineLogin", true);
                            prefEditor.apply();
                            JSONObject json = new JSONObject();
                            json.put("LoggedToOtherDevice", true);
                            registry.Logout(json);
                        }
                    }

                    break;
                case SERVER_IP:
                    // The in-memory setting and the saved preference are both updated from the raw
                    // payload string, which is not checked.
                    LocationService.Settings.ServerIP = command.Command;

                    prefEditor = prefs.edit();
                    prefEditor.putString("pref_serverIP", command.Command);
                    prefEditor.apply();

                    command.Processed = true;
                    registry.ShowToast("Server IP was changed to: " + command.Command, Toast.LENGTH_LONG);
                    break;
                case SERVER_PORT:
                    // Parsed before anything is saved, so a non-numeric port throws and leaves
                    // both the setting and the preference unchanged. The preference keeps the port
                    // as a string.
                    LocationService.Settings.ServerPort = Integer.parseInt(command.Command);

                    prefEditor = prefs.edit();
                    prefEditor.putString("pref_serverPort", command.Command);
                    prefEditor.apply();

                    registry.ShowToast("Server Port was changed to: " + command.Command, Toast.LENGTH_LONG);
                    command.Processed = true;
                    break;
                case TRACKING_ON:
                    // Only "1" turns tracking on. "0", an empty string or any other text turns it
                    // off.
                    boolean newTrackingValue = command.Command.equals("1");

                    // When the value is unchanged, no service is started or stopped, but the toast
                    // still shows and the command still counts as processed.
                    if (newTrackingValue != LocationService.Settings.TrackingOn) {
                        LocationService.Settings.TrackingOn = newTrackingValue;

                        prefEditor = prefs.edit();
                        prefEditor.putBoolean("pref_trackingOn", LocationService.Settings.TrackingOn);
                        prefEditor.apply();

                        if (LocationService.Settings.TrackingOn) {
                            // Turning tracking on starts the GPS service through the registry.
                            Registry.GetInstance().StartGPSService();
                        } else {
                            // The service instance may not exist. In that case there is nothing to
                            // stop.
                            LocationService locationService = LocationService.GetInstance();
                            if (locationService != null) {
                                locationService.stopGPS();
                            }
                        }
                    }

                    registry.ShowToast("Tracking has been changed to " + command.Command.equals("1"), Toast.LENGTH_LONG);
                    command.Processed = true;

                    break;
                case ACCELEROMETER:
                    boolean newAccelerometerValue = command.Command.equals("1");

                    // Only the in-memory setting changes here. If tracking is on and the service
                    // exists, GPS is stopped and started again so the service runs with the new
                    // value.
                    if (newAccelerometerValue != LocationService.Settings.UseAccelerometerWhenAvailable) {
                        LocationService.Settings.UseAccelerometerWhenAvailable = newAccelerometerValue;

                        if (LocationService.Settings.TrackingOn) {
                            LocationService locationService = LocationService.GetInstance();
                            if (locationService != null) {
                                locationService.stopGPS();
                                registry.StartGPSService();
                            }
                        }
                    }
                    registry.ShowToast("Use accelerometer has been changed to " + command.Command.equals("1"), Toast.LENGTH_LONG);
                    command.Processed = true;
                    break;
                case ENABLE_ECM_READER:
                    //Command to change the ECM reader service status
                    if (command.Command.equals("1") || command.Command.equals("0")) {
                        if (command.Command.equals("1")) {
                            registry.StartBluetoothService(); // starts ECMService, whose onStartCommand runs StartService
                        } else {
                            ECMService.GetInstance().StopService();
                        }

                        prefEditor = prefs.edit();
                        prefEditor.putBoolean("pref_ecmReadServiceEnabled", command.Command.equals("1"));
                        prefEditor.apply();

                        registry.ShowToast("ECM Reader Service log changed to " + command.Command.equals("1"), Toast.LENGTH_LONG);
                        command.Processed = true;
                    }

                    break;
                case DIAG:
                    //Command to send diagnostic info to the server
                    //If the format of the command is wrong, command will remain un-processed and in a pending status
                    JSONObject jsonDiagnostic;
                    // An empty payload becomes an empty JSON object, which ProcessCommand_Diag
                    // treats as a request for ALLPARAMS. Malformed JSON throws and the command
                    // stays pending.
                    if (command.Command.equals("")) {
                        jsonDiagnostic = new JSONObject();
                    } else {
                        jsonDiagnostic = new JSONObject(command.Command);
                    }

                    // The command GUID is passed on and becomes the GUID of the diagnostic mobile
                    // action.
                    bResult = ProcessCommand_Diag(jsonDiagnostic, command.CommandGUID);
                    command.Processed = bResult;
                    break;
                case SHOW_TOAST:
                    //Command to enable or disable showing log toasts
                    //If the format of the command is wrong, command will remain un-processed and in a pending status
                    if (command.Command.equals("0") || command.Command.equals("1")) {
                        // The static flag takes effect at once, and the preference keeps it for
                        // later sessions.
                        LogPublisher.showToast = command.Command.equals("1");

                        // save log toast setting into preferences
                        prefEditor = prefs.edit();
                        prefEditor.putBoolean("pref_showToast", LogPublisher.showToast);
                        prefEditor.apply();

                        registry.ShowToast("Show Toast changed to " + LogPublisher.showToast, Toast.LENGTH_LONG);
                        command.Processed = true;
                    } else {
                        registry.ShowToast("Wrong format on command " + commandType.toString() + " " + command.Command, Toast.LENGTH_LONG);
                    }
                    break;
                case LOGOUTCODRIVER:
                    int coUserIDToLogout;
                    int coUnitIDToLogout;

                    // Only the co-user id decides what happens below. For example, "22,7" or "22"
                    // with current CoUserID 22 logs the co-driver out, while "30" leaves the
                    // co-driver signed in.
                    if (command.Command.contains(",")) {
                        String[] commandLogout = command.Command.split(",");
                        coUserIDToLogout = Integer.parseInt(commandLogout[0]);
                        coUnitIDToLogout = Integer.parseInt(commandLogout[1]);
                    } else {
                        coUserIDToLogout = Integer.parseInt(command.Command);
                    }

                    int iCurrentCoUserID = registry.GetAttributeAsInt("CoUserID");
                    int iCurrentUnitID3 = registry.GetUnitID();

                    // When the co-driver does not match, no one is logged out here, but the target
                    // user is still marked for online login below.
                    if (iCurrentCoUserID != -1 && iCurrentCoUserID == coUserIDToLogout) {
                        bResult = true;
                        try {
                            //Run the command specific rules to determine if you can be logged out
                            String commandClassName = registry.GetAttributeAsString("AppCommandClass");
                            if (!commandClassName.equals("")) {
                                //Instantiate the main Application class for this specific application
                                ICoreCommandProcessor coreCommandProcessor = (ICoreCommandProcessor) registry.GetModule(commandClassName);

                                //Process specific command
                                bResult = coreCommandProcessor.BeforeLogoutCommand(command);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (bResult) {
                            JSONObject json = new JSONObject();
                            json.put("LoggedToOtherDevice", true);
                            // Only the co-user session ends. Unlike the driver logout, no
                            // ForceOnlineLogin preference is written.
                            registry.LogoutCoUser(json);
                            registry.ShowToast(registry.getString(R.string.logout_message_couser), Toast.LENGTH_LONG);
                        }
                    } else {
                        bResult = true;
                    }

                    if (bResult) {
                        ForceOnlineLogin(coUserIDToLogout);
                    }
                    command.Processed = bResult;
                    break;
                case UNLINK_UNIT:
                    int userToUnlink;
                    int unitToUnlink;

                    // The payload is "user" or "user,unit". A single value gives unit -1, which
                    // never matches, so nothing is unlinked.
                    if (command.Command.contains(",")) {
                        String[] commandUnlink = command.Command.split(",");
                        userToUnlink = Integer.parseInt(commandUnlink[0]);
                        unitToUnlink = Integer.parseInt(commandUnlink[1]);
                    } else {
                        userToUnlink = Integer.parseInt(command.Command);
                        unitToUnlink = -1;
                    }

                    int iCurrentUnitID2 = registry.GetUnitID();

                    // Only the unit decides here. With current unit 7, "15,7" unlinks and logs
                    // out, while "15,9" and "15" only mark user 15 for online login.
                    if (unitToUnlink != -1 && unitToUnlink == iCurrentUnitID2) {
                        bResult = true;
                        try {
                            //Run the command specific rules to determine if you can be logged out
                            String commandClassName = registry.GetAttributeAsString("AppCommandClass");
                            if (!commandClassName.equals("")) {
                                ICoreCommandProcessor coreCommandProcessor = (ICoreCommandProcessor) registry.GetModule(commandClassName);
                                bResult = coreCommandProcessor.BeforeLogoutCommand(command);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (bResult) {
                            prefEditor = prefs.edit();
                            prefEditor.putBoolean("ForceOnlineLogin", true);
                            // The unit is cleared from the preferences and from the registry
                            // attribute before Logout, so the next login starts with no linked
                            // unit.
                            prefEditor.remove("UnitID");
                            prefEditor.apply();
                            registry.SetAttribute("UnitID", null);
                            JSONObject json = new JSONObject();
                            json.put("LoggedToOtherDevice", true);
                            registry.Logout(json);
                            registry.ShowToast(registry.getString(R.string.unlink_unit_message), Toast.LENGTH_LONG);
                        }
                    } else {
                        bResult = true;
                    }

                    if (bResult) {
                        // The user from the payload is marked whether or not this device was
                        // unlinked, unless the application vetoed.
                        ForceOnlineLogin(userToUnlink);
                    }
                    command.Processed = bResult;
                    break;
                case EXPORT_LOGS:
                    //Command to upload the log files as binaries
                    String logDirectoryPath = Registry.LOGS_FOLDER;

                    // If the folder does not exist, listFiles returns null and the loop throws
                    // into the outer catch, leaving Processed unchanged.
                    File path = new File(logDirectoryPath);
                    File[] files = path.listFiles();

                    for (int t = 0; t < files.length; t++) {
                        try {
                            String originalName = files[t].getName();
                            String fileGuid = UUID.randomUUID().toString();
                            try {
                                // The extension is the text after the last dot. For example,
                                // "app.log" gives "log" and a new name of "<guid>.log". A name
                                // with no dot gives the whole name as the extension, because the
                                // index -1 plus 1 is 0.
                                String ext = originalName.substring(originalName.lastIndexOf(".") + 1, originalName.length());
                                String newName = fileGuid + "." + ext;
                                // The file is moved into the binaries folder under its GUID name,
                                // and LocalPath points to that new location.
                                files[t].renameTo(new File(Registry.BINARIES_FOLDER + newName));
                                daBinaries daBin = new daBinaries();
                                beBinary binary = new beBinary();

                                // When no address is available, the binary is saved without
                                // location fields. A failure for one file is published and the
                                // loop moves on to the next file.
                                beAddress address = LocationService.GetInstance().GetAddress(false);

                                binary.GUID = fileGuid;
                                binary.LocalPath = Registry.BINARIES_FOLDER + newName;
                                binary.CompanyID = registry.GetAttributeAsInt("CompanyID");
                                binary.TypeID = beBinary.enumBinaryType.FILE;
                                binary.FileName = newName;
                                binary.Extension = ext;
                                binary.Entity = 38;
                                binary.EntityGUID = fileGuid;
                                // A File object keeps its own path after renameTo, so getName
                                // still returns the original log file name here.
                                binary.Ref1 = files[t].getName();
                                if (address != null) {
                                    binary.Longitude = address.Longitude;
                                    binary.Latitude = address.Latitude;
                                    binary.Accuracy = address.Accuracy;
                                    binary.Provider = address.Provider;
                                    binary.GpsDate = address.GpsTime;
                                }
                                daBin.SaveBinary(binary);
                                files[t].delete();
                            } catch (Exception ex) {
                                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreate");
                            }

                        } catch (Exception ex) {
                            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreate");
                        }
                    }
                    // Upload starts only after every file has been queued. The command counts as
                    // processed even if some files failed.
                    SyncAgent.GetInstance().SyncBinariesInThread();
                    command.Processed = true;
                    break;
                case TEST:
                    registry.ShowToast("Testing SMS receiver: " + command.Command, Toast.LENGTH_LONG);
                    command.Processed = true;
                    break;

                case EXPORT_DATABASE:
                    // The command's success is the database export result, not whether each backup
                    // file was queued.
                    command.Processed = ExportDatabase();
                    break;

                case VINNUMBER_LINKEDUNIT:
                    JSONObject linkJsonCommand;
                    if (command.Command.equals(""))
                        linkJsonCommand = new JSONObject();
                    else {
                        linkJsonCommand = new JSONObject(command.Command);
                    }
                    int linkUnitID;
                    // Acts only when "unitID" matches the current unit and "vinNumber" is present.
                    // For example, {"unitID":7,"vinNumber":"..."} on unit 7 sets the linked VIN.
                    // Any other payload leaves the command unprocessed.
                    if (linkJsonCommand.has("unitID")) { //check if unitid exists
                        linkUnitID = linkJsonCommand.getInt("unitID");
                        if (Registry.GetInstance().GetUnitID() == linkUnitID) { //if unitID is equal to current unitID
                            if (linkJsonCommand.has("vinNumber")) { //check if vinNumber exists
                                ECMService.currentVehicleInfo.setLinkUnitVINNumber(linkJsonCommand.getString("vinNumber"));
                                command.Processed = true;
                            }
                        }
                    }
                    break;
                case START_DEBUG_ECM_READER:
                    if (command.Command.equals("")) {
                        // With no payload the ECM log timer runs for 10 minutes, which is 10 × 60
                        // × 1000 = 600000 ms. The cast keeps the product in long.
                        int resetTimeMin = 10; //default value in minutes
                        ECMService ecmService = ECMService.GetInstance();
                        if (ecmService != null) {
                            ecmService.StartTimer_Log((long) resetTimeMin * 60 * 1000);
                        }
                        command.Processed = true;
                    } else {
                        // A non-numeric payload throws into the outer catch. The command counts as
                        // processed even when no ECM service instance exists.
                        long timeEcmMin = Long.parseLong(command.Command);
                        ECMService ecmService = ECMService.GetInstance();
                        if (ecmService != null) {
                            // Caps the duration at one day. For example, "2000" becomes 1440
                            // minutes, which is 86400000 ms.
                            if(timeEcmMin > 1440){ //maximum one day
                                timeEcmMin = 1440;
                            }
                            ecmService.StartTimer_Log(timeEcmMin * 60 * 1000);
                        }
                        command.Processed = true;
                    }
                    break;

                case FORCE_SYNC: //run sync and upload binaries
                    // Starts three background syncs and never assigns Processed, so the flag stays
                    // as it arrived.
                    SyncAgent.GetInstance().SyncUDPInThread();
                    SyncAgent.GetInstance().SyncBinariesInThread();
                    SyncAgent.GetInstance().SyncNowInThread();
                    break;

                case ENABLE_ECM_MOTION:
                        boolean isEnabled;
                        if(!command.Command.equals("")){
                            // Any positive integer turns ECM motion on. Zero, a negative number or
                            // an empty payload turns it off. Non-numeric text throws.
                            int commandInt = Integer.parseInt(command.Command);
                            isEnabled = commandInt > 0;
                        }else{
                            isEnabled = false;
                        }
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(registry);
                        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                        sharedPrefEditor.putBoolean("pref_enableEcmMovingSystem", isEnabled);
                        sharedPrefEditor.apply();
                        // The value is kept in three places: the preference, the registry
                        // attribute and a device setting stored as "1" or "0".
                        Registry.GetInstance().SetAttribute("ecmMotionEnabled",isEnabled);
                        daSettings daS = new daSettings();
                        beSetting settingToSave = new beSetting("ECMMOTIONENABLED", isEnabled ? "1" : "0");
                        daS.SaveDeviceSetting(settingToSave);
                        command.Processed = true;
                    break;

                case IGNITIONFROMBATERYCONNECTION:
                    // Only "0" or "1" are accepted. Anything else shows a format toast and stays
                    // unprocessed.
                    if (command.Command.equals("0") || command.Command.equals("1")) {
                        LocationService.Settings.IgnitionFromBatteryConnection = command.Command.equals("1");

                        // save value into preferences
                        prefEditor = prefs.edit();
                        prefEditor.putBoolean("pref_IgnitionFromBatteryConnection", LocationService.Settings.IgnitionFromBatteryConnection);
                        prefEditor.apply();

                        registry.ShowToast("Ignition from battery connection changed to " + LocationService.Settings.IgnitionFromBatteryConnection, Toast.LENGTH_LONG);
                        command.Processed = true;
                    } else {
                        registry.ShowToast("Wrong format on command " + commandType.toString() + " " + command.Command, Toast.LENGTH_LONG);
                    }
                    break;
                case RESTART_ECM: //Check if an OBD device is selected, if so restart the ECM service
                    // Uses contains, so any payload with a 1 in it, such as "10", counts as true.
                    boolean isOBD = command.Command.contains("1");
                    if (isOBD) {
                        JSONObject selectedInfo = registry.GetOBDSelectedDevice();
                        // Restarts only when an OBD device is selected. Processed is never
                        // assigned in this case.
                        if(selectedInfo != null){
                            ECMService.GetInstance().StopService(); //stop ECM service
                            // The restart is posted to the main thread 2000 ms after the stop,
                            // giving the service time to shut down before it starts again.
                            new Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ECMService.GetInstance().StartService(); //started service again after 2 seconds
                                }
                            }, 2000);
                        }
                    }
                    break;
                case BINARIES_LOG:
                    // Starts the binaries log upload without assigning Processed.
                    Utilities.UploadLogForBinaries();
                    break;
                default:
                    // Reached by enum values that have no case above. The command stays
                    // unprocessed, but it is still saved.
                    registry.ShowToast("The command " + commandType.toString() + " " + command.Command + ", is not implemented", Toast.LENGTH_LONG);
                    break;
            }

        } catch (Exception ex) {
            // Exceptions from a case are only printed, not published, and the code then goes on to
            // save the command.
            try {
                ex.printStackTrace();
            } catch (Exception ex2) {
                ExceptionManager.Publish(ex2, this.getClass().getName(), "ProcessCommand");
                return command.Processed;
            }
        }
        try {
            // Saves the command whatever its Processed value, so duplicates can be caught next
            // time. A save failure is only published and does not change the returned flag.
            daUtils.SaveCommand(command);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getName(), "ProcessCommand");
        }
        return command.Processed;
    }

    /**
     * Returns the ConnectionManager export result. When it succeeds, every .sqlite file in the
     * logs folder is moved to the binaries folder, registered as a binary and queued for upload. A
     * failure for one file does not change the result.
     */
    public boolean ExportDatabase() {
        boolean bResult = false;
        try {
            ConnectionManager conn = new ConnectionManager();
            bResult = conn.ExportDatabase();
            //Convert database to binaries and send them to the server
            if (bResult) {
                File sourceLocation = new File(Registry.LOGS_FOLDER);
                final Registry registry = Registry.GetInstance();

                File backupFiles[] = sourceLocation.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        // The match ignores case, so "Backup.SQLITE" is included.
                        return name.toLowerCase().endsWith(".sqlite");
                    }
                });

                for (int t = 0; t < backupFiles.length; t++) {
                    try {
                        String originalName = backupFiles[t].getName();
                        String fileGuid = UUID.randomUUID().toString();
                        String ext = originalName.substring(originalName.lastIndexOf(".") + 1, originalName.length());
                        // Unlike the log export, each backup keeps its original file name. The
                        // fresh GUID is used only for the binary record.
                        String newName = originalName;
                        backupFiles[t].renameTo(new File(Registry.BINARIES_FOLDER + newName));
                        daBinaries daBin = new daBinaries();
                        beBinary binary = new beBinary();

                        beAddress address = LocationService.GetInstance().GetAddress(false);
                        binary.GUID = fileGuid;
                        binary.LocalPath = Registry.BINARIES_FOLDER + newName;
                        binary.CompanyID = registry.GetAttributeAsInt("CompanyID");
                        binary.TypeID = beBinary.enumBinaryType.FILE;
                        binary.FileName = newName;
                        binary.Extension = ext;
                        binary.Entity = 41;
                        binary.EntityGUID = fileGuid;
                        binary.Ref1 = backupFiles[t].getName();
                        if (address != null) {
                            binary.Longitude = address.Longitude;
                            binary.Latitude = address.Latitude;
                            binary.Accuracy = address.Accuracy;
                            binary.Provider = address.Provider;
                            binary.GpsDate = address.GpsTime;
                        }
                        daBin.SaveBinary(binary);
                        backupFiles[t].delete();

                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "Copy Database to Binaries");
                    }
                }
                SyncAgent.GetInstance().SyncBinariesInThread();
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ExportDatabase");
        }
        return bResult;
    }

    /**
     * Sets ForceOnlineLogin to "1" on the Users row whose ID matches. If no row matches, nothing
     * changes and no error is raised. The connection is closed in finally on every path.
     */
    private void ForceOnlineLogin(int intUserID) {
        ConnectionManager connManager = null;
        try {
            connManager = new ConnectionManager();
            connManager.GetConnection();
            SQLiteDatabase conn = connManager.sqliteDBInstance;

            ContentValues cv = new ContentValues();
            cv.put("ForceOnlineLogin", "1");

            // The id is bound as a where argument instead of being joined into the SQL text.
            conn.update("Users", cv, "ID=?", new String[]{String.valueOf(intUserID)});
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ForceOnlineLogin");
        } finally {
            connManager.CloseConnection();
        }
    }

    /**
     * Delegates to the ICoreDB module named by the "DBConstructor" registry attribute. Returns
     * true only when that module exists and its DeleteDatabase returns without throwing.
     */
    public boolean DeleteDatabase() {
        boolean bResult = false;
        try {
            Registry registry = Registry.GetInstance();
            String dbClassName = registry.GetAttributeAsString("DBConstructor");
            if (!dbClassName.equals("")) {

                ICoreDB coreDBClass = (ICoreDB) registry.GetModule(dbClassName);
                coreDBClass.DeleteDatabase();
                bResult = true;
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "DeleteDatabase");
        }
        return bResult;
    }

    public boolean ProcessCommand_Diag(JSONObject commandParams, String commandGUID) {
        boolean bResult = false;
        try {
            // A missing or empty PARAMS value falls back to ALLPARAMS.
            String diag_paramString = commandParams.has("PARAMS") ? commandParams.getString("PARAMS") : "ALLPARAMS";
            if (diag_paramString.equals("")) {
                diag_paramString = "ALLPARAMS";
            }

            JSONObject diagnosticObject = null;
            String updParam = diag_paramString.toUpperCase();
            // The section name is upper-cased, so {"PARAMS":"odometers"} selects ODOMETERS. An
            // unknown name leaves diagnosticObject null, so nothing is stored and the method
            // returns false.
            switch (updParam) {
                case "ALLPARAMS":
                    diagnosticObject = GeneralDiagnostic();
                    break;
                case "DATEINFO":
                    Registry registry = Registry.GetInstance();
                    diagnosticObject = new JSONObject();
                    // Pairs the raw UTC milliseconds with the database-formatted UTC string so the
                    // two clock readings can be compared.
                    diagnosticObject.put("GetCurrentTimeMilliseconds", DateManagement.UTCDateNowLong());
                    diagnosticObject.put("UTCFormated", DateManagement.UTCDateNowDB());
                    diagnosticObject.put("TimeZone", registry.GetAttributeAsString("TimeZone"));
                    if(LocationService.lastStopLocation != null){
                        diagnosticObject.put("LastStopLocationTime", LocationService.lastStopLocation.getTime());
                    }
                    //human readable format
                    String tabletDate = DateFormat.getDateTimeInstance().format(new Date());
                    diagnosticObject.put("TabletTime", tabletDate);

                    break;
                case "ODOMETERS":
                    diagnosticObject = new JSONObject();
                    VehicleInfo vehicleInfo = ECMService.currentVehicleInfo;
                    // Without vehicle info, an empty object is still stored and synced.
                    if(vehicleInfo != null) {
                        diagnosticObject.put("ECMOdometer", vehicleInfo.getOdometer());
                        diagnosticObject.put("ECMOdometerDate", vehicleInfo.getLastOdometerReadTime());
                        diagnosticObject.put("ECMDerivedOdometer", vehicleInfo.getDerivedOdometer());
                        diagnosticObject.put("ECMDerivedOdometerDate", vehicleInfo.getLastDerivedOdometerReadTime());
                        diagnosticObject.put("ECMGpsOdometer", vehicleInfo.getGpsOdometer());
                        diagnosticObject.put("ECMGpsOdometerDate", vehicleInfo.getLastGpsOdometerReadTime());
                        diagnosticObject.put("GPSOdometer", LocationService.odometerGPS);
                    }
                    break;
                case "ECM_STATUS":
                    JSONObject obdInfo = Registry.GetInstance().GetOBDSelectedDevice();
                    // With no selected OBD device, diagnosticObject stays null and nothing is
                    // stored.
                    if (obdInfo != null) {
                        diagnosticObject = new JSONObject();
                        VehicleInfo vINfo = ECMService.currentVehicleInfo;
                        String connectionStatus = "UNDEFINED";
                        // Any connectivity value other than the four listed is reported as
                        // "UNDEFINED".
                        switch (vINfo.getConnectivityStatus()) {
                            case UP:
                                connectionStatus = "UP";
                                break;
                            case DOWN:
                                connectionStatus = "DOWN";
                                break;
                            case CONNECTING:
                                connectionStatus = "CONNECTING";
                                break;
                            case ERROR:
                                connectionStatus = "ERROR";
                                break;
                        }
                        diagnosticObject.put("ConnectionStatus", connectionStatus);
                        // getString throws if the selected device has no such key. The catch then
                        // makes the whole diagnostic return false.
                        diagnosticObject.put("DeviceID", obdInfo.getString("DeviceID"));
                        diagnosticObject.put("DeviceName", obdInfo.getString("Name"));
                        diagnosticObject.put("DeviceType", obdInfo.getString("DeviceType"));
                        diagnosticObject.put("DeviceAlias", obdInfo.getString("DeviceAlias"));
                        diagnosticObject.put("DeviceFirmware", vINfo.getFirmwareVersion());
                        diagnosticObject.put("LastConnection", DateManagement.ConvertToLocalSring(vINfo.getLastAttemptOfConnection(), "MM-dd-yyyy HH:mm:ss"));
                    }
                    break;
            }
            if (diagnosticObject != null) {
                Registry registry = Registry.GetInstance();
                //Register MobileAction with diagnostic data
                beMobileAction mobileAction = new beMobileAction();
                // Reusing the command GUID ties the stored diagnostic to the command that
                // requested it.
                mobileAction.GUID = commandGUID;
                mobileAction.AppID = registry.coreAppInfo.GetApplicationID();
                mobileAction.CompanyID = registry.GetAttributeAsInt("CompanyID");
                mobileAction.UserID = registry.GetAttributeAsInt("UserID");

                mobileAction.DeviceID = registry.GetDeviceID();
                mobileAction.ActionID = 8;
                // The email and SMS targets are copied into the payload only when they are present
                // and not empty.
                if (commandParams.has("VIAEMAIL") && !commandParams.getString("VIAEMAIL").equals(""))
                    diagnosticObject.put("VIAEMAIL", commandParams.getString("VIAEMAIL"));
                if (commandParams.has("VIASMS") && !commandParams.getString("VIASMS").equals(""))
                    diagnosticObject.put("VIASMS", commandParams.getString("VIASMS"));
                // Serialized with two-space indentation before it is stored.
                mobileAction.JSONAction = diagnosticObject.toString(2);


                daMobileActions dam = new daMobileActions();
                bResult = dam.CreateMobileAction(mobileAction);

                // Syncs at once only when the action was stored, and only if a SyncAgent instance
                // exists.
                if (bResult) {
                    //Immediate sync...
                    SyncAgent sa = SyncAgent.GetInstance();
                    if (sa != null) {
                        sa.SyncNowInThread();
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "DeleteDatabase");
            bResult = false;
        }
        return bResult;
    }

    //prepare JSON object for MobileAction Diagnostic
    public JSONObject GeneralDiagnostic() {
        // The object is returned even when a step throws, so the keys added before the failure
        // remain and later ones are missing.
        JSONObject diagnosticObject = new JSONObject();
        try {
            Utilities ut = new Utilities();
            Registry registry = Registry.GetInstance();
            diagnosticObject.put("UserID", registry.GetAttributeAsInt("UserID"));
            diagnosticObject.put("DeviceID", registry.GetDeviceID());

            PackageInfo pInfo = registry.getPackageManager().getPackageInfo(registry.getPackageName(), 0);
            diagnosticObject.put("VersionCode", pInfo.versionCode);
            diagnosticObject.put("VersionName", pInfo.versionName);

            //NFC
            boolean isNfcEnabled = false;
            // Reports false when the device has no NFC feature or no default adapter.
            if (registry.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
                NfcManager nfcManager = (NfcManager) registry.getSystemService(Context.NFC_SERVICE);
                NfcAdapter adapter = nfcManager.getDefaultAdapter();
                if (adapter != null) {
                    isNfcEnabled = adapter.isEnabled();
                }
            }
            diagnosticObject.put("NFCEnabled", isNfcEnabled);

            //SETTINGS
            diagnosticObject.put("IgnitionFromBatteryConnection", LocationService.Settings.IgnitionFromBatteryConnection);
            diagnosticObject.put("Gps_TrackingOn",LocationService.Settings.TrackingOn);
            diagnosticObject.put("Gps_TrackingSave",LocationService.Settings.TrackingSave);
            diagnosticObject.put("Gps_IsGpsAvailabled",LocationService.IsGPSAvailabled());
            diagnosticObject.put("Gps_ServerIP",LocationService.Settings.ServerIP);
            diagnosticObject.put("Gps_ServerPort",LocationService.Settings.ServerPort);
            diagnosticObject.put("Gps_FreqMoving",LocationService.Settings.FrecuencyMoving);
            diagnosticObject.put("Gps_FreqStop",LocationService.Settings.FrecuencyStop);
            diagnosticObject.put("HasIgnition",LocationService.Settings.HasIgnition);
            diagnosticObject.put("IgnitionStatusOn",LocationService.Settings.IgnitionStatusOn);
            diagnosticObject.put("Gps_SpeedLimit",LocationService.Settings.SpeedLimit);
            diagnosticObject.put("Gps_Odometer",LocationService.odometerGPS);

            //GPS
            LocationService gps = LocationService.GetInstance();
            // Without a current fix, latitude, longitude and time are all reported as 0.
            if (LocationService.currentBestLocation != null) {
                diagnosticObject.put("Latitude", LocationService.currentBestLocation.getLatitude());
                diagnosticObject.put("Longitude", LocationService.currentBestLocation.getLongitude());
                diagnosticObject.put("GpsTime", LocationService.currentBestLocation.getTime());
            } else {
                diagnosticObject.put("Latitude", 0);
                diagnosticObject.put("Longitude", 0);
                diagnosticObject.put("GpsTime", 0);
            }
            if (gps != null && gps.lastGPSEvent != null) {
                diagnosticObject.put("LastEventID", gps.lastGPSEvent.getEventID());
            } else {
                diagnosticObject.put("LastEventID", -1);
            }

            //TABLET
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) registry.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // Converts bytes to MiB, since 1048576 is 1024 × 1024. For example, 2147483648 bytes
            // gives 2048.
            long availableMegs = mi.availMem / 1048576L;
            // totalMem needs API level 16 (JELLY_BEAN). Older devices report 0.0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                long totalMegs = mi.totalMem / 1048576L;
                diagnosticObject.put("TotalMemory", totalMegs);
            } else {
                diagnosticObject.put("TotalMemory", 0.0);
            }
            diagnosticObject.put("AvailableMemory", availableMegs);

            diagnosticObject.put("BatteryLevel", ut.GetBatteryLevel(registry));

            // Byte counters for this app's uid are divided by 1024 × 1024 into MiB and formatted
            // to two decimals. For example, 5242880 bytes becomes "5.00".
            double dataReceived = (TrafficStats.getUidRxBytes(pInfo.applicationInfo.uid) / (1024.0 * 1024.0));
            double dataSent = (TrafficStats.getUidTxBytes(pInfo.applicationInfo.uid) / (1024.0 * 1024.0));
            diagnosticObject.put("DataUsageRx", String.format("%.2f", dataReceived));
            diagnosticObject.put("DataUsageTx", String.format("%.2f", dataSent));


            //SYNC
            SyncAgent syncAgent = SyncAgent.GetInstance();
            // If GetInstance returns null here, the access throws and the sync and ECM keys are
            // skipped through the catch.
            diagnosticObject.put("Sync_TotalMessagesSent", syncAgent.TotalMessagesSent);
            diagnosticObject.put("Sync_TotalMessagesFailed", syncAgent.TotalMessagesFailed);

            diagnosticObject.put("Sync_UDP_TotalMessagesSent", syncAgent.TotalUDPMessagesSent);
            diagnosticObject.put("Sync_UDP_TotalMessagesFailed", syncAgent.TotalUDPMessagesFailed);

            diagnosticObject.put("Sync_Fails", syncAgent.SyncFails);
            diagnosticObject.put("Sync_UDP_Fails", syncAgent.SyncUDPFails);


            //ECMService
            ECMService ecmService = ECMService.GetInstance();
            // The ECM section is added only when the service instance exists.
            if(ecmService != null){
                diagnosticObject.put("ECM_ReaderType", ecmService.readerInfo.ReaderType.toString());
                diagnosticObject.put("ECM_ConnectionType", ecmService.readerInfo.ReaderType.GetConnectionType().toString());
                diagnosticObject.put("ECM_DeviceID", ecmService.readerInfo.DeviceID);
                diagnosticObject.put("ECM_Name", ecmService.readerInfo.Name);
                diagnosticObject.put("ECM_ServiceStatus", ecmService.SERVICESTATUS.toString());
                diagnosticObject.put("ECM_ConnectivityStatus", ECMService.currentVehicleInfo.getConnectivityStatus().toString());
                // The full vehicle info is embedded as a nested JSON value.
                diagnosticObject.put("ECM_VehicleInfo", ECMService.currentVehicleInfo.toJson());
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GeneralDiagnostic");
        }
        return diagnosticObject;
    }
}
