/*
 * Runs remote commands end to end on a Robolectric device and checks what each one changed. push
 * builds a Firebase data message and hands it straight to a new FBNotificationService's
 * onMessageReceived. The tests then read the outcome from LocationService.Settings, the default
 * SharedPreferences, the app's SQLite tables through query, toasts, started activities and what
 * BackOffice recorded. setUp resets the statics, starts the device through Harness and signs in as
 * driver1 before every test. tearDown stops the device and resets the statics again, so no test
 * depends on the order the runner picks. Each GUID given to push becomes the CommandGUID of a row
 * in Commands, which is how later queries find that command.
 */
package utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backoffice.BackOffice;
import dataaccess.ConnectionManager;
import ecm.ECMService;
import ecm.ReaderStandIn;
import general.FBNotificationService;
import general.Registry;
import gps.LocationService;
import log.LogPublisher;
import main.MainActivity;
import settings.daSettings;
import testsupport.Harness;
import users.Login;

/** Remote commands as the office pushes them (a Firebase data message), on a device signed in as driver1 (user 10, unit 101). */
@RunWith(RobolectricTestRunner.class)
public class CommandProcessorTest {
    private MainActivity menu;

    @Before
    public void setUp() throws Exception {
        // Reset before Harness.startDevice so the services start from default settings, not from a
        // value such as ServerPort 10601 that an earlier test pushed.
        freshProcess();
        Harness.startDevice();
        // Kept so later tests can hold the menu again after a command has signed the driver out.
        menu = Harness.signInToMenu("driver1", "driver123");
    }

    @After
    public void tearDown() {
        Harness.stopDevice();
        // Reset again after stopping, so a test class run next also starts from the defaults.
        freshProcess();
    }

    /** The statics a new process starts with (Robolectric keeps the app's statics from test to test). */
    public static void freshProcess() {
        LocationService.Settings = new gps.beLocationSettings();
        LogPublisher.showToast = false;
        LocationService.Temp_GpsEvent = null;
    }

    /** A command push as Firebase hands it to the app: typ 2, the command GUID as title, {"cmd","val"} as msg. */
    public static void push(String guid, int cmd, String val) throws Exception {
        Bundle b = new Bundle();
        b.putString("typ", "2");
        b.putString("title", guid);
        // val always travels as text inside msg, even for numbers: "10600" must come out as the
        // int ServerPort 10600 in settingCommandsChangeTheirSettings.
        b.putString("msg", new JSONObject().put("cmd", cmd).put("val", val).toString());
        b.putString("extraData", "{\"historyID\":\"7\"}");
        // A new service is built for every push and called directly on the test thread, so
        // processing starts before push returns.
        Robolectric.buildService(FBNotificationService.class).create().get().onMessageReceived(new RemoteMessage(b));
        Harness.waitFor(() -> true, 0);
    }

    /** First column of the first row, or null. */
    public static String query(String sql, String... args) {
        // A new ConnectionManager per call; GetConnection must run before sqliteDBInstance is
        // used.
        ConnectionManager c = new ConnectionManager();
        try {
            c.GetConnection();
            try (Cursor cursor = c.sqliteDBInstance.rawQuery(sql, args)) {
                // COUNT(*) always yields a row ("0" when nothing matches), so null here only means
                // a plain SELECT found no row, as for the GUID w-13.
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        } catch (Exception ex) {
            // Bad SQL or a missing table fails the test directly instead of surfacing as a checked
            // exception in every caller.
            throw new AssertionError(ex);
        }
    }

    private static SharedPreferences prefs() {
        // The same default preferences file the app writes, so prefs() reads the values the
        // commands stored.
        return PreferenceManager.getDefaultSharedPreferences(Harness.app());
    }

    @Test
    public void settingCommandsChangeTheirSettings() throws Exception {
        push("c-ip", 5, "127.0.0.2");
        push("c-port", 6, "10600");
        push("c-toast", 4, "1");
        push("c-accel", 8, "1");
        push("c-ign", 25, "1");
        push("c-motion", 21, "1");
        // unitID 101 is the signed-in unit; wrongFormatsLeaveSettingsAndOtherUnitsAlone sends 102
        // and expects nothing stored.
        push("c-vin", 20, "{\"unitID\":101,\"vinNumber\":\"1FTFW1ET5DFC10312\"}");
        push("c-script", 0, "UPDATE Users SET FirstName = 'Johnny' WHERE ID = 10;");
        // Pushed last because only the latest toast is checked at the end.
        push("c-test", 9, "ping");

        assertEquals("127.0.0.2", LocationService.Settings.ServerIP);
        assertEquals("127.0.0.2", prefs().getString("pref_serverIP", ""));
        assertEquals(10600, LocationService.Settings.ServerPort);
        assertEquals("10600", prefs().getString("pref_serverPort", ""));
        assertTrue(LogPublisher.showToast);
        assertTrue(prefs().getBoolean("pref_showToast", false));
        assertTrue(LocationService.Settings.UseAccelerometerWhenAvailable);
        assertTrue(LocationService.Settings.IgnitionFromBatteryConnection);
        assertTrue(prefs().getBoolean("pref_IgnitionFromBatteryConnection", false));
        assertTrue(prefs().getBoolean("pref_enableEcmMovingSystem", false));
        assertEquals("1", new daSettings().GetDeviceSetting("ECMMOTIONENABLED").Value);
        assertEquals("1FTFW1ET5DFC10312", prefs().getString("LinkUnitVINNumber", ""));
        assertEquals("Johnny", query("SELECT FirstName FROM Users WHERE ID = 10"));
        assertEquals("Testing SMS receiver: ping", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongFormatsLeaveSettingsAndOtherUnitsAlone() throws Exception {
        // Each value is off by format or target: "yes" instead of "1", 2 for a flag, another
        // unit's ID (102) and a type the app does not define.
        push("w-toast", 4, "yes");
        push("w-ign", 25, "2");
        push("w-vin", 20, "{\"unitID\":102,\"vinNumber\":\"OTHERUNITVIN\"}");
        push("w-13", 13, "");

        assertFalse(prefs().getBoolean("pref_showToast", false));
        assertFalse(prefs().getBoolean("pref_IgnitionFromBatteryConnection", false));
        assertEquals("", prefs().getString("LinkUnitVINNumber", ""));
        // A rejected value still leaves its command row, marked unprocessed;
        // repeatedGuidIsSkippedUnlessItWasNotProcessed relies on this.
        assertEquals("0", query("SELECT Processed FROM Commands WHERE CommandGUID = 'w-toast'"));
        assertNull("an unknown type is not kept", query("SELECT Processed FROM Commands WHERE CommandGUID = 'w-13'"));
        // w-13 is the last push, so its undefined-type toast is the latest one.
        assertEquals("The command type 13= is undefined", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatedGuidIsSkippedUnlessItWasNotProcessed() throws Exception {
        push("r-port", 6, "10601");
        // Same GUID again: the port stays 10601 and only one processed row exists.
        push("r-port", 6, "10602");
        assertEquals(10601, LocationService.Settings.ServerPort);
        assertEquals("1", query("SELECT COUNT(*) FROM Commands WHERE CommandGUID = 'r-port' AND Processed = 1"));

        push("r-toast", 4, "on");
        // "on" was rejected, so the row stayed unprocessed and the retry with "1" runs. The count
        // of 2 shows the retry adds a second row rather than updating the first.
        push("r-toast", 4, "1");
        assertTrue("a command kept unprocessed runs again", LogPublisher.showToast);
        assertEquals("2", query("SELECT COUNT(*) FROM Commands WHERE CommandGUID = 'r-toast'"));
    }

    @Test
    public void diagnosticCommandWritesMobileActionThatReachesTheOffice() throws Exception {
        push("d-diag", 18, "{\"PARAMS\":\"ALLPARAMS\",\"VIAEMAIL\":\"ops@example.com\"}");

        // ActionID 8 is the row this diagnostic command writes. DeviceID comes from the device
        // Harness set up, and VIAEMAIL is copied from the command.
        JSONObject action = new JSONObject(query("SELECT JSONAction FROM MobileActions WHERE GUID = 'd-diag' AND ActionID = 8"));
        assertEquals("TESTDEVICE01", action.getString("DeviceID"));
        assertEquals("ops@example.com", action.getString("VIAEMAIL"));
        // getOrDefault because the "MobileActions" key only appears after the first upload; the
        // test waits up to 15 s for the sync to carry the row.
        assertTrue(Harness.waitFor(() -> BackOffice.Uploads.getOrDefault("MobileActions", java.util.Collections.emptyList())
                .stream().anyMatch(r -> "d-diag".equals(r.optString("GUID"))), 15000));
    }

    @Test
    public void logoutCommandsSignTheDriverOut() throws Exception {
        // User 11 and unit 102 are not the signed-in driver or unit, so driver1 stays signed in.
        // User 11 is still flagged for online login.
        push("l-other", 2, "11");
        push("l-codriver", 12, "11");
        push("l-unlink-other", 19, "10,102");
        assertTrue("still signed in", Registry.GetInstance().isAuthenticated(null));
        assertEquals("1", query("SELECT ForceOnlineLogin FROM Users WHERE ID = 11"));

        // Only a logout naming user 10 signs out, forces online login in prefs and the Users row,
        // writes an ActionID 2 mobile action and reopens Login.
        push("l-me", 2, "10");
        assertFalse(Registry.GetInstance().isAuthenticated(null));
        assertTrue(prefs().getBoolean("ForceOnlineLogin", false));
        assertEquals("1", query("SELECT ForceOnlineLogin FROM Users WHERE ID = 10"));
        assertNotNull(query("SELECT GUID FROM MobileActions WHERE ActionID = 2"));
        assertLoginOpened();

        // Signed in again before each further command, because the previous one left no session.
        menu = Harness.signInToMenu("driver1", "driver123");
        push("l-unlink", 19, "10,101");
        assertFalse(Registry.GetInstance().isAuthenticated(null));
        assertEquals(-1, Registry.GetInstance().GetUnitID());
        assertLoginOpened();

        menu = Harness.signInToMenu("driver1", "driver123");
        // The device ID equals the one Harness registered; afterwards Users has no row, so query
        // returns null.
        push("l-delete", 100, "TESTDEVICE01");
        assertFalse(Registry.GetInstance().isAuthenticated(null));
        assertNull("database emptied", query("SELECT ID FROM Users"));
    }

    private void assertLoginOpened() {
        // Started activities are queued in order, so others launched meanwhile are skipped until
        // Login appears; null means it never opened.
        Intent next = Shadows.shadowOf(Harness.app()).getNextStartedActivity();
        while (next != null && !Login.class.getName().equals(next.getComponent().getClassName()))
            next = Shadows.shadowOf(Harness.app()).getNextStartedActivity();
        assertNotNull("the launcher is opened again", next);
    }

    @Test
    public void fileCommandsQueueBinariesThatReachTheOffice() throws Exception {
        File log = new File(Registry.LOGS_FOLDER, "app.log");
        try (FileWriter w = new FileWriter(log)) {
            w.write("log line\n");
        }
        push("f-logs", 14, "");
        String path = query("SELECT LocalPath FROM Binaries WHERE Entity = 38");
        assertNotNull(path);
        assertEquals(new File(Registry.BINARIES_FOLDER).getCanonicalPath(), new File(path).getParentFile().getCanonicalPath());
        assertTrue(new File(path).exists());
        // The log is moved, not copied: the binary lives in BINARIES_FOLDER and the original is
        // gone.
        assertFalse(log.exists());
        // Exactly one upload at this point, as only app.log has been exported.
        assertTrue("the export uploads it", Harness.waitFor(() -> uploaded() == 1, 20000));

        push("f-db", 15, "");
        assertNotNull("database export queued", query("SELECT LocalPath FROM Binaries WHERE Entity = 41"));

        try (FileWriter w = new FileWriter(new File(Registry.LOGS_FOLDER, "second.log"))) {
            w.write("more\n");
        }
        push("f-binlog", 24, "");
        assertNotNull(query("SELECT GUID FROM Binaries WHERE Entity = 38 AND Ref1 = 'second.log'"));
        push("f-sync", 16, "");
        assertTrue("FORCE_SYNC and the binaries timer upload the rest", Harness.waitFor(() -> {
            try {
                // Advancing alarms by 6000 each pass lets the binaries timer run without real
                // waiting.
                Harness.fireAlarms(6000);
                if (ReaderStandIn.alarm("SYNCBINARIES_TIMER") == null)
                    ReaderStandIn.fire("SYNC_TIMER"); // one file a pass: the end of the next sync sets the binaries timer again
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
            // Done when no Binaries row is left with Exported = 0.
            return "0".equals(query("SELECT COUNT(*) FROM Binaries WHERE Exported = 0"));
        }, 30000));
        // At least app.log, the database export and second.log.
        assertTrue(uploaded() >= 3);
    }

    private static long uploaded() {
        // Counts both S3 keys ("bucket/key") and UploadFile keys, since both are stored in
        // ReceivedFiles.
        return BackOffice.ReceivedFiles.keySet().stream().filter(k -> k.endsWith(".log") || k.endsWith(".sqlite")).count();
    }

    @Test
    public void serviceCommandsStartAndStopServices() throws Exception {
        push("s-track-off", 7, "0");
        assertFalse(LocationService.Settings.TrackingOn);
        assertFalse(prefs().getBoolean("pref_trackingOn", true));
        assertFalse(gpsListening());

        push("s-track-on", 7, "1");
        assertTrue(prefs().getBoolean("pref_trackingOn", false));
        // Re-enabling is only checked as a listener registration, which may come later than the
        // preference, hence the wait.
        assertTrue(Harness.waitFor(CommandProcessorTest::gpsListening, 20000));

        new daSettings().SaveDeviceSetting(new settings.beSetting("OBD_DEVICES", "[{\"IsSelected\":1,\"DeviceID\":\"00:11:22:33:44:55\","
                + "\"Name\":\"IOSiX\",\"DeviceTypeID\":3,\"DeviceType\":\"IOSIX_BLE\",\"DeviceAlias\":\"Reader\"}]"));
        Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Without the selected OBD device, an enabled adapter and this flag, the ECM on command is
        // not expected to reach STARTED.
        Registry.GetInstance().coreAppInfo.ENABLED_ECM_READER = true; // as in an app built with the reader on
        push("s-ecm-on", 11, "1");
        assertTrue(prefs().getBoolean("pref_ecmReadServiceEnabled", false));
        assertTrue(Harness.waitFor(() -> ecmStatus() == ECMService.enumServiceStatus.STARTED, 20000));

        push("s-ecm-restart", 23, "1");
        // Right after the restart command the service is stopped. Idling the main looper 2 s runs
        // the delayed start, which the next wait then observes.
        assertEquals(ECMService.enumServiceStatus.STOPPED, ecmStatus());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue("started again 2 s later", Harness.waitFor(() -> ecmStatus() == ECMService.enumServiceStatus.STARTED, 20000));

        push("s-ecm-off", 11, "0");
        assertFalse(prefs().getBoolean("pref_ecmReadServiceEnabled", true));
        assertEquals(ECMService.enumServiceStatus.STOPPED, ecmStatus());
    }

    private static ECMService.enumServiceStatus ecmStatus() {
        // null while no instance exists, so waits comparing with STARTED keep polling.
        return ECMService.GetInstance() == null ? null : ECMService.GetInstance().SERVICESTATUS;
    }

    @Test
    public void commandsDownloadedBySyncRunToo() throws Exception {
        // Queued on BackOffice, not pushed. Only the sync that y-sync triggers downloads it, and
        // its Source of 1 tells a synced command from a pushed one.
        BackOffice.QueueCommand("TESTDEVICE01", 5, "127.0.0.3");
        push("y-sync", 16, "");
        assertTrue(Harness.waitFor(() -> query("SELECT Source FROM Commands WHERE CommandTypeID = 5") != null, 15000));
        assertEquals("127.0.0.3", LocationService.Settings.ServerIP);
        assertEquals("kept as a synced command", "1", query("SELECT Source FROM Commands WHERE CommandTypeID = 5"));
    }

    private static boolean gpsListening() {
        android.location.LocationManager lm = (android.location.LocationManager) Harness.app().getSystemService(android.content.Context.LOCATION_SERVICE);
        // Listening means the LocationService instance itself is registered with the shadow
        // LocationManager.
        return Shadows.shadowOf(lm).getLocationUpdateListeners().contains(LocationService.GetInstance());
    }

    @Test
    public void updateCommandDownloadsThePackageAndOpensTheInstaller() throws Exception {
        push("u-apk", 3, "{\"FileName\":\"ptdriver-55.apk\",\"VersionCode\":55}");

        assertTrue(Harness.waitFor(() -> new File(Registry.TEMP_FOLDER, "ptdriver-55.apk").exists(), 10000));
        final Intent[] install = new Intent[1];
        assertTrue(Harness.waitFor(() -> {
            Intent i = Shadows.shadowOf(Harness.app()).getNextStartedActivity();
            // Other started activities are ignored; only an intent with the package-archive MIME
            // type counts as the installer.
            if (i != null && "application/vnd.android.package-archive".equals(i.getType())) install[0] = i;
            return install[0] != null;
        }, 10000));
    }
}
