package gps;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import customcontrols.CustomDialog;

import dataaccess.ConnectionManager;

import ecm.ECMService;
import ecm.VehicleInfo;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;
import general.DateTimeFunctions;
import general.MainReceiver;
import general.Registry;
import general.beMobileAction;
import general.daMobileActions;

import googleMaps.GMapGeocoder;

import java.util.ArrayList;
import java.util.Iterator;

import log.LogPublisher;

import mitavik.hardware.MitavikHardware;

import org.json.JSONObject;

import synchronization.SyncAgent;

import tracking.solutions.framework.R;

import utilities.Utilities;
import utilities.enumRequestCode;

/**
 * Implements SensorEventListener for the accelerometer and the ignition sensor, LocationListener
 * for position updates, and GpsStatus.Listener for satellite counts below API 31. On API 31 and
 * above the satellite counts come from mStatusCallback instead, and GPS positions also arrive
 * through mLocationListener.
 */
public class LocationService extends Service implements SensorEventListener, LocationListener, GpsStatus.Listener {


    /**
     * Intent action strings: BROADCAST_ACTION carries each saved event, BROADCAST_ACTION_MOVING
     * carries motion changes, and BROADCAST_GPS_STATUS carries the SignalLost flag.
     */
    public static final String BROADCAST_ACTION         = "tso.gps.trackingevent";
    public static final String BROADCAST_ACTION_MOVING  = "tso.gps.movingevent";
    public static final String BROADCAST_ACTION_DATETIMEVALIDATION  = "tso.gps.datetimevalidation";
    public static final String BROADCAST_GPS_STATUS  = "tso.gps.status";

    /**
     * Tag para identificar el proceso en el LOG
     */
    private static final String TAG = "GpsActivity";


    GnssStatus.Callback mGnssStatusCallback;
    /**
     * Location manager used only on API 31 and above, for the GPS listener, the GNSS status
     * callback and the provider requests that startGPS makes and stopGPS removes; locationManager
     * serves the older versions.
     */
    private LocationManager mLocationManager;
    protected Notification mNotification;
    protected PendingIntent mPendingIntent;


    public static final float ACCURACY = 2.5f;

    public static int TRACKERVERSION = 1;

    /**
     * Capacity passed to the CircularBuffer that is created for each incoming position in
     * onLocationChanged.
     */
    private static final int LOCATION_BUFFER = 3;

    /**
     * Instancia actual del servicio
     */
    private static LocationService gpsAgent;

    /**
     * Returns the instance stored by onCreate. It is null until the service has been created, so
     * callers such as SettingsContentObserver depend on the service already running.
     */
    public static LocationService GetInstance() {
        return gpsAgent;
    }


    /**
     * Contiene la configuración del GPS
     */
    public static beLocationSettings Settings = new beLocationSettings();
    /**
     * Best position chosen so far, shared statically with the rest of the app. It is replaced only
     * through SetCurrentBestLocation, which also stamps currentBestLocationTime and OffSetTime.
     */
    public static Location currentBestLocation;

    /**
     * Device clock time, in milliseconds, when currentBestLocation was last set; saveLocation
     * subtracts it from the current time to report the age of the position in whole minutes.
     */
    public static Long currentBestLocationTime;
    /**
     * Accumulated GPS distance in meters. UpdateOdometer adds point-to-point distances, onCreate
     * restores it from the OdometerGPS preference, and SaveOdometer persists it before each saved
     * event. The notification shows it converted to miles.
     */
    public static double odometerGPS = 0;
    /**
     * Position time minus device time at the moment the best location was set, in milliseconds.
     * For example, a position stamped 12:00:05 that is stored when the device reads 12:00:00 gives
     * 5000.
     */
    public static long OffSetTime = 0;
    /**
     * Last point counted into odometerGPS. The first position with a bearing only seeds it, and
     * UpdateOdometer moves it forward after adding each segment.
     */
    public static Location odometerLastLocation;
    /**
     * Position attached to the next IGNITION_ON or IGNITION_OFF record. onIgnitionChanged builds
     * it through ProximityLocation, and saveLocation uses it once and then clears it.
     */
    public static Location proximityLocation;

    public static final int UART_BAUD = 9600;

    /**
     * Controla el status del servicio de gps para saber si fue invocado o no.
     */
    public  boolean TRACKING_RUNNING = false;


    /**
     * Created in onCreate; onIgnitionChanged tells it to update its accumulators on every ignition
     * transition.
     */
    public beIgnitionAccumulators IgnitionAccumulators = null;

    /**
     * Pending BOOT_COMPLETED or LOGIN event set elsewhere; onStartCommand emits it once while
     * tracking is on and then clears it.
     */
    public static enumGPSEvent Temp_GpsEvent;
    /**
     * Ultima ubicacion donde se detuvo el movil
     */
    public static Location lastStopLocation;

    /**
     * Instancia del encargado de manipular el gps
     */
    public LocationManager locationManager;
    /**
     * Manager that GetAddress reads for last-known GPS and network positions; GetAddress removes
     * this listener's updates from it before reading.
     */
    public LocationManager locationOnDemandManager;
    private SensorManager mSensorManager;
    /**
     * Pending intents of AlarmManager alarms that broadcast to MainReceiver. The start methods for
     * the timeout, travel-stop, idling, heartbeat, points-of-interest and passenger alarms cancel
     * the previous intent first, and their stop methods cancel it and null the field. For those
     * alarms, a non-null field means the alarm may still be pending.
     */
    private PendingIntent pi_GpsTimeOut;
    private PendingIntent pi_GPSWakeUp;
    private PendingIntent pi_TravelStop;
    private PendingIntent pi_HeartBeat;
    private PendingIntent pi_Idling;
    private PendingIntent pi_POIsMonitor;
    private PendingIntent pi_mpc;
    /**
     * Read by GetAddress to decide whether the GPS and network last-known positions are queried.
     */
    private boolean gpsEnabled = false;
    private boolean networkEnabled  = false;

        /**
         * Valida si la hora local de la unidad esta correcta (si hay desfase en el caso de dispositivos sin internet)
         */
    private boolean isValidLocalTime = true;

    /**
     * Broadcasting Intents from a Service to an Activity.
     */
    private Intent broadcastIntent;
    /**
     * Motion broadcast reused for every change; GenerateMotion and GenerateStopped overwrite its
     * fromemc and isMoving extras before each send.
     */
    private Intent broadcastIntentMoving;

    /**
     * Notify broker connection changes.
     */
    private Intent broadcastGpsStatus;
    /**
     * Notification Builder object
     */
    NotificationCompat.Builder mBuilder = null;
    /**
     * Contstante del id de la notificacion
     */
    protected int iNotificationId = 1500;

    /**
     * Returns null, so the service can be started but not bound; callers reach it through
     * GetInstance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Objeto que identifica si se encuentra o no en movimiento
     */
    public boolean moving = false;
    /**
     * Accelerometer registered by startAccelerometer. A non-null value means samples are being
     * requested; stopAccelerometer unregisters it and clears the field, so the next start
     * registers it again.
     */
    private Sensor sensorAccelerometer = null;
    private Sensor sensorMitavik = null;

    /**
     * Device time when stopGPS last ran, reset to 0 by startGPS and onDestroy.
     * CheckAfterGPSLostOrInactivity uses it to switch off satellite status after a long period
     * without GPS.
     */
    private long lastGpsStoppedFrom = 0;

    /**
     * Controla el evento de Iniciación de Recorrido.
     */
    private boolean traveling = false;
    /**
     * Contiene las ultimas 3 ubicaciones
     */
    CircularBuffer locations = null;
    /**
     * Indica que el gps enabled is false y network enabled is true, asi que solo se usara el la red
     *  no se empleara el gps
     */
    private boolean cellOnly = false;

    /**
     * Identifica si el gps esta prendido o apagado,
     */
    private boolean gpsStarted = false;
    /**
     * True while satellite status is being requested. startGPS sets it, and
     * CheckAfterGPSLostOrInactivity and onDestroy clear it; CheckGPSLost does nothing while it is
     * false.
     */
    private boolean gpsStatusStarted = false;
    /**
     * Controla el tiempo desde que se comenzo a detectar un movimiento
     */
    private long motionFrom = 0;
    /**
     * Controla el tiempo desde que se comenzo a detectar una detencion en el movimiento
     */
    private long stopFrom = 0;
    /**
     * Tiempo desde que se detectó el Idling
     */
    private long idlingFrom = 0;
    /**
     * Contiene la fecha en que se recibió una lectura de heading
     */
    private long lastHeadingDate = 0;
    /**
     * Ultima lectura desde que se perdio la señal del gps para saber cuando considerar que no hay señal.
     */
    private long gpsNotFixFrom = 0;
    /**
     * Se usa como bandera para saber cuando se recibieron los primeros datos del gps.
     */
    private long gpsFixFrom = 0;
    /**
     * Contiene el momento en que se perdio la señal del gps
     */
    public long gpsSignalLostFrom = 0;
    /**
     * Almacena la cantidad de satelites usados para calcular la ubicacion actual del GPS
     */
    private int SatellitesInFix = 0;
    /**
     * Almacena la cantidad total de satelites dentro de la vista del GPS
     */
    private int SatellitesInView = 0;
    /**
     * Hora de la ultima lectura recibida del proveedor GPS.
     */
    private long lastGpsReading = 0;
    /**
     * Accuracy de la ultima lectura recibida del proveedor GPS.
     */
    private int lastGpsAccuracy = -1;
    /**
     * Controla el estado del GPS, si tiene señal o no la tiene.
     */
    public enumGPSSignalStatus gpsSignalStatus = enumGPSSignalStatus.UNDEFINED;

    /**
     * Almacena la fecha y hora (en milisegundos) del ultimo evento generado.
     * Se utiliza para enviar los mensajes (Frecuencia Stop)
     */
    private long lastReportedEvent = 0;
    /**
     * Almacena si esta o no en estado de exeso de velocidad
     */
    private boolean speeding = false;
    /**
     * Almacena si el carro esta detenido pero con la ignición encendida.
     */
    private boolean idling = false;
    /**
     * Almacena la ultima dirección que se recibio y se usa para comparar con la nueva cuando se requiere.
     */
    private float lastHeading = -1;
    /**
     * Indica cual fué el último evento generado
     */
    public enumGPSEvent lastGPSEvent = null;
    /**
     * Calibración del acelerometro
     */
    double calibration = SensorManager.GRAVITY_EARTH;
    /**
     * Almacena el ultimo ID del mensaje grabado
     */
    public long lastMessageID = 0;

    /**
     * Nearest point of interest in range that was not reported as left, chosen by CheckPOIs and
     * passed to most generated events.
     */
    public bePOI CurrentPOI = null;
    /**
     * 180000 ms. isBetterLocation treats a position more than this much newer or older than the
     * current one as significantly newer or older.
     */
    private static final int THREE_MINUTES = 1000*60*3;

    /**
     * Device time of the last accepted position or of the last startGPS; startGPS zeroes it and
     * its finally block sets it to now. onSensorChanged stops GPS when no position has been
     * accepted for GPSTimeout plus MoveMinTime after this time.
     */
    private long    lGPSTimestamp;
    /**
     * Starts true, so before any position arrives the ignition alone does not restart GPS from
     * onSensorChanged; onLocationChanged sets it for the duration of each position.
     */
    private boolean onLocationChangedActive  = true;

    /**
     * Contadores del conteo manual de pasajeros
     */
    private int alightings = 0;
    /**
     * Boarding and alighting counts at the last IncreaseMPCCycles call; a difference from the
     * current counts marks a new counting cycle.
     */
    private int oldAlightings = 0;
    private int boardings = 0;
    private int oldBoardings = 0;
    private int passengers = 0;
    /**
     * Number of counting cycles that had changes, kept in the range 0 to 99 by IncreaseMPCCycles
     * and reported in the passenger section of the tracker message.
     */
    private int mpcCycles = 0;

    /**
     * Restores the persisted odometer and passenger counters, reads the ignition state, prepares
     * the broadcast intents and location managers, shows the notification, enters the foreground
     * and starts GPS. The instance is stored in gpsAgent first, so callbacks triggered during the
     * rest of setup can reach it through GetInstance.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        try {
            super.onCreate();
            gpsAgent = this;
            mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
            // Preferences are read from the Registry context, the same store that
            // ProcessManualPassengerCounter and SaveOdometer write to.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
            // A failed read leaves the defaults in place. odometerGPS defaults to its current
            // static value, which survives if the process stayed alive.
            try {
                odometerGPS = preferences.getFloat("OdometerGPS", (float)odometerGPS);
                passengers = preferences.getInt("Passengers", 0);
                mpcCycles = preferences.getInt("MpcCycles", 0);
                alightings = preferences.getInt("Alightings", 0);
                boardings = preferences.getInt("Boardings", 0);
                oldBoardings = preferences.getInt("OldBoardings", 0);
                oldAlightings = preferences.getInt("OldAlightings", 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Only on devices that report this manufacturer is the ignition taken from hardware,
            // sensor type 14 and a system setting; elsewhere the last persisted ignition state is
            // reused.
            if (Build.MANUFACTURER.equals("Mitavik")) {
                //Validate the current status of the Ignition Signal, this feature is only available for Mitavik

                // Sensor de ignición de Mitavik
                sensorMitavik = mSensorManager.getDefaultSensor(14);
                // Listens to sensor type 14 at the fastest rate. onSensorChanged reacts to its
                // events by reading input 0 again and passing the result to onIgnitionChanged.
                if (sensorMitavik != null) {
                    mSensorManager.registerListener(this, sensorMitavik, SensorManager.SENSOR_DELAY_FASTEST);
                }

                // The ignition feature is on only when the enable_ignition system setting equals
                // 1, compared ignoring case.
                Settings.HasIgnition = android.provider.Settings.System.getString(getContentResolver(), "enable_ignition").equalsIgnoreCase("1");
                if (Settings.HasIgnition) {
                    try {
                        MitavikHardware hardware = MitavikHardware.getInstance();
                        // Input 0 reading 1 means ignition on; if the read fails, the previous
                        // IgnitionStatusOn value is kept.
                        Settings.IgnitionStatusOn = (hardware.GetInputState(0) == 1);

                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate - Mitavik_IgnitionStatusOn");
                    }
                }

                // Persists both values with commit, which writes synchronously, so the stored
                // IgnitionStatus matches the hardware before tracking starts.
                SharedPreferences.Editor prefsEditor = preferences.edit();
                prefsEditor.putBoolean("pref_hasIgnition", Settings.HasIgnition);
                prefsEditor.putBoolean("IgnitionStatus", Settings.IgnitionStatusOn);
                prefsEditor.commit();

                try {
                    // Watches the enable_ignition setting, so toggling it later re-reads input 0
                    // and updates the ignition state.
                    SettingsContentObserver settingsContentObserver = new SettingsContentObserver(
                            new Handler());
                    getApplicationContext().getContentResolver().registerContentObserver(
                            android.provider.Settings.System.getUriFor("enable_ignition"),
                            true,
                            settingsContentObserver);
                } catch (Exception ex) {
                    ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate - Startlistener");
                }
            } else {
                //Read the status of Ignition Stored in the preferences/table
                Settings.IgnitionStatusOn = preferences.getBoolean("IgnitionStatus", false);
            }

            // Creates an Intent for broadcastIntent
            broadcastIntent = new Intent(BROADCAST_ACTION);
            // Both broadcast intents are created once and reused, with changing extras, for every
            // send.
            broadcastIntentMoving = new Intent(BROADCAST_ACTION_MOVING);

            //GPS Device
            if (locationManager == null) {
                /* Use the LocationManager class to obtain GPS locations */
                locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            }

            // From API 31 a second manager handle is fetched; startGPS and stopGPS use it instead
            // of locationManager on those versions.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (mLocationManager == null)
                    mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            }

            IgnitionAccumulators = new beIgnitionAccumulators();
            moving = false;
            // Called before startForeground because it builds mNotification. It builds the
            // notification only when tracking and background location are on, so otherwise the
            // service does not enter the foreground here.
            ShowNotification();


            //Put the Service in Foreground
            if (mNotification != null){
                startForeground(iNotificationId, mNotification);
            }

            // gpsStarted is false on a fresh instance, so this starts GPS on creation.
            if (!gpsStarted) {
                startGPS();
            }

            // Created after startGPS, so the signal broadcasts depend on onCreate having reached
            // this line.
            broadcastGpsStatus = new Intent(BROADCAST_GPS_STATUS);

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
        }
    }

    /**
     * Runs on every start request. With tracking on, it starts or renews the accelerometer, emits
     * a pending boot or login event once and asks the system to redeliver the intent after a kill.
     * With tracking off, it stops the service and releases both wake locks. The notification is
     * refreshed on every path.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (Settings.TrackingOn) {
                startAccelerometer();
                // Only BOOT_COMPLETED and LOGIN are emitted here; any other pending value stays in
                // Temp_GpsEvent.
                if (Temp_GpsEvent == enumGPSEvent.BOOT_COMPLETED || Temp_GpsEvent == enumGPSEvent.LOGIN) {
                    GenerateEvent(Temp_GpsEvent, CurrentPOI);
                    Temp_GpsEvent = null;
                }
                return START_REDELIVER_INTENT;
            } else {
                // The tracking-off path passes through the finally block and returns
                // START_NOT_STICKY, so the system does not restart the stopped service.
                stopSelf();
                Registry.GetInstance().WakeLockAcc(false);
                Registry.GetInstance().WakeLockGPS(false);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onStartCommand");
            // An exception still asks for redelivery, so a failed start is retried.
            return START_REDELIVER_INTENT;
        } finally {
            ShowNotification();
        }
        return START_NOT_STICKY;
    }


    /**
     * Content observer for the enable_ignition system setting, registered in onCreate only in the
     * manufacturer-specific branch.
     */
    public class SettingsContentObserver extends ContentObserver {


        public SettingsContentObserver( Handler handler ) {
            super(handler);
        }


        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }


        /**
         * Re-reads the setting. When the feature is on, it reads input 0 and reports the state,
         * which onIgnitionChanged ignores if it matches the stored one. When the feature is turned
         * off, HasIgnition becomes false and no ignition change is reported.
         */
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            try {
                MitavikHardware hardware = MitavikHardware.getInstance();
                Settings.HasIgnition = android.provider.Settings.System.getString(getContentResolver(), "enable_ignition").equalsIgnoreCase("1");

                if (Settings.HasIgnition) {
                    boolean newStatus = hardware.GetInputState(0) == 1;
                    // Goes through GetInstance rather than the outer instance, so the report
                    // reaches whichever service instance is current.
                    LocationService.GetInstance().onIgnitionChanged(newStatus);
                }

            } catch (Exception ex) {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "SettingsContentObserver.onChange");
            }
        }

    }



    /**
     * Called with the charger state. When ignition is set to follow battery power, being plugged
     * in counts as ignition on. In power saving mode GPS is stopped, and the service start is
     * requested again through Registry.
     */
    public void onBatteryChanged(boolean isPlugged) {
        try {
            if (Settings.IgnitionFromBatteryConnection) {
                onIgnitionChanged(isPlugged);
            }
            if (Settings.PowerSavingMode) {
                stopGPS();
                Registry.GetInstance().StartGPSService();
            }

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "battery_OnChange");
        }
    }

    /**
     * Passing 0 makes the transition time the current UTC time and uses the best location as the
     * position for the ignition record.
     */
    public void onIgnitionChanged(boolean status) {
        onIgnitionChanged(status, 0);
    }

    /**
     * Applies an ignition transition only when the state really changes. It records the transition
     * time, updates the accumulators and prepares the position for the ignition record, then emits
     * the events for the new state and switches the alarms. When ignOnTime is nonzero, it is used
     * as the transition time and makes ProximityLocation look up a stored record from that time.
     */
    public void onIgnitionChanged(boolean status, long ignOnTime){
        try {
            if (Settings.IgnitionStatusOn != status) {
                Settings.IgnitionStatusOn = status;
                // Settings are updated before the events and timers below, because
                // StartTimer_Idling, StartTimer_HeartBeat and saveLocation all read
                // IgnitionStatusOn.
                Settings.IgnitionTransitionAt = (ignOnTime == 0 ? DateManagement.UTCDateNowLong() : ignOnTime);
                Settings.IgnitionTransitionSystemTime = System.currentTimeMillis();
                IgnitionAccumulators.UpdateAccumulators();


                // Computed before the events, so saveLocation can place IGNITION_ON or
                // IGNITION_OFF at this position.
                proximityLocation = ProximityLocation(ignOnTime);
                // With neither a proximity position nor a best location, a one-off position is
                // requested with a 15000 ms limit. An OK result, or a position returned with a
                // TIMEOUT, becomes the best location.
                if (proximityLocation == null) {
                    if (currentBestLocation == null) {
                        LocationOnDemand locationOnDemand = new LocationOnDemand();
                        locationOnDemand.GetLocation(this, 15000, false, new LocationOnDemand.LocationResult() {
                            @Override
                            public void GotLocation(LocationOnDemand.enumLocationOnDemandResult result, Location location, beAddress address) {
                                try {
                                    if (result == LocationOnDemand.enumLocationOnDemandResult.OK)
                                        LocationService.SetCurrentBestLocation(location);
                                    else if (result == LocationOnDemand.enumLocationOnDemandResult.TIMEOUT && location != null)
                                        LocationService.SetCurrentBestLocation(location);

                                } catch (Exception ex) {
                                    ExceptionManager.Publish(ex, getClass().getSimpleName(), "LaunchStatusChange.GetLocation");
                                }
                            }
                        });
                    }
                }

                // Ignition on: idling state is reset, the checks run on the current best location,
                // IGNITION_ON is saved, the idling alarm is armed and the heartbeat alarm is
                // cancelled. StartTimer_HeartBeat arms only when ignition is off or absent.
                if (status) {
                    Registry.GetInstance().ShowToast(this.getString(R.string.ignition_on), Toast.LENGTH_LONG);
                    idling = false;
                    idlingFrom = 0;
                    CheckAllEvents();
                    GenerateEvent(enumGPSEvent.IGNITION_ON, CurrentPOI);
                    StartTimer_Idling();
                    StopTimer_HeartBeat();
                } else {
                    Registry.GetInstance().ShowToast(this.getString(R.string.ignition_off), Toast.LENGTH_LONG);
                    CheckAllEvents();
                    // An open trip is closed before IGNITION_OFF unless TRAVEL_STOP was the last
                    // event, so the records read trip end, then idling end, then ignition off.
                    if (traveling && lastGPSEvent != enumGPSEvent.TRAVEL_STOP) {
                        GenerateEvent(enumGPSEvent.TRAVEL_STOP, CurrentPOI);
                        traveling = false;
                    }
                    if (idling) {
                            idling = false;
                            idlingFrom = 0;
                            GenerateEvent(enumGPSEvent.IDLING_END, CurrentPOI);
                    }
                    GenerateEvent(enumGPSEvent.IGNITION_OFF, CurrentPOI);
                    StopTimer_TravelStop();
                    StopTimer_Idling();
                    StartTimer_HeartBeat();
                }
                // Both branches rearm the GPS timeout alarm at MoveMinTime plus GPSTimeout from
                // now.
                StartTimer_GpsTimeOut();
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onIgnitionChanged");
        }
    }

    /**
     * Stops location updates, unregisters every sensor this service listens to, resets the GPS
     * flags and timestamps, and cancels the timeout, heartbeat and idling alarms.
     */
    @Override
    public void onDestroy() {
        try {
            stopGPS();
            if (mSensorManager != null)
                mSensorManager.unregisterListener(this);
            this.TRACKING_RUNNING = false;
            this.gpsStarted = false;
            this.gpsStatusStarted = false;
            this.gpsNotFixFrom = 0;
            this.gpsSignalLostFrom = 0;
            this.lastGpsStoppedFrom = 0;
            StopTimer_GpsTimeOut();
            StopTimer_HeartBeat();
            StopTimer_Idling();
            // Below API 31 the satellite status listener added by startGPS is removed here; on
            // newer versions stopGPS unregisters the GNSS callback.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                if (locationManager != null)
                    locationManager.removeGpsStatusListener(this);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onDestroy");
        } finally {
            super.onDestroy();
        }
    }

    /**
     * Starts motion detection. When the accelerometer is to be used and is available, it is
     * registered under the accelerometer wake lock, and the idling or heartbeat alarm is armed for
     * the current ignition state. Without an accelerometer, or when it is not to be used, GPS is
     * started directly so tracking continues on position alone.
     */
    public void startAccelerometer(){
        try {
            if (Settings.UseAccelerometerWhenAvailable) {
                    // Only the first call registers the sensor; later calls just renew the wake
                    // lock. The first registration also sets TRACKING_RUNNING and clears
                    // gpsStarted, so onSensorChanged treats GPS as off.
                    if (sensorAccelerometer == null) {
                    this.TRACKING_RUNNING = true;
                    this.gpsStarted = false;
                    sensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    if (sensorAccelerometer != null) {
                        // With ignition on, the idling alarm is armed; otherwise, when stationary
                        // with ignition off, the heartbeat alarm is armed.
                        if (Settings.HasIgnition && Settings.IgnitionStatusOn) {
                            StartTimer_Idling();
                        } else if (!moving && !Settings.IgnitionStatusOn) {
                            StartTimer_HeartBeat();
                        }

                        Registry.GetInstance().WakeLockAcc(true);
                        mSensorManager.registerListener(this,
                                sensorAccelerometer,
                                SensorManager.SENSOR_DELAY_NORMAL);
                    } else {
                        Registry.GetInstance().WakeLockAcc(false);
                        startGPS(); //Se encendio el GPS por no encontrar el Accelerometro
                    }
                }else{
                    Registry.GetInstance().WakeLockAcc(true);
                }
            } else {
                if (!gpsStarted) {
                    Registry.GetInstance().WakeLockAcc(false);
                    startGPS(); //Se encendio el GPS por no utilizar el Accelerometro
                }
            }
        }catch (Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "startAccelerometer");
        }
    }

    /**
     * Unregisters only the accelerometer, leaving the ignition sensor listener in place, and
     * clears TRACKING_RUNNING.
     */
    public void stopAccelerometer() {
        try {
            if (mSensorManager != null) {
                if (sensorAccelerometer != null) {
                    mSensorManager.unregisterListener(this, sensorAccelerometer);
                    sensorAccelerometer = null;
                }
            }
            this.TRACKING_RUNNING = false;
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "stopAccelerometer");
        }
    }

    /**
     * Builds an address for the best available position. It picks between a GPS and a network
     * candidate with isBetterLocation, stores the winner as the best location, and copies its
     * coordinates, provider, time, accuracy and altitude. It can then wait up to 10 seconds for
     * reverse geocoding on another thread. The method is synchronized on the service, so
     * concurrent callers run one at a time. Failures are published, and whatever was filled in is
     * returned.
     */
    @SuppressLint("MissingPermission")
    public synchronized beAddress GetAddress(final boolean AndReverseGeocoding) {
        beAddress address = new beAddress();
        try {
            Location location = null;
            Location networkLocation = null;

            try {

                // Updates for this listener are removed from the on-demand manager before its
                // last-known positions are read.
                if (locationOnDemandManager != null)
                    locationOnDemandManager.removeUpdates(this);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (this.currentBestLocation != null) {
                if (currentBestLocation.getProvider() != "gps") {
                    networkLocation = currentBestLocation;
                    if (gpsEnabled) {
                        int permissionCheck = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);

                        // The last known GPS location is read only when the permission is granted.
                        // Without it, the GPS candidate stays null and the network location is
                        // chosen.
                        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                            location = locationOnDemandManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            Log.d(TAG, "Permission granted");
                        } else {
                            Log.d(TAG, "No permission");
                        }
                    }
                } else {
                    location = currentBestLocation;
                }
            } else {
                // Without a best location, the last-known GPS and network positions are read for
                // whichever providers are flagged enabled.
                if (gpsEnabled) {
                    location = locationOnDemandManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (networkEnabled) {
                    networkLocation = locationOnDemandManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }

            // The GPS candidate is passed as the new location. It wins whenever the network
            // candidate is null, including when both are null, in which case null is stored;
            // otherwise it wins only by the rules in isBetterLocation.
            if (this.isBetterLocation(location, networkLocation))
                SetCurrentBestLocation(location);
            else
                SetCurrentBestLocation(networkLocation);

            if (this.currentBestLocation != null) {

                address.Latitude = this.currentBestLocation.getLatitude();
                address.Longitude = this.currentBestLocation.getLongitude();
                address.Provider = this.currentBestLocation.getProvider();
                address.GpsTime = this.currentBestLocation.getTime();

                // Accuracy is rounded to two decimals through text. Locales that format with a
                // decimal comma produce 12,35, which becomes 12.35 before parsing.
                if (currentBestLocation.hasAccuracy()) {
                    String accuracy = String.format("%.2f", this.currentBestLocation.getAccuracy());
                    if (accuracy.contains(","))
                        accuracy = accuracy.replace(",", ".");
                    address.Accuracy = Float.valueOf(accuracy);
                }
                if (currentBestLocation.hasAltitude())
                    address.Altitude = this.currentBestLocation.getAltitude();
                // Geocoding is attempted only when the active network is connected or connecting.
                if (AndReverseGeocoding) {
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = cm.getActiveNetworkInfo();

                    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                        final Object LOCK_SYNC = new Object();


                        // The lock is local and nothing notifies it, so each wait returns after
                        // its 500 ms interval. The loop then rechecks ReverseGeocoding until it is
                        // set or 10000 ms have passed, which is about 20 waits at most.
                        synchronized (LOCK_SYNC) ///// Wait for Reverse Geocoding
                        {
                            address.ReverseGeocoding = false;
                            // The worker prepares a looper for the geocoder and copies the street,
                            // city, state, postal and country fields into the shared address. It
                            // sets ReverseGeocoding only after all of them are copied, and that
                            // flag is what the wait loop checks.
                            Thread geoCodeThread = new Thread() {
                                @Override
                                public void run() {

                                    Utilities.LooperPrepare();
                                    try {
                                        GMapGeocoder geocoder = new GMapGeocoder();
                                        beAddress addressCoded = geocoder.ReverseGeocoding(address.Latitude, address.Longitude);

                                        address.Address1 = addressCoded.Address1;
                                        address.City = addressCoded.City;
                                        address.State = addressCoded.State;
                                        address.PostalCode = addressCoded.PostalCode;
                                        address.CountryCode = addressCoded.CountryCode;

                                        address.ReverseGeocoding = true;
                                    } catch (Exception ex) {
                                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "ReverseGeocoding1");
                                    }
                                    Utilities.LooperClose();
                                }
                            }; geoCodeThread.start();

                            // Example: starting at t=0, the loop ends at the first check after the
                            // flag turns true, or at t=10000 with the address lacking the geocoded
                            // fields.
                            long start = System.currentTimeMillis(), limit = 10000, interval = 500;
                            limit = start + limit;
                            while (System.currentTimeMillis() < limit && !address.ReverseGeocoding) {
                                LOCK_SYNC.wait(interval);
                            }

                        }///// Fin Wait for Geocoding
                    }
                }
            }

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetAddress");
        }

        return address;
    }


    /**
     * @param location          The new Location that you want to evaluate
     * @param currentLocation   The current Location fix, to which you want to compare the new one
     */
    public boolean isBetterLocation(Location location, Location currentLocation) {
        // Decides whether location should replace currentLocation. A null currentLocation lets the
        // new one win even if it is also null, and a null new location loses. After that, a
        // position over three minutes newer wins; a more accurate one wins unless it is over three
        // minutes older; a newer one that is not less accurate wins; and a newer one from the same
        // provider wins if it is at most 200 m less accurate.
        if (currentLocation == null) {
            // A new location is always better than no location
            return true;
        }

        if (location == null) {
            return false;
        }

        try {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentLocation.getTime();
            // Example: a position at 10:04:00 against one at 10:00:00 gives timeDelta 240000 ms,
            // above 180000, so it wins regardless of accuracy.
            boolean isSignificantlyNewer = timeDelta > THREE_MINUTES;

            boolean isSignificantlyOlder = timeDelta < -THREE_MINUTES;
            boolean isNewer = timeDelta > 0;

            // Check whether the new location fix is more or less accurate
            int accuracyDelta = (int) (location.getAccuracy() - currentLocation.getAccuracy());
            // The delta is truncated to whole meters. A new accuracy of 12.9 m against 12.1 m
            // gives (int)0.8 = 0, neither more nor less accurate, so a newer position wins by the
            // newer-and-not-less-accurate rule.
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean diffAccuracyVery = accuracyDelta > 200;

            // Check if the old and new location are from the same provider
            boolean isFromSameProvider = isSameProvider(location.getProvider(), currentLocation.getProvider());

            // Recorded for every GPS position evaluated, whether it wins or not; ShowNotification
            // shows these next to the best location's values.
            if (location.getProvider().equals("gps")) {
                lastGpsReading = location.getTime();
                lastGpsAccuracy = (int) location.getAccuracy();
            }

            // Determine location quality using a combination of timeliness and accuracy
            if (location.getProvider().equals("gps") && isSignificantlyNewer) {
                return true;
            } else if (isSignificantlyNewer) {
                return true;
            } else if (isMoreAccurate && !isSignificantlyOlder) {
                return true;
            } else if (isNewer && !isLessAccurate) {
                return true;
            } else if (isNewer && !diffAccuracyVery && isFromSameProvider) {
                // Example: two network positions, the new one 5 s newer and 150 m less accurate.
                // The rule before fails because it is less accurate, but 150 is not over 200 and
                // the providers match, so it wins. At 250 m less accurate it loses.
                return true;
            }
        } catch (Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "isBetterLocation");
        }
        return false;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    // The code below is used to retrieve the precision of GPS.
    @SuppressLint("MissingPermission")
    @Override
    public void onGpsStatusChanged(int event) {
        // Below API 31 this listener, added by startGPS, counts satellites on each status event
        // and opens the fix or no-fix run that CheckGPSFound and CheckGPSLost measure;
        // gpsSignalStatus itself changes only in onGpsSignalFound and onGpsSignalLost.
        try {
            switch (event) {
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // If the status comes back null, the previous counts are used for the decision
                    // below.
                    GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                    if (gpsStatus != null) {
                        Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                        Iterator<GpsSatellite> satI = satellites.iterator();
                        int satellitesInFix = 0;
                        int satellitesCount = 0;
                        while (satI.hasNext()) {
                            GpsSatellite gs = satI.next();
                            if (gs.usedInFix()) satellitesInFix++;
                            satellitesCount++;

                        }

                        this.SatellitesInView = satellitesCount;
                        this.SatellitesInFix = satellitesInFix;
                    }

                    // Five or more satellites used in the fix count as a fix. gpsFixFrom marks the
                    // start of a fix run and gpsNotFixFrom the start of a no-fix run; each is set
                    // only on its first reading after being zero, and the other is cleared, so one
                    // reading of the opposite kind restarts the run. Example: 6 used at 10:00:00
                    // sets gpsFixFrom; 4 used at 10:00:10 clears it and sets gpsNotFixFrom to
                    // 10:00:10.
                    if ((this.SatellitesInFix >= 5 ? enumGPSSignalStatus.GPS_FIX : enumGPSSignalStatus.GPS_LOST) == enumGPSSignalStatus.GPS_FIX) {
                        if (this.gpsSignalStatus != enumGPSSignalStatus.GPS_FIX || gpsFixFrom == 0) {
                            if (gpsFixFrom == 0)
                                gpsFixFrom = System.currentTimeMillis(); //First Lecture
                        }
                        gpsNotFixFrom = 0;
                        this.gpsSignalLostFrom = 0;
                    } else {
                        if (this.gpsSignalStatus != enumGPSSignalStatus.GPS_LOST || gpsNotFixFrom == 0) {
                            if (gpsNotFixFrom == 0) {
                                gpsNotFixFrom = System.currentTimeMillis(); //Fix to NotFIX, change the DATE time to current system time
                                this.gpsSignalLostFrom = 0;
                            }
                        }
                        this.gpsFixFrom = 0;
                    }
                    ShowNotification();
                    break;

                // Both counts are reset to 0 when the GPS engine reports that it stopped.
                case GpsStatus.GPS_EVENT_STOPPED:
                    SatellitesInFix = 0;
                    SatellitesInView = 0;
                    break;

                default:
                    break;
            }

        }catch (Exception ex) {
           ex.printStackTrace();
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onGpsStatusChanged");
        }
    }


    /**
     * Rebuilds and posts the ongoing notification with id 1500 using the cached builder. With
     * LogPublisher.showToast set, it shows a diagnostic view: the event, position time, satellites
     * used and in view, signal state, speed, odometer, and the last GPS reading against the best
     * one. Otherwise it shows only the app name. It is posted and stored in mNotification only
     * while tracking and background location are on.
     */
    protected void ShowNotification() {
        try {

            Location loc = currentBestLocation;
            String notificationTitle = "";
            String notificationText =  "";
            String notificationTextBody = notificationText;


            if (loc == null) {
                notificationText = "Waiting for Events ...";
                notificationTitle = "AVL - " + (this.gpsStarted == true ? "GPS Started" : "GPS Stopped");
                notificationTextBody = "Waiting for Events ..." + ", NO LOCATION";
            } else {
                enumGPSEvent eventTemp = (this.lastGPSEvent == null ? enumGPSEvent.UNDEFINED : this.lastGPSEvent);
                String eventName = eventTemp.name();

                // GpsOdo converts meters to miles: 16093.44 m times 0.000621371 gives 10.00 mi.
                // Speed is the raw value of the position, or NS when it has none.
                notificationText = "DevTime: " + DateTimeFunctions.GetDateAsString(System.currentTimeMillis(), "HH:mm:ss")
                        + " " + eventName
                        + ", GpsTime: " + DateTimeFunctions.GetDateAsString(this.currentBestLocation.getTime(), "MM-dd HH:mm:ss")
                        + ", Sat: " + String.valueOf(this.SatellitesInFix) + "/" + String.valueOf(this.SatellitesInView) + " [" + this.gpsSignalStatus.toString() + "] " + (this.gpsStatusStarted == true ? "STA ON " : "STA OFF ")
                        + ", Speed: " + (loc.hasSpeed() ? (String.valueOf(loc.getSpeed())) : "NS")
                        + ", GpsOdo: " + String.format("%.2f", (odometerGPS * 0.000621371)) + " mi";
                notificationTitle = "AVL - " + (this.gpsStarted == true ? "GPS Started" : "GPS Stopped") + ", PROV: " + this.currentBestLocation.getProvider();
                notificationTextBody = notificationText;
                notificationTextBody = notificationTextBody + ", Details GPS Vs Current: "
                        + "Time(" + (lastGpsReading == 0 ? "NA" : DateTimeFunctions.GetDateAsString(lastGpsReading, "HH:mm:ss")) + " / " + DateTimeFunctions.GetDateAsString(this.currentBestLocation.getTime(), "HH:mm:ss")
                        + ") Accuracy(" + lastGpsAccuracy + " / " + String.valueOf((int) this.currentBestLocation.getAccuracy()) + ")";


            }

            // Pintar la notificación en el dispositivo

            if (mBuilder == null)
                mBuilder = new NotificationCompat.Builder(getApplicationContext(), "1");

            // Tapping opens the activity class stored as CurrentContext in Registry; without one,
            // no new content intent is set on this build.
            Context context = (Context) Registry.GetInstance().GetAttribute("CurrentContext");

            if (context != null) {
                Intent notifyIntent = new Intent(getApplicationContext(), context.getClass());

                PendingIntent pendingIntent = null;
                // From API 23 the pending intent is created immutable; older versions update any
                // existing one.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                mBuilder.setContentIntent(pendingIntent);
            }


            if (LogPublisher.showToast) {
                mBuilder.setSmallIcon(this.moving ? R.drawable.moving : R.drawable.stationary);
                mBuilder.setContentTitle(notificationTitle);
                mBuilder.setContentText(notificationText);
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationTextBody));
            } else {
                mBuilder.setSmallIcon(R.drawable.tso_icon_white);
                mBuilder.setContentTitle(getString(R.string.app_name));
                mBuilder.setContentText(getString(R.string.app_name));
            }

            Registry registry = Registry.GetInstance();

            // This is the only place mNotification is assigned, so onCreate enters the foreground
            // only when this condition held.
            if (Settings.TrackingOn && registry.coreAppInfo.LOCATION_BACKGROUND_ON) {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotification = mBuilder.build();
                notificationManager.notify(iNotificationId, mNotification);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ShowNotification", false);
        }
    }


    /**
     * Handles accelerometer samples and the ignition sensor. Each accelerometer sample either
     * starts GPS on motion or ignition, or, with GPS running, stops it after a position timeout.
     * It then runs the lost, found and inactivity checks, so signal state changes advance at the
     * sensor rate and not only when positions arrive.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        try {

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                double x = event.values[0];
                double y = event.values[1];
                double z = event.values[2];
                // Magnitude of the acceleration vector; at rest it is close to calibration, which
                // starts at standard gravity, 9.80665 m/s².
                double d = Math.sqrt((x * x) + (y * y) + (z * z));
                double delta = d - calibration;

                delta = Math.abs((delta / calibration) * 1000);


                if (!this.gpsStarted) {
                    // The delta is the deviation of the acceleration magnitude from gravity, in
                    // parts per thousand. For example, a reading of 11.28 m/s² against 9.81 gives
                    // |1.47/9.81|·1000 ≈ 150. Anything above that counts as motion and starts GPS,
                    // as does the ignition being on while no fix is being handled.
                    if (delta > 150 || (Settings.IgnitionStatusOn && !this.onLocationChangedActive)) {
                        startGPS();
                    }
                } else {
                    this.CheckAcceleration(delta);
                    // With GPS running, it is stopped when no position was accepted for GPSTimeout
                    // plus MoveMinTime. For example, 60000 plus 120000 ms stops it 180 s after the
                    // last accepted position or start.
                    if (this.lGPSTimestamp > 0 && System.currentTimeMillis() - this.lGPSTimestamp > LocationService.Settings.GPSTimeout + LocationService.Settings.MoveMinTime) {
                        stopGPS();
                    }

                }

                // Called in this order, so the follow-up check already sees a loss that was
                // declared on this same sample.
                CheckGPSLost();
                CheckGPSFound();
                CheckAfterGPSLostOrInactivity();
            }else if (event.sensor.getType() == 14) {
                // Sensor de ignición de Mitavik
                Registry.GetInstance().ShowToast("MH Sensor Value: " + String.valueOf((int) event.values[0]), Toast.LENGTH_LONG);

                if (Settings.HasIgnition) {
                    boolean newStatus = MitavikHardware.getInstance().GetInputState(0) == 1;
                    LocationService.GetInstance().onIgnitionChanged(newStatus);
                }
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onSensorChanged");
        }
    }

    private void CheckAcceleration(double acceleration) {
    }

    // ========= Service status change ==========

    @Override
    public void onProviderDisabled(String provider) {
        // Only while GPS is started: losing GPS requests network updates and losing network
        // requests GPS updates, both every 1000 ms with no distance filter, through
        // locationManager.
        try {
            if (!this.gpsStarted)
                return;

            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
                }
            } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
                }
            }

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onProviderDisabled");
        }
    }

    /**
     * While GPS is started, re-requests updates from the provider that came back, every 1000 ms.
     * On API 31 and above a returning GPS provider is only logged; a returning network provider is
     * requested on every version.
     */
    @Override
    public void onProviderEnabled(String provider) {

        try {

            if (!gpsStarted) {
                return;
            }

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    LocationListener.super.onProviderEnabled(provider);
                    Log.d(TAG, "onProviderEnabled");
            } else {

                if (LocationManager.GPS_PROVIDER.equals(provider)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
                }
            }
            if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onProviderEnabled");
        }
}


    /**
     * Posts a one-off notification with id 1001 on its own channel, which is created from API 26
     * on. The title, body and f1 arguments go only into the intent extras; the displayed title and
     * text are fixed strings. Nothing is posted without the notification permission.
     */
    @SuppressLint({"WrongConstant", "UnspecifiedImmutableFlag"})
    public void showNotification(Context context, String title, String body, String f1) {
        Intent notificationIntent = new Intent(context, LocationService.class);
        notificationIntent.putExtra("Type", "Broadcast received from Main");
        notificationIntent.putExtra("f1", f1);
        notificationIntent.putExtra("notification_title", title);
        notificationIntent.putExtra("notification_msg", body);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent intent = null;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        String CHANNEL_ID = "your_channel_id";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("Your Notification Title")
                .setContentText("This is the notification content.")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(intent)
                .setAutoCancel(true); // Automatically remove the notification when tapped

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Create a notification channel (for Android Oreo and later versions)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        String channelName = "Your Channel Name";
        String channelDescription = "Your Channel Description";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
        channel.setDescription(channelDescription);
        NotificationManager systemNotificationManager = context.getSystemService(NotificationManager.class);
        systemNotificationManager.createNotificationChannel(channel);
        }

        // Without permission to show notifications nothing is shown
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
           return;
        }

        int notificationId = 1001;
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Posts notification 13000 with the given title and body, blue lights and auto-cancel, and
     * plays the default notification sound when a current activity context is registered. Failures
     * are published.
     */
    private void sendNotification(String title, String body, String f1) {

        try {

        Intent intent = new Intent("com.tso.FCM_ACTION");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.putExtra("Type", "Broadcast received from Main");
        intent.putExtra("f1", f1);
        intent.putExtra("notification_title", title);
        intent.putExtra("notification_msg", body);

        // Peppared values
        String messageBody = "";
        messageBody = body;

        Log.d("FIREBASE", "sendNotification Message data body: " + messageBody);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "1");

        Intent notifyIntent = null;
        Context context = (Context) Registry.GetInstance().GetAttribute("CurrentContext");

        Intent intent1 = new Intent(this, MainReceiver.class);
        intent1.putExtra("Type", "FCM_ACTION");


        if (context != null) {
            notifyIntent = new Intent(getApplicationContext(), context.getClass());
        }
        // Creating Pending Intents.
        PendingIntent p1 = null;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            p1 = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_GPSTIMEOUT.getValue(), notifyIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            p1 = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_GPSTIMEOUT.getValue(), notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        }

        mBuilder.setContentIntent(p1);
        mBuilder.setSmallIcon(R.drawable.notification_icon);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(messageBody);
        mBuilder.setLights(Color.BLUE, 3000, 8000);

        Notification statusNotif = mBuilder.build();
        // These fields are set after build, so they replace the builder's light timing: off time
        // becomes 10000 ms instead of 8000, and defaults are cleared.
        statusNotif.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        statusNotif.defaults = 0;
        statusNotif.ledOnMS = 3000;
        statusNotif.ledOffMS = 10000;

            if (context != null) {
                Uri notication = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context, notication);
                r.play(); }

        NotificationManager mNotifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifMgr.notify(13000, statusNotif);

        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "sendNotification");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    //Fabrica de Eventos cada vez que se reciba una nueva coordenada
    @SuppressLint("MissingPermission")
    @Override
    public void onLocationChanged(Location location) {
        // Main position handler for both providers. On API 31 and above it first updates the fix
        // and no-fix runs from the satellite count, as onGpsStatusChanged does on older versions.
        // It then offers the position to isBetterLocation and, if processing continues, stamps
        // lGPSTimestamp and runs CheckAllEvents, which evaluates currentBestLocation and not the
        // incoming position.
        Log.v(TAG, "Location update: " + location);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Log.d("GNSS Status:","onLocationChanged ------");
                Log.d("GNSS Status:","onLocationChanged" + location);

                // On API 31+ the satellite counts come from mStatusCallback.
                enumGPSSignalStatus gpsSignalStatus = SatellitesInFix >= 5 ? enumGPSSignalStatus.GPS_FIX : enumGPSSignalStatus.GPS_LOST;
                if (gpsSignalStatus == enumGPSSignalStatus.GPS_FIX) {
                    Log.d("GNSS Status:","gpsSignalStatus: " + this.gpsSignalStatus);
                    if (this.gpsSignalStatus != enumGPSSignalStatus.GPS_FIX || gpsFixFrom == 0) {
                        if (gpsFixFrom == 0)
                            gpsFixFrom = System.currentTimeMillis(); //First Lecture
                }
                gpsNotFixFrom = 0;
                this.gpsSignalLostFrom = 0;

            } else {
                if (this.gpsSignalStatus != enumGPSSignalStatus.GPS_LOST || gpsNotFixFrom == 0) {
                    if (gpsNotFixFrom == 0) {
                        gpsNotFixFrom = System.currentTimeMillis(); //Fix to NotFIX, change the DATE time to current system time
                        this.gpsSignalLostFrom = 0;
                    }
                }
                this.gpsFixFrom = 0;
            }
            ShowNotification();
        }
        try {

            onLocationChangedActive = true;
            // A position that loses to the current best can still reach the code below, where
            // CheckAllEvents runs again on the unchanged best location.
            if (isBetterLocation(location, currentBestLocation)) {
                SetCurrentBestLocation(location);

            }

            locations = new CircularBuffer(LOCATION_BUFFER);
            locations.insert(location);

            if (!cellOnly) {
                float min_accuracy = 9999;
                float max_accuracy = 0;

                for (int i = 0; i < locations.size(); i++) {
                    Location tempLoc = (Location) locations.get(i);
                    if (tempLoc != null) {
                        min_accuracy = Math.min(min_accuracy, tempLoc.getAccuracy());
                        max_accuracy = Math.max(max_accuracy, tempLoc.getAccuracy());
                    }
                }

                if (max_accuracy - min_accuracy > 50) {
                    return;
                }
            }

            // Marks an accepted position for the GPS timeout in onSensorChanged.
            lGPSTimestamp = System.currentTimeMillis();
            CheckAllEvents();

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onLocationChanged");
        } finally {
            // This clears the flag after every fix, including one that threw. onSensorChanged
            // reads a false flag as "no fix in progress" and then restarts a stopped GPS while
            // the ignition is on, even when the vehicle is still.
            onLocationChangedActive = false;
        }
    }


    /**
     * Start using GPS provider for positioning
     */

    @SuppressLint("MissingPermission")
    public void startGPS() {

        // Requests position updates and satellite status, and marks GPS as started. On API 31 and
        // above with fine location permission, GPS goes to mLocationListener and to this service
        // every 30000 ms, and network goes to this service. Below API 31 both providers go to this
        // service every 1000 ms. If at least one provider was requested, it takes the GPS wake
        // lock and reconnects the vehicle reader when needed; otherwise it schedules a wake-up and
        // releases the lock.
        try {

            lGPSTimestamp = 0;
            lastGpsStoppedFrom = 0;
            // Set first, so a failure part-way still leaves GPS marked as started, and
            // onSensorChanged then runs the timeout branch that calls stopGPS.
            gpsStarted = true;
            boolean requested = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int fine = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                if (fine == PackageManager.PERMISSION_GRANTED) {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 0, mLocationListener);
                    mLocationManager.registerGnssStatusCallback(mStatusCallback);
                    gpsFixFrom = 0;
                    gpsNotFixFrom = 0;
                    gpsSignalLostFrom = 0;
                    gpsStatusStarted = true;

                    Log.d(TAG, "onStart");

                    if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        requested = true;
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 0, this);
                    }

                    // Network updates are also requested. cellOnly is set when network is the only
                    // enabled provider, which skips the accuracy-spread check in
                    // onLocationChanged.
                    if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 0, this);
                        // Solo red: el gps no esta disponible
                        if (!requested)
                            cellOnly = true;
                        requested = true;
                    }
                } else {
                    Log.d(TAG, "ACCESS_FINE_LOCATION no granted");
                }
            }
            else
            {
                if (this.locationManager.isProviderEnabled("gps")) {
                    requested = true;
                    this.locationManager.requestLocationUpdates("gps", 1000, 0.0f, this);
                }

                if (this.locationManager.isProviderEnabled("network")) {
                    this.locationManager.requestLocationUpdates("network", 1000, 0.0f, this);
                    // Solo red: el gps no esta disponible
                    if (!requested)
                        cellOnly = true;
                    requested = true;
                }

                // The status listener is added once per run. gpsStatusStarted stays true until
                // CheckAfterGPSLostOrInactivity or onDestroy clears it, so restarts in between
                // reuse the listener.
                if (!gpsStatusStarted) {
                    gpsFixFrom = 0;
                    gpsNotFixFrom = 0;
                    gpsSignalLostFrom = 0;
                    locationManager.addGpsStatusListener(this);
                    gpsStatusStarted = true;
                }
            }

            // The timeout alarm is armed even when no provider was requested.
            StartTimer_GpsTimeOut();
            if (requested) {
                Registry.GetInstance().WakeLockGPS(true);

                // A fresh buffer for the new run, the same size as LOCATION_BUFFER.
                locations = new CircularBuffer(3);
                ECMService ecmService = ECMService.GetInstance();
                if (ecmService != null) {
                    if (  ecmService.readerInfo != null) {
                        VehicleInfo.enumConnectivityStatus connectionStatus = ECMService.currentVehicleInfo.getConnectivityStatus();
                        // The reader is reconnected only when it is neither up nor connecting, so
                        // repeated starts do not stack connection attempts.
                        if (connectionStatus != VehicleInfo.enumConnectivityStatus.UP && connectionStatus != VehicleInfo.enumConnectivityStatus.CONNECTING)
                            ecmService.ConnectToDevice();


                    }
                }

            } else {
                // No provider was requested: sleep schedules a GPS_WAKEUP alarm, or stops the
                // service if tracking is off.
                sleep();
                Registry.GetInstance().WakeLockGPS(false);
            }

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "startGPS");
        } finally {
            // Set in finally, so the timeout in onSensorChanged counts from this start, even when
            // the request failed.
            lGPSTimestamp = System.currentTimeMillis();
        }
    }


    /**
     * Stops GPS and publishes any failure; while GPS is off, the accelerometer path in
     * onSensorChanged can start it again.
     */
    public void onGpsTimeOut(){
        try {
            stopGPS();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onGpsTimeOut");
        }
    }

    /**
     * Marks the signal as lost and stamps gpsSignalLostFrom, which CheckAfterGPSLostOrInactivity
     * later uses to end motion. No broadcast is sent while the state is still UNDEFINED, and no
     * GPS_LOST record is saved when TRAVEL_STOP was the last event.
     */
    public void onGpsSignalLost(){
        try {
            this.gpsFixFrom = 0;
            this.gpsSignalLostFrom = System.currentTimeMillis();
            if (this.gpsSignalStatus != enumGPSSignalStatus.UNDEFINED) {
                broadcastGpsStatus.putExtra("SignalLost", true);
                this.sendBroadcast(broadcastGpsStatus);
            }
            this.gpsSignalStatus = enumGPSSignalStatus.GPS_LOST;
            if (this.lastGPSEvent != enumGPSEvent.TRAVEL_STOP) {
                GenerateEvent(enumGPSEvent.GPS_LOST, CurrentPOI);
            }
            this.ShowNotification();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onGpsSignalLost");
        }
    }

    /**
     * Clears the loss timers, broadcasts recovery only when coming back from GPS_LOST, marks
     * GPS_FIX, and restarts GPS if it is off while the vehicle is moving.
     */
    public void onGpsSignalFound() {
        try {
            this.gpsNotFixFrom = 0;
            this.gpsSignalLostFrom = 0;
            if (this.gpsSignalStatus == enumGPSSignalStatus.GPS_LOST) {
                broadcastGpsStatus.putExtra("SignalLost", false);
                this.sendBroadcast(broadcastGpsStatus);
            }
            this.gpsSignalStatus = enumGPSSignalStatus.GPS_FIX;
            if (!this.gpsStarted && this.moving) {
                startGPS();
            }
            this.ShowNotification();
        }catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onGpsSignalFound");
        }
    }

    /**
     * Ends motion: it clears the motion flags, arms the alarms that follow a stop, stops
     * points-of-interest monitoring, keeps the stop position, broadcasts isMoving false and
     * notifies the command processor. TRAVEL_STOP itself is not generated here; CheckTravelStop
     * emits it, and onIgnitionChanged emits it on ignition off.
     */
    public void GenerateStopped(){
        try {
            this.moving = false;
            this.stopFrom = 0;
            this.motionFrom = 0;
            // Arms TRAVELSTOP after TravelStopMinTime, GPS_TIMEOUT after MoveMinTime plus
            // GPSTimeout, and IDLING after IdleLimit when ignition is on.
            StartTimer_TravelStop();
            StartTimer_GpsTimeOut();
            StartTimer_Idling();
            StopTimer_POIsMonitor();
            // The stop position is the best location at the moment motion ended, shared
            // statically.
            lastStopLocation = currentBestLocation;
            broadcastIntentMoving.putExtra("fromemc", false);
            broadcastIntentMoving.putExtra("isMoving", false);
            this.sendBroadcast(broadcastIntentMoving);

            Registry registry = Registry.GetInstance();
            if (registry.coreAppInfo != null) {
                if (registry.coreAppInfo.CommandProcessor != null) {
                    registry.coreAppInfo.CommandProcessor.onVehicleMotionChanged(false, false);
                }
            }

            // In diagnostic mode, appends Stopped and the speed to GPSMoving.txt through the
            // vehicle service.
            if (LogPublisher.showToast) {
                String infoLog = ";";
                infoLog += "Stopped";
                infoLog += ";" + currentBestLocation.getSpeed();
                ECMService.GetInstance().writeFile(infoLog, "GPSMoving.txt", false,false);
            }
        }catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GenerateStopped");
        }
    }

    /**
     * Starts motion. It reports a regained signal first if the signal was lost, saves a pending
     * passenger count as its own record, opens a trip with TRAVEL_START if none is open, cancels
     * the stop, timeout, idling and heartbeat alarms, checks points of interest and broadcasts
     * isMoving true.
     */
    public void GenerateMotion() {
        try {

            if (this.gpsSignalStatus == enumGPSSignalStatus.GPS_LOST) {
                onGpsSignalFound();
            }
            this.moving = true;
            this.stopFrom = 0;
            this.motionFrom = 0;
            this.idlingFrom = 0;
            // A non-null pi_mpc means a passenger change is still waiting on its 30 s alarm; the
            // record is saved now, so the counts come before TRAVEL_START.
            if(pi_mpc != null) {
                StopTimer_MPC();
                GenerateEvent(enumGPSEvent.MANUAL_PASSENGER_COUNTER, CurrentPOI);
            }

            //Generate Event TRAVEL START
            if (!this.traveling) {
                GenerateEvent(enumGPSEvent.TRAVEL_START, CurrentPOI);
                this.traveling = true;
            }
            // Cancelling these alarms keeps their broadcasts from firing while the vehicle is
            // moving.
            StopTimer_TravelStop();
            StopTimer_GpsTimeOut();
            StopTimer_Idling();
            StopTimer_HeartBeat();

            CheckPOIs();

            broadcastIntentMoving.putExtra("fromemc", false);
            broadcastIntentMoving.putExtra("isMoving", true);
            this.sendBroadcast(broadcastIntentMoving);

            Registry registry = Registry.GetInstance();

            if (registry.coreAppInfo != null) {
                if (registry.coreAppInfo.CommandProcessor != null) {
                    registry.coreAppInfo.CommandProcessor.onVehicleMotionChanged(true, false);
                }
            }
            if (LogPublisher.showToast) {
                String infoLog = ";";
                infoLog += "Moving";
                infoLog += ";" + currentBestLocation.getSpeed();
                ECMService.GetInstance().writeFile(infoLog, "GPSMoving.txt", false,false);
            }
        }catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GenerateMotion");
        }
    }

    /**
     * Stop using WiFi and GPS for positioning
     */
    @SuppressLint("MissingPermission")
    public void stopGPS() {


        // Removes the location requests this class makes, releases the GPS wake lock and cancels
        // the timeout alarm. Below API 31 the satellite status listener stays until
        // CheckAfterGPSLostOrInactivity or onDestroy removes it.
        try {
            StopTimer_GpsTimeOut();
            Registry.GetInstance().WakeLockGPS(false);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (mLocationManager != null) {
                    mLocationManager.removeUpdates(this);
                    mLocationManager.removeUpdates(mLocationListener);
                    mLocationManager.unregisterGnssStatusCallback(mStatusCallback);
                }
            } else {
                if (locationManager != null)
                    locationManager.removeUpdates(this);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "stopGPS");
        } finally {
            // Set in finally, so the service counts GPS as stopped and starts the inactivity clock
            // even when removing updates failed.
            gpsStarted = false;
            lastGpsStoppedFrom = System.currentTimeMillis();

            ShowNotification();
        }
    }


    /**
     * Without tracking the service stops itself; otherwise a GPS_WAKEUP alarm fires after
     * FrecuencyPowerSaving.
     */
    public void sleep() {
        try {
            if (!Settings.TrackingOn) {
                this.stopSelf();
                return;
            }
            StartTimer_GpsWakeUp();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "sleep");
        }
    }


    /**
     * Persists the odometer first. When tracking saving is on, or the last event is LOGIN or
     * LOGOUT, it builds a comma-separated tracker message, inserts it with its fields into the
     * Tracker table and requests a UDP sync on success. Afterwards it refreshes the notification
     * and broadcasts the coordinates, event id and point of interest to the app. It returns true
     * only when a row was inserted, and lastGPSEvent must be set before the call.
     */
    protected boolean saveLocation(bePOI poi) throws SQLException, Exception {

        boolean locationSaved = false;
        ConnectionManager cm = null;

        try {
            this.SaveOdometer(odometerGPS, false);

            Registry registry = Registry.GetInstance();
            String deviceID = registry.GetAttributeAsString("DeviceID");
            String DeviceSerialNumber = registry.GetSerialNumber();
            double Latitude = 0;
            double Longitude = 0;

            // When records are not being saved, only the coordinates are taken, for the broadcast;
            // LOGIN and LOGOUT are saved regardless of TrackingSave.
            if (!Settings.TrackingSave && this.lastGPSEvent != enumGPSEvent.LOGIN && this.lastGPSEvent != enumGPSEvent.LOGOUT) {
                if (currentBestLocation != null) {
                    Latitude = currentBestLocation.getLatitude();
                    Longitude = currentBestLocation.getLongitude();
                }
            } else {
                String eventCode = enumGPSEvent.GetEventCode(this.lastGPSEvent.eventID);
                String eventID = this.lastGPSEvent.getEventID_AsString();
                ContentValues insertValues = new ContentValues();
                Double Altitude = 0.0;
                Float Speed = 0f;
                Float Heading = 0f;
                Float Accuracy = 0f;
                String Provider = "1";
                double minutes = 0;
                long EventDate = System.currentTimeMillis();
                StringBuilder sb = new StringBuilder();

                // Ignition records use the proximity position when its latitude is nonzero. It is
                // cleared after use, so later events fall back to the best location.
                if(proximityLocation != null && proximityLocation.getLatitude() != 0 && (lastGPSEvent == enumGPSEvent.IGNITION_ON || lastGPSEvent == enumGPSEvent.IGNITION_OFF) ) {
                    Latitude = proximityLocation.getLatitude();
                    Longitude = proximityLocation.getLongitude();
                    Altitude = proximityLocation.getAltitude();
                    Speed = proximityLocation.getSpeed();
                    Heading = proximityLocation.getBearing();
                    Accuracy = proximityLocation.getAccuracy();
                    Provider = "0";
                    EventDate = proximityLocation.getTime();
                    proximityLocation = null;
                }else {
                    if (currentBestLocation == null) {
                        minutes = 0;
                        Provider = "0";
                        EventDate = System.currentTimeMillis();
                    } else {

                        // Provider codes in the record: gps becomes 0, fused becomes 2, and
                        // anything else becomes 1, so network gives 1.
                        Provider = currentBestLocation.getProvider().toLowerCase();
                        Provider = Provider.equals("gps") ? "0" : (Provider.equals("fused") ? "2" : "1");
                        Latitude = currentBestLocation.getLatitude();
                        Longitude = currentBestLocation.getLongitude();

                        if (currentBestLocation.hasAltitude())
                            Altitude = currentBestLocation.getAltitude();
                        if (currentBestLocation.hasSpeed())
                            Speed = currentBestLocation.getSpeed();
                        if (currentBestLocation.hasBearing())
                            Heading = currentBestLocation.getBearing();
                        if (currentBestLocation.hasAccuracy())
                            Accuracy = currentBestLocation.getAccuracy();

                        EventDate = currentBestLocation.getTime();
                        // Integer division gives whole minutes since the best location was set;
                        // for example, 150000 ms gives 2.
                        minutes = (System.currentTimeMillis() - currentBestLocationTime) / 1000 / 60;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (currentBestLocation != null){
                                // The event time is the position time moved forward by the time
                                // elapsed since the position on the monotonic clock, so it does
                                // not depend on the device wall clock. Example: a position stamped
                                // 10:00:00.000 taken 7.5 s ago gives 10:00:07.500.
                                long diff = SystemClock.elapsedRealtimeNanos() - currentBestLocation.getElapsedRealtimeNanos();
                                if (diff < 0)
                                    diff = Math.abs(diff);
                                diff = diff / 1000000; //convert to millis utc
                                EventDate = currentBestLocation.getTime() + diff;
                            }
                        }
                    }
                }
                Utilities util = new Utilities();
                // Field order: leading constant, serial number, device id, event code, latitude
                // and longitude to 8 decimals, altitude to 2, provider code, accuracy and event
                // time in seconds, speed to 2 decimals, heading whole, ignition 1 or 0, entity and
                // entity id joined by a bar or empty, odometer to 2 decimals, battery level, the
                // literal [MESSAGEID] token, position age in minutes and satellites used. Decimal
                // commas are replaced with dots on the position, altitude, accuracy, speed and
                // heading fields.
                sb.append("46").append(",").append(DeviceSerialNumber).append(",").append(deviceID).append(",").append(eventCode).append(",").append(String.format("%.8f", Latitude).replace(",", ".")).append(",");
                sb.append(String.format("%.8f", Longitude).replace(",", ".")).append(",").append(String.format("%.2f", Altitude).replace(",", ".")).append(",").append(Provider).append(",");
                // The event time is written in whole seconds, truncated; for example, 12345 ms
                // gives 12.
                sb.append(String.format("%.0f", Accuracy).replace(",", ".")).append(",").append(String.valueOf(EventDate/1000)).append(",");
                sb.append(String.format("%.2f", Speed).replace(",", ".")).append(",");
                sb.append(String.format("%.0f", Heading).replace(",", ".")).append(",").append(this.Settings.IgnitionStatusOn ? "1" : "0").append(",").append((poi == null ? "" : String.valueOf(poi.Entity) + "|" + String.valueOf(poi.EntityID))).append(",");
                sb.append(String.format("%.2f",this.odometerGPS)).append(",").append(util.GetBatteryLevel(registry)).append(",").append("[MESSAGEID]").append(",");
                sb.append(String.format("%.0f",minutes)).append(",").append(String.valueOf((SatellitesInFix)));

                // Passenger counts are appended only to MANUAL_PASSENGER_COUNTER records, as
                // passengers;boardings;alightings;cycles;route id. Other records get one empty
                // field instead, so the field count stays the same.
                if (lastGPSEvent == enumGPSEvent.MANUAL_PASSENGER_COUNTER) {
                    int routeID = registry.GetAttributeAsInt("RouteID");
                    sb.append(",").append("MPC:").append(passengers).append(";").append(boardings).append(";").append(alightings).append(";").append(mpcCycles).append(";").append(routeID);
                } else {
                    sb.append(",");
                }
                // With vehicle data available, the record gains a marker field plus bus status,
                // odometer, coolant temperature, speed, rpm, derived odometer, fuel level, total
                // fuel and engine hours; otherwise it gains a single 0 field.
                if (ECMService.currentVehicleInfo.getConnectivityStatus() != VehicleInfo.enumConnectivityStatus.UNDEFINED) {
                    sb.append(",").append("51").append(",").append(ECMService.currentVehicleInfo.getBusStatus().toString()).append(",");
                    sb.append(String.format("%.2f", ECMService.currentVehicleInfo.getOdometer())).append(",");
                    sb.append(String.format("%.2f", ECMService.currentVehicleInfo.getEngineCoolantTemp())).append(",");
                    sb.append(String.format("%.2f", ECMService.currentVehicleInfo.getSpeed())).append(",");
                    sb.append(String.format("%.2f", ECMService.currentVehicleInfo.getRpm())).append(",");
                    sb.append(String.format("%.2f", ECMService.currentVehicleInfo.getDerivedOdometer())).append(",");
                    sb.append(String.format("%.2f", ECMService.currentVehicleInfo.getFuelLevel())).append(",");
                    sb.append(String.format("%.2f", ECMService.currentVehicleInfo.getTotalFuel())).append(",");
                    sb.append(String.format("%.2f", ECMService.currentVehicleInfo.getEngineHours()));

                }else {
                    sb.append(",0");
                }


                insertValues.put("EventID", eventID);
                insertValues.put("Speed", Speed);
                insertValues.put("Heading", Heading);
                insertValues.put("Latitude", Latitude);
                insertValues.put("Longitude", Longitude);
                insertValues.put("Accuracy", Accuracy);
                insertValues.put("Provider", Provider);
                insertValues.put("EventDate", EventDate);
                insertValues.put("Message", sb.toString());
                insertValues.put("CreatedOn", System.currentTimeMillis());
                insertValues.put("UpdatedBy", registry.GetAttributeAsInt("UserID"));

                cm = new ConnectionManager();
                cm.GetConnection();
                // insert returns -1 on failure, in which case lastMessageID is kept, no sync is
                // requested and false is returned.
                long insertID = cm.sqliteDBInstance.insert("Tracker", null, insertValues);

                if (insertID != -1) {
                    lastMessageID = insertID;
                    locationSaved = true;
                    SyncAgent syncAgent = SyncAgent.GetInstance();
                    if (syncAgent != null)
                        syncAgent.SyncUDPInThread();
                }
            }

            ShowNotification();

            //Send broadcast to application
            JSONObject broadcastParameters = new JSONObject();
            // The broadcast carries zeros for the position when no location was available.
            broadcastParameters.put("Latitude", Latitude);
            broadcastParameters.put("Longitude", Longitude);
            broadcastParameters.put("EventID", this.lastGPSEvent.eventID);

            if (poi != null) {
                broadcastParameters.put("POI_Entity", poi.Entity);
                broadcastParameters.put("POI_EntityID", poi.EntityID);
            }

            // Puts the data into the Intent
            Bundle broadcastBundle = new Bundle();
            broadcastBundle.putString("JSONParams", broadcastParameters.toString());
            broadcastIntent.putExtras(broadcastBundle);
            this.sendBroadcast(broadcastIntent);


        } catch (SQLiteException s) {
            // Only SQLite errors go through PublishThrow here. Other exceptions propagate to
            // GenerateEvent, which publishes them, and the connection is closed either way.
            ExceptionManager.PublishThrow(s, getClass().getSimpleName(), "saveLocation");
        } finally {
            if (cm != null) {
                cm.CloseConnection();
            }

        }

        return locationSaved;
    }

    /**
     * Counts a cycle only when boardings or alightings changed since the last call, wraps from 100
     * back to 0, and then stores the current counts for the next comparison. Example: 3 boardings
     * against 2 stored increments the count; a second call with no change does not.
     */
    private void IncreaseMPCCycles() {
        if (this.oldBoardings != this.boardings || this.oldAlightings != this.alightings) {
            this.mpcCycles++;
        }

        if (this.mpcCycles > 99) {
            mpcCycles = 0;
        }
        this.oldBoardings = this.boardings;
        this.oldAlightings = this.alightings;

    }
    /**
     * Increase Alightings and decrease passengers
     *
     */
    public void IncreaseAlightings() {
        // Each counter change rearms the 30 s passenger alarm, so a burst of taps leads to a
        // single record. Alightings wrap from 256 to 1, and nothing is counted when no one is
        // aboard.
        try {
            if (this.passengers > 0) {
                this.alightings++;
                if (this.alightings > 255) {
                    this.alightings = 1;
                }
                passengers--;
                StartTimer_MPC();
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void AlightAll() {
        try {
            if (this.passengers > 0) {
                // Example: 250 alightings plus 10 aboard gives 260, which resets to 1 rather than
                // wrapping to 4.
                this.alightings += this.passengers;
                if (this.alightings > 255) {
                    this.alightings = 1;
                }
                passengers = 0;
                StartTimer_MPC();
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Increase boardings and passengers
     */
    public void IncreaseBoardings() {
        try {
            // Boarding is allowed while 200 or fewer are aboard, so the count can reach 201;
            // boardings wrap from 256 to 1.
            if (this.passengers <= 200) {
                this.boardings++;
                if (this.boardings > 255) {
                    this.boardings = 1;
                }
                passengers++;
                StartTimer_MPC();
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public int GetPassengers() {
        return this.passengers;
    }
    /**
     * Replaces any pending passenger alarm with one that broadcasts Type MPC to MainReceiver 30000
     * ms from now.
     */
    private void StartTimer_MPC(){
        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            if (pi_mpc != null) {
                alarmManager.cancel(pi_mpc);
                pi_mpc = null;
            }

            Intent intent = new Intent(this, MainReceiver.class);
            intent.putExtra("Type", "MPC");

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                pi_mpc = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_PASSENGERCOUNTER.getValue(), intent, PendingIntent.FLAG_IMMUTABLE);
            else
                pi_mpc = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_PASSENGERCOUNTER.getValue(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30000, pi_mpc);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void StopTimer_MPC() {
        try {
            if (pi_mpc != null) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pi_mpc);
                pi_mpc = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves a MANUAL_PASSENGER_COUNTER record with the current counts, then advances the cycle
     * counter and persists all counters with commit under the keys that onCreate restores. The
     * record is saved before IncreaseMPCCycles runs, so it carries the cycle count from before
     * this change.
     */
    public void ProcessManualPassengerCounter() {
        try {
            this.StopTimer_MPC();
            this.GenerateEvent(enumGPSEvent.MANUAL_PASSENGER_COUNTER, CurrentPOI);
            this.IncreaseMPCCycles();

            //write the current status
            Registry registry = Registry.GetInstance();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(registry);

            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.putInt("Passengers", this.passengers);
            prefsEditor.putInt("MpcCycles", this.mpcCycles);
            prefsEditor.putInt("Alightings", this.alightings);
            prefsEditor.putInt("Boardings", this.boardings);
            prefsEditor.putInt("OldAlightings", this.oldAlightings);
            prefsEditor.putInt("OldBoardings", this.oldBoardings);
            prefsEditor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Static check of whether the GPS provider is enabled in system settings; it returns false if
     * the check throws.
     */
    public static boolean IsGPSAvailabled() {
        boolean isAvailable = false;
        try {
            LocationManager Loc = (LocationManager) Registry.GetInstance().getSystemService(Context.LOCATION_SERVICE);
            isAvailable = Loc.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAvailable;
    }

    /**
     * Reports the flag that startGPS sets and stopGPS clears.
     */
    public boolean IsGPSStarted() {
        try {
            return this.gpsStarted;
        }catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "IsGPSStarted", false);
            return false;
        }
    }

    /**
     * Writes the odometer and, when the vehicle service exists, its odometer, derived and GPS
     * odometers and engine hours, using apply, which writes to disk in the background. The static
     * odometer is replaced only when updateCurrentValue is set; saveLocation passes false because
     * it persists the value it already holds.
     */
    public static void SaveOdometer(double odometer, boolean updateCurrentValue) {
        try {
            Registry registry = Registry.GetInstance();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(registry);

            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.putFloat("OdometerGPS", (float) odometer);
            if (ECMService.GetInstance() != null) {
                prefsEditor.putFloat("ECMOdometer", (float) ECMService.currentVehicleInfo.getOdometer());
                prefsEditor.putFloat("ECMDerivedOdometer", (float) ECMService.currentVehicleInfo.getDerivedOdometer());
                prefsEditor.putFloat("ECMGpsOdometer", (float) ECMService.currentVehicleInfo.getGpsOdometer());
                prefsEditor.putFloat("ECMEngineHours", (float) ECMService.currentVehicleInfo.getEngineHours());
            }
            prefsEditor.apply();

            if (updateCurrentValue)
                LocationService.odometerGPS = odometer;

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, "LocationService", "SaveOdometer");
        }
    }

    /**
     * Stores the location and the time it was received. For a null location, the offset step
     * throws and the exception is swallowed, leaving the previous OffSetTime.
     */
    public static void SetCurrentBestLocation(Location newLocation) {
        try {
            LocationService.currentBestLocation = newLocation;
            LocationService.currentBestLocationTime = System.currentTimeMillis() ;
            OffSetTime = LocationService.currentBestLocation.getTime() - System.currentTimeMillis();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Shows or dismisses a full-screen prompt on the current activity, depending on whether the
     * location mode is high accuracy, and broadcasts SignalLost true or false to match. Any other
     * mode, such as device-only or battery saving, counts as disabled.
     */
    public void ValidateLocationService()
    {
        try{
            Registry registry = Registry.GetInstance();
            Context context = (Context) registry.GetAttribute("CurrentContext");

            boolean gpsEnable = false;

            if (context != null) {
                if (android.provider.Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE) == android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    gpsEnable = true;
                }
            }

            ActivityBase currentContext = (ActivityBase) registry.GetAttribute("CurrentContext");

            if (!gpsEnable){
                View v = currentContext.getLayoutInflater().inflate(R.layout.layout_custom_message, null);
                TextView txtTitle = (TextView)v.findViewById(R.id.txtTitle);
                txtTitle.setText(getString(R.string.location_validate_title));
                TextView txtMesasage = (TextView)v.findViewById(R.id.txtMessage);
                txtMesasage.setText(getString(R.string.location_validate_message));
                Button btnCustom = (Button)v.findViewById(R.id.btnCustom);
                btnCustom.setText(getString(R.string.location_validate_button));
                btnCustom.setVisibility(View.VISIBLE);
                btnCustom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            currentContext.startActivity(intent);
                        }catch (Exception ex){
                            ExceptionManager.Publish(ex, getClass().getSimpleName(), "ValidateLocationService");
                        }

                    }
                });
                CustomDialog.ShowMessage("LOCATION_VALIDATE_MSG", v, R.style.CustomDialogMessageControlFullScreen, false);
                broadcastGpsStatus.putExtra("SignalLost", true);
                this.sendBroadcast(broadcastGpsStatus);


            }else{
                CustomDialog.DismissMessage("LOCATION_VALIDATE_MSG");
                broadcastGpsStatus.putExtra("SignalLost", false);
                this.sendBroadcast(broadcastGpsStatus);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ValidateLocationService");
        }
    }

    /**
     * Copia de la ubicacion actual, o una ubicacion gps vacia si no hay ninguna
     */
    private Location CloneLocation(Location location) {
        Location clone = null;
        try {
            clone = currentBestLocation != null ? new Location(currentBestLocation) : new Location("gps");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return clone;
    }

    /**
     * Obtiene la primera ubicacion grabada desde la fecha indicada
     */
    private Location ProximityLocation(long eventDate) {
        // Builds the position for an ignition record. For eventDate 0 it is a copy of the best
        // location. Otherwise the copy is overwritten with the Tracker row returned by the LIMIT 1
        // query at or after eventDate, and its time is set to eventDate. With no matching row only
        // the time changes, and on a failure the partly filled copy is returned.
        Location location = null;
        ConnectionManager cm = null;
        try {
            location = CloneLocation(currentBestLocation);
            if (eventDate == 0)
                return location;

            cm = new ConnectionManager();
            cm.GetConnection();
            Cursor cursor = cm.sqliteDBInstance.rawQuery("SELECT Latitude, Longitude, Provider, Accuracy, Heading, Speed FROM Tracker WHERE EventDate >= "
                    + String.valueOf(eventDate) + " LIMIT 1;", null);
            if (cursor != null && cursor.moveToFirst()) {
                location.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
                location.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));
                // The Provider column holds the code saveLocation wrote, so the location's
                // provider becomes that code, for example 0.
                location.setProvider(cursor.getString(cursor.getColumnIndex("Provider")));
                location.setAccuracy(cursor.getFloat(cursor.getColumnIndex("Accuracy")));
                location.setBearing(cursor.getFloat(cursor.getColumnIndex("Heading")));
                location.setSpeed(cursor.getFloat(cursor.getColumnIndex("Speed")));
                location.setTime(eventDate);
            } else {
                location.setTime(eventDate);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "ProximityLocation", false);
        } finally {
            try {
                if (cm != null)
                    cm.CloseConnection();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return location;
    }

    public double GetAccumulatedOdometer() {
        return -1;
    }


    /**
     * Satellite callback used on API 31 and above. It only maintains the two counts, which
     * onLocationChanged and mLocationListener turn into fix or no-fix runs.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    private final GnssStatus.Callback mStatusCallback = new GnssStatus.Callback() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onStopped() {
            SatellitesInFix = 0;
            SatellitesInView = 0;
        }

        @Override
        public void onFirstFix(int ttffMillis) {
        }

        // Counts the satellites marked as used in the fix. For example, 12 visible with 6 used
        // gives SatellitesInView 12 and SatellitesInFix 6, which meets the five-satellite rule.
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            Log.v(TAG, "GNSS Status: " + status.getSatelliteCount() + " satellites.");
            // The five-satellite fix rule on API 31+ counts the satellites used in the fix.
            int satellitesInFix = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++)
                if (status.usedInFix(i)) satellitesInFix++;
            SatellitesInFix = satellitesInFix;
            SatellitesInView = status.getSatelliteCount();
        }
    };

    /**
     * Logs each NMEA sentence at verbose level.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    private final OnNmeaMessageListener mMessageListener = new OnNmeaMessageListener() {
        @Override
        public void onNmeaMessage(String message, long timestamp) {
            Log.v(TAG, "NMEA: " + message);
        }
    };

    /**
     * GPS listener that startGPS registers on API 31 and above, in addition to the service itself.
     * Its onLocationChanged repeats the service handler: fix runs from the satellite count, choice
     * of the best location, the timestamp and CheckAllEvents. Provider enable and disable events
     * are ignored here, and the service's own callbacks handle them.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    @SuppressLint("MissingPermission")
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        final public void onLocationChanged(final Location location) {
            Log.v(TAG, "Location update: " + location);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Log.d("GNSS Status:","onLocationChanged ------");
                Log.d("GNSS Status:","onLocationChanged" + location);
                // The same five-satellite rule as the service handler.
                if ((SatellitesInFix >= 5 ? enumGPSSignalStatus.GPS_FIX : enumGPSSignalStatus.GPS_LOST) == enumGPSSignalStatus.GPS_FIX) {
                    Log.d("GNSS Status:","gpsSignalStatus: " + gpsSignalStatus);
                    if (gpsSignalStatus != enumGPSSignalStatus.GPS_FIX || gpsFixFrom == 0) {
                        if (gpsFixFrom == 0)
                            gpsFixFrom = System.currentTimeMillis(); //First Lecture
                    }
                    gpsNotFixFrom = 0;
                    gpsSignalLostFrom = 0;

                } else {
                    if (gpsSignalStatus != enumGPSSignalStatus.GPS_LOST || gpsNotFixFrom == 0) {
                        if (gpsNotFixFrom == 0) {
                            gpsNotFixFrom = System.currentTimeMillis(); //Fix to NotFIX, change the DATE time to current system time
                            gpsSignalLostFrom = 0;
                        }
                    }
                    gpsFixFrom = 0;
                }
                ShowNotification();
            }
            try {
                onLocationChangedActive = true;
                if (isBetterLocation(location, currentBestLocation)) {
                    SetCurrentBestLocation(location);
                }

                locations = new CircularBuffer(LOCATION_BUFFER);
                locations.insert(location);

                if (!cellOnly) {
                    float min_accuracy = 9999;
                    float max_accuracy = 0;

                    for (int i = 0; i < locations.size(); i++) {
                        Location tempLoc = (Location) locations.get(i);
                        if (tempLoc != null) {
                            min_accuracy = Math.min(min_accuracy, tempLoc.getAccuracy());
                            max_accuracy = Math.max(max_accuracy, tempLoc.getAccuracy());
                        }
                    }

                    if (max_accuracy - min_accuracy > 50) {
                        return;
                    }
                }

                // As in the service handler, marks an accepted position for the GPS timeout before
                // the checks run.
                lGPSTimestamp = System.currentTimeMillis();
                CheckAllEvents();

            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onLocationChanged");
            } finally {
                onLocationChangedActive = false;
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.S)
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("GNSS Status:","onStatusChanged ------ status:" + status);
        }

        @Override
        final public void onProviderEnabled (final String provider) {}

        @Override
        final public void onProviderDisabled (final String provider) {}


    };

    /**
     * Verifica todos los eventos a partir de la ubicacion actual
     */
    private void CheckAllEvents() {

        // Runs the checks in a fixed order on the best location: clock validity, motion, speeding,
        // idling, heading changes only while moving, and periodic reports. Motion comes first, so
        // the later checks see the updated moving flag. Nothing runs before a best location
        // exists.
        try {
            if (this.currentBestLocation != null) {

                this.CheckDateTime();
                this.CheckMotion();
                this.CheckSpeeding();
                this.CheckIdling();
                if (this.moving)
                    this.CheckTurnByTurn();
                this.CheckPeriodic();
            }

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckAllEvents");
        }
    }

    /**
     * Compares the device clock with the position time moved forward by the time elapsed since the
     * position. A gap over 30 minutes marks local time invalid once, notifies the command
     * processor and queues a mobile action with the measured values for sync; a later gap within
     * the limit marks it valid again and notifies. Example: position time plus elapsed gives
     * 12:00, device reads 12:45, gap 2700000 ms, so time is invalid. Below API 17 the gap stays 0.
     */
    public void CheckDateTime() {
        try {

            //Validate if the date time is valid
            long gpsTimeMS = 0;
            long dateTimeDiff = 0;
            long diff = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (currentBestLocation != null){
                    diff = SystemClock.elapsedRealtimeNanos() - currentBestLocation.getElapsedRealtimeNanos();
                    if (diff < 0)
                    diff = Math.abs(diff);
                    diff = diff / 1000000; //convert to millis utc
                    gpsTimeMS = currentBestLocation.getTime() + diff;
                    long millis = System.currentTimeMillis();
                    dateTimeDiff = Math.abs(millis - gpsTimeMS);
                }
            }

            if (dateTimeDiff > 30 * 1000 * 60) { // 30 minutos
                if (this.isValidLocalTime) {
                    this.isValidLocalTime = false;

                    Registry registry = Registry.GetInstance();
                    if (registry.coreAppInfo != null) {
                        if (registry.coreAppInfo.CommandProcessor != null) {
                            //Notify LocaTime is NOT Valid
                            registry.coreAppInfo.CommandProcessor.onDateTimeStatusChanged(this.isValidLocalTime);

                            //Calculate the gps Date Time
                            daMobileActions mobileActionDA = new daMobileActions();
                            beMobileAction mobileAction = new beMobileAction();
                            mobileAction.GUID = registry.GetGUID();
                            mobileAction.AppID = registry.coreAppInfo.GetApplicationID();
                            mobileAction.CompanyID = registry.GetAttributeAsInt("CompanyID");
                            mobileAction.UserID = registry.GetAttributeAsInt("UserID");
                            mobileAction.ActionID = 10;

                            // The action payload records the gap, the device time, the computed
                            // position time and the elapsed milliseconds, all in milliseconds.
                            mobileAction.JSONAction = "{ \"DateDiff\": " + String.valueOf(dateTimeDiff) + ", \"CurrentMilis\": " + String.valueOf(System.currentTimeMillis()) + ", \"GpsTimeMS\": " + String.valueOf(gpsTimeMS) + ", \"ElapsedMS\": " + String.valueOf(diff) + "  }";
                            mobileAction.DeviceID = registry.GetDeviceID();
                            mobileActionDA.CreateMobileAction(mobileAction);
                            SyncAgent syncAgent = SyncAgent.GetInstance();
                            syncAgent.SyncNowInThread();
                        }
                    }
                }
            }else {
                if (isValidLocalTime == false) {
                    this.isValidLocalTime = true;
                    Registry registry = Registry.GetInstance();
                    if (registry.coreAppInfo != null) {
                        if (registry.coreAppInfo.CommandProcessor != null) {
                            //Notify LocaTime is Valid
                            registry.coreAppInfo.CommandProcessor.onDateTimeStatusChanged(this.isValidLocalTime);
                        }
                    }

                }
            }

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckDateTime", false);
        }
    }

    /**
     * Decides motion from the best location's speed against MoveMinSpeed and ignores positions
     * without speed. While moving, each position may add to the odometer, and a speed at or below
     * the minimum for StopMinTime ends motion. While stopped, a speed above the minimum for
     * MoveMinTime starts motion, and above 20 mph, 8.9408 m/s, the second such position starts it
     * at once. The first qualifying position only starts the clock in both directions.
     */
    private void CheckMotion() {
        try {

            if (currentBestLocation.hasSpeed()) {
                if (this.moving) {
                    this.CalculateOdometerGPS(false);
                    // Example: with StopMinTime 120000, slow positions at 10:00:00 and 10:02:00
                    // set stopFrom and then reach the limit, so GenerateStopped runs on the
                    // second; a fast position in between resets stopFrom to 0.
                    if (this.currentBestLocation.getSpeed() <= Settings.MoveMinSpeed) {
                        //*** STOP since
                        if (this.stopFrom == 0)
                            this.stopFrom = System.currentTimeMillis();
                        else if (System.currentTimeMillis() - this.stopFrom >= Settings.StopMinTime)
                        {
                            this.GenerateStopped();
                        }
                    } else {
                        //*** STOP since
                        this.stopFrom = 0;
                    }
                } else {
                    if (currentBestLocation.getSpeed() > Settings.MoveMinSpeed) {
                        enumGPSSignalStatus status = enumGPSSignalStatus.GPS_FIX;
                    }
                    if (currentBestLocation.getSpeed() > Settings.MoveMinSpeed) {

                        //*** MOTION since
                        if (this.motionFrom == 0)
                            this.motionFrom = System.currentTimeMillis();
                        else if (System.currentTimeMillis() - this.motionFrom >= Settings.MoveMinTime || currentBestLocation.getSpeed() > 20 * 0.447040) // 20 mph en m/s
                        {
                            this.GenerateMotion();
                        }
                    } else {
                        //*** MOTION since
                        this.motionFrom = 0;
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckMotion");
        }
    }

    /**
     * Speeding starts when the vehicle is moving, SpeedLimit is positive and speed is at or above
     * it. It ends on any position with speed where one of those no longer holds, and each change
     * emits one event. The limit is compared directly with the position speed in m/s.
     */
    private void CheckSpeeding() {

        try {

            if (currentBestLocation.hasSpeed()) {
                if (this.moving && Settings.SpeedLimit > 0 && currentBestLocation.getSpeed() >= Settings.SpeedLimit) {
                    if (!this.speeding) {
                        this.speeding = true;
                        GenerateEvent(enumGPSEvent.SPEEDING_START, CurrentPOI);
                    }
                } else {
                    if (this.speeding) {
                        this.speeding = false;
                        GenerateEvent(enumGPSEvent.SPEEDING_END, CurrentPOI);
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckSpeeding");
        }
    }


    /**
     * Closes an open trip with TRAVEL_STOP and cancels the travel-stop alarm in either case.
     */
    public void CheckTravelStop(){
        try {
            if (this.traveling) {
                GenerateEvent(enumGPSEvent.TRAVEL_STOP, CurrentPOI);
                this.traveling = false;
            }
            this.StopTimer_TravelStop();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckTravelStop");
        }
    }

    /**
     * Idling ends when the vehicle moves, or when ignition is reported off on a vehicle with
     * ignition. It starts after IdleLimit of being stationary with ignition on: the first such
     * call stamps idlingFrom, and a later call past the limit emits IDLING_START. The idling alarm
     * is cancelled after every check.
     */
    public void CheckIdling() {

        try {
            if (this.idling) {
                if (this.moving || (Settings.HasIgnition && !Settings.IgnitionStatusOn)) {
                    this.idling = false;
                    this.idlingFrom = 0;
                    GenerateEvent(enumGPSEvent.IDLING_END, CurrentPOI);
                }
            } else {
                if (!this.moving
                        && Settings.IgnitionStatusOn
                        && Settings.IdleLimit > 0
                ) {
                    // Example: with IdleLimit 300000, calls at 10:00:00 and 10:05:00 start idling
                    // on the second, while a call at 10:04:00 keeps waiting.
                    if (this.idlingFrom == 0) {
                        this.idlingFrom = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - this.idlingFrom >= Settings.IdleLimit) {
                        if (!this.idling) {
                            this.idling = true;
                            this.idlingFrom = 0;
                            GenerateEvent(enumGPSEvent.IDLING_START,CurrentPOI);
                        }
                    }
                }
            }
            this.StopTimer_Idling();
        } catch (Exception ex) {
             ex.printStackTrace();
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckIdling");
        }
    }

    /**
     * Emits TURNBYTURN when the bearing has changed by TurnByTurnDegrees or more since the
     * reference, comparing no more often than FrecuencyTurnByTurn. A reference older than 2
     * minutes is replaced without comparing, so a turn made across a long gap is not reported.
     */
    private void CheckTurnByTurn(){
        try {
            if (this.currentBestLocation.hasBearing()) {
                if (Settings.FrecuencyTurnByTurn > 0 && Settings.TurnByTurnDegrees > 0) {
                    if (this.lastHeadingDate == 0) {
                        this.lastHeading = currentBestLocation.getBearing();
                        this.lastHeadingDate = System.currentTimeMillis();
                    } else {
                        long time = System.currentTimeMillis() - this.lastHeadingDate;

                        if (time >= 2 * 60 * 1000) { //2 min
                            this.lastHeading = currentBestLocation.getBearing();
                            this.lastHeadingDate = System.currentTimeMillis();
                        } else if (time >= Settings.FrecuencyTurnByTurn) {
                            float heading = currentBestLocation.getBearing();
                            if (Math.abs(this.lastHeading - heading) >= Settings.TurnByTurnDegrees) {
                                // A change across north from the top of the range is measured
                                // through 0. With 15 degrees, 350 to 10 gives 360 + 10 − 350 = 20
                                // and emits; 350 to 3 gives 13 and does not.
                                if (this.lastHeading >= 360 - Settings.TurnByTurnDegrees
                                        && heading <= Settings.TurnByTurnDegrees) {
                                    if ((360.0f + heading - this.lastHeading) >= Settings.TurnByTurnDegrees) {
                                        GenerateEvent(enumGPSEvent.TURNBYTURN, CurrentPOI);
                                    }
                                } else {
                                    GenerateEvent(enumGPSEvent.TURNBYTURN, CurrentPOI);
                                }
                            }
                            // The reference moves to the new heading after every comparison,
                            // whether or not it was a turn, so slow drift is not summed.
                            this.lastHeading = heading;
                            this.lastHeadingDate = System.currentTimeMillis();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckTurnByTurn");
        }
    }

    /**
     * Periodic reports, timed from the last generated event of any kind. While moving, MOVING is
     * emitted after FrecuencyMoving if speed is above MoveMinSpeed. While stopped, STOPPED and
     * HEARTBEAT are emitted after FrecuencyStop and the heartbeat alarm is rearmed. Example:
     * FrecuencyStop 600000, last event at 10:00:00, a position at 10:10:05 saves both records. The
     * first call only starts the clock.
     */
    public void CheckPeriodic() {
        //Generate periodic events
        try {
            if (this.lastReportedEvent == 0) {
                this.lastReportedEvent = System.currentTimeMillis();
            } else {
                long timeSinceLast = System.currentTimeMillis() - this.lastReportedEvent;
                if (this.moving) {
                    if (timeSinceLast >= Settings.FrecuencyMoving) {
                        if (currentBestLocation.hasSpeed() && currentBestLocation.getSpeed() > Settings.MoveMinSpeed) {
                            GenerateEvent(enumGPSEvent.MOVING, CurrentPOI);
                        }
                    }
                } else {
                    if (timeSinceLast >= Settings.FrecuencyStop) {
                        GenerateEvent(enumGPSEvent.STOPPED, CurrentPOI);
                        GenerateEvent(enumGPSEvent.HEARTBEAT, CurrentPOI);
                        this.StartTimer_HeartBeat();
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckPeriodic");
        }
    }

    /**
     * Declares the signal lost only when status is running, a no-fix run is open and the state is
     * GPS_FIX, once the run has lasted GpsSignalLostTimeOut.
     */
    public void CheckGPSLost() {
        try {
            if (this.gpsStatusStarted) {
                if (this.gpsNotFixFrom != 0) {
                    if (this.gpsSignalStatus == enumGPSSignalStatus.GPS_FIX) {
                        long diff = System.currentTimeMillis() - this.gpsNotFixFrom;
                        if (diff >= Settings.GpsSignalLostTimeOut) {
                            this.onGpsSignalLost();
                        }
                    }
                }
            }


        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckGPSLost", false);
        }
    }

    /**
     * Declares the signal found once a fix run has lasted GpsSignalFoundTimeOut while the state is
     * anything but GPS_FIX, including UNDEFINED.
     */
    public void CheckGPSFound() {
        try {
            if (this.gpsFixFrom != 0) {
                if (this.gpsSignalStatus != enumGPSSignalStatus.GPS_FIX) {
                    if (System.currentTimeMillis() - this.gpsFixFrom >= Settings.GpsSignalFoundTimeOut) {
                        this.onGpsSignalFound();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckGPSFound", false);
        }
    }

    /**
     * After a loss, once StoppedAfterLostSignalTime has passed, a moving vehicle is stopped and
     * status reporting is switched off. Without a loss, status reporting is also switched off when
     * GPS has been stopped for more than MoveMinTime plus GPSTimeout plus
     * StoppedAfterLostSignalTime.
     */
    public void CheckAfterGPSLostOrInactivity() {

        try {
            if (this.gpsSignalLostFrom != 0) {
                if (this.gpsSignalStatus == enumGPSSignalStatus.GPS_LOST) {
                    if (System.currentTimeMillis() - this.gpsSignalLostFrom >= Settings.StoppedAfterLostSignalTime){
                        if (this.moving)
                            this.GenerateStopped();
                        // On API 31+ the status callback was registered through mLocationManager instead.
                        if (locationManager != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                            locationManager.removeGpsStatusListener(this);
                        // Clearing the flag makes CheckGPSLost inactive until startGPS turns
                        // status on again.
                        gpsStatusStarted = false;
                    }
                }
            } else {
                if (this.gpsStatusStarted && lastGpsStoppedFrom > 0) {
                    if (System.currentTimeMillis() - lastGpsStoppedFrom > Settings.MoveMinTime  + Settings.GPSTimeout + Settings.StoppedAfterLostSignalTime) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            if (locationManager != null)
                                locationManager.removeGpsStatusListener(this);
                        }
                        gpsStatusStarted = false;
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckAfterGPSLostOrInactivity", false);
        }
    }

    /**
     * Adds distance only for positions with a bearing, and the first one just seeds
     * odometerLastLocation. With calculate set, as GenerateEvent does before each record, the
     * segment is added at once; otherwise it is added only when the bearing moved by 5 degrees or
     * more. Example: bearings 357 then 2 give 360 + 2 − 357 = 5 and add; 357 then 1 give 4 and do
     * not.
     */
    private void CalculateOdometerGPS(boolean calculate) {
        try {
            Location currentLocation = currentBestLocation;
            if (currentLocation != null) {
                if (currentLocation.hasBearing()) {

                    if (odometerLastLocation == null) {
                        odometerLastLocation = currentBestLocation;
                        return;
                    }

                    if (calculate) {
                        this.UpdateOdometer();
                    } else {
                        float bearing = currentLocation.getBearing();
                        if (Math.abs(odometerLastLocation.getBearing() - bearing) >= 5) {
                            if (odometerLastLocation.getBearing() >= 355
                                    && bearing <= 5) {
                                if ((360.0f + bearing - odometerLastLocation.getBearing()) >= 5) {
                                    this.UpdateOdometer();
                                }
                            } else {
                                this.UpdateOdometer();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CalculateOdometerGPS", false);
        }
    }

    private void UpdateOdometer() {
        try {
            // A position with the same time as the last counted point adds nothing, so evaluating
            // one position twice does not count it twice.
            if (odometerLastLocation.getTime() != currentBestLocation.getTime()) {
                double odometerDelta = Utilities.getDistanceFromLatLonInMeters(odometerLastLocation.getLatitude(), odometerLastLocation.getLongitude(), currentBestLocation.getLatitude(), currentBestLocation.getLongitude());
                odometerGPS += odometerDelta;
                odometerLastLocation = currentBestLocation;
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "UpdateOdometer", false);
        }
    }

    /**
     * Rearms the GPS_TIMEOUT broadcast at MoveMinTime plus GPSTimeout from now, replacing any
     * pending one.
     */
    private void StartTimer_GpsTimeOut(){
        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            if (pi_GpsTimeOut != null) {
                alarmManager.cancel(pi_GpsTimeOut);
                pi_GpsTimeOut = null;
            }

            Intent intent = new Intent(this, MainReceiver.class);
            intent.putExtra("Type", "GPS_TIMEOUT");

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                pi_GpsTimeOut = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_GPSTIMEOUT.getValue(), intent, PendingIntent.FLAG_IMMUTABLE);
            else
                pi_GpsTimeOut = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_GPSTIMEOUT.getValue(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Settings.MoveMinTime + Settings.GPSTimeout, pi_GpsTimeOut);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Schedules the GPS_WAKEUP broadcast FrecuencyPowerSaving from now.
     */
    private void StartTimer_GpsWakeUp(){
        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(this, MainReceiver.class);
            intent.putExtra("Type", "GPS_WAKEUP");
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                pi_GPSWakeUp = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_GPSWAKEUP.getValue(), intent, PendingIntent.FLAG_IMMUTABLE);
            else
                pi_GPSWakeUp = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_GPSWAKEUP.getValue(), intent, PendingIntent.FLAG_CANCEL_CURRENT);


            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Settings.FrecuencyPowerSaving, pi_GPSWakeUp);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rearms the TRAVELSTOP broadcast TravelStopMinTime from now, replacing any pending one.
     */
    public void StartTimer_TravelStop(){
        try {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                if (pi_TravelStop != null) {
                    alarmManager.cancel(pi_TravelStop);
                    pi_TravelStop = null;
                }

                Intent intent = new Intent(this, MainReceiver.class);
                intent.putExtra("Type", "TRAVELSTOP");

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    pi_TravelStop = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_TRAVELSTOP.getValue(), intent, PendingIntent.FLAG_IMMUTABLE);
                else
                    pi_TravelStop = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_TRAVELSTOP.getValue(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Settings.TravelStopMinTime, pi_TravelStop);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Arms the IDLING broadcast IdleLimit from now, only on vehicles whose ignition input is
     * present and on; otherwise a pending idling alarm is left as it is.
     */
    public void StartTimer_Idling(){
        try {
            if (Settings.HasIgnition && Settings.IgnitionStatusOn) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                if (pi_Idling != null) {
                    alarmManager.cancel(pi_Idling);
                    pi_Idling = null;
                }
                Intent intent = new Intent(this, MainReceiver.class);
                intent.putExtra("Type", "IDLING");

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    pi_Idling = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_IDLING.getValue(), intent, PendingIntent.FLAG_IMMUTABLE);
                else
                    pi_Idling = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_IDLING.getValue(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Settings.IdleLimit, pi_Idling);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Arms the HEARTBEAT broadcast FrecuencyStop from now when there is no ignition input or
     * ignition is off; with ignition on it does nothing.
     */
    public void StartTimer_HeartBeat() {
        try {
            if (!Settings.HasIgnition || !Settings.IgnitionStatusOn) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                Intent intent = new Intent(this, MainReceiver.class);
                intent.putExtra("Type", "HEARTBEAT");

                if (pi_HeartBeat != null) {
                    alarmManager.cancel(pi_HeartBeat);
                    pi_HeartBeat = null;
                }

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    pi_HeartBeat = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_HEARTBEAT.getValue(), intent, PendingIntent.FLAG_IMMUTABLE);
                else
                    pi_HeartBeat = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_HEARTBEAT.getValue(), intent, 0);

                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Settings.FrecuencyStop, pi_HeartBeat);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rearms the POIs_MONITORING broadcast after the given delay in milliseconds, replacing any
     * pending one.
     */
    private void StartTimer_POIsMonitor(long nextCheckMiliseconds ) {

        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            if (pi_POIsMonitor != null) {
                alarmManager.cancel(pi_POIsMonitor);
                pi_POIsMonitor = null;
            }

            Intent intent = new Intent(this, MainReceiver.class);
            intent.putExtra("Type", "POIs_MONITORING");

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                pi_POIsMonitor = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_POISMONITOR.getValue(), intent, PendingIntent.FLAG_IMMUTABLE);
            else
                pi_POIsMonitor = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_POISMONITOR.getValue(), intent, PendingIntent.FLAG_CANCEL_CURRENT);


            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + nextCheckMiliseconds, pi_POIsMonitor);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * This and the other stop methods cancel their alarm and null the field, and do nothing when
     * no alarm is stored.
     */
    private void StopTimer_TravelStop() {
        try {
            if (pi_TravelStop != null) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pi_TravelStop);
                pi_TravelStop = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void StopTimer_GpsTimeOut() {
        try {
            if (pi_GpsTimeOut != null) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pi_GpsTimeOut);
                pi_GpsTimeOut = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void StopTimer_Idling() {
        try {
            if (pi_Idling != null) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pi_Idling);
                pi_Idling = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void StopTimer_HeartBeat() {
        try {
            if (pi_HeartBeat != null) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pi_HeartBeat);
                pi_HeartBeat = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void StopTimer_POIsMonitor() {
        try {
            if (pi_POIsMonitor != null) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pi_POIsMonitor);
                pi_POIsMonitor = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Asks brGPS for the points of interest to evaluate and the delay until the next check. Points
     * marked OUT emit POI_OUT; of the others, the nearest by RealDistance becomes CurrentPOI, and
     * those marked IN emit POI_IN. The monitor alarm is rearmed with the returned delay, with
     * FrecuencyMoving when that delay is negative, or with 5000 ms when there is no best location
     * yet.
     */
    public void CheckPOIs() {
        try {
            if (currentBestLocation != null) {
                brGPS br = new brGPS();
                ArrayList<bePOI> poisInRange = new ArrayList<bePOI>();
                long nextCheckMiliseconds = br.GetPOIsToCalculate(false, poisInRange);
                bePOI currentPOI = null;

                for (bePOI poi : poisInRange) {
                    if (poi.Event == bePOI.enumPOIEvent.OUT) {
                        GenerateEvent(enumGPSEvent.POI_OUT, poi);
                    }else {
                        if (currentPOI == null || currentPOI.RealDistance > poi.RealDistance)
                            currentPOI = poi.Copy();
                        if (poi.Event == bePOI.enumPOIEvent.IN)
                            GenerateEvent(enumGPSEvent.POI_IN, poi);
                    }
                }

                // Becomes null when no point is in range or all were left, so later events carry
                // no point.
                this.CurrentPOI = currentPOI;

                if (nextCheckMiliseconds < 0)
                    StartTimer_POIsMonitor(Settings.FrecuencyMoving);
                else
                    StartTimer_POIsMonitor(nextCheckMiliseconds);

            }else {
                StartTimer_POIsMonitor(5000);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "CheckPOIs", false);
        }
    }



    /**
     * Entry point for every record. The last event and report time are set before saving, because
     * saveLocation reads lastGPSEvent and CheckPeriodic times itself from lastReportedEvent. The
     * odometer is brought up to the best location first, so the record carries the current
     * distance.
     */
    public void GenerateEvent(enumGPSEvent eventID, bePOI poi) {
        try {

            // Provider enabled and disabled events are deduplicated only against the last event,
            // so any event in between lets the same one through again.
            if (eventID == enumGPSEvent.GPS_PROV_ENABLED) {
                if (this.lastGPSEvent == enumGPSEvent.GPS_PROV_ENABLED)
                    return;
            }

            if (eventID == enumGPSEvent.GPS_PROV_DISABLED) {
                if (this.lastGPSEvent == enumGPSEvent.GPS_PROV_DISABLED)
                    return;
            }
            this.lastGPSEvent = eventID;
            this.lastReportedEvent = System.currentTimeMillis();
            this.CalculateOdometerGPS(true);
            // If saving fails, lastGPSEvent is already set, so duplicate suppression and the next
            // message code still follow this event.
            this.saveLocation(poi);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GenerateEvent", false);
        }
    }
}
