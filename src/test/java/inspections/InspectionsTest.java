/*
 * Robolectric tests that drive the inspections screens the way a signed-in driver would: from the
 * main menu grid into the list, through the new-inspection form, and back. Each test starts a
 * fresh Harness device in setUp and stops it in tearDown. The device reports a camera so the form
 * can be built on a device that has one. The helpers share two fields, list and toNew:
 * openNewInspection fills them, and the first test uses them to hand the form's result back to the
 * list. Outcomes are checked in the local database through brInspections, in what BackOffice
 * recorded as uploads and received files, and by firing the app's alarms by hand.
 */
package inspections;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import backoffice.BackOffice;
import customcontrols.CaptureSignature;
import dataaccess.ConnectionManager;
import main.MainActivity;
import testsupport.Harness;
import tsoinspections.solutions.tracking.tsoinspections.R;

/** Inspections from the main menu: a new inspection with a BAD item, a photo and a signature, the list, the sync. */
@RunWith(RobolectricTestRunner.class)
public class InspectionsTest {
    /**
     * The inspections list built by the last openNewInspection call. Tests hand the form's result
     * back to it and read its rows.
     */
    Inspections list;
    /**
     * The intent the list used to start NewInspection. It is passed back to receiveResult so the
     * list gets the result for the request it made.
     */
    Intent toNew;

    @Before
    public void setUp() throws Exception {
        Harness.startDevice();
        // Turns on the camera feature in the package manager's shadow, before any screen is built.
        Shadows.shadowOf(Harness.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    @After
    public void tearDown() {
        // Stopping the device after each test lets the next test start from a fresh one.
        Harness.stopDevice();
    }

    @Test
    public void driverSavesFailedInspectionWithPhotoAndSignatureAndItIsSynced() throws Exception {
        // driver1's unit has two inspections, so openNewInspection also picks the first one in the
        // chooser.
        NewInspection form = openNewInspection("driver1", "driver123");
        answer(form, "Exterior", true); // group headers answer their whole group
        answer(form, "Interior", true);
        // Mirrors gets the only BAD answer. Later its uploaded detail must carry 2, and the list
        // row title must turn red.
        answer(form, "Mirrors", false);
        takePhoto(form, "Front of the bus");
        sign(form);
        click(form, R.id.btnSave);

        // Saving with every item answered and a signature finishes the form.
        assertTrue(form.isFinishing());
        // Robolectric does not carry results between activities here, so the form's result code
        // and intent are handed to the list by hand, using the request intent saved in toNew.
        Shadows.shadowOf(list).receiveResult(toNew, Shadows.shadowOf(form).getResultCode(), Shadows.shadowOf(form).getResultIntent());
        ListView rows = list.findViewById(R.id.listView);
        assertEquals(1, rows.getAdapter().getCount());
        TextView title = rows.getAdapter().getView(0, null, rows).findViewById(R.id.txtTitle);
        assertEquals("Pre-trip bus inspection", title.getText().toString());
        // The title is expected in red because one item was answered BAD.
        assertEquals(Color.RED, title.getCurrentTextColor());

        // The sync started on RESULT_OK sends the row; the binaries timer then sends the two files.
        assertTrue(Harness.waitFor(() -> BackOffice.Uploads.containsKey("InspectionsUnits")
                && BackOffice.Uploads.getOrDefault("Binaries", Collections.emptyList()).size() == 2, 20000));
        // The first uploaded InspectionsUnits row. Its ItemsDetails field holds the answers as a
        // JSON array encoded in a string, so it is parsed again here.
        JSONObject unit = BackOffice.Uploads.get("InspectionsUnits").get(0);
        JSONArray details = new JSONArray(unit.getString("ItemsDetails"));
        String photoGUID = null;
        // Details of type 2 are photo items, whose val is the picture's GUID. Every other detail
        // is a check whose val is 1 for OK and 2 for BAD.
        for (int i = 0; i < details.length(); i++) {
            JSONObject d = details.getJSONObject(i);
            if (d.getInt("type") == 2)
                photoGUID = d.getString("val");
            else // Mirrors (3) BAD, the rest OK
                assertEquals(d.getInt("id") == 3 ? 2 : 1, d.getInt("val"));
        }
        // The count covers every item of the inspection, photo included. A dropped or repeated
        // answer would change it.
        assertEquals(6, details.length());
        // Copied into an effectively final local so the lambdas below can read it.
        final String photo = photoGUID;
        // The photo's binary record has TypeID 2 and must carry the GUID found in the details.
        assertTrue(BackOffice.Uploads.get("Binaries").stream().anyMatch(b -> b.optString("GUID").equals(photo) && b.optString("TypeID").equals("2")));
        // The signature's binary record has TypeID 1 with Ref1 set to Driver.
        assertTrue(BackOffice.Uploads.get("Binaries").stream().anyMatch(b -> b.optString("Ref1").equals("Driver") && b.optString("TypeID").equals("1")));
        // Each poll fires the binaries timer if one is scheduled, and otherwise a sync. This
        // repeats until both JPEG files have reached the office or 20 s pass.
        assertTrue(Harness.waitFor(() -> {
            if (!fire("SYNCBINARIES_TIMER"))
                fire("SYNC_TIMER"); // one file a pass: the end of the next sync sets the binaries timer again
            return BackOffice.ReceivedFiles.keySet().stream().filter(k -> k.endsWith(".jpg")).count() == 2;
        }, 20000));
        // The picture file is named after the photo GUID and stored under Pictures/.
        assertTrue(BackOffice.ReceivedFiles.keySet().stream().anyMatch(k -> k.endsWith("Pictures/" + photo + ".jpg")));
        // The signature file is found by its Signatures/ path. findFirst().get() fails the test if
        // no such file arrived.
        byte[] signature = BackOffice.ReceivedFiles.entrySet().stream().filter(e -> e.getKey().contains("Signatures/")).findFirst().get().getValue();
        assertTrue(signature[0] == (byte) 0xFF && signature[1] == (byte) 0xD8); // a JPEG

        // The saved inspection opens again for editing, with its answers and its type locked.
        rows.performItemClick(null, 0, 0);
        // Clicking the saved row starts NewInspection again. The started intent builds the edit
        // screen, whose state is then read back.
        NewInspection edit = Robolectric.buildActivity(NewInspection.class, Harness.started(list, NewInspection.class, 5000)).setup().get();
        assertEquals(R.id.rbInspectionBAD, ((RadioGroup) row(edit, "Mirrors").findViewById(R.id.rbGroupValues)).getCheckedRadioButtonId());
        assertEquals(View.VISIBLE, row(edit, "Front of the bus").findViewById(R.id.btnViewPhoto).getVisibility());
        // The inspection-type spinner is disabled when an existing inspection is edited.
        assertFalse(edit.findViewById(R.id.spInspectionTypes).isEnabled());
    }

    @Test
    public void savingWithoutSignatureOrWithAnItemUnansweredSavesNothing() throws Exception {
        // driver2 goes straight to the form, so openNewInspection skips the chooser step for this
        // login.
        NewInspection form = openNewInspection("driver2", "driver456"); // bus 102: one inspection, no chooser
        answer(form, "Exterior", true);
        answer(form, "Interior", true);
        // This first save comes before any signature, so the not-signed message is expected.
        click(form, R.id.btnSave);
        assertEquals(form.getString(R.string.message_new_inspection_not_sign), message());

        // Clearing Mirrors' radio group leaves one item unanswered. The second save, now signed,
        // therefore fails on the all-items check instead.
        answer(form, "Mirrors", -1);
        sign(form);
        click(form, R.id.btnSave);
        assertEquals(form.getString(R.string.message_new_inspection_no_all_itmes_checked), message());
        // Neither failed save finished the form, and no inspection for unit 102 exists across the
        // whole date range.
        assertFalse(form.isFinishing());
        assertEquals(0, new brInspections().GetUnitInspections("2000-01-01 00:00:00", "2100-01-01 00:00:00", 102).size());
    }

    @Test
    public void inspectionWithoutPhotoIsSavedWithEveryCheckRowAndWhereItWasMade() throws Exception {
        // Signs in first so the rows inserted below are in the database before the inspections
        // form reads them.
        MainActivity menu = Harness.signInToMenu("driver2", "driver456");
        // Items the office added: a check of type 0 among Interior's, and a group 10 with its own item.
        ConnectionManager db = new ConnectionManager();
        db.GetConnection();
        // The shared tail of both INSERT statements: CreatedOn, UpdatedOn and the closing
        // parenthesis.
        String dates = ", '2024-01-01 00:00:00', '2024-01-01 00:00:00')";
        db.sqliteDBInstance.execSQL("INSERT INTO InspectionsItemsGroups (ID, Name, CreatedOn, UpdatedOn) VALUES (10, 'Wheelchair lift'" + dates);
        // Lift ramp is item 9 of inspection 1, in the new group 10, with TypeID 1.
        db.sqliteDBInstance.execSQL("INSERT INTO InspectionsItems (ID, InspectionID, Name, UserID, GroupID, TypeID, CreatedOn, UpdatedOn) VALUES (9, 1, 'Lift ramp', 1, 10, 1" + dates);
        // Fire extinguisher is item 10 of inspection 1 with TypeID 0. The test expects it to be
        // answered like any OK/BAD check.
        db.sqliteDBInstance.execSQL("INSERT INTO InspectionsItems (ID, InspectionID, Name, UserID, GroupID, TypeID, CreatedOn, UpdatedOn) VALUES (10, 1, 'Fire extinguisher', 1, 2, 0" + dates);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.87861);
        here.setLongitude(-87.64034);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        // The simulated fix must reach LocationService before the form opens. The wait below polls
        // its currentBestLocation for up to 5 s.
        Shadows.shadowOf((LocationManager) Harness.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        assertTrue(Harness.waitFor(() -> gps.LocationService.currentBestLocation != null, 5000));

        // Reuses the menu already signed in, so the inserted rows are what the form loads.
        NewInspection form = openNewInspection(menu, "driver2");
        answer(form, "Exterior", true);
        // Answering the Exterior header does not touch group 10's row, which stays unchecked (-1).
        assertEquals(-1, ((RadioGroup) row(form, "Lift ramp").findViewById(R.id.rbGroupValues)).getCheckedRadioButtonId());
        answer(form, "Interior", true);
        // Fire extinguisher's BAD answer is the one the loop below checks as val 2.
        answer(form, "Fire extinguisher", false);
        answer(form, "Lift ramp", true);
        sign(form);
        click(form, R.id.btnSave); // no photo taken

        assertTrue(form.isFinishing());
        // The single inspection saved for unit 102 across the whole date range.
        beInspectionUnit saved = new brInspections().GetUnitInspections("2000-01-01 00:00:00", "2100-01-01 00:00:00", 102).get(0);
        // The saved position must match the simulated fix to within 1e-6 degrees, although no
        // photo was taken.
        assertEquals(41.87861, saved.Latitude, 1e-6);
        assertEquals(-87.64034, saved.Longitude, 1e-6);
        JSONArray details = new JSONArray(saved.ItemsDetails);
        // Only item 10, the type-0 check, is inspected. Its BAD answer must be stored as 2, just
        // like a type-1 check.
        for (int i = 0; i < details.length(); i++)
            if (details.getJSONObject(i).getInt("id") == 10)
                assertEquals(2, details.getJSONObject(i).getInt("val"));
        // The count includes the two inserted items, so neither was dropped because of its group
        // or its type.
        assertEquals(8, details.length());
    }

    /** Menu, inspections item, New, and for bus 101 the first of its two inspections in the chooser. */
    NewInspection openNewInspection(String login, String password) throws Exception {
        // Passes the login on so the two-argument overload knows whether the chooser dialog will
        // appear.
        return openNewInspection(Harness.signInToMenu(login, password), login);
    }

    NewInspection openNewInspection(MainActivity menu, String login) throws Exception {
        // The menu grid's id comes from the ptdriver R class, not the inspections one.
        GridView grid = menu.findViewById(tracking.solutions.ptdriver.R.id.gridviewMenu);
        // Grid items are JSONObjects. The one whose key is inspections is clicked at its position.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((JSONObject) grid.getAdapter().getItem(i)).getString("key").equals("inspections"))
                grid.performItemClick(null, i, i);
        // Harness.started gives the intent the menu used to start Inspections, waiting up to 5 s,
        // and that intent builds the list.
        list = Robolectric.buildActivity(Inspections.class, Harness.started(menu, Inspections.class, 5000)).setup().get();
        // A fresh device has no inspections yet, so the empty-list layout is visible.
        assertEquals(View.VISIBLE, list.findViewById(R.id.lyEmptyList).getVisibility());
        click(list, R.id.btnNew);
        // Only driver1's unit offers two inspections, so only that login shows the chooser dialog.
        if (login.equals("driver1")) {
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(2, chooser.getListView().getAdapter().getCount());
            Shadows.shadowOf(chooser).clickOnItem(0);
        }
        // Saved in the field so a test can later return the form's result to the list.
        toNew = Harness.started(list, NewInspection.class, 5000);
        // Either path must lead to the form for the Pre-trip bus inspection, named by the Title
        // extra.
        assertEquals("Pre-trip bus inspection", toNew.getStringExtra("Title"));
        return Robolectric.buildActivity(NewInspection.class, toNew).setup().get();
    }

    /**
     * Rows have either a header label or an item label, so both ids are tried. Only the ListView's
     * current child views are searched; a row not laid out as a child is not found, and the helper
     * throws.
     */
    static View row(NewInspection form, String name) {
        ListView items = form.findViewById(R.id.listView);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView t = items.getChildAt(i).findViewById(R.id.txtInspectionName);
            if (t == null)
                t = items.getChildAt(i).findViewById(R.id.tv_inspectionItem_name);
            if (t != null && t.getText().toString().equals(name))
                return items.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    static void answer(NewInspection form, String name, boolean ok) {
        // Maps a boolean answer to the OK or BAD radio button id.
        answer(form, name, ok ? R.id.rbInspectionOK : R.id.rbInspectionBAD);
    }

    static void answer(NewInspection form, String name, int radio) {
        RadioGroup group = row(form, name).findViewById(R.id.rbGroupValues);
        // -1 clears the group, leaving the item unanswered; any other value is the id of the radio
        // button to check.
        if (radio == -1)
            group.clearCheck();
        else
            group.check(radio);
    }

    /** The camera app: writes a JPEG to the EXTRA_OUTPUT uri (the FileProvider's) and returns RESULT_OK. */
    static void takePhoto(NewInspection form, String name) throws Exception {
        row(form, name).findViewById(R.id.btnTakePhoto).performClick();
        // getNextStartedActivity removes the capture intent from the shadow's queue, so each photo
        // sees its own intent.
        Intent camera = Shadows.shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri must belong to the app's FileProvider authority, whose path starts with
        // /external/.
        assertEquals("tracking.solutions.ptdriver.provider", output.getAuthority());
        // The file the provider's "external" path names (openOutputStream's descriptor needs --add-opens under Java 17).
        File file = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
        // A 640x480 solid blue bitmap compressed at quality 90 writes a real JPEG at the path the
        // camera intent named.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK comes with a null intent, because with EXTRA_OUTPUT the picture is left in the
        // named file.
        Shadows.shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        // The view-photo button shows once the result is taken.
        assertEquals(View.VISIBLE, row(form, name).findViewById(R.id.btnViewPhoto).getVisibility());
    }

    /** Sign opens CaptureSignature; the driver draws a stroke and accepts. */
    static void sign(NewInspection form) throws Exception {
        click(form, R.id.btnSign);
        // Waits up to 5 s for the form to start CaptureSignature, then builds the pad from that
        // intent.
        Intent toSign = Harness.started(form, CaptureSignature.class, 5000);
        CaptureSignature pad = Robolectric.buildActivity(CaptureSignature.class, toSign).setup().get();
        // The drawing surface is the first child of the framework's signature_pad view group.
        View surface = ((ViewGroup) pad.findViewById(tracking.solutions.framework.R.id.signature_pad)).getChildAt(0);
        // One stroke from (10,10) through (120,60) to (200,40) over 100 ms, sharing one down time,
        // gives the pad something drawn before accept.
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 40, 0));
        click(pad, tracking.solutions.framework.R.id.signature_btnAccept);
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(pad).getResultCode());
        // The pad's result intent is handed back to the form by hand, like the other results in
        // this class.
        Shadows.shadowOf(form).receiveResult(toSign, Activity.RESULT_OK, Shadows.shadowOf(pad).getResultIntent());
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String message() {
        // Reads the message of the most recent alert dialog, which holds the form's validation
        // message.
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The app's alarm of the given Type comes due. */
    static boolean fire(String type) {
        // Fires the first scheduled alarm whose PendingIntent carries this Type extra and returns
        // true. It returns false when none is scheduled, which the upload loop uses to fall back
        // to the sync timer.
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) Harness.app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (alarm.operation != null && type.equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getStringExtra("Type"))) {
                alarms.fireAlarm(alarm);
                return true;
            }
        return false;
    }
}
