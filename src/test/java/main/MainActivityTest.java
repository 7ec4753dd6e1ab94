/*
 * Robolectric tests of the main menu a signed-in driver1 gets. setUp signs in through Harness and
 * keeps the MainActivity in menu. The private click helper presses a grid item by its JSON key and
 * returns the activity it started, if any. The first test walks the routes, inspections, about,
 * settings, sync and copylatlong items, checking started screens or their effects in dialogs,
 * preferences, BackOffice calls, the clipboard and the Tracker table. The second confirms logout
 * and checks the cleared session, the started Login screen and the logout action reaching the
 * office.
 */
package main;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import adapters.JSONAdapter;
import backoffice.BackOffice;
import dataaccess.ConnectionManager;
import general.Registry;
import gps.LocationService;
import inspections.Inspections;
import routes.RouteSelector;
import testsupport.Harness;
import tracking.solutions.ptdriver.R;
import users.Login;

/** The main menu a signed-in driver gets: each item, and the logout. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity menu;

    @Before
    public void setUp() throws Exception {
        Harness.startDevice();
        menu = Harness.signInToMenu("driver1", "driver123");
    }

    @After
    public void tearDown() {
        Harness.stopDevice();
    }

    @Test
    public void menuItemsOpenTheirScreensOrAct() throws Exception {
        assertEquals(RouteSelector.class.getName(), click("routes").getComponent().getClassName());
        assertEquals(Inspections.class.getName(), click("inspections").getComponent().getClassName());

        Intent about = click("about");
        About aboutScreen = Robolectric.buildActivity(About.class, about).setup().get();
        // The About screen's version text must start with Version .
        assertTrue(((TextView) aboutScreen.findViewById(R.id.tvVersionCodeAbout)).getText().toString().startsWith("Version "));

        Intent settings = click("settings");
        Settings settingsScreen = Robolectric.buildActivity(Settings.class, settings).setup().get();
        PreferenceFragment prefs = (PreferenceFragment) settingsScreen.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("127.0.0.1", ((EditTextPreference) prefs.findPreference("pref_serverIP")).getText());
        ((CheckBoxPreference) prefs.findPreference("pref_notification_sounds")).setChecked(true);
        // Checking the box writes through to the default shared preferences, where the value is
        // read back.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Harness.app()).getBoolean("pref_notification_sounds", false));

        // sync: the progress dialog while the agent syncs, with the signed-in company
        synchronized (BackOffice.Calls) {
            // Calls is cleared under its own lock, the same lock used to read it below, so only
            // calls from this sync are matched.
            BackOffice.Calls.clear();
        }
        // sync starts no activity; it shows a progress dialog instead.
        assertNull(click("sync"));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog closes when the sync ends, which may take up to 30 s.
        assertTrue(Harness.waitFor(() -> !dialog.isShowing(), 30000));
        synchronized (BackOffice.Calls) {
            // The download call must carry the signed-in company, 1.
            assertTrue(BackOffice.Calls.stream().anyMatch(c -> c.optString("Method").equals("MobileSync/DownloadData")
                    && c.optString("CompanyID").equals("1")));
        }

        // copy lat/long: toast, clipboard and a PING event
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.87861);
        fix.setLongitude(-87.64034);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        LocationService.SetCurrentBestLocation(fix);
        assertNull(click("copylatlong"));
        // The toast rounds to three decimals: 41.87861 becomes 41.879 and -87.64034 becomes
        // -87.640. The clipboard below keeps the full values.
        assertEquals("Latitude: 41.879 Longitude: -87.640\nSerial: SN-101", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) Harness.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("41.87861,-87.64034", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ConnectionManager db = new ConnectionManager();
        db.GetConnection();
        // Exactly one Tracker row with EventID 14 must exist: the PING the copy recorded.
        try (Cursor c = db.sqliteDBInstance.rawQuery("SELECT Count(1) FROM Tracker WHERE EventID = ?", new String[] {"14"})) {
            assertTrue(c.moveToFirst() && c.getInt(0) == 1);
        } finally {
            // The connection is closed even when the assertion fails.
            db.CloseConnection();
        }
    }

    @Test
    public void logoutReturnsToLogin() throws Exception {
        // A stored RouteID lets the test check that logout removes it.
        Harness.app().getSharedPreferences("TSOPTDriver", Context.MODE_PRIVATE).edit().putInt("RouteID", 1).commit();
        click("logout");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The menu stays open until the confirmation is accepted.
        assertFalse(menu.isFinishing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted to the main looper before the outcome is
        // checked.
        ShadowLooper.idleMainLooper();

        assertTrue(menu.isFinishing());
        // The Login intent is read from the application's shadow, not the menu's.
        Intent next = Shadows.shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertFalse(Harness.app().getSharedPreferences("TSOPTDriver", Context.MODE_PRIVATE).contains("RouteID"));
        // The registry's UserID reads -1 after logout.
        assertEquals(-1, Registry.GetInstance().GetAttributeAsInt("UserID"));
        // the logout's MobileAction reaches the office with the sync it starts
        assertTrue(Harness.waitFor(() -> BackOffice.Uploads.getOrDefault("MobileActions", java.util.List.of()).stream()
                .anyMatch(r -> r.optInt("ActionID") == 2 && r.optInt("UserID") == 10), 30000));
        // the launcher shows the login form again
        Login login = Robolectric.buildActivity(Login.class, next).setup().get();
        // The login form's sign-in button is shown.
        assertTrue(login.findViewById(R.id.btnSignIn).isShown());
    }

    /** Clicks the menu item with the key; returns the screen it started, if any. */
    private Intent click(String key) throws Exception {
        GridView grid = menu.findViewById(R.id.gridviewMenu);
        // The adapter is a JSONAdapter, so each item is a JSONObject with a key field.
        JSONAdapter adapter = (JSONAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            JSONObject item = adapter.getItem(i);
            if (item.getString("key").equals(key)) {
                grid.performItemClick(null, i, i);
                // Runs the click's posted work before the started intent is read. A null return
                // means the item started nothing.
                ShadowLooper.idleMainLooper();
                return Shadows.shadowOf(menu).getNextStartedActivity();
            }
        }
        // An unknown key fails the test instead of returning null.
        throw new AssertionError("no menu item " + key);
    }
}
