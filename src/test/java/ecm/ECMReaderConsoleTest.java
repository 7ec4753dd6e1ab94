package ecm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ecm.genx6.ECMProcessor;
import testsupport.Harness;
import tracking.solutions.ptdriver.R;

@RunWith(RobolectricTestRunner.class)
public class ECMReaderConsoleTest {
    @Before
    public void setUp() throws Exception {
        Harness.startDevice();
    }

    @After
    public void tearDown() {
        Harness.stopDevice();
    }

    @Test
    public void consoleShowsTheReadersDataAsItArrives() throws Exception {
        long t0 = System.currentTimeMillis();
        android.content.Intent intent = Readers.openFromSettings(ECMReaderConsole.class);
        System.out.println("T opened " + (System.currentTimeMillis() - t0));
        ECMService service = Readers.start(enumReaderType.GENX6, "00:11:22:AA:BB:CC", "GenX cab 12");
        ECMReaderConsole console = Robolectric.buildActivity(ECMReaderConsole.class, intent).setup().get();
        System.out.println("T console " + (System.currentTimeMillis() - t0));
        TextView name = console.findViewById(R.id.lblECMReaderName);
        ListView lines = console.findViewById(R.id.lvwECMData);
        assertEquals("GenX cab 12", name.getText().toString());

        ((CheckBox) console.findViewById(R.id.chkTrace)).setChecked(true);
        ((CheckBox) console.findViewById(R.id.chkDebug)).setChecked(true);
        BluetoothGatt gatt = Readers.connectBle(service,
                Readers.service(ECMProcessor.RX_SERVICE_GENX2_UUID, ECMProcessor.TX_CHAR_GENX2_UUID, ECMProcessor.RX_CHAR_GENX2_UUID),
                Readers.service(ECMProcessor.RX_SERVICE_EVT_GENX_UUID, ECMProcessor.TX_CHAR_HOS_GENERAL_GENX_UUID,
                        ECMProcessor.TX_CHAR_HOS_ECM_GENX_UUID, ECMProcessor.TX_CHAR_HOS_GPS_GENX_UUID, ECMProcessor.TX_CHAR_HOS_VIN_GENX_UUID));
        Harness.waitFor(() -> false, 300);
        assertEquals(Color.GREEN, name.getCurrentTextColor());

        Readers.notify(gatt, ECMProcessor.RX_SERVICE_EVT_GENX_UUID, ECMProcessor.TX_CHAR_HOS_ECM_GENX_UUID,
                new byte[] {88, 0x4E, 0x61, (byte) 0xBC, 0, 0, 0, 0, 0, 0, 0x40, 0x1F, 0, 0, 0, 0});
        Harness.waitFor(() -> false, 300);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < lines.getAdapter().getCount(); i++)
            shown.append(lines.getAdapter().getItem(i)).append('\n');
        System.out.println(shown);
        System.out.println("T end " + (System.currentTimeMillis() - t0));
        assertTrue(shown.toString(), shown.toString().contains("data[0] = 88"));
    }
}
