package gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        System.clearProperty("backoffice.data");
        Harness.stopDevice();
    }

    @Test
    public void aScriptedDriveLeavesItsTrackingEventsInOrder() throws Exception {
        Drive.officeSetting("IGNITION_FROM_BATERY_CONNECTION", "1");
        Harness.startDevice();
        Harness.signInToMenu("driver1", "driver123");
        new brRoutes().LoadPois(1); // as RouteSelector does for the chosen route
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
        drive.step(30, 100, 12);
        drive.step(30, 200, 13);

        // EventID column : code sent (enumGPSEvent.GetEventCode) [: POI entity|id]
        assertEquals(Arrays.asList("1:01", "7:08", "9:38", "10:34", "20:03", "20:03", "3:03", "23:74:19|11", "8:09:19|11",
                "4:45:19|11", "5:52:19|11", "2:02:19|11", "6:05:19|11", "0:48:19|11", "1:01:19|11", "7:08:19|11", "24:75:19|11"),
                drive.rows());
        assertEquals(Arrays.asList("1", "7", "9", "10", "20", "20", "3", "23:19|11", "8:19|11", "4:19|11", "5:19|11", "2:19|11",
                "6:19|11", "0:19|11", "1:19|11", "7:19|11", "24:19|11"), drive.broadcasts());
        List<String[]> records = drive.records();
        String[] off = records.get(11);
        assertEquals("0", off[13]); // ignition field
        assertEquals(3000, Double.parseDouble(off[15]), 5); // GPS odometer, metres driven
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
        drive.satellites(3);
        drive.step(0, -3000, 0);
        drive.advance(30);
        assertEquals(Arrays.asList(), drive.rows());
        drive.advance(20); // no fix for 45 s: signal lost
        drive.satellites(8);
        drive.step(0, -3000, 0);
        drive.advance(30);
        assertEquals(Arrays.asList("25:81"), drive.rows());
        assertEquals(Arrays.asList("25"), drive.broadcasts());
        List<Boolean> status = new ArrayList<>();
        for (Intent i : drive.sent)
            if (LocationService.BROADCAST_GPS_STATUS.equals(i.getAction()))
                status.add(i.getBooleanExtra("SignalLost", false));
        assertEquals(Arrays.asList(true, false), status);
    }

    @Test
    public void aGpsClockFarFromTheDeviceClockIsReportedToTheOffice() throws Exception {
        Harness.startDevice();
        Harness.signInToMenu("driver1", "driver123");
        Location fix = Drive.fix(-3000, 0, 90);
        fix.setTime(fix.getTime() - 40 * 60000);
        drive.deliver(fix);
        // MobileAction 10 with the difference, sent to the office at once
        assertTrue(Harness.waitFor(() -> BackOffice.Uploads.getOrDefault("MobileActions", new ArrayList<>()).stream().anyMatch(
                a -> a.optString("ActionID").equals("10") && a.optString("JSONAction").contains("\"DateDiff\": 2400000,")), 20000));
    }
}
