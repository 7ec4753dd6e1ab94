package gps;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import dataaccess.ConnectionManager;
import testsupport.Harness;

/**
 * The vehicle around the tracking service in a test: a clock the test moves (the test class instruments the gps
 * package, so the service reads the shadow clock), alarms coming due on it, an accelerometer, GPS fixes along
 * route 1 (x metres east of stop 11) and the Tracker rows and tso.gps broadcasts the service leaves.
 */
public class Drive {
    /**
     * Stop 11's position; every fix is placed relative to it.
     */
    public static final double LAT = 41.87861, LNG = -87.64034; // route 1, stop 11: radius 0.05 mi, heading 90
    public final List<Intent> sent = new ArrayList<>();
    final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Highest Tracker ID at mark; records reads only rows above it.
     */
    long fromID;

    /** A fresh process with an accelerometer, the shadow clock at the wall clock; call before Harness.startDevice. */
    public Drive() throws Exception {
        // Shadow clock starts at the wall clock, so the offset advance hands to Harness.fireAlarms
        // starts near zero.
        SystemClock.setCurrentTimeMillis(wallClock());
        // The service keeps settings, best location and odometer in statics; reset so one test's
        // drive does not carry into the next.
        LocationService.Settings = new beLocationSettings();
        LocationService.currentBestLocation = null;
        LocationService.odometerGPS = 0;
        LocationService.odometerLastLocation = null;
        // Android copies a broadcast as it is sent; Robolectric keeps the sender's Intent, which the service reuses.
        Field f = ShadowInstrumentation.class.getDeclaredField("broadcastIntents");
        f.setAccessible(true);
        f.set(Shadow.extract(ShadowInstrumentation.getInstrumentation()), new ArrayList<Intent>() {
            @Override
            public boolean add(Intent intent) {
                // Copied at add time, so later changes to the service's reused Intent leave
                // recorded broadcasts as sent.
                return sent.add(new Intent(intent));
            }
        });
        // Added before startDevice so the service finds an accelerometer when it registers.
        Shadows.shadowOf((SensorManager) Harness.app().getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
    }

    /** The wall clock, which Harness.fireAlarms reads (System.currentTimeMillis reads the shadow clock in the gps package). */
    static long wallClock() {
        return java.time.Instant.now().toEpochMilli();
    }

    /** The office's data with one device setting changed (read by the next Harness.startDevice). */
    public static void officeSetting(String key, String value) throws Exception {
        File data = File.createTempFile("office", ".json");
        data.deleteOnExit();
        // The pattern needs the exact spacing of data.json: one space after each colon, Value
        // right after SettingKey; the new value replaces the quoted old one.
        Files.writeString(data.toPath(), Files.readString(new File("stubs/backoffice/data.json").toPath())
                .replaceAll("(\"SettingKey\": \"" + key + "\", \"Value\": )\"[^\"]*\"", "$1\"" + value + "\""));
        // Read by the next Harness.startDevice; LocationServiceTest clears it in tearDown.
        System.setProperty("backoffice.data", data.getPath());
    }

    public static LocationManager locationManager() {
        return (LocationManager) Harness.app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Moves the clock, fires the alarms due and lets the accelerometer report. */
    public void advance(int seconds) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        // Offset of the shadow clock from the wall clock: after advance(30) from a fresh Drive,
        // about 30,000 ms, less real time spent.
        Harness.fireAlarms(SystemClock.uptimeMillis() - wallClock());
        // A steady 9.81 on z is gravity alone, read as still; jolt's 12 reads as movement.
        Shadows.shadowOf((SensorManager) Harness.app().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 9.81f}).build());
        ShadowLooper.idleMainLooper();
    }

    /** A jolt on the accelerometer, as when the vehicle drives off. */
    public void jolt() {
        Shadows.shadowOf((SensorManager) Harness.app().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 12}).build());
        ShadowLooper.idleMainLooper();
    }

    /** A GPS fix x metres east of stop 11, timed now. */
    public static Location fix(double x, float speed, float bearing) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT);
        // About 82,900 m per degree of longitude at this latitude (111,320 × cos 41.88°): x =
        // -3000 gives LNG - 0.0362.
        l.setLongitude(LNG + x / 82900.0);
        l.setSpeed(speed);
        l.setBearing(bearing);
        l.setAccuracy(5);
        // Uptime serves as epoch time, since the constructor set the shadow clock to the wall
        // clock.
        l.setTime(SystemClock.uptimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** advance, then a fix heading east. */
    public void step(int seconds, double x, float speed) throws Exception {
        // Bearing 90 is east, the stop's heading.
        step(seconds, x, speed, 90);
    }

    public void step(int seconds, double x, float speed, float bearing) throws Exception {
        advance(seconds);
        deliver(fix(x, speed, bearing));
    }

    public void deliver(Location fix) {
        Shadows.shadowOf(locationManager()).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    /** The receiver sees satellites in view, all used in the fix. */
    public void satellites(int count) {
        satellites(count, count);
    }

    /** The receiver sees count satellites, the first `used` of them used in the fix. */
    public void satellites(int count, int used) {
        GnssStatus.Builder b = new GnssStatus.Builder();
        for (int i = 1; i <= count; i++)
            b.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 40, 45, i * 30, true, true, i <= used, false, 0, false, 0);
        Shadows.shadowOf(locationManager()).simulateGnssStatus(b.build());
        ShadowLooper.idleMainLooper();
    }

    public void power(boolean connected) {
        Harness.app().sendBroadcast(new Intent(connected ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();
    }

    /** Rows and broadcasts from here on. */
    public void mark() throws Exception {
        ConnectionManager cm = new ConnectionManager();
        cm.GetConnection();
        // COALESCE gives 0 on an empty table, so every later row counts.
        try (Cursor c = cm.sqliteDBInstance.rawQuery("SELECT COALESCE(MAX(ID), 0) FROM Tracker", null)) {
            c.moveToFirst();
            fromID = c.getLong(0);
        } finally {
            cm.CloseConnection();
        }
        sent.clear();
    }

    /** The records (CSV Message split) of the Tracker rows since mark, each prefixed with its EventID column. */
    public List<String[]> records() throws Exception {
        List<String[]> rows = new ArrayList<>();
        ConnectionManager cm = new ConnectionManager();
        cm.GetConnection();
        try (Cursor c = cm.sqliteDBInstance.rawQuery("SELECT EventID, Message FROM Tracker WHERE ID > ? ORDER BY ID",
                new String[]{String.valueOf(fromID)})) {
            while (c.moveToNext())
                rows.add((c.getString(0) + "," + c.getString(1)).split(",", -1));
        } finally {
            cm.CloseConnection();
        }
        return rows;
    }

    /** "EventID:code[:entity|id]" of each Tracker row since mark (code and POI as the record carries them). */
    public List<String> rows() throws Exception {
        List<String> rows = new ArrayList<>();
        for (String[] r : records())
            rows.add(r[0] + ":" + r[4] + (r[14].isEmpty() ? "" : ":" + r[14]));
        return rows;
    }

    /** "EventID[:entity|id]" of each tso.gps.trackingevent broadcast since mark. */
    public List<String> broadcasts() throws Exception {
        List<String> events = new ArrayList<>();
        for (Intent i : sent)
            if (LocationService.BROADCAST_ACTION.equals(i.getAction())) {
                JSONObject p = new JSONObject(i.getStringExtra("JSONParams"));
                // A broadcast without POI_Entity gives the EventID alone.
                events.add(p.getInt("EventID") + (p.has("POI_Entity") ? ":" + p.getInt("POI_Entity") + "|" + p.getInt("POI_EntityID") : ""));
            }
        return events;
    }
}
