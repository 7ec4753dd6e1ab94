/*
 * Tests the Lilliput controller on a SABRESD-MX6Q board whose /sys tree is a temporary folder. Two
 * shadows rewrite each "/sys/" path into that folder and then call the real ShellUtils.execCommand
 * and NativeGpio.readGpio, so the controller's shell commands and GPIO reads act on files the test
 * writes. Any command starting with "reboot" is only recorded. The test toggles the ignition GPIO
 * value and checks the Tracker events and the backlight stages: on, off after a minute, power-off
 * half an hour later, and restore on touch.
 */
package devices.lilliput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.database.Cursor;
import android.view.MotionEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import dataaccess.ConnectionManager;
import general.Registry;
import gps.LocationService;
import main.MainActivity;
import testsupport.Harness;

/**
 * The Lilliput controller on a Freescale SABRESD-MX board. The board's /sys is a folder the test lays out:
 * the controller's shell commands (run for real in sh/su) and the GPIO reader see their /sys paths there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LilliputControllerTest.SabresdBoard.class, instrumentedPackages = "devices.lilliput",
        shadows = {LilliputControllerTest.BoardShell.class, LilliputControllerTest.BoardGpio.class})
public class LilliputControllerTest {
    // Static because the shadow methods are static and cannot reach the test instance; setUp sets
    // it before the device starts.
    static File root;

    /** The app on the board: Build is the device's before the app starts. */
    public static class SabresdBoard extends Registry {
        @Override
        public void onCreate() {
            ShadowBuild.setManufacturer("Freescale");
            ShadowBuild.setModel("SABRESD-MX6Q");
            super.onCreate();
        }
    }

    @Implements(ShellUtils.class)
    public static class BoardShell {
        /** Power-off commands the board was given; they are recorded, never run on this machine. */
        static final List<String> powerOffs = new CopyOnWriteArrayList<>();

        @Implementation
        protected static ShellUtils.CommandResult execCommand(String[] cmds, boolean isRoot) {
            // A "reboot" command is recorded and answered with exit code 0 at once, so none of the
            // commands in that batch run. Every other command has each "/sys/" replaced by the
            // folder's sys path.
            String[] onBoard = new String[cmds.length];
            for (int i = 0; i < cmds.length; i++) {
                if (cmds[i].startsWith("reboot")) {
                    powerOffs.add(cmds[i]);
                    return new ShellUtils.CommandResult(0, "");
                }
                onBoard[i] = cmds[i].replace("/sys/", root + "/sys/");
            }
            // The @Direct reflector calls the real method and bypasses this shadow, so the call
            // does not recurse.
            return reflector(Shell.class).execCommand(onBoard, isRoot);
        }
    }

    @ForType(ShellUtils.class)
    interface Shell {
        /**
         * Static and direct: calls ShellUtils' own static execCommand, not the shadow.
         */
        @Static
        @Direct
        ShellUtils.CommandResult execCommand(String[] cmds, boolean isRoot);
    }

    @Implements(NativeGpio.class)
    public static class BoardGpio {
        @Implementation
        protected static void readGpio(String valuePath, NativeGpio.GpioInterruptCallback callback) throws InterruptedException {
            // Redirects the watched value file into the folder and then runs the real reader on
            // it.
            reflector(Gpio.class).readGpio(valuePath.replace("/sys/", root + "/sys/"), callback);
        }
    }

    @ForType(NativeGpio.class)
    interface Gpio {
        @Static
        @Direct
        void readGpio(String valuePath, NativeGpio.GpioInterruptCallback callback);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File ignition;
    private File backlight;

    @Before
    public void setUp() throws Exception {
        root = tmp.getRoot();
        // gpio177 carries the ignition input; brightness is the backlight level the controller
        // writes.
        ignition = new File(root, "sys/class/gpio/gpio177/value");
        backlight = new File(root, "sys/devices/platform/pwm-backlight.0/backlight/pwm-backlight.0/brightness");
        ignition.getParentFile().mkdirs();
        backlight.getParentFile().mkdirs();
        // Ignition starts off and brightness at 120; the files exist before the device starts so
        // the controller finds them.
        write(ignition, "0");
        write(backlight, "120");
        // The list is static and outlives each test, so it is emptied here.
        BoardShell.powerOffs.clear();
        Harness.startDevice();
    }

    @After
    public void tearDown() {
        // The GPIO reader thread lives in a static field; it is interrupted before the device
        // stops. It is null when the controller never started one.
        Thread gpio = ReflectionHelpers.getStaticField(LilliputController.class, "sGpioThread");
        if (gpio != null) gpio.interrupt();
        Harness.stopDevice();
    }

    @Test
    public void gpioEdgesSwitchIgnitionAndBacklightStagesRunUntilATouch() throws Exception {
        MainActivity menu = Harness.signInToMenu("driver1", "driver123");
        assertTrue(Harness.waitFor(() -> LocationService.GetInstance() != null, 10000));

        write(ignition, "1");
        assertTrue("ignition on", Harness.waitFor(() -> ignitionEvents().equals(Arrays.asList("1")), 10000));
        // Turning ignition on sets the default level 74, not the 120 from setUp.
        assertEquals("backlight on (default level)", "74", read(backlight));
        write(backlight, "120"); // the driver sets the brightness

        write(ignition, "0");
        assertTrue("ignition off", Harness.waitFor(() -> ignitionEvents().equals(Arrays.asList("1", "2")), 10000));
        assertFalse(LocationService.Settings.IgnitionStatusOn);
        // Virtual time: 59 s of main-looper time keeps the screen on and 1 more second turns it
        // off, so the stage fires at 60 s.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals("120", read(backlight));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("screen off after a minute", "0", read(backlight));
        assertTrue(BoardShell.powerOffs.isEmpty());
        // 1800 s more after the screen went off brings exactly one "reboot -p", recorded but never
        // run.
        ShadowLooper.idleMainLooper(1800, TimeUnit.SECONDS);
        assertEquals("0", read(backlight));
        assertEquals("powered off half an hour later", Arrays.asList("reboot -p"), BoardShell.powerOffs);

        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The touch restores the level the driver last set, 120, not the default 74.
        assertEquals("a touch restores the backlight", "120", read(backlight));
    }

    private static void write(File file, String value) throws IOException {
        // A trailing newline is written as a sysfs file would hold it; read() trims it.
        Files.write(file.toPath(), (value + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
    }

    /** EventIDs of the IGNITION_ON (1) and IGNITION_OFF (2) records tracking saved. */
    private static List<String> ignitionEvents() {
        List<String> events = new ArrayList<>();
        ConnectionManager cm = new ConnectionManager();
        try {
            cm.GetConnection();
            // ORDER BY ID returns events in the order they were saved, so the list shows the
            // on/off sequence. EventIDs are compared as strings.
            try (Cursor c = cm.sqliteDBInstance.rawQuery("SELECT EventID FROM Tracker WHERE EventID IN ('1', '2') ORDER BY ID", null)) {
                while (c.moveToNext())
                    events.add(c.getString(0));
            }
        } catch (Exception e) {
            // A database failure fails the test instead of returning a partial list; the
            // connection is closed either way.
            throw new AssertionError(e);
        } finally {
            cm.CloseConnection();
        }
        return events;
    }
}
