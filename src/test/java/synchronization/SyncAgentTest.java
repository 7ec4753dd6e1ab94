package synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import adapters.JSONAdapter;
import backoffice.BackOffice;
import binaries.beBinary;
import binaries.daBinaries;
import dataaccess.ConnectionManager;
import exceptions.ExceptionManager;
import general.Registry;
import general.beMobileAction;
import general.daMobileActions;
import main.MainActivity;
import testsupport.Harness;
import users.Login;

/** Sync with the back-office stand-in, from sign-in, the menu's sync item, the sync alarms and the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SyncAgentTest {
    private static final String OFFICE_FILE = "B1D0C0DE-0000-4000-8000-000000000001"; // a Binaries row of data.json

    @Before
    public void setUp() throws Exception {
        Harness.startDevice();
    }

    @After
    public void tearDown() {
        Harness.stopDevice();
    }

    @Test
    public void firstSyncFillsLocalTablesAndAppliesDeviceSettings() throws Exception {
        Harness.signInToMenu("driver1", "driver123");

        String[] tables = { "Users", "Routes", "RoutesStops", "RoutesPointPoints", "RoutesSchedules", "ScheduleTrips",
                "Inspections", "InspectionsItems", "InspectionsItemsGroups", "DeviceSettings", "Binaries", "SyncObjects" };
        // Each count pairs with the table at the same index in the array above, so keep both
        // arrays the same length and in the same order. Counts are compared as text because
        // value() returns the column as a string.
        int[] rows = { 2, 2, 5, 3, 3, 11, 2, 8, 3, 4, 1, 16 };
        for (int i = 0; i < tables.length; i++)
            assertEquals(tables[i], String.valueOf(rows[i]), value("SELECT COUNT(*) FROM " + tables[i]));
        assertEquals("Morning 07:00", value("SELECT TripShortname FROM RoutesSchedules WHERE ID = 101"));
        // settings.SettingDownloadProcessor ran on the downloaded REPORTURL
        Registry registry = Registry.GetInstance();
        assertEquals(Harness.BASE + "api/", registry.coreAppInfo.GetRestUrl());
        assertEquals(Harness.BASE + "api/", prefs().getString("reportURL", ""));
        assertEquals("America/Chicago", registry.GetAttributeAsString("TimeZone"));
        // Only checked to be positive, since the server time depends on the clock at the time of
        // the run.
        assertTrue(registry.GetAttributeAsLong("ServerUnixTime") > 0);
    }

    @Test
    public void savedMobileActionAndExceptionGoUpOnTheSyncTimer() throws Exception {
        Harness.signInToMenu("driver1", "driver123");
        String guid = saveMobileAction();
        ExceptionManager.Publish(new IllegalStateException("reader lost"), "ECMService", "onConnectionStateChange");
        // Publish writes the fault to ExceptionsLog; its GUID is found by the message text, so
        // that message must stay unique in this test.
        String fault = value("SELECT GUID FROM ExceptionsLog WHERE Message = 'reader lost'");
        assertNotNull(fault);
        beBinary file = new beBinary(); // as CommandProcessor keeps a received file, with its GPS fix's time in ms
        file.GUID = Registry.GetInstance().GetGUID();
        file.TypeID = beBinary.enumBinaryType.FILE;
        file.Extension = "txt";
        file.Bytes = "route notes".getBytes(StandardCharsets.UTF_8);
        // Milliseconds, not seconds. The assertion at the end expects exactly "1700000000000" in
        // the upload, so any rounding to seconds would fail it.
        file.GpsDate = 1700000000000L;
        assertTrue(file.WriteBinaryFile());
        assertTrue(new daBinaries().SaveBinary(file));

        // Fires every alarm due within one sync period, which brings the sync timer round once.
        Harness.fireAlarms(SyncAgent.Frequency_Sync);

        // a sent exception is deleted
        assertTrue(Harness.waitFor(() -> uploaded("MobileActions", guid) && !pending(guid) && uploaded("ExceptionsLog", fault)
                && value("SELECT GUID FROM ExceptionsLog WHERE GUID = ?", fault) == null && uploaded("Binaries", file.GUID), 20000));
        assertEquals("0", value("SELECT COUNT(*) FROM MobileActions WHERE Uploaded = 0")); // the sign-in's own action too
        assertEquals("1700000000000", upload("Binaries", file.GUID).getString("GpsDate"));
    }

    @Test
    public void stoppedOfficeGivesConnectionErrorAndKeepsRowsForTheMenuSync() throws Exception {
        MainActivity menu = Harness.signInToMenu("driver1", "driver123");
        BackOffice.stop();
        String guid = saveMobileAction();

        // BackOffice was stopped, so this sync cannot connect and must return a result instead of
        // throwing.
        beSyncResult result = SyncAgent.GetInstance().SyncNow(false);

        assertEquals(beSyncResult.enumSyncResult.CONNECTIONERROR, result.Result);
        // A failed sync leaves the row at Uploaded = 0, so a later sync sends it again.
        assertTrue(pending(guid));

        // Restarted on the same ports the app is set to, so the menu sync reaches it without any
        // change to settings.
        BackOffice.start(Harness.HTTP_PORT, Harness.UDP_PORT);
        GridView grid = menu.findViewById(tracking.solutions.ptdriver.R.id.gridviewMenu);
        JSONAdapter items = (JSONAdapter) grid.getAdapter();
        // The sync item is found by its "key" rather than a fixed position, so reordering the menu
        // does not break the test.
        int sync = 0;
        while (!items.getItem(sync).getString("key").equals("sync"))
            sync++;
        grid.performItemClick(null, sync, sync);
        // The menu sync shows a progress dialog; the wait below also requires the dialog to close,
        // so the sync must have finished.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress);
        assertTrue(Harness.waitFor(() -> uploaded("MobileActions", guid) && !pending(guid) && !progress.isShowing(), 20000));
    }

    @Test
    public void trackerRowGoesOverUdpOnTheUdpTimerAndIsMarked() throws Exception {
        Harness.signInToMenu("driver1", "driver123");
        ContentValues row = new ContentValues(); // as LocationService saves a position
        row.put("EventID", "1");
        // The [MESSAGEID] token is replaced by the Tracker row id when the row is sent. For row id
        // 7, the datagram ends in ",7".
        row.put("Message", "TESTDEVICE01,1,41.87861,-87.64034,[MESSAGEID]");
        row.put("EventDate", System.currentTimeMillis());
        long id = insert("Tracker", row);

        // One minute ahead is enough to bring the UDP timer due.
        Harness.fireAlarms(60000);

        assertTrue(Harness.waitFor(() -> "1".equals(value("SELECT Uploaded FROM Tracker WHERE ID = ?", String.valueOf(id))), 20000));
        assertTrue(BackOffice.Datagrams.contains("TESTDEVICE01,1,41.87861,-87.64034," + id));
    }

    @Test
    public void binariesTimerUploadsAFileToS3AndDownloadsTheOfficesFile() throws Exception {
        Harness.signInToMenu("driver1", "driver123"); // brings the BKN_KS keys and the Binaries row to download
        beBinary photo = new beBinary(); // as an inspection keeps a photo
        photo.GUID = Registry.GetInstance().GetGUID();
        photo.TypeID = beBinary.enumBinaryType.PICTURE;
        photo.Extension = "jpg";
        photo.Bytes = "photo bytes".getBytes(StandardCharsets.UTF_8);
        assertTrue(photo.WriteBinaryFile());
        assertTrue(new daBinaries().SaveBinary(photo));
        ContentValues missing = new ContentValues(); // a file the office does not have: three tries, then left alone
        missing.put("GUID", "0FF1CE00-0000-4000-8000-00000000DEAD");
        missing.put("FileName", "gone.txt");
        missing.put("Exported", 1);
        missing.put("ToDownload", 1);
        insert("Binaries", missing);

        Harness.fireAlarms(6000);

        assertTrue(Harness.waitFor(() -> "1".equals(value("SELECT Exported FROM Binaries WHERE GUID = ?", photo.GUID))
                && "0".equals(value("SELECT ToDownload FROM Binaries WHERE GUID = ?", OFFICE_FILE))
                && "3".equals(value("SELECT Attempts FROM Binaries WHERE GUID = ?", missing.getAsString("GUID"))), 30000));
        assertEquals("1", value("SELECT ToDownload FROM Binaries WHERE GUID = ?", missing.getAsString("GUID")));
        // The upload key is the RepositoryFolder ("Pictures/") plus GUID and extension, under the
        // S3 endpoint set by Harness.
        assertEquals("photo bytes", new String(BackOffice.ReceivedFiles.get("storage.example/Pictures/" + photo.GUID + ".jpg"), StandardCharsets.UTF_8));
        assertEquals("Pictures/", value("SELECT RepositoryFolder FROM Binaries WHERE GUID = ?", photo.GUID));
        File downloaded = new File(value("SELECT LocalPath FROM Binaries WHERE GUID = ?", OFFICE_FILE));
        assertTrue(new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8).startsWith("Route 1 - Downtown Loop"));
    }

    @Test
    public void pushTokenFetchFailingOfflineDoesNotStopTheStart() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get(); // the launcher registers for push

        // In this environment the token fetch fails, so this task completes without a token.
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        assertTrue(Harness.waitFor(token::isComplete, 20000));
        assertFalse(token.isSuccessful());
        Harness.waitFor(() -> false, 500); // the app's own listener runs on the main looper
        // With no token, nothing is stored and no registration call reaches BackOffice.
        assertFalse(prefs().contains("FBToken"));
        assertFalse(BackOffice.Calls.toString().contains("RegisterToPushNotification"));
        assertEquals(54, prefs().getInt("AppVersion", 0)); // InitializeApp went on past the registration
        assertNotNull(login.findViewById(tracking.solutions.ptdriver.R.id.tbxLogin));
    }

    @Test
    public void changedVersionIsReportedOnceAtTheNextStart() throws Exception {
        Registry.GetInstance().SetDeviceID("TESTDEVICE01"); // a device that ran version 53 before
        // A stored version different from the installed 54 is what makes the start report a
        // version change.
        prefs().edit().putInt("AppVersion", 53).commit();

        Robolectric.buildActivity(Login.class).setup();
        assertTrue(Harness.waitFor(() -> calls("MobileSync/UpdateVersion").size() == 1, 10000));
        // The second start finds AppVersion already at 54, so it must send no second report.
        Robolectric.buildActivity(Login.class).setup();
        Harness.waitFor(() -> false, 1000); // time for a second report to arrive, if one were sent

        List<JSONObject> reports = calls("MobileSync/UpdateVersion");
        assertEquals(1, reports.size());
        assertEquals("54", reports.get(0).getString("VersionCode"));
        assertEquals("TESTDEVICE01", reports.get(0).getString("DeviceID"));
        assertEquals(54, prefs().getInt("AppVersion", 0));
    }

    @Test
    public void updaterDropsAnUpdateTheInstalledVersionAlreadyHas() throws Exception {
        // VersionCode 54 equals the installed version, so the Updater resets the status to NONE
        // instead of installing.
        prefs().edit().putInt("UPDATER_STATUS", Updater.enumUpdaterStatus.DOWNLOAD.getValue())
                .putString("UPDATER_JSON", "{\"FileName\":\"ptdriver-54.apk\",\"VersionCode\":54}").commit();

        Robolectric.buildActivity(Login.class).setup(); // the launcher runs the Updater first

        assertEquals(Updater.enumUpdaterStatus.NONE.getValue(), prefs().getInt("UPDATER_STATUS", -1));
    }

    @Test
    public void pendingUpdateInstallsAtTheFirstStart() throws Exception {
        Registry.TEMP_FOLDER = null; // a new process: InitializeApp has not run yet
        // 55 is newer than the installed 54, so this update goes on to install.
        prefs().edit().putInt("UPDATER_STATUS", Updater.enumUpdaterStatus.DOWNLOAD.getValue())
                .putString("UPDATER_JSON", "{\"FileName\":\"ptdriver-55.apk\",\"VersionCode\":55}").commit();

        Robolectric.buildActivity(Login.class).setup();

        // A one-element array, so the lambda can store the intent it finds.
        Intent[] install = new Intent[1];
        assertTrue(Harness.waitFor(() -> (install[0] = Shadows.shadowOf(Harness.app()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(install[0].getAction()), 20000));
        // The APK is offered through the app's FileProvider authority under its "external" root,
        // in the PTDriver folder.
        assertEquals("content://tracking.solutions.ptdriver.provider/external/PTDriver/ptdriver-55.apk", install[0].getData().toString());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The status moves from DOWNLOAD to INSTALL once the install screen has been started.
        assertEquals(Updater.enumUpdaterStatus.INSTALL.getValue(), prefs().getInt("UPDATER_STATUS", 0));
    }

    // ------------------------------------------------------------------ small helpers
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Harness.app());
    }

    private static String saveMobileAction() {
        beMobileAction action = new beMobileAction();
        action.GUID = Registry.GetInstance().GetGUID();
        // DeviceID matches the UniqueDID that Harness.startDevice sets.
        action.AppID = 66;
        action.CompanyID = 1;
        action.UserID = 10;
        action.DeviceID = "TESTDEVICE01";
        action.ActionID = 2;
        action.JSONAction = "{ \"userID\": 10, \"driverID\": 1001 }";
        assertTrue(new daMobileActions().CreateMobileAction(action));
        return action.GUID;
    }

    /** Marked uploaded rows are purged by the sync's maintenance; a pending one keeps Uploaded = 0. */
    private static boolean pending(String guid) {
        // COUNT(*) is "1" only while the row exists and has not been sent; a sent row, or one
        // already purged, gives "0".
        return "1".equals(value("SELECT COUNT(*) FROM MobileActions WHERE GUID = ? AND Uploaded = 0", guid));
    }

    private static boolean uploaded(String table, String guid) {
        return upload(table, guid) != null;
    }

    private static JSONObject upload(String table, String guid) {
        // A table with no uploads yet gets an empty list, so the lookup returns null. The list is
        // locked while it is read, because uploads can be recorded while the test is polling.
        List<JSONObject> rows = BackOffice.Uploads.getOrDefault(table, new ArrayList<>());
        synchronized (rows) {
            for (JSONObject r : rows)
                if (guid.equals(r.optString("GUID")))
                    return r;
        }
        return null;
    }

    private static List<JSONObject> calls(String method) {
        List<JSONObject> found = new ArrayList<>();
        synchronized (BackOffice.Calls) {
            for (JSONObject c : BackOffice.Calls)
                if (method.equals(c.optString("Method")))
                    found.add(c);
        }
        return found;
    }

    /**
     * Returns the first column of the first row as text, or null when there is no row. Any
     * database error becomes an AssertionError, so the lambdas passed to waitFor need no throws
     * clause. Each call opens its own connection and closes it.
     */
    private static String value(String sql, String... args) {
        ConnectionManager db = new ConnectionManager();
        try {
            db.GetConnection();
            try (Cursor c = db.sqliteDBInstance.rawQuery(sql, args)) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            db.CloseConnection();
        }
    }

    private static long insert(String table, ContentValues values) throws Exception {
        ConnectionManager db = new ConnectionManager();
        db.GetConnection();
        try {
            // Returns the new rowid, or -1 on failure. The tests use it as the row's ID.
            return db.sqliteDBInstance.insert(table, null, values);
        } finally {
            db.CloseConnection();
        }
    }
}
