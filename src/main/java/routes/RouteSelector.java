/*
 * Picks the route and schedule the driver will work, stores the choice, and waits until that
 * schedule's data has been synced before opening RouteMain. onCreate calls LoadControls, which
 * takes the choice from the intent's ChangeInfo, opens the pickers (RouteSelector_Routes or
 * RouteSelector_Schedules), or reuses what the Registry holds. Every path that has a choice ends
 * in LoadRouteSchedule, which saves it to the Registry and the TSOPTDriver preferences. It then
 * calls ValidateInfoSchedule, which retries syncs on each "tso.sync.finish" broadcast. The fields
 * progressDialogSync, syncCount, inValidate and the receiver carry state between these calls.
 */
package routes;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import android_serialport_api.SerialPortService;
import android_serialport_api.beSerialPort;
import android_serialport_api.processors.MDVRProcessor;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;
import general.Registry;
import general.beMobileAction;
import general.daMobileActions;

import java.util.UUID;

import org.json.JSONObject;

import synchronization.ProgressDialogSync;
import synchronization.SyncAgent;

import tracking.solutions.ptdriver.R;

public class RouteSelector extends ActivityBase{

    /**
     * Request code for the route list; onActivityResult matches results against it.
     */
    public static int ACTIVITY_ROUTESELECTOR_ROUTES = 3001;
    /**
     * Same value as RouteSelector_Routes' own schedule request code, 3002.
     */
    public static int ACTIVITY_ROUTESELECTOR_SCHEDULE = 3002;
    private static int ACTIVITY_ROUTE_MAIN = 3003;

    /**
     * Registered in LoadRouteSchedule for "tso.sync.finish"; unregistered before re-registration
     * and in onDestroy.
     */
    BroadcastReceiver LoadInfoValidationReceiver;
    /**
     * Created on each LoadRouteSchedule call and also set as SyncAgent's progress callback;
     * dismissed on success, before the error dialog, and in finish.
     */
    ProgressDialogSync progressDialogSync;
    /**
     * Counted sync retries for the current load; reset to 0 by LoadRouteSchedule and by the error
     * dialog's OK button; 3 ends the retries.
     */
    int syncCount = 0;
    /**
     * True while ValidateInfoSchedule runs, so the broadcast receiver does not start a second
     * validation on top of it.
     */
    boolean inValidate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            LoadControls();
        }
        catch(Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
        }
    }

    /**
     * Chooses the source of the route/schedule in priority order: ChangeInfo extras, then the
     * IsChangeRoute flag, then Registry values, then the driver's assigned schedule from brRoutes.
     */
    private void LoadControls()
    {
        try {
            Registry registry = Registry.GetInstance();

            // Keeps the screen on while routes are picked and synced.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // If no driver is set this calls finish(), and no route lookup starts.
            ValidateDriverInfo();
            if(isFinishing())
                return;

            Bundle extras =  getIntent().getExtras();

            boolean isChangeRoute = false;
            boolean isChangeInfo = false;
            JSONObject changeInfo = null;

            if(extras != null) {
                // ChangeInfo is only read when IsChangeRoute is also present; a ChangeInfo extra
                // alone is ignored.
                if(extras.containsKey("IsChangeRoute"))
                {
                    // Stored as an int; only 1 means a route change, any other value is false.
                    isChangeRoute = extras.getInt("IsChangeRoute", 0) == 1;

                    if(extras.containsKey("ChangeInfo")){
                        changeInfo = new JSONObject(extras.getString("ChangeInfo"));
                        isChangeInfo = true;
                    }
                }
            }

            // ChangeInfo wins over IsChangeRoute and is loaded as a new assignment, without a
            // logged action and without updating LastLocalChangeRoute; a missing JSON key throws
            // and is published by the outer catch.
            if(isChangeInfo){
                String scheduleGUID = changeInfo.getString("scheduleGUID");
                int scheduleID = changeInfo.getInt("scheduleID");
                int routeID = changeInfo.getInt("routeID");
                int fixedSchedule = changeInfo.getInt("fixedSchedule");

                LoadRouteSchedule(routeID, scheduleID, scheduleGUID, fixedSchedule,true, false, false);
            }
            else if(isChangeRoute)
                ChangeRoute();
            else{
                brRoutes _brRoutes = new brRoutes();

                int driverID = registry.GetAttributeAsInt("DriverID");

                int routeID = registry.GetAttributeAsInt("RouteID");
                int scheduleID = registry.GetAttributeAsInt("ScheduleID");
                int fixedSchedule = registry.GetAttributeAsInt("FixedSchedule");
                String scheduleGUID = registry.GetAttributeAsString("ScheduleGUID");

                // -1 means no route is stored in the Registry, so the schedule assigned to the
                // driver is looked up instead.
                if(routeID == -1){
                    beSchedule schedule = _brRoutes.GetRouteScheduleByDriver(driverID);

                    if(schedule != null) {
                        routeID = schedule.RouteID;
                        scheduleID = schedule.ID;
                        scheduleGUID = schedule.GUID;
                        fixedSchedule = schedule.FixedSchedule;

                        // Only when an assigned schedule is found is the last local change
                        // timestamp copied back from preferences into the Registry.
                        SharedPreferences prefs = registry.getSharedPreferences("TSOPTDriver", Context.MODE_PRIVATE);

                        if(prefs.contains("LastLocalChangeRoute"))
                            registry.SetAttribute("LastLocalChangeRoute", prefs.getString("LastLocalChangeRoute", ""));
                    }
                }

                // No route opens the route list; a route with an empty GUID opens the schedule
                // list; otherwise the stored schedule is loaded with no new assignment record, no
                // logged action and no local change.
                if(routeID == -1)
                    ChangeRoute();
                else if(scheduleGUID.length() == 0)
                    ChangeSchedule();
                else
                    LoadRouteSchedule(routeID, scheduleID, scheduleGUID, fixedSchedule, false, false, false);
            }
        }
        catch(Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadControls");
        }
    }

    /**
     * When DriverID is -1, shows an error, returns RESULT_CANCELED and finishes; finish does not
     * stop the caller, so callers must check isFinishing.
     */
    public void ValidateDriverInfo(){
        Registry registry = Registry.GetInstance();
        if(registry.GetAttributeAsInt("DriverID") == -1){
            ShowToast(registry.getString(R.string.driver_info_error), ToastType.Error);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * The result comes back in onActivityResult under ACTIVITY_ROUTESELECTOR_ROUTES; the error
     * dialog's Change route button also uses this.
     */
    public void ChangeRoute(){
        try{
            startActivityForResult(new Intent(RouteSelector.this, RouteSelector_Routes.class), ACTIVITY_ROUTESELECTOR_ROUTES);
        }
        catch (Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "ChangeRoute");
        }
    }

    /**
     * With a route in the Registry, only the schedule list is shown for it; without one it falls
     * back to the route list.
     */
    public void ChangeSchedule(){
        try{
            Registry registry = Registry.GetInstance();
            int routeID = registry.GetAttributeAsInt("RouteID");

            if(routeID != -1) {
                Intent intent = new Intent(RouteSelector.this, RouteSelector_Schedules.class);
                intent.putExtra("RouteID", routeID);

                startActivityForResult(intent, ACTIVITY_ROUTESELECTOR_SCHEDULE);
            }
            else{
                startActivityForResult(new Intent(RouteSelector.this, RouteSelector_Routes.class), ACTIVITY_ROUTESELECTOR_ROUTES);
            }
        }
        catch (Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "ChangeSchedule");
        }
    }

    /**
     * Save the route and schedule selected, also start the process to getting the schedule info.
     * @param logAction Flag that indicate if a log action is needed
     */
    public void LoadRouteSchedule(final int routeID, final int scheduleID, final String scheduleGUID, final int fixedSchedule, boolean isNewRoute, boolean logAction, boolean isLocalChange){
        try{
            Registry registry = Registry.GetInstance();
            brRoutes _brRoutes = new brRoutes();
            // Shown before any work and kept in the field so ValidateInfoSchedule and finish can
            // dismiss it.
            progressDialogSync = ProgressDialogSync.show(RouteSelector.this, getString(R.string.loading_route_info));

            SyncAgent.GetInstance().syncProgressCallback = progressDialogSync;

            if(LoadInfoValidationReceiver != null)
                unregisterReceiver(LoadInfoValidationReceiver);

            LoadInfoValidationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each sync-finish broadcast counts as one retry (callSyncAgain true), unless
                    // a validation is already running.
                    if(!inValidate)
                        ValidateInfoSchedule(true);
                }
            };

            // A new receiver is registered on every call; the one of an earlier call was unregistered
            // above, so only the one kept in the field (that onDestroy unregisters) stays.
            registerReceiver(LoadInfoValidationReceiver, new IntentFilter("tso.sync.finish"));

            // Each load starts with a fresh retry budget.
            syncCount = 0;

            // A new assignment is written through brRoutes first; the Registry and preferences are
            // only updated if that succeeds.
            if(isNewRoute) {
                // Create assigned record.
                int unitID = registry.GetAttributeAsInt("UnitID");
                int driverID = registry.GetAttributeAsInt("DriverID");

                try {
                    int userID = registry.GetAttributeAsInt("UserID");
                    int companyID = registry.GetAttributeAsInt("CompanyID");

                    beSchedule schedule = new beSchedule();
                    schedule.ID = scheduleID;
                    schedule.GUID = scheduleGUID;
                    schedule.RouteID = routeID;
                    schedule.TripHeadsign = "";
                    schedule.TripShortname = "";
                    schedule.DriverID = driverID;
                    schedule.UnitID = unitID;
                    schedule.FixedSchedule = fixedSchedule;

                    if (_brRoutes.SetAssignedNewSchedule(schedule)) {
                        // Save the schedule information at local.
                        registry.SetAttribute("RouteID", routeID);
                        registry.SetAttribute("ScheduleID", scheduleID);
                        registry.SetAttribute("ScheduleGUID", scheduleGUID);
                        registry.SetAttribute("FixedSchedule", fixedSchedule);

                        SharedPreferences prefs = registry.getSharedPreferences("TSOPTDriver", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putInt("RouteID", routeID);
                        editor.putInt("ScheduleID", scheduleID);
                        editor.putInt("FixedSchedule", fixedSchedule);
                        editor.putString("ScheduleGUID", scheduleGUID);

                        if(isLocalChange){
                            // The same UTC timestamp goes to the registry and to the TSOPTDriver
                            // preferences read back in LoadControls after a restart.
                            registry.SetAttribute("LastLocalChangeRoute", DateManagement.UTCDateNowDB());
                            editor.putString("LastLocalChangeRoute", DateManagement.UTCDateNowDB());
                        }

                        editor.commit();

                        // Queues a mobile action describing the new assignment and starts a sync,
                        // whose finish broadcast reaches the receiver above.
                        if (logAction) {
                            daMobileActions dMA = new daMobileActions();
                            beMobileAction action = new beMobileAction();

                            String deviceID = registry.GetAttributeAsString("DeviceID");
                            action.GUID = UUID.randomUUID().toString();
                            action.AppID = registry.coreAppInfo.GetApplicationID();
                            action.CompanyID = companyID;
                            action.UserID = userID;
                            action.DeviceID = deviceID;
                            // 3 for a non-fixed schedule, 4 for a fixed one
                            action.ActionID = schedule.FixedSchedule == 0 ? 3 : 4;

                            // For unitID 5 and userID 7 this begins { "unitID": 5, "userID": 7,
                            // followed by driverID, routeID, scheduleID and the quoted
                            // scheduleGUID.
                            String jsonAction = "";
                            jsonAction += "{ \"unitID\": " + String.valueOf(unitID);
                            jsonAction += ", \"userID\": " + String.valueOf(userID);
                            jsonAction += ", \"driverID\": " + String.valueOf(driverID);
                            jsonAction += ", \"routeID\": " + String.valueOf(routeID);
                            jsonAction += ", \"scheduleID\": " + String.valueOf(scheduleID);
                            jsonAction += ", \"scheduleGUID\": \"" + scheduleGUID + "\"";
                            jsonAction += " }";

                            action.JSONAction = jsonAction;

                            dMA.CreateMobileAction(action);

                            SyncAgent.GetInstance().SyncNowInThread();
                        }
                    } else {
                        // A refused assignment cancels the result and returns before
                        // ValidateInfoSchedule runs.
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }

                } catch (Exception ex) {
                    // Returning here keeps a failed assignment from going on to validation.
                    ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadRouteSchedule");
                    return;
                }
            }
            else{
                // Save the schedule information at local.
                registry.SetAttribute("RouteID", routeID);
                registry.SetAttribute("ScheduleID", scheduleID);
                registry.SetAttribute("ScheduleGUID", scheduleGUID);
                registry.SetAttribute("FixedSchedule", fixedSchedule);

                SharedPreferences prefs = registry.getSharedPreferences("TSOPTDriver", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putInt("RouteID", routeID);
                editor.putInt("ScheduleID", scheduleID);
                editor.putInt("FixedSchedule", fixedSchedule);
                editor.putString("ScheduleGUID", scheduleGUID);

                // This branch creates no assignment record, logs nothing and leaves
                // LastLocalChangeRoute untouched.
                editor.commit();
            }

            // The first check does not count as a retry, so syncCount stays 0 until a sync-finish
            // broadcast arrives.
            ValidateInfoSchedule(false);
        }
        catch (Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadRouteSchedule");
        }
    }

    /**
     * Act as recursive method to validate the info of the selected and assigned route or schedule. Validates the cached POIS, Cuts, etc.
     */
    private void ValidateInfoSchedule(Boolean callSyncAgain){
        try{
            // Cleared again only on the retry and error paths; on success the activity finishes
            // with it still set.
            inValidate = true;
            Registry registry = Registry.GetInstance();
            brRoutes _brRoutes = new brRoutes();

            // Trace: the first call has count 0 and runs SyncNowInThread; the broadcasts then
            // bring 1 (raw data request), 2 (SyncNowInThread) and 3 (error dialog).
            if(callSyncAgain)
                syncCount++;

            // Reads back the values LoadRouteSchedule just stored.
            int routeID = registry.GetAttributeAsInt("RouteID");
            String scheduleGUID = registry.GetAttributeAsString("ScheduleGUID");

            // Validate the assigned route has synced successfully.
            if(_brRoutes.ValidateInfoSchedule(routeID, scheduleGUID)) {
                // Once loaded the info of the schedule load the route Pois to detect the ones around the schedule area.
                _brRoutes.LoadPois(routeID);

                // A null route only skips the MDVR update; RouteMain still opens.
                beRoute beR = new brRoutes().GetRoute(routeID);

                if(beR != null) {
                    SerialPortService serialPortService = SerialPortService.GetInstance();

                    if (serialPortService != null) {
                        // When a port named "MDVR" is running, its processor is told the ADS route
                        // name of the loaded route.
                        beSerialPort serialPort = serialPortService.GetSerialPort("MDVR");

                        if (serialPort != null && serialPort.Instance != null) {
                            MDVRProcessor serialPortProcessor = (MDVRProcessor) serialPort.Instance.coreSerialPort;
                            serialPortProcessor.ChangeRoute(beR.ADSRouteName);
                        }
                    }
                }

                // RouteMain is started without a result and this selector finishes, which also
                // dismisses the dialog through finish.
                startActivity(new Intent(RouteSelector.this, RouteMain.class));
                if(progressDialogSync != null)
                    progressDialogSync.dismiss();
                finish();
            }
            else{
                // Retries stay below three counted attempts.
                if(syncCount < 3) {
                    inValidate = false;

                    // Shows the dialog again when it was dismissed before the error dialog and OK
                    // then restarted the retries.
                    if(!progressDialogSync.isShowing())
                        progressDialogSync.show();
                    SyncAgent.GetInstance().syncProgressCallback = progressDialogSync;
                    // The message shows the current retry count, for example 0 on the first
                    // attempt.
                    progressDialogSync.SetMessage(String.format(getString(R.string.downloading_route_info), String.valueOf(syncCount)));

                    // Only the first counted retry uses the raw data request; every other attempt
                    // runs a full sync.
                    if(syncCount == 1)
                        SyncAgent.GetInstance().ProcessRawDataRequestInThread("", 45000);
                    else
                        SyncAgent.GetInstance().SyncNowInThread();
                }
                else {
                    // Clearing the flag lets the dialog's OK button start validation again.
                    inValidate = false;

                    if(progressDialogSync != null)
                        progressDialogSync.dismiss();

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(RouteSelector.this);
                    // The dialog cannot be dismissed without a choice. OK resets the count and
                    // validates at count 1, which allows two more syncs before the dialog returns.
                    // Change route reopens the route list, and Cancel ends with RESULT_CANCELED.
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(registry.getString(R.string.downloading_route_info_error))
                            .setPositiveButton(registry.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    syncCount = 0;
                                    ValidateInfoSchedule(true);
                                }
                            })
                            .setNeutralButton(getString(R.string.changue_route), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ChangeRoute();
                                }
                            })
                            .setNegativeButton(registry.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            })
                            .create().show();
                }
            }
        }
        catch(Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "ValidateInfoSchedule");
        }
    }

    /**
     * Both pickers are handled alike. RESULT_OK with RouteID, ScheduleID and FixedSchedule loads a
     * new, logged, local assignment. If those extras are missing, nothing happens and this screen
     * stays open. Any other result cancels and finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == ACTIVITY_ROUTESELECTOR_ROUTES) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();

                if (bundle != null && bundle.containsKey("RouteID") && bundle.containsKey("ScheduleID") && bundle.containsKey("FixedSchedule"))
                    LoadRouteSchedule(bundle.getInt("RouteID", -1), bundle.getInt("ScheduleID", -1), bundle.getString("ScheduleGUID"), bundle.getInt("FixedSchedule", 0), true, true, true);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
        else if(requestCode == ACTIVITY_ROUTESELECTOR_SCHEDULE) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();

                if (bundle != null && bundle.containsKey("RouteID") && bundle.containsKey("ScheduleID") && bundle.containsKey("FixedSchedule"))
                    LoadRouteSchedule(bundle.getInt("RouteID", -1), bundle.getInt("ScheduleID", -1), bundle.getString("ScheduleGUID"), bundle.getInt("FixedSchedule", 0), true, true, true);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * The finally block makes sure super.onDestroy runs even when unregistering throws.
     */
    @Override
    public void onDestroy() {
        try{
            if(LoadInfoValidationReceiver != null)
                unregisterReceiver(LoadInfoValidationReceiver);
        }
        catch (Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onDestroy");
        }
        finally {
            super.onDestroy();
        }
    }

    /**
     * Every key-up code goes to the MDVR processor when that port exists, then normal handling
     * follows; errors are only printed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {

            SerialPortService serialPortService = SerialPortService.GetInstance();

            if (serialPortService != null) {
                beSerialPort serialPort = serialPortService.GetSerialPort("MDVR");

                if (serialPort != null && serialPort.Instance != null) {
                    MDVRProcessor serialPortProcessor = (MDVRProcessor) serialPort.Instance.coreSerialPort;

                    serialPortProcessor.KeyMapping(keyCode);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Dismisses a still-showing progress dialog so it is not left on the closing activity.
     */
    @Override
    public void finish() {
        super.finish();

        if(progressDialogSync != null && progressDialogSync.isShowing()){
            progressDialogSync.dismiss();
        }
    }
}
