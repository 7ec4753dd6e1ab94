/*
 * Exercises ECMService with a GenX6 on BLE, using ReaderStandIn for the GATT link and alarms and
 * BackOffice to record what the office receives. Each test starts from a running service. The
 * first test checks connecting, command polling, the reported drop and two reconnect delays; the
 * second turns debug logging on by an office command and follows the two log files to the office.
 */
package ecm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backoffice.BackOffice;
import synchronization.SyncAgent;
import testsupport.Harness;

/** The service's own jobs, with a GenX6 on BLE as the reader. */
@RunWith(RobolectricTestRunner.class)
public class ECMServiceTest {
    @Rule
    public final ReaderStandIn reader = new ReaderStandIn();
    private ECMService service;

    @Before
    public void setUp() throws Exception {
        // These services are added to every GATT connection the rule reports connected, so the
        // service can discover them.
        service = reader.start(enumReaderType.GENX6, ecm.genx6.ECMProcessorTest.gatt());
    }

    /** The GPS event codes the office has received (178 reader connected, 179 disconnected). */
    private static boolean officeGot(String eventCode, int times) {
        synchronized (BackOffice.Datagrams) {
            // The event code is the fourth comma-separated field, and the list is locked while it
            // is read. Exactly times matches are required, so a repeated report fails.
            return BackOffice.Datagrams.stream().filter(d -> d.split(",")[3].equals(eventCode)).count() == times;
        }
    }

    private static boolean officeHas(String text) {
        return BackOffice.ReceivedFiles.values().stream().anyMatch(f -> new String(f, StandardCharsets.UTF_8).contains(text));
    }

    /** The link ends with this status; the delay of the reconnect alarm the app sets. */
    private static long dropAndReconnectDelay(BluetoothGatt gatt, int status) {
        // Taking the time before the drop means the result also includes the time the app takes to
        // set the alarm.
        long dropped = System.currentTimeMillis();
        ReaderStandIn.disconnect(gatt, status);
        return ReaderStandIn.alarm("ECM_COMM_RECONNECT").getTriggerAtMs() - dropped;
    }

    @Test
    public void connectsPollsReportsTheDropAndReconnectsWithBackOff() throws Exception {
        BluetoothGatt gatt = reader.connect(service);
        assertEquals(VehicleInfo.enumConnectivityStatus.UP, ECMService.currentVehicleInfo.getConnectivityStatus());
        assertTrue(Harness.waitFor(() -> reader.broadcasts.contains("tso.ecm.connectivityevent true"), 20000));
        // Commands are text ending in a carriage return; after STATE HARDWARE, firing the command
        // alarm makes the service write the next one.
        assertTrue(Harness.waitFor(() -> ReaderStandIn.written(gatt).endsWith("STATE HARDWARE\r"), 30000));
        ReaderStandIn.fire("ECM_PROTOCOL_WRITECOMMAND");
        assertTrue(Harness.waitFor(() -> ReaderStandIn.written(gatt).endsWith(" STATE\r"), 30000));

        long delay = dropAndReconnectDelay(gatt, 0);
        // After a clean drop (status 0) the alarm is about 2 s out; after the failed attempt below
        // (status 133) it is about 5 s.
        assertTrue(delay + " ms", delay >= 2000 && delay < 3000);
        assertEquals(VehicleInfo.enumConnectivityStatus.DOWN, ECMService.currentVehicleInfo.getConnectivityStatus());
        assertTrue(Harness.waitFor(() -> reader.broadcasts.contains("tso.ecm.connectivityevent false") && officeGot("179", 1), 30000));
        ReaderStandIn.fire("ECM_COMM_RECONNECT");
        // A new GATT object shows that the service has tried again.
        assertTrue(Harness.waitFor(() -> service.bluetoothGatt != gatt, 30000));
        BluetoothGatt failed = service.bluetoothGatt;
        delay = dropAndReconnectDelay(failed, 133); // the reader is not in range yet
        assertTrue(delay + " ms", delay >= 5000 && delay < 6000);
        ReaderStandIn.fire("ECM_COMM_RECONNECT");
        assertTrue(Harness.waitFor(() -> service.bluetoothGatt != failed, 30000));
        BluetoothGatt again = reader.connect(service);

        assertNotSame(gatt, again);
        assertEquals(VehicleInfo.enumConnectivityStatus.UP, ECMService.currentVehicleInfo.getConnectivityStatus());
        // Exactly one 178 (connected) is expected across both connections.
        assertTrue(Harness.waitFor(() -> officeGot("178", 1) && ReaderStandIn.written(again).endsWith("\r"), 30000));
    }

    @Test
    public void debugLogsGoToTheOfficeAsBinaries() throws Exception {
        BluetoothGatt gatt = reader.connect(service);
        BackOffice.QueueCommand("*", 17, "1"); // START_DEBUG_ECM_READER for one minute
        SyncAgent.GetInstance().SyncNowInThread();
        // The preference turning on shows that the sync delivered the command.
        assertTrue(Harness.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(Harness.app()).getBoolean("pref_enableEcmLog", false), 30000));
        // The 17 VIN bytes fit in one 20-byte packet; the data bytes begin with the same four as
        // in the console test, hence the 76712.486 in the formatted row.
        ReaderStandIn.notify(gatt, "569a4003", "1FTFW1ET5DFA12345".getBytes(StandardCharsets.US_ASCII));
        ReaderStandIn.notify(gatt, "569a4001", new byte[] {88, 78, 97, (byte) 188, 0, 0, 0, 0, 0, 0, (byte) 220, 5, 0, 0, 0, 0});
        assertTrue(ReaderStandIn.alarm("ECM_LOG_DEBUG").getTriggerAtMs() - System.currentTimeMillis() <= 60000);

        ReaderStandIn.fire("ECM_LOG_DEBUG");
        // Firing the alarm ends logging: the two logs become Binaries rows with Entity 38.
        assertTrue(Harness.waitFor(() -> ReaderStandIn.count("SELECT COUNT(*) FROM Binaries WHERE Entity = 38") == 2, 30000));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Harness.app()).getBoolean("pref_enableEcmLog", true));
        List<JSONObject> binaries = ReaderStandIn.rows("SELECT Ref1 FROM Binaries WHERE Entity = 38 ORDER BY Ref1");
        // The names share a prefix, so ordering by Ref1 puts the formatted CSV before the raw text
        // file.
        assertTrue(binaries.get(0).getString("Ref1").endsWith("_ECMService_formatted.csv"));
        assertTrue(binaries.get(1).getString("Ref1").endsWith("_ECMService_raw.txt"));
        long end = System.currentTimeMillis() + 90000;
        while (!(officeHas("onCharacteristicChanged - VIN - 1FTFW1ET5DFA12345") && officeHas("\n1FTFW1ET5DFA12345,76712.486"))) {
            assertTrue("logs not received", System.currentTimeMillis() < end);
            // A pending binaries upload is fired; otherwise a general sync starts the next pass.
            if (ReaderStandIn.alarm("SYNCBINARIES_TIMER") != null)
                ReaderStandIn.fire("SYNCBINARIES_TIMER");
            else
                ReaderStandIn.fire("SYNC_TIMER"); // one binary a pass; the end of the next sync starts the next pass
            Harness.waitFor(() -> false, 2000);
        }
    }
}
