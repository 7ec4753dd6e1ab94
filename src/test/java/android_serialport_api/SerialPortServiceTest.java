/*
 * Tests the MDVR and CP4 serial lines end to end on a Freescale board, with each port backed by a
 * python3 pty process. setUp writes a copy of the stub back-office data in which SERIAL_PORTS
 * points both ports at the peers' slave paths. It then starts the device, signs in, opens the menu
 * and runs the started services until SerialPortService has opened both lines. Each test writes to
 * one peer or drives a screen, and checks the exact bytes the other peer receives or that the open
 * port object is kept. tearDown closes communication before stopping the device and killing both
 * python processes.
 */
package android_serialport_api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import general.Registry;
import main.About;
import main.MainActivity;
import routes.RouteSelector;
import routes.RouteSelector_Routes;
import settings.SettingDownloadProcessor;
import testsupport.Harness;
import users.Login;

/**
 * The MDVR and panel (CP4) serial lines on a Freescale board: SERIAL_PORTS comes from the back office
 * with the first sync and points both ports at ptys whose other ends the test holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SerialPortServiceTest.FreescaleBoard.class)
public class SerialPortServiceTest {

    /** The app on a Freescale board that is no SABRESD-MX: Build is the device's before the app starts. */
    public static class FreescaleBoard extends Registry {
        @Override
        public void onCreate() {
            ShadowBuild.setManufacturer("Freescale");
            super.onCreate();
        }
    }

    /** The device at the other end of a serial line: a raw pty pair made by python3; collects what the app writes. */
    static final class Peer {
        /**
         * The script opens a pty pair and puts the slave end in raw mode so bytes pass through
         * without line translation. It prints the slave's device path as its first stdout line. A
         * daemon thread copies stdin to the master, so what the test sends is what the app reads,
         * and exits the process when stdin closes. The main loop copies everything the app writes
         * from the master to stdout.
         */
        private static final String SCRIPT = "import os,pty,tty,threading\n"
                + "m,s=pty.openpty();tty.setraw(s);print(os.ttyname(s),flush=True)\n"
                + "def up():\n"
                + "  while True:\n"
                + "    d=os.read(0,64)\n"
                + "    if not d: os._exit(0)\n"
                + "    os.write(m,d)\n"
                + "threading.Thread(target=up,daemon=True).start()\n"
                + "while True: os.write(1,os.read(m,1024))\n";
        final Process process;
        final String path;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        /**
         * Reading single bytes straight from the raw stream stops exactly at the newline and
         * leaves every later byte for the reader thread. A buffered reader could swallow them. End
         * of stream before the newline means python3 or the pty failed.
         */
        Peer() throws IOException {
            process = new ProcessBuilder("python3", "-c", SCRIPT).start();
            InputStream in = process.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) throw new IOException("no pty");
                line.append((char) c);
            }
            path = line.toString();
            // Appends the app's output under the lock that received() and expect() also take. It
            // ends on end of stream or an IOException once the process is destroyed.
            Thread reader = new Thread(() -> {
                byte[] b = new byte[256];
                try {
                    for (int n; (n = in.read(b)) > 0; )
                        synchronized (received) {
                            received.write(b, 0, n);
                        }
                } catch (IOException ignored) {
                    // peer stopped
                }
            });
            // Daemon, so a peer left running cannot keep the JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        void send(String frame) throws IOException {
            // US-ASCII, so frames must be plain ASCII; the flush pushes the bytes to python now
            // rather than when a buffer fills.
            process.getOutputStream().write(frame.getBytes(StandardCharsets.US_ASCII));
            process.getOutputStream().flush();
        }

        byte[] received() {
            synchronized (received) {
                // Returns a snapshot copy taken under the lock, so it never sees a half-finished
                // write from the reader thread.
                return received.toByteArray();
            }
        }

        /** Waits until the app wrote exactly the expected bytes (or the timeout), then compares and drops them. */
        void expect(byte[] expected) throws InterruptedException {
            // The result of waitFor is ignored: on timeout the assertion below reports the short
            // array. It also fails if more bytes than expected have arrived.
            Harness.waitFor(() -> received().length >= expected.length, 20000);
            assertArrayEquals(expected, received());
            synchronized (received) {
                // Clears the buffer so the next expect compares only bytes written after this
                // point.
                received.reset();
            }
        }
    }

    /**
     * Holds the rewritten data.json for this test; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Peer mdvr;
    private Peer cp4;
    private Login login;
    private MainActivity menu;

    @Before
    public void setUp() throws Exception {
        // Both peers start first because their slave paths go into SERIAL_PORTS.
        mdvr = new Peer();
        cp4 = new Peer();
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/backoffice/data.json").toPath()), StandardCharsets.UTF_8));
        JSONArray ports = new JSONArray()
                .put(new JSONObject().put("Key", "MDVR").put("Path", mdvr.path).put("BaudRate", 115200))
                .put(new JSONObject().put("Key", "CP4").put("Path", cp4.path).put("BaudRate", 9600));
        // The setting's Value is the ports array serialised as a JSON string inside the row, not a
        // nested array.
        data.getJSONObject("Tables").getJSONArray("DeviceSettings").put(new JSONObject().put("SettingKey", "SERIAL_PORTS")
                .put("Value", ports.toString()).put("UpdatedOn", "2024-01-02 00:00:00"));
        // Gives route index 1 a non-ASCII name, which the route test needs to check UTF-8 length
        // and checksum.
        data.getJSONObject("Tables").getJSONArray("Routes").getJSONObject(1).put("ADSRouteName", "Peñón 12");
        File file = tmp.newFile("data.json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // Points the stub back office at the rewritten file before the device starts, so the first
        // sync serves it; tearDown clears the property.
        System.setProperty("backoffice.data", file.getPath());
        Harness.startDevice();

        login = Harness.signIn("driver1", "driver123");
        // Login must start MainActivity within 20 s. Its intent builds the menu instance that the
        // key test later uses.
        Intent next = Harness.started(login, MainActivity.class, 20000);
        assertNotNull("menu not opened", next);
        menu = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the services started so far; the wait below then holds until SerialPortService has
        // opened both keys from SERIAL_PORTS.
        Harness.runStartedServices();
        assertTrue("ports not opened from SERIAL_PORTS", Harness.waitFor(() -> SerialPortService.GetInstance().GetSerial("MDVR") != null
                && SerialPortService.GetInstance().GetSerial("CP4") != null, 20000));
    }

    @After
    public void tearDown() {
        SerialPortService service = SerialPortService.GetInstance();
        // The instance may be null if setUp failed before the service started.
        if (service != null) service.CloseCommunication();
        Harness.stopDevice();
        System.clearProperty("backoffice.data");
        // Destroying the processes closes their pipes, which ends both reader threads.
        mdvr.process.destroy();
        cp4.process.destroy();
    }

    @Test
    public void rmcuFrameFromMdvrSendsStopCommandsToPanel() throws Exception {
        // Two lines in one write from the MDVR side; the panel must receive both expected lines in
        // this order and nothing more.
        mdvr.send("$RMCU5;\r\n$718<\r\n");
        cp4.expect("CP4-M-STM8-MCU-T5081015C\r\n$570A1A73\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void keyReleasedOnScreensWritesItsCodeToPanel() throws Exception {
        // Only key releases are dispatched, one on each of four screens. The expected lines keep
        // the order of the releases.
        release(login, KeyEvent.KEYCODE_MENU);
        release(menu, KeyEvent.KEYCODE_DPAD_UP);
        release(Robolectric.buildActivity(About.class).setup().get(), KeyEvent.KEYCODE_DPAD_DOWN);
        release(Robolectric.buildActivity(RouteSelector_Routes.class).setup().get(), KeyEvent.KEYCODE_DPAD_LEFT);
        cp4.expect("$3FF1145\r\n$3FF1044\r\n$3FF1246\r\n$3FF1F5A\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void choosingRouteSendsRouteFrameToMdvr() throws Exception {
        // The first choice uses a plain intent; the second marks a route change with
        // IsChangeRoute.
        choose(new Intent(), 1, 101, "5c1e1a4e-0001-4000-8000-000000000101");
        // 7e, id 03, length 3, "RT1", checksum 03^03^'R'^'T'^'1' = 37, end 7f, then CR LF
        mdvr.expect(new byte[] {0x7e, 0x03, 0x03, 'R', 'T', '1', 0x37, 0x7f, '\r', '\n'});

        // the driver changes to route 2, "Peñón 12": 10 bytes in UTF-8 (8 chars), an even length
        choose(new Intent().putExtra("IsChangeRoute", 1), 2, 201, "5c1e1a4e-0002-4000-8000-000000000201");
        // The checksum is the XOR of id, length and payload, as in the first frame. 03^0a gives
        // 09, and the ten payload bytes XOR to 7a, so 09^7a = 73.
        mdvr.expect(new byte[] {0x7e, 0x03, 0x0a, 'P', 'e', (byte) 0xc3, (byte) 0xb1, (byte) 0xc3, (byte) 0xb3, 'n', ' ', '1', '2',
                0x73, 0x7f, '\r', '\n'});
    }

    /** The driver picks the route and schedule on the screen RouteSelector opens. */
    private static void choose(Intent start, int routeID, int scheduleID, String scheduleGUID) {
        // RouteSelector starts the routes screen for a result on setup. The test answers that
        // request itself, as the routes screen would on a pick.
        RouteSelector selector = Robolectric.buildActivity(RouteSelector.class, start).setup().get();
        Intent routes = Shadows.shadowOf(selector).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(selector).receiveResult(routes, Activity.RESULT_OK, new Intent().putExtra("RouteID", routeID)
                .putExtra("ScheduleID", scheduleID).putExtra("ScheduleGUID", scheduleGUID).putExtra("FixedSchedule", 1));
    }

    @Test
    public void settingsDownloadWithUnchangedSerialPortsKeepsPortsOpen() {
        // Keeps the open port so assertSame can prove the download did not close and reopen it.
        SerialPortCom open = SerialPortService.GetInstance().GetSerial("MDVR");
        // as SyncAgent calls it when DeviceSettings rows arrive (another setting changed)
        new SettingDownloadProcessor().AfterDownload(1, 18, true);
        assertSame(open, SerialPortService.GetInstance().GetSerial("MDVR"));
    }

    private static void release(Activity screen, int keyCode) {
        // Sends only ACTION_UP with no preceding ACTION_DOWN.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
