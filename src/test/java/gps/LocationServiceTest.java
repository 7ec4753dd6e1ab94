package gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import backoffice.BackOffice;
import routes.brRoutes;
import testsupport.Harness;

/** Tracking as the program runs it after sign-in; the gps package is instrumented so it reads the test's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "gps.")
public class LocationServiceTest {
    Drive drive;

    @Before
    public void setUp() throws Exception {
        drive = new Drive();
    }

    @After
    public void tearDown() {
        // Set by Drive.officeSetting; cleared so the next startDevice reads the default office
        // data.
        System.clearProperty("backoffice.data");
        Harness.stopDevice();
    }

    @Test
    public void aScriptedDriveLeavesItsTrackingEventsInOrder() throws Exception {
        // Before startDevice, which is when the setting is read.
        Drive.officeSetting("IGNITION_FROM_BATERY_CONNECTION", "1");
        Harness.startDevice();
        Harness.signInToMenu("driver1", "driver123");
        new brRoutes().LoadPois(1); // as RouteSelector does for the chosen route
        // Marked after sign-in and route load, so only the drive's own rows count.
        drive.mark();

        drive.step(0, -3000, 0); // parked 3 km west of stop 11, ignition (power) on
        drive.power(true);
        drive.step(30, -2900, 12); // off, speeding, a turn and back, slowing down
        drive.step(30, -2500, 13);
        drive.step(30, -2100, 31);
        drive.step(30, -1500, 20);
        drive.step(30, -1000, 15, 60);
        drive.step(30, -600, 14);
        drive.step(30, -300, 12);
        drive.step(30, -200, 10);
        drive.step(30, -150, 10);
        drive.step(30, -100, 6);
        drive.step(30, 0, 2); // into the stop's radius, stopped, idling 5 min
        drive.advance(10);
        drive.step(20, 3, 0);
        for (int i = 0; i < 10; i++)
            drive.step(30, 3, 0);
        drive.power(false); // ignition off, then the heartbeat alarm
        drive.advance(720);
        drive.power(true); // and off again, out of the stop's radius
        drive.jolt();
        drive.step(30, 100, 12);
        drive.step(30, 200, 13);

        // EventID column : code sent (enumGPSEvent.GetEventCode) [: POI entity|id]
        assertEquals(Arrays.asList("1:01", "7:08", "9:38", "10:34", "20:03", "20:03", "3:03", "23:74:19|11", "8:09:19|11",
                "4:45:19|11", "5:52:19|11", "2:02:19|11", "6:05:19|11", "0:48:19|11", "1:01:19|11", "7:08:19|11", "24:75:19|11"),
                drive.rows());
        assertEquals(Arrays.asList("1", "7", "9", "10", "20", "20", "3", "23:19|11", "8:19|11", "4:19|11", "5:19|11", "2:19|11",
                "6:19|11", "0:19|11", "1:19|11", "7:19|11", "24:19|11"), drive.broadcasts());
        List<String[]> records = drive.records();
        // Twelfth row, "2:02:19|11" in the list above.
        String[] off = records.get(11);
        assertEquals("0", off[13]); // ignition field
        // Driven from x = -3000 to 3 metres: about 3003 m, within 5 m of 3000.
        assertEquals(3000, Double.parseDouble(off[15]), 5); // GPS odometer, metres driven
        // The row with code 48 also reaches the office as a datagram, hence the wait.
        assertTrue(Harness.waitFor(() -> BackOffice.Datagrams.stream().anyMatch(d -> d.split(",")[3].equals("48")), 10000));
    }

    @Test
    public void aLostSignalIsReportedOnceItLastsAndItsReturnIsBroadcast() throws Exception {
        Harness.startDevice();
        Harness.signInToMenu("driver1", "driver123");
        drive.mark();
        drive.satellites(8);
        drive.step(0, -3000, 0);
        drive.step(30, -3000, 0);
        drive.advance(30); // a fix for 25 s: signal found
        drive.satellites(8, 3); // eight in view, three used in the fix
        drive.step(0, -3000, 0);
        drive.advance(30);
        // No fix for 30 s is not yet reported as lost.
        assertEquals(Arrays.asList(), drive.rows());
        drive.advance(20); // no fix for 45 s: signal lost
        drive.satellites(8);
        drive.step(0, -3000, 0);
        drive.advance(30);
        // One row once the signal returns, and none while it was lost.
        assertEquals(Arrays.asList("25:81"), drive.rows());
        assertEquals(Arrays.asList("25"), drive.broadcasts());
        List<Boolean> status = new ArrayList<>();
        for (Intent i : drive.sent)
            if (LocationService.BROADCAST_GPS_STATUS.equals(i.getAction()))
                status.add(i.getBooleanExtra("SignalLost", false));
        // Status broadcasts in order: lost, then found again.
        assertEquals(Arrays.asList(true, false), status);
    }

    @Test
    public void aStopEnteredWithoutABearingIsEnteredOnceTheBearingComes() throws Exception {
        Harness.startDevice();
        Harness.signInToMenu("driver1", "driver123");
        new brRoutes().LoadPois(1);
        drive.step(0, -600, 14);
        drive.step(30, -530, 14); // moving
        drive.mark();
        drive.advance(30);
        Location noBearing = Drive.fix(-40, 5, 0);
        // Drive.fix always sets a bearing; removed so this fix has none.
        noBearing.removeBearing();
        drive.deliver(noBearing); // inside the stop's radius, heading unknown
        drive.advance(10);
        drive.step(30, -10, 5); // heading east, as the stop's heading
        drive.advance(2);
        drive.step(30, 200, 14); // and out
        drive.advance(2);
        assertEquals(Arrays.asList("23:74:19|11", "24:75:19|11"),
                drive.rows().stream().filter(r -> r.startsWith("23:") || r.startsWith("24:")).collect(Collectors.toList()));
    }

    @Test
    public void aStillVehicleKeepsGpsOffUntilItMovesAndTheServiceLetsGoOfItsListeners() throws Exception {
        Harness.startDevice();
        Harness.signInToMenu("driver1", "driver123");
        drive.step(0, -3000, 0);
        drive.advance(140); // GPS timeout (MoveMinTime + GPSTimeout); the accelerometer reads still
        // Zero: GPS is off while the vehicle is still.
        assertEquals(0, serviceListeners());
        drive.jolt(); // driving off starts GPS again
        assertTrue(serviceListeners() > 0);
        LocationService service = LocationService.GetInstance();
        // Destroyed through the harness's controller; the service must drop both its GPS and its
        // sensor listeners.
        Harness.services.get(LocationService.class).destroy();
        assertEquals(0, serviceListeners());
        assertFalse(Shadows.shadowOf((SensorManager) Harness.app().getSystemService(Context.SENSOR_SERVICE)).hasListener(service));
    }

    /** The service's own GPS listeners (itself and its inner one) registered with the location manager. */
    static long serviceListeners() {
        // The class name prefix catches LocationService and its inner classes, not other listeners
        // such as LocationOnDemand's.
        return Shadows.shadowOf(Drive.locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).stream()
                .filter(l -> l.getClass().getName().startsWith(LocationService.class.getName())).count();
    }

    @Test
    public void itsRingBuffersGiveBackTheOldestFirst() {
        // Capacity 3 with two items, so neither buffer wraps.
        CircularBuffer ring = new CircularBuffer(3);
        CircularBuffer rings = new CircularBuffer(3);
        for (String s : new String[]{"a", "b"}) {
            ring.insert(s);
            rings.insert(s);
        }
        // get(0) is the oldest and leaves the item in place; delete below takes it out, oldest
        // first.
        assertEquals(Arrays.asList("a", "b", "a", "b"), Arrays.asList(ring.get(0), ring.get(1), rings.get(0), rings.get(1)));
        assertEquals(Arrays.asList("a", "b", "a", "b"), Arrays.asList(ring.delete(), ring.delete(), rings.delete(), rings.delete()));
    }

    @Test
    public void aGpsClockFarFromTheDeviceClockIsReportedToTheOffice() throws Exception {
        Harness.startDevice();
        Harness.signInToMenu("driver1", "driver123");
        Location fix = Drive.fix(-3000, 0, 90);
        // 40 minutes back: 40 × 60,000 = 2,400,000 ms, the DateDiff expected below.
        fix.setTime(fix.getTime() - 40 * 60000);
        drive.deliver(fix);
        // MobileAction 10 with the difference, sent to the office at once
        assertTrue(Harness.waitFor(() -> BackOffice.Uploads.getOrDefault("MobileActions", new ArrayList<>()).stream().anyMatch(
                a -> a.optString("ActionID").equals("10") && a.optString("JSONAction").contains("\"DateDiff\": 2400000,")), 20000));
    }
}
