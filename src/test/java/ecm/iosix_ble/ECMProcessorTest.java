package ecm.iosix_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ecm.ECMService;
import ecm.ReaderStandIn;
import ecm.VehicleInfo;
import ecm.enumReaderType;
import testsupport.Harness;

@RunWith(RobolectricTestRunner.class)
public class ECMProcessorTest {
    private static final String RECORD = "data:1,1FTFW1ET5DFA12345,800,50,12345.6,0,2345.5,0,13.8,0,0,0,0,0,0,1.02\n";
    @Rule
    public final ReaderStandIn reader = new ReaderStandIn();

    /** The ELD: a notifying data characteristic and a writable one. */
    private static BluetoothGattService eld() {
        return ReaderStandIn.gattService("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400003", 16, "6e400002", 8);
    }

    /** A record as the ELD sends it: packets of a sequence byte and 19 characters. */
    private static void send(BluetoothGatt gatt, String record) {
        for (int i = 0; i < record.length(); i += 19) {
            byte[] text = record.substring(i, Math.min(record.length(), i + 19)).getBytes(StandardCharsets.US_ASCII);
            byte[] packet = new byte[text.length + 1];
            packet[0] = (byte) i;
            System.arraycopy(text, 0, packet, 1, text.length);
            ReaderStandIn.notify(gatt, "6e400003", packet);
        }
    }

    @Test
    public void csvRecordFillsVehicleInfo() throws Exception {
        ECMService service = reader.start(enumReaderType.IOSIX_BLE, eld());
        send(reader.connect(service), RECORD);

        VehicleInfo vi = ECMService.currentVehicleInfo;
        assertEquals(1, vi.getIgnitionStatus());
        assertEquals("1FTFW1ET5DFA12345", vi.getVINNumber());
        assertEquals(800, vi.getRpm(), 0);
        assertEquals(50 / 1.609344, vi.getSpeed(), 0.001);
        assertEquals(12345.6 / 1.609344, vi.getOdometer(), 0.001);
        assertEquals(2345.5, vi.getEngineHours(), 0);
        assertEquals(13.8, vi.getBatteryVolts(), 0);
        assertEquals("1.02", vi.getFirmwareVersion());
        assertEquals("1.02", ReaderStandIn.selected().getString("DeviceFirmware"));
        assertTrue(Harness.waitFor(() -> reader.broadcasts.stream().anyMatch(b -> b.startsWith("tso.ecm.vehicledata"))
                && reader.broadcasts.contains("tso.ecm.ignition true"), 5000));
    }

    /** The update goes through the ELD SDK (scan, connect, a record, the newer firmware 103 > 1.02); the app reports it done and stops. */
    @Test
    public void firmwareUpdateThroughTheEldSdk() throws Exception {
        byte[] image = new byte[50];
        File folder = new File(Harness.app().getFilesDir(), "eldfirmware");
        folder.mkdirs();
        Files.write(new File(folder, "103.bin").toPath(), image);
        ECMService service = reader.start(enumReaderType.IOSIX_BLE, eld());
        send(reader.connect(service), RECORD);

        int opened = shadowOf(reader.device).getBluetoothGatts().size();
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(reader.device, null, -60, 0));
        service.readerInfo.ECMProcessor.updateFirmware();
        assertTrue(Harness.waitFor(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 30000));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        BluetoothGatt eldGatt = reader.connect(opened + 1);
        send(eldGatt, RECORD);

        assertTrue(reader.broadcasts.toString(), Harness.waitFor(() -> reader.broadcasts.contains("tso.ecm.updateevents Update completed"), 30000));
        assertEquals(ECMService.enumServiceStatus.STOPPED, service.SERVICESTATUS);
    }
}
