package ecm.iosix_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import ecm.ECMService;
import ecm.ReaderStandIn;
import ecm.VehicleInfo;
import ecm.enumReaderType;
import testsupport.Harness;
import tracking.solutions.ptdriver.R;

@RunWith(RobolectricTestRunner.class)
public class ECMProcessorTest {
    /**
     * The CSV fields give, in order: ignition, VIN, rpm, speed in km/h, odometer in km, engine
     * hours, battery volts, and finally the firmware. The line ends with a newline.
     */
    private static final String RECORD = "data:1,1FTFW1ET5DFA12345,800,50,12345.6,0,2345.5,0,13.8,0,0,0,0,0,0,1.02\n";
    @Rule
    public final ReaderStandIn reader = new ReaderStandIn();

    /** The ELD: a notifying data characteristic and a writable one. */
    private static BluetoothGattService eld() {
        // Property 16 is notify, for the data characteristic, and 8 is write.
        return ReaderStandIn.gattService("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400003", 16, "6e400002", 8);
    }

    /** A record as the ELD sends it: packets of a sequence byte and 19 characters. */
    private static void send(BluetoothGatt gatt, String record) {
        // RECORD is 73 characters long, so it goes out as 4 packets. Their sequence bytes are 0,
        // 19, 38 and 57, the offset of each packet's first character.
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
        // A whole record must be sent before any field is checked.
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
        // The image name gives its version: 103 is newer than the 1.02 the record reports.
        ECMService service = update("103.bin");

        assertTrue(reader.broadcasts.toString(), Harness.waitFor(() -> reader.broadcasts.contains("tso.ecm.updateevents Update completed"), 30000));
        assertEquals(ECMService.enumServiceStatus.STOPPED, service.SERVICESTATUS);
    }

    /** The newest image is the one the ELD runs (102 = 1.02): the driver is told, the ELD let go and the ECM service connects again. */
    @Test
    public void firmwareAlreadyCurrentStartsTheServiceAgain() throws Exception {
        ECMService service = update("102.bin");

        String told = "tso.ecm.updateevents " + Harness.app().getString(R.string.ecm_update_already_updated);
        assertTrue(reader.broadcasts.toString(), Harness.waitFor(() -> reader.broadcasts.contains(told), 30000));
        // More GATT connections than the SDK's own shows that the service connected to the ELD
        // again.
        assertTrue(Harness.waitFor(() -> service.SERVICESTATUS == ECMService.enumServiceStatus.STARTED
                && shadowOf(reader.device).getBluetoothGatts().size() > opened + 1, 30000)); // after the ELD's
    }

    /** GATT connections opened before the ELD SDK's. */
    private int opened;

    /** The reader with this firmware image offered; the update asked for, the ELD SDK scans, connects and gets a record. */
    private ECMService update(String image) throws Exception {
        // The SDK keeps a static manager, which is cleared so each test starts with a fresh one.
        ReflectionHelpers.setStaticField(com.iosix.eldblelib.EldManager.class, "instance", null); // the SDK's manager of an earlier test
        File folder = new File(Harness.app().getFilesDir(), "eldfirmware");
        folder.mkdirs();
        // Only the file name is compared against the firmware, so the content is 50 filler bytes.
        Files.write(new File(folder, image).toPath(), new byte[50]);
        ECMService service = reader.start(enumReaderType.IOSIX_BLE, eld());
        send(reader.connect(service), RECORD);

        // The SDK's connection will be the next GATT opened, at index opened + 1.
        opened = shadowOf(reader.device).getBluetoothGatts().size();
        // The SDK's scan must find the reader's device, so a result is queued before the update
        // starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(reader.device, null, -60, 0));
        service.readerInfo.ECMProcessor.updateFirmware();
        assertTrue(Harness.waitFor(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 30000));
        // This advances the main looper so the SDK's delayed steps after the scan run.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // The SDK needs a record of its own on its connection before it compares firmware.
        send(reader.connect(opened + 1), RECORD);
        return service;
    }

    /** An ELD whose write characteristic also takes writes without response: each notification is enabled, the write one is found. */
    @Test
    @Config(shadows = OneOperationAtATime.class)
    public void eachDescriptorWrittenInTurnAndTheWriteCharacteristicFound() throws Exception {
        ECMService service = reader.start(enumReaderType.IOSIX_BLE,
                ReaderStandIn.gattService("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400003", 16, "6e400002", 8 | 4));
        OneOperationAtATime stack = Shadow.extract(reader.connect(service));
        // Each answer lets the processor send its next descriptor write, so the loop ends only
        // when no write is pending.
        while (stack.answer()) { }

        // The notify descriptor goes first and the write one only after it has been answered. A
        // write sent while another was pending would be refused and missing here.
        assertEquals(Arrays.asList("6e400003", "6e400002"), stack.written);
        assertEquals(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"), service.preferedUUIDs.RX_Characteristic);
    }

    /** Android's GATT runs one operation at a time: a descriptor write while another awaits the reader's answer is refused. */
    @Implements(BluetoothGatt.class)
    public static class OneOperationAtATime extends ShadowBluetoothGatt {
        final List<String> written = new CopyOnWriteArrayList<>();
        private BluetoothGattDescriptor pending;
        @RealObject
        private BluetoothGatt gatt;

        @Implementation
        @Override
        protected synchronized boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            // A write made while another is pending is refused, just as Android's GATT refuses a
            // second operation.
            if (pending != null)
                return false;
            pending = descriptor;
            // Only the 8-character UUID prefix is kept, matching the names the tests use.
            written.add(descriptor.getCharacteristic().getUuid().toString().substring(0, 8));
            return true;
        }

        /** The reader answers the pending write and the stack reports it; false when none was pending. */
        boolean answer() {
            BluetoothGattDescriptor done;
            // Pending is cleared under the lock but the callback runs outside it, so a write the
            // callback starts is accepted.
            synchronized (this) {
                done = pending;
                pending = null;
            }
            if (done != null)
                getGattCallback().onDescriptorWrite(gatt, done, BluetoothGatt.GATT_SUCCESS);
            return done != null;
        }
    }
}
