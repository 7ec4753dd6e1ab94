/*
 * Broadcast receiver that turns timer alarms and system events into calls on the app's long-lived
 * services. Intents with a "Type" extra are internal signals: the string picks a call on
 * SyncAgent, LocationService, SerialPortService or ECMService, each fetched through GetInstance
 * and skipped when that returns null. Intents without "Type" are system broadcasts for
 * connectivity, power, boot, location providers and clock changes. These update Registry
 * attributes and services, then rebroadcast an intent with action eventsBroacast that carries the
 * original action under "Action". Exceptions are published together with the action and type.
 */
package general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import android_serialport_api.SerialPortService;

import ecm.ECMService;

import exceptions.ExceptionManager;

import gps.LocationService;
import gps.enumGPSEvent;

import log.LogPublisher;

import mitavik.hardware.MitavikHardware;

import synchronization.SyncAgent;
import synchronization.beSyncInfo;

public class MainReceiver extends BroadcastReceiver {

    /**
     * Action of the rebroadcast sent at the end of the system-event branch. Listeners read
     * "Action" and, after a connectivity change, "Connected".
     */
    public static String eventsBroacast = "tso.mainreceiver.generatedevent";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each string is filled on only one branch, so the error log shows which kind of intent
        // failed and leaves the other empty.
        String sAction = "";
        String sTypeAction = "";
        try {
            // A "Type" extra takes priority: such intents never reach the system-event handling or
            // the rebroadcast.
            if (intent.getExtras() != null && !intent.getExtras().isEmpty() && intent.getExtras().containsKey("Type")) {
                sTypeAction = intent.getExtras().getString("Type");
                if (sTypeAction.equals("SYNC_TIMER")) {
                    SyncAgent oSyncAgent;
                    // Each timer branch fetches its singleton when the signal arrives; a null
                    // instance means the signal is dropped.
                    if ((oSyncAgent = SyncAgent.GetInstance()) != null) {
                        oSyncAgent.SyncNowInThread();
                    }
                } else if (sTypeAction.equals("SYNCUDP_TIMER")) {
                    SyncAgent oSyncAgent;
                    if ((oSyncAgent = SyncAgent.GetInstance()) != null) {
                        oSyncAgent.SyncUDPInThread();
                    }
                } else if (sTypeAction.equals("SYNCBINARIES_TIMER")) {
                    SyncAgent oSyncAgent;
                    if ((oSyncAgent = SyncAgent.GetInstance()) != null) {
                        oSyncAgent.SyncBinariesInThread();
                    }
                } else if (sTypeAction.equals("SYNC_STOPSERVICE")) {
                    SyncAgent oSyncAgent;
                    if ((oSyncAgent = SyncAgent.GetInstance()) != null) {
                        // "SleepMode" is read with getBoolean, so an intent without it passes
                        // false.
                        oSyncAgent.StopService(0, intent.getExtras().getBoolean("SleepMode"));
                    }
                } else if (sTypeAction.equals("GPS_WAKEUP")) {
                    Registry.GetInstance().StartGPSService();
                } else if (sTypeAction.equals("IDLING")) {
                    LocationService oService;
                    if ((oService = LocationService.GetInstance()) != null) {
                        oService.CheckIdling();
                    }
                } else if (sTypeAction.equals("TRAVELSTOP")) {
                    LocationService oService;
                    if ((oService = LocationService.GetInstance()) != null) {
                        oService.CheckTravelStop();
                    }
                } else if (sTypeAction.equals("HEARTBEAT")) {
                    LocationService oService;
                    if ((oService = LocationService.GetInstance()) != null) {
                        oService.CheckPeriodic();
                    }
                } else if (sTypeAction.equals("GPS_TIMEOUT")) {
                    LocationService oService;
                    if ((oService = LocationService.GetInstance()) != null) {
                        oService.stopGPS();
                    }
                } else if (sTypeAction.equals("POIs_MONITORING")) {
                    LocationService oService;
                    if ((oService = LocationService.GetInstance()) != null) {
                        oService.CheckPOIs();
                    }
                } else if (sTypeAction.equals("SERIAL_COMMAND_ACK")) {
                    String sKey = intent.getExtras().getString("SerialKey");
                    SerialPortService oService;
                    if ((oService = SerialPortService.GetInstance()) != null) {
                        oService.CheckACK(sKey);
                    }
                } else if (sTypeAction.equals("ECM_LOG_DEBUG")) {
                    ECMService oService;
                    if ((oService = ECMService.GetInstance()) != null) {
                        oService.EndLogDebug();
                    }
                } else if (sTypeAction.equals("ECM_COMM_RECONNECT")) {
                    ECMService oService;
                    if ((oService = ECMService.GetInstance()) != null) {
                        oService.ConnectToDevice();
                    }
                } else if (sTypeAction.equals("ECM_COMM_RECONNECTTIMEOUT")) {
                    ECMService oService;
                    if ((oService = ECMService.GetInstance()) != null) {
                        oService.onConnectionTimeOut();
                    }
                } else if (sTypeAction.equals("ECM_PROTOCOL_WRITECOMMAND")) {
                    ECMService oService;
                    if ((oService = ECMService.GetInstance()) != null) {
                        oService.WriteCommand();
                    }
                } else if (sTypeAction.equals("ECM_CHECK_IGNITION")) {
                    ECMService oService;
                    if ((oService = ECMService.GetInstance()) != null) {
                        oService.readerInfo.ECMProcessor.setIgnitionCheck();
                    }
                } else if (sTypeAction.equals("MPC")) {
                    LocationService oService;
                    if ((oService = LocationService.GetInstance()) != null) {
                        oService.ProcessManualPassengerCounter();
                    }
                } else if (sTypeAction.equals("FCM_ACTION")) {
                    Log.i("FCM_ACTION", "--------------------------- BROADCAST ---------------------------" + sTypeAction);
                }
            } else {
                sAction = intent.getAction();
                LocationService oService;
                sTypeAction = "";
                boolean bConnected = false;
                Intent oBroadcastIntent = new Intent(eventsBroacast);
                oBroadcastIntent.putExtra("Action", sAction);
                // Wi-Fi state changes and general connectivity changes both re-evaluate the sync
                // connection.
                if (sAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) || sAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    if (sAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                        // A Wi-Fi state change also stores whether Wi-Fi is connected under
                        // "WiFiEnabled" in Registry.
                        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        Registry.GetInstance().SetAttribute("WiFiEnabled", networkInfo.isConnected());
                    }
                    SyncAgent oSyncAgent;
                    if ((oSyncAgent = SyncAgent.GetInstance()) != null) {
                        // The old state is read before Connected() so that a change can be
                        // detected. The test below reads isConnected again, so it relies on
                        // Connected() having refreshed that field. Only a change adds "Connected"
                        // to the rebroadcast; an unchanged state sends it without that extra.
                        boolean bPreviousConnection = oSyncAgent.isConnected;
                        bConnected = oSyncAgent.Connected();
                        if (bConnected != bPreviousConnection) {
                            if (oSyncAgent.isConnected) {
                                LogPublisher.Publish("Connection has been detected (MainReceiver)");
                                // On reconnection, sync restarts only when its status was STARTED
                                // or PAUSED, so a stopped sync stays stopped.
                                if (oSyncAgent.SYNCSTATUS == beSyncInfo.enumSyncStatus.STARTED || oSyncAgent.SYNCSTATUS == beSyncInfo.enumSyncStatus.PAUSED)
                                    oSyncAgent.StartService(false);
                                oBroadcastIntent.putExtra("Connected", true);
                            } else {
                                LogPublisher.Publish("Device has been disconnected (Registry)");
                                oBroadcastIntent.putExtra("Connected", false);
                                oSyncAgent.PauseService();
                            }
                        }
                    }
                } else if (sAction.equals(Intent.ACTION_POWER_CONNECTED)) {
                    if ((oService = LocationService.GetInstance()) != null) {
                        // On Mitavik hardware a power change is read as an ignition change: input
                        // 0 at 1 means ignition on, and any other value means off. Other devices
                        // report a battery charging change instead.
                        if (Build.MANUFACTURER.equals("Mitavik")) {
                            if (MitavikHardware.getInstance().GetInputState(0) == 1)
                                oService.onIgnitionChanged(true);
                            else
                                oService.onIgnitionChanged(false);
                        } else {
                            LogPublisher.Publish("Device connected to power");
                            // On connect, "IsCharging" is set only for other manufacturers,
                            // whereas the disconnect branch clears it for every manufacturer.
                            Registry.GetInstance().SetAttribute("IsCharging", true);
                            oService.onBatteryChanged(true);
                        }
                    } else
                        LogPublisher.Publish("Device connected to power - NOT Reported - NOT GPS");
                } else if (sAction.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                    if ((oService = LocationService.GetInstance()) != null) {
                        Registry.GetInstance().SetAttribute("IsCharging", false);
                        if (Build.MANUFACTURER.equals("Mitavik")) {
                            if (MitavikHardware.getInstance().GetInputState(0) == 1)
                                oService.onIgnitionChanged(true);
                            else
                                oService.onIgnitionChanged(false);
                        } else {
                            LogPublisher.Publish("Device disconnected from power");
                            oService.onBatteryChanged(false);
                        }
                    } else
                        LogPublisher.Publish("Device disconnected from power - NOT Reported - NOT GPS");
                } else if (sAction.equals(Intent.ACTION_BOOT_COMPLETED) || sAction.equals("android.intent.action.QUICKBOOT_POWERON") || sAction.equals("com.htc.intent.action.QUICKBOOT_POWERON")) {         //After device has booted
                    Registry oRegistry;
                    if ((oRegistry = Registry.GetInstance()) != null) {
                        LogPublisher.Publish("Action received: " + sAction);
                        LocationService.Temp_GpsEvent = enumGPSEvent.BOOT_COMPLETED;
                        oRegistry.InitializeApp(oRegistry.getApplicationContext());
                        // The start-on-boot screen is launched by the class name taken from
                        // coreAppInfo, in a new task because it starts from a receiver rather than
                        // an activity.
                        if (oRegistry.coreAppInfo != null && oRegistry.coreAppInfo.StartOnBoot()) {
                            Intent i = new Intent();
                            i.setClassName(oRegistry.getApplicationContext().getPackageName(), oRegistry.coreAppInfo.GetStartOnBootClass());
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            oRegistry.startActivity(i);
                        }
                    }
                } else if (sAction.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {         //If GPS is turned on or off
                    if ((oService = LocationService.GetInstance()) != null) {
                        Registry oRegistry;
                        oRegistry = Registry.GetInstance();
                        // With the provider on and tracking enabled, the enabled event fires only
                        // if tracking was not already running, but the GPS service starts either
                        // way. With it off, the disabled event and the GPS and accelerometer
                        // shutdown happen only if tracking was running. In both cases
                        // ValidateLocationService runs when coreAppInfo requires location to stay
                        // on.
                        if (LocationService.IsGPSAvailabled()) {
                            if (LocationService.Settings.TrackingOn) {
                                if (!oService.TRACKING_RUNNING)
                                    oService.GenerateEvent(enumGPSEvent.GPS_PROV_ENABLED, oService.CurrentPOI);
                                oRegistry.StartGPSService();
                                if(oRegistry.coreAppInfo != null  && oRegistry.coreAppInfo != null && oRegistry.coreAppInfo.LocationServiceMustBeOn()) {
                                    if (oService != null) {
                                        oService.ValidateLocationService();
                                    }
                                }
                            }
                        } else {
                            if (oService.TRACKING_RUNNING) {
                                oService.GenerateEvent(enumGPSEvent.GPS_PROV_DISABLED, oService.CurrentPOI);
                                oService.stopGPS();
                                oService.stopAccelerometer();
                                if(oRegistry.coreAppInfo != null  && oRegistry.coreAppInfo != null && oRegistry.coreAppInfo.LocationServiceMustBeOn()) {
                                    if (oService != null) {
                                        oService.ValidateLocationService();
                                    }
                                }
                            }
                        }
                    }

                } else if ((sAction.equals(Intent.ACTION_TIME_CHANGED) || sAction.equals(Intent.ACTION_TIMEZONE_CHANGED))) {         //If Date/Time is changed
                    // The clock check runs only from JELLY_BEAN_MR1 on and only when automatic
                    // network time is off (AUTO_TIME reads 0), because the user then sets the
                    // clock by hand.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        if (android.provider.Settings.Global.getInt(context.getContentResolver(), android.provider.Settings.Global.AUTO_TIME) == 0)
                            if ((oService = LocationService.GetInstance()) != null)
                                oService.CheckDateTime();
                }
                // Sent for every system action that reaches this branch, including actions that
                // matched none of the checks above.
                Registry.GetInstance().sendBroadcast(oBroadcastIntent);
            }
        } catch (Exception oEx) {
            ExceptionManager.Publish(oEx, this.getClass().getSimpleName(), "onReceive, action: " + sAction + ", type: " + sTypeAction);
        }
    }
}
