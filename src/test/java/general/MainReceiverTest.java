/*
 * Sends system broadcasts through the application context and checks how the manifest-registered
 * receiver reacts. After boot it starts the SyncAgent service and records a BOOT_COMPLETED GPS
 * event. Power connection and disconnection toggle the ignition flag, the IsCharging attribute and
 * the ignition GPS events. GPS provider changes produce enable and disable events, and a time
 * change triggers a clock check that writes a MobileActions row. Most tests sign in first so
 * LocationService is running, and each resets process state at teardown.
 */
package general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import gps.LocationService;
import gps.enumGPSEvent;
import synchronization.SyncAgent;
import testsupport.Harness;
import utilities.CommandProcessorTest;

/** System broadcasts and alarms as Android delivers them to the receiver the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class MainReceiverTest {
    @Before
    public void setUp() throws Exception {
        Harness.startDevice();
    }

    @After
    public void tearDown() {
        Harness.stopDevice();
        CommandProcessorTest.freshProcess();
    }

    private static void broadcast(String action) {
        Harness.app().sendBroadcast(new Intent(action));
        // Runs the receiver now, so the assertions see its effects rather than a queued broadcast.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootStartsTheApp() throws Exception {
        broadcast(Intent.ACTION_BOOT_COMPLETED);

        // Several services may be started, so the loop skips entries until it finds SyncAgent. It
        // ends on null if SyncAgent was never started, which the assertion then reports.
        Intent started = Shadows.shadowOf(Harness.app()).getNextStartedService();
        while (started != null && !SyncAgent.class.getName().equals(started.getComponent().getClassName()))
            started = Shadows.shadowOf(Harness.app()).getNextStartedService();
        assertNotNull("InitializeApp starts the sync agent", started);
        assertEquals(enumGPSEvent.BOOT_COMPLETED, LocationService.Temp_GpsEvent);
        // A non-null LOGS_FOLDER shows the boot path also initialised the Registry.
        assertNotNull(Registry.LOGS_FOLDER);
    }

    @Test
    public void powerConnectionDrivesIgnition() throws Exception {
        Harness.signInToMenu("driver1", "driver123");
        CommandProcessorTest.push("p-ign", 25, "1");
        // The instance is taken once, so both broadcasts are checked against the same service's
        // lastGPSEvent.
        LocationService gps = LocationService.GetInstance();

        // Connecting power turns three things on together: the ignition setting, the IsCharging
        // attribute and an IGNITION_ON event. Disconnecting turns all three off.
        broadcast(Intent.ACTION_POWER_CONNECTED);
        assertTrue(LocationService.Settings.IgnitionStatusOn);
        assertTrue(Registry.GetInstance().GetAttributeAsBoolean("IsCharging"));
        assertEquals(enumGPSEvent.IGNITION_ON, gps.lastGPSEvent);

        broadcast(Intent.ACTION_POWER_DISCONNECTED);
        assertFalse(LocationService.Settings.IgnitionStatusOn);
        assertFalse(Registry.GetInstance().GetAttributeAsBoolean("IsCharging"));
        assertEquals(enumGPSEvent.IGNITION_OFF, gps.lastGPSEvent);
    }

    @Test
    public void gpsProviderChangesGiveGpsEvents() throws Exception {
        Harness.signInToMenu("driver1", "driver123");
        LocationService gps = LocationService.GetInstance();
        ShadowLocationManager lm = Shadows.shadowOf((LocationManager) Harness.app().getSystemService(Context.LOCATION_SERVICE));

        // The provider state is set before the broadcast because the receiver reads it when
        // PROVIDERS_CHANGED_ACTION arrives.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        broadcast(LocationManager.PROVIDERS_CHANGED_ACTION);
        assertEquals(enumGPSEvent.GPS_PROV_DISABLED, gps.lastGPSEvent);

        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        broadcast(LocationManager.PROVIDERS_CHANGED_ACTION);
        assertEquals(enumGPSEvent.GPS_PROV_ENABLED, gps.lastGPSEvent);
    }

    @Test
    public void timeChangeRunsTheClockCheck() throws Exception {
        Harness.signInToMenu("driver1", "driver123");
        // Turns off automatic network time for the device.
        Settings.Global.putInt(Harness.app().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.88);
        fix.setLongitude(-87.63);
        // Puts the fix time 2 × 3600 × 1000 = 7,200,000 ms behind the wall clock, giving the clock
        // check a two-hour gap between GPS time and device time.
        fix.setTime(System.currentTimeMillis() - 2 * 3600 * 1000L);
        // Stamps the fix with the current elapsed time, so only its wall-clock time is off.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationService.SetCurrentBestLocation(fix);

        broadcast(Intent.ACTION_TIME_CHANGED);
        // The gap is recorded as a MobileActions row with ActionID 10.
        assertNotNull("the clock check reports the gap", CommandProcessorTest.query("SELECT GUID FROM MobileActions WHERE ActionID = 10"));
    }
}
