/*
 * Tests the ECM trouble-code report from reading to display. A GenX reader replies with two J1939
 * codes, which a sync uploads. The user then picks a date range and opens DTCViewer, whose queries
 * are held by a replacement AsyncTask executor and run in an order the test chooses. The test
 * checks that the request carries the picked range and that the rows are rendered. A query that
 * ends after a newer period was chosen must not overwrite the list. An empty answer must show only
 * the empty panel.
 */
package ecm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backoffice.BackOffice;
import synchronization.SyncAgent;
import testsupport.Harness;
import tracking.solutions.ptdriver.R;

@RunWith(RobolectricTestRunner.class)
public class DTCReportTest {
    @Rule
    public final ReaderStandIn reader = new ReaderStandIn();

    /** Picks a day in the picker the field opens, as the user does. */
    private static void pick(EditText field, DateTime day) {
        // Clicking the field opens the date dialog; idling the looper lets it show before it is
        // looked up.
        field.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        DatePicker picker = find(dialog.getWindow().getDecorView(), DatePicker.class);
        // Joda months are 1 to 12 and DatePicker months 0 to 11, so March (3) is passed as 2.
        picker.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        // The final idle lets the dialog's listener write the date into the field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first search that returns the first matching view, or null when none matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void aDateRangeOpensTheReportOfTheUploadedCodes() throws Exception {
        Intent intent = ReaderStandIn.openFromSettings(DTCDateSelector.class);
        ECMService service = ReaderStandIn.start(enumReaderType.GENX6, "00:11:22:AA:BB:CC", "GenX cab 12");
        android.bluetooth.BluetoothGatt gatt = ReaderStandIn.connectGenX(service);
        // SPN 100 FMI 1 seen 3 times, SPN 110 FMI 3 once
        ReaderStandIn.genXReply(gatt, "J1939DTC\r\n0 0 100 0 1 3\r\n0 0 110 0 3 1\r\n");
        // The sync sends the two decoded codes; the wait's result is ignored, so a failed upload
        // shows up in later assertions.
        SyncAgent.GetInstance().SyncNowInThread();
        Harness.waitFor(() -> BackOffice.Uploads.getOrDefault("DTCHistory", new ArrayList<>()).size() == 2, 20000);

        DTCDateSelector selector = Robolectric.buildActivity(DTCDateSelector.class, intent).setup().get();
        DateTime today = new DateTime();
        // Range from two days ago to tomorrow, so codes read today fall inside it.
        pick(selector.findViewById(R.id.et_export_from), today.minusDays(2));
        pick(selector.findViewById(R.id.et_export_to), today.plusDays(1));
        selector.findViewById(R.id.btnShowDTC).performClick();
        Intent report = Harness.started(selector, DTCViewer.class, 5000);
        List<Runnable> queries = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Background work is only queued, so setup queues the first query and each select queues
        // another without running it.
        ShadowPausedAsyncTask.overrideExecutor(queries::add); // each query waits until the test runs it
        DTCViewer viewer = Robolectric.buildActivity(DTCViewer.class, report).setup().get();
        ListView list = viewer.findViewById(R.id.lstDTC);
        Spinner period = viewer.findViewById(R.id.spnLastDays);
        // The driver picks another period while the first query still runs; the new one answers first
        select(period, 1);
        int last = queries.size() - 1;
        run(queries.get(last));
        // Only the newest query has run, and the list already shows both codes.
        assertEquals(2, list.getAdapter().getCount());

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.lblProtocol)).getText() + " " + ((TextView) row.findViewById(R.id.lblSPNCodeValue)).getText()
                    + "/" + ((TextView) row.findViewById(R.id.lblFMICodeValue)).getText() + " " + ((TextView) row.findViewById(R.id.lblDTCDescription)).getText()
                    + " " + ((TextView) row.findViewById(R.id.lblDTCExtra)).getText());
        }
        assertEquals("[J1939 100/1 Engine oil pressure below normal 3, J1939 110/3 Coolant temperature sensor voltage above normal 1]", rows.toString());
        JSONObject call = null;
        // The loop keeps the last GetModuleInfo call, the one the latest query made.
        for (JSONObject c : new ArrayList<>(BackOffice.Calls))
            if (c.getString("Method").endsWith("GetModuleInfo")) call = c;
        assertNotNull(call);
        // From and To must be the picked days formatted as yyyyMMdd.
        assertEquals(today.minusDays(2).toString("yyyyMMdd") + "-" + today.plusDays(1).toString("yyyyMMdd"), call.getString("From") + "-" + call.getString("To"));
        assertEquals("2 " + viewer.getString(R.string.ecm_dtc_count), ((TextView) viewer.findViewById(R.id.lblDTCCount)).getText().toString());

        // The office clears the codes. The first query ends late: the list keeps the chosen period's answer
        for (JSONObject row : BackOffice.Uploads.get("DTCHistory"))
            row.put("IsDeleted", 1);
        // The older queries now finish against the cleared data; the unchanged count and rows
        // prove their answers were dropped.
        for (int i = 0; i < last; i++)
            run(queries.get(i));
        assertEquals("2 " + viewer.getString(R.string.ecm_dtc_count), ((TextView) viewer.findViewById(R.id.lblDTCCount)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        // The next period finds none: the empty panel alone, no rows left behind
        select(period, 2);
        run(queries.get(queries.size() - 1));
        assertEquals("0 " + viewer.getString(R.string.ecm_dtc_count), ((TextView) viewer.findViewById(R.id.lblDTCCount)).getText().toString());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.lyEmpty).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, list.getAdapter().getCount());
    }

    private static void select(Spinner period, int position) {
        // Idling one second of looper time lets the selection callback run and queue its query.
        period.setSelection(position);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** The held query runs on its own thread; its answer then reaches the screen. */
    private static void run(Runnable query) throws InterruptedException {
        // The query runs on its own thread, as the executor would; join waits for it, and idling
        // the main looper then delivers its answer to the screen.
        Thread t = new Thread(query);
        t.start();
        t.join();
        ShadowLooper.idleMainLooper();
    }
}
