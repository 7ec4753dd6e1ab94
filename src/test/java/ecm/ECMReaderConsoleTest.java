/*
 * Drives the ECM reader console screen in Robolectric and checks which log lines its list shows.
 * The first test opens the screen from Settings with a GenX6 selected, then reports a GATT
 * connection and one data notification. The second sends log broadcasts straight to the screen and
 * toggles its switches. Both read the list through shown, so they compare message text only.
 */
package ecm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import ecm.genx6.ECMProcessor;
import testsupport.Harness;
import tracking.solutions.ptdriver.R;

@RunWith(RobolectricTestRunner.class)
public class ECMReaderConsoleTest {
    @Rule
    public final ReaderStandIn reader = new ReaderStandIn();

    @Test
    public void consoleShowsTheReadersDataAsItArrives() throws Exception {
        android.content.Intent intent = ReaderStandIn.openFromSettings(ECMReaderConsole.class);
        ECMService service = ReaderStandIn.start(enumReaderType.GENX6, "00:11:22:AA:BB:CC", "GenX cab 12");
        ECMReaderConsole console = Robolectric.buildActivity(ECMReaderConsole.class, intent).setup().get();
        TextView name = console.findViewById(R.id.lblECMReaderName);
        ListView lines = console.findViewById(R.id.lvwECMData);
        assertEquals("GenX cab 12", name.getText().toString());

        // Turns Debug on so the notification below also lists its raw per-byte line.
        console.findViewById(R.id.chkDebug).performClick();
        BluetoothGatt gatt = ReaderStandIn.connectGenX(service);
        // The condition never holds, so this is a plain 300 ms pause.
        Harness.waitFor(() -> false, 300);
        assertEquals(Color.GREEN, name.getCurrentTextColor());
        // Status 0 is GATT_SUCCESS and newState 2 is STATE_CONNECTED, the values connectGenX
        // reports.
        assertTrue(shown(lines), shown(lines).contains("Connected: status=0 newState=2\n"));

        // 88 km/h, odometer 12345678 x 10 m
        ReaderStandIn.notify(gatt, ECMProcessor.RX_SERVICE_EVT_GENX_UUID, ECMProcessor.TX_CHAR_HOS_ECM_GENX_UUID,
                new byte[] {88, 0x4E, 0x61, (byte) 0xBC, 0, 0, 0, 0, 0, 0, 0x40, 0x1F, 0, 0, 0, 0});
        Harness.waitFor(() -> false, 300);
        String[] last = shown(lines).split("\n");
        // The notification adds two lines, formatted then raw; the expected figures are 123456.78
        // km and 88 km/h divided by 1.609344, that is, in miles.
        assertTrue(last[last.length - 2], last[last.length - 2].contains(",76712.48") && last[last.length - 2].contains(",54.68"));
        // The raw line prints each byte in decimal, so 0x4E appears as 78.
        assertTrue(last[last.length - 1], last[last.length - 1].contains("data[0] = 88 ** data[1] = 78 "));
    }

    /** The console's lines, without their time stamps, one per line. */
    private static String shown(ListView lines) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < lines.getAdapter().getCount(); i++)
            shown.append(lines.getAdapter().getItem(i).toString().split(" ", 3)[2]).append('\n');
        return shown.toString();
    }

    private static void log(enumECMLogType type, String data) {
        // Idling the main looper delivers the broadcast to the console before the caller asserts.
        Harness.app().sendBroadcast(new android.content.Intent(ECMService.BROADCAST_ACTION_VEHICLEDATA).putExtra("data", data).putExtra("type", type.logID));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void switchesChooseWhichLinesStayAndTheMenuClearsThem() throws Exception {
        ECMReaderConsole console = Robolectric.buildActivity(ECMReaderConsole.class).setup().get();
        ListView lines = console.findViewById(R.id.lvwECMData);
        log(enumECMLogType.RAW_DATA, "raw 1"); // Debug is off
        log(enumECMLogType.FORMATTED_DATA, "row 1");
        log(enumECMLogType.CONNECTION_DATA, "Connected");
        log(enumECMLogType.UNDEFINED, "not a line");
        // With the default switches, formatted and connection lines are kept, raw lines are not,
        // and an UNDEFINED line never appears.
        assertEquals("row 1\nConnected\n", shown(lines));
        console.findViewById(R.id.chkDebug).performClick();
        console.findViewById(R.id.chkFinal).performClick();
        log(enumECMLogType.RAW_DATA, "raw 2");
        log(enumECMLogType.FORMATTED_DATA, "row 2");
        // After both clicks, raw lines are kept and formatted ones are not; lines already listed
        // stay.
        assertEquals("row 1\nConnected\nraw 2\n", shown(lines));
        console.findViewById(R.id.chkTrace).performClick(); // only the last line stays
        log(enumECMLogType.CONNECTION_DATA, "Disconnected");
        assertEquals("Disconnected\n", shown(lines));
        // The first options-menu item empties the list.
        console.onOptionsItemSelected(Shadows.shadowOf(console).getOptionsMenu().getItem(0));
        assertEquals("", shown(lines));
    }
}
