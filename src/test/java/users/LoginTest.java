/*
 * Runs the launcher Login activity against the local BackOffice server. It covers the first screen
 * and its side effects, password login with the initial sync, reopening with a stored session,
 * logout and re-login with saved credentials, an NFC badge login, unit provisioning and refused
 * logins. Each next activity is built with Robolectric from the intent the previous one started,
 * found with Harness.started, and the services the app started are run after each build. Server
 * effects are checked by scanning BackOffice.Calls, and toasts are read from the app's own toast
 * layout.
 */
package users;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import backoffice.BackOffice;
import general.Registry;
import main.MainActivity;
import provisioning.ProvisioningActivity;
import testsupport.Harness;
import tracking.solutions.ptdriver.R;

/** The start, the login by password, badge and provisioning, as Android runs the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() throws Exception {
        Harness.startDevice();
    }

    @After
    public void tearDown() {
        Harness.stopDevice();
    }

    @Test
    public void startShowsLoginForm() throws Exception {
        Context ctx = Harness.app();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        String name = ctx.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        // asSubclass throws ClassCastException unless the resolved launcher is Login or a
        // subclass; setClassName changes main itself.
        Login login = (Login) Robolectric.buildActivity(Class.forName(name).asSubclass(Login.class), main.setClassName(ctx, name)).setup().get();
        Harness.runStartedServices();

        assertTrue(login.findViewById(R.id.tbxLogin).isShown());
        // The key is present only because runStartedServices created the SyncAgent the launch
        // asked for.
        assertTrue(Harness.services.containsKey(synchronization.SyncAgent.class));
        // InitializeApp asks for the battery exemption on the activity it is given
        Intent asked = Shadows.shadowOf(login).getNextStartedActivityForResult().intent;
        // If no activity was started for a result, the returned value is null and this line fails
        // with a NullPointerException.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        // the channel the push notifications post to
        assertNotNull(((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("1"));
    }

    @Test
    public void firstLoginSyncsThenTheSavedLoginSignsInAfterLogout() throws Exception {
        Login login = startLogin();
        ((EditText) login.findViewById(R.id.tbxLogin)).setText("driver1");
        ((EditText) login.findViewById(R.id.tbxPassword)).setText("driver123");
        // performClick goes through the button's listener, unlike Harness.signIn, which calls
        // btnSignIn_OnClick directly.
        login.findViewById(R.id.btnSignIn).performClick();
        MainActivity menu = openMenu(login);

        String syncing = login.getString(R.string.downloading_initial_info);
        // The match uses startsWith, so the dialog message may carry more text after the
        // downloading prefix.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
                && ((ShadowAlertDialog) Shadow.extract(d)).getMessage().toString().startsWith(syncing)));
        assertTrue(called("MobileSync/AuthenticateRemotely", "Login", "driver1"));
        assertTrue(called("MobileSync/DownloadData", "EntityName", "Users"));
        assertFalse(called("MobileSync/DownloadData", "CompanyID", "-1")); // the first sync runs before LoggedIn
        // The company id from the sign-in is stored in the Registry as 1.
        assertEquals(1, Registry.GetInstance().GetAttributeAsInt("CompanyID"));
        // with the session stored, the launcher goes straight to the menu
        Login again = startLogin();
        // started only scans the intents this new Login launched, so a match here comes from the
        // stored session alone.
        assertNotNull(Harness.started(again, MainActivity.class, 1000));
        // Login finishes itself after handing over to the menu.
        assertTrue(again.isFinishing());
        logout(menu);

        login = startLogin();
        ((EditText) login.findViewById(R.id.tbxLogin)).setText("driver2");
        ((EditText) login.findViewById(R.id.tbxPassword)).setText("driver456");
        ((CheckBox) login.findViewById(R.id.chkSave)).setChecked(true);
        // driver2 signs in with Save checked, so its credentials should be offered at the next
        // start.
        logout(signInAfterLogout(login));

        login = startLogin();
        // Work posted during setup runs here, before the form is read.
        ShadowLooper.idleMainLooper();
        // the saved credentials fill the form; the spinner offers the logins on the device, the saved one selected
        Spinner logins = login.findViewById(R.id.spLogins);
        // Item 0 is driver1, the first login on the device; the selection is driver2, the saved
        // one.
        assertEquals("driver1", logins.getAdapter().getItem(0));
        assertEquals("driver2", logins.getSelectedItem());
        assertEquals("driver2", ((EditText) login.findViewById(R.id.tbxLogin)).getText().toString());
        signInAfterLogout(login);
        // UserID 11 shows that the saved login, not driver1, is the one that signed in.
        assertEquals(11, Registry.GetInstance().GetAttributeAsInt("UserID"));
    }

    /** The logout took the device's unit: the first try is refused (-909) and sends the user online, the office validates the next. */
    private static MainActivity signInAfterLogout(Login login) throws Exception {
        // The first click must end with the unit_info_error toast; only then is the second click
        // expected to reach the menu.
        login.findViewById(R.id.btnSignIn).performClick();
        assertTrue(Harness.waitFor(() -> login.getString(R.string.unit_info_error).equals(toast()), 20000));
        login.findViewById(R.id.btnSignIn).performClick();
        return openMenu(login);
    }

    @Test
    public void nfcBadgeLogsIn() throws Exception {
        // NFC is reported as both a feature and present hardware, so Login can get an adapter and
        // register for foreground dispatch.
        Shadows.shadowOf(Harness.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        logout(Harness.signInToMenu("driver1", "driver123")); // the device now has the company's users
        ProvisioningActivity prov = provisioning(); // and the installer links it to a unit again
        // Item 1 is the unit the office accepts, as provisioningLoginLinksDeviceToUnit shows.
        Shadows.shadowOf((ListView) prov.findViewById(R.id.provisioning_lvUnits)).performItemClick(1);
        assertTrue(Harness.waitFor(prov::isFinishing, 20000));
        ActivityController<Login> c = Robolectric.buildActivity(Login.class).setup();
        Login login = c.get();
        Tag tag = Tag.createMockTag(new byte[] {0x04, (byte) 0xE5, (byte) 0xF6, 0x07, 0x18}, new int[] {1}, new Bundle[] {new Bundle()}, 0L);
        // foreground dispatch: the tag comes back to the activity through the intent it registered
        Intent dispatch = Shadows.shadowOf(Shadows.shadowOf(NfcAdapter.getDefaultAdapter(login)).getIntent()).getSavedIntent();
        // newIntent delivers the tag as onNewIntent would, using the saved dispatch intent with
        // the tag action and the tag extra added.
        c.newIntent(new Intent(dispatch).setAction(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        openMenu(login);
        assertEquals(11, Registry.GetInstance().GetAttributeAsInt("UserID"));
    }

    @Test
    public void provisioningLoginLinksDeviceToUnit() throws Exception {
        ProvisioningActivity prov = provisioning();
        ListView units = prov.findViewById(R.id.provisioning_lvUnits);
        ((JSONObject) units.getAdapter().getItem(0)).put("UnitID", 999); // a unit the office no longer has
        Shadows.shadowOf(units).performItemClick(0);
        assertTrue(Harness.waitFor(() -> "Unknown unit".equals(toast()), 20000));
        // After the refusal, the device is still linked to no unit.
        assertEquals(-1, Registry.GetInstance().GetUnitID());
        Shadows.shadowOf(units).performItemClick(1);
        assertTrue(Harness.waitFor(prov::isFinishing, 20000));
        // Item 1 links unit 102; the device id is the one Harness.startDevice stored.
        assertEquals(102, Registry.GetInstance().GetUnitID());
        assertEquals("TESTDEVICE01", Registry.GetInstance().GetDeviceID());
        assertTrue(called("ProvisioningController/LinkUnit", "UnitID", "102"));
    }

    /** The installer's sign-in opens the provisioning screen, which lists the office's units. */
    private static ProvisioningActivity provisioning() throws Exception {
        Login login = Harness.signIn("prov:installer", "install123");
        Intent next = Harness.started(login, ProvisioningActivity.class, 20000);
        assertNotNull(next);
        ProvisioningActivity prov = Robolectric.buildActivity(ProvisioningActivity.class, next).setup().get();
        ListView units = prov.findViewById(R.id.provisioning_lvUnits);
        // Exactly two units are required, because callers click items 0 and 1.
        assertTrue(Harness.waitFor(() -> units.getAdapter().getCount() == 2, 20000));
        return prov;
    }

    @Test
    public void loginRefusedWithReason() throws Exception {
        Login login = Harness.signIn("driver1", "");
        assertTrue(Harness.waitFor(() -> "The login and password are required".equals(toast()), 20000));
        login = Harness.signIn("driver1", "wrong");
        assertTrue(Harness.waitFor(() -> "Invalid login or password".equals(toast()), 20000));
        // The refusal toast has already appeared, so a short wait is enough to confirm that no
        // menu intent follows.
        assertNull(Harness.started(login, MainActivity.class, 100));
        // no account is built into the app: a former test pair is checked as any other
        ShadowToast.reset();
        login = Harness.signIn("testuser", "testuser1234");
        assertTrue(Harness.waitFor(() -> "Invalid login or password".equals(toast()), 20000));
        assertNull(Harness.started(login, MainActivity.class, 100));
    }

    private static Login startLogin() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Services the launcher started are created and run before the caller uses the activity.
        Harness.runStartedServices();
        return login;
    }

    private static MainActivity openMenu(Login login) throws Exception {
        // The longer timeout leaves room for the initial sync that runs before the menu opens.
        Intent next = Harness.started(login, MainActivity.class, 30000);
        assertNotNull("menu not opened", next);
        MainActivity menu = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Harness.runStartedServices();
        return menu;
    }

    /** The menu's logout, confirmed. */
    static void logout(MainActivity menu) {
        // Finishing the menu is what raises the logout confirmation here; the positive button
        // confirms it.
        menu.finish();
        // The looper is idled so the dialog is shown before it is read as the latest dialog.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean called(String method, String param, String value) {
        // The scan runs while holding BackOffice.Calls' monitor, so it does not overlap any other
        // code that locks the list.
        synchronized (BackOffice.Calls) {
            // optString returns an empty string for a missing key, so a call without the parameter
            // never matches a non-empty value.
            return BackOffice.Calls.stream().anyMatch(c -> c.optString("Method").equals(method) && value.equals(c.optString(param)));
        }
    }

    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown; otherwise it reads the text from
        // R.id.toast_text in the toast's custom view.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_text)).getText().toString();
    }
}
