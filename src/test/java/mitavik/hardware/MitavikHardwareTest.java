/*
 * Robolectric test of ignition sensing on a device whose Build reports Mitavik as the
 * manufacturer. MitavikDevice sets the manufacturer before Registry's own onCreate. setUp writes
 * the board's input file with 0 and switches on the enable_ignition system setting before the
 * device starts. The test writes 1, 0 or nothing to the input, broadcasts power connected or
 * disconnected, and checks LocationService's ignition flag and the ignition rows in Tracker.
 * tearDown removes the sys tree it created.
 */
package mitavik.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import dataaccess.ConnectionManager;
import general.Registry;
import gps.LocationService;
import testsupport.Harness;

/**
 * The ignition input of a Mitavik device: the board's input file (read relative to the working
 * directory, as MitavikHardware does) is laid out by the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MitavikHardwareTest.MitavikDevice.class)
public class MitavikHardwareTest {
    /**
     * The root of the board's tree, relative to the working directory; tearDown deletes everything
     * under it.
     */
    static final File BOARD = new File("sys");
    static final File IGNITION = new File("sys/devices/virtual/input/input1/in0_input");

    /** The app on a Mitavik device: Build is the device's before the app starts. */
    public static class MitavikDevice extends Registry {
        @Override
        public void onCreate() {
            // The manufacturer must be set before super.onCreate, so the app's startup already
            // sees a Mitavik device.
            ShadowBuild.setManufacturer("Mitavik");
            super.onCreate();
        }
    }

    @Before
    public void setUp() throws Exception {
        // The input directory and a 0 value exist before startDevice, so the first read finds
        // ignition off.
        IGNITION.getParentFile().mkdirs();
        ignition("0");
        // the firmware's switch for the ignition input
        Settings.System.putString(Harness.app().getContentResolver(), "enable_ignition", "1");
        Harness.startDevice();
    }

    @After
    public void tearDown() throws IOException {
        Harness.stopDevice();
        // Reverse order puts each child path before its parent, so every directory is already
        // empty when it is deleted.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(BOARD.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    public void ignitionInputBecomesIgnitionOnAndOff() throws Exception {
        Harness.signInToMenu("driver1", "driver123");
        assertTrue(Harness.waitFor(() -> LocationService.GetInstance() != null, 10000));
        // The lookup's default is true, so reading false shows the start-up read stored the 0.
        assertFalse("input read at start", PreferenceManager.getDefaultSharedPreferences(Harness.app()).getBoolean("IgnitionStatus", true));

        ignition("1");
        Harness.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        // Each broadcast is followed by idling the main looper, so the receiver has run before the
        // flag is checked.
        assertTrue(LocationService.Settings.IgnitionStatusOn);

        ignition("0");
        Harness.app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        assertFalse(LocationService.Settings.IgnitionStatusOn);
        // One full on and off cycle left exactly one IGNITION_ON and one IGNITION_OFF row, in that
        // order.
        assertEquals(Arrays.asList("1", "2"), ignitionEvents());

        ignition("1");
        Harness.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        Files.write(IGNITION.toPath(), new byte[0]); // the input reads empty: no ignition
        Harness.app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        assertFalse(LocationService.Settings.IgnitionStatusOn);
        // The empty input still produced an IGNITION_OFF, so the list ends in a second 1, 2 pair.
        assertEquals(Arrays.asList("1", "2", "1", "2"), ignitionEvents());
    }

    private static void ignition(String value) throws IOException {
        // Values are written as a US-ASCII line ending in a newline.
        Files.write(IGNITION.toPath(), (value + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    /** EventIDs of the IGNITION_ON (1) and IGNITION_OFF (2) records tracking saved. */
    private static List<String> ignitionEvents() throws Exception {
        List<String> events = new ArrayList<>();
        ConnectionManager cm = new ConnectionManager();
        cm.GetConnection();
        // EventIDs are matched as text and ordered by row ID, so the list follows the order the
        // rows were saved.
        try (Cursor c = cm.sqliteDBInstance.rawQuery("SELECT EventID FROM Tracker WHERE EventID IN ('1', '2') ORDER BY ID", null)) {
            while (c.moveToNext())
                events.add(c.getString(0));
        } finally {
            cm.CloseConnection();
        }
        return events;
    }
}
