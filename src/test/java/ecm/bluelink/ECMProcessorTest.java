/*
 * Checks that the BlueLink processor turns read characteristics and an ignition notification into
 * VehicleInfo values in imperial units. The bus service carries the ALL block, the VIN and a fluid
 * block as readable characteristics plus a notifying state characteristic, and the config service
 * carries a firmware string. Once the firmware read has landed, an ignition notification is sent,
 * and each decoded field is checked, then the vehicle-data and ignition broadcasts.
 */
package ecm.bluelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ecm.ECMService;
import ecm.ReaderStandIn;
import ecm.VehicleInfo;
import ecm.enumReaderType;
import testsupport.Harness;

@RunWith(RobolectricTestRunner.class)
public class ECMProcessorTest {
    @Rule
    public final ReaderStandIn reader = new ReaderStandIn();

    @Test
    public void readsAndIgnitionNotificationFillVehicleInfo() throws Exception {
        // Each short characteristic id is followed by its GATT property flags: 2 is read-only, 16
        // notify-only.
        BluetoothGattService bus = ReaderStandIn.gattService("00000000-cb73-437d-8fad-842c16c7aa6f",
                "00001b02", 2, "00001b01", 2, "00001a07", 2, "00001a01", 16);
        // Flags 10 are 2 | 8, a characteristic both readable and writable.
        BluetoothGattService config = ReaderStandIn.gattService("00000000-86d6-11e5-af63-feff819cdc9f", "00000102", 2, "00000103", 10);
        // ALL: speed 80 km/h, odometer 100000 km, fuel 50 L, level 80 %, load 35 %, 1000 h, rpm 800, 19.4326 -99.1332
        bus.getCharacteristics().get(0).setValue(ByteBuffer.allocate(35).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0)
                .putShort((short) (80 * 256)).putInt(20000000).putInt(50000).put((byte) 200).put((byte) 0).put((byte) 35).put((byte) 0)
                .putInt(3600000).put((byte) 0).putInt(0).putShort((short) 3200).putInt(11659560).putInt(-59479920).array());
        bus.getCharacteristics().get(1).setValue("1FTFW1ET5DFA12345".getBytes(StandardCharsets.US_ASCII));
        // Voltage is a little-endian 16-bit count, 280 × 0.05 = 14.0 V; coolant is 130 − 40 = 90
        // °C.
        bus.getCharacteristics().get(2).setValue(new byte[] {(byte) 280, (byte) (280 >> 8), 0, (byte) 130}); // 14.0 V, 90 C
        config.getCharacteristics().get(0).setValue("2.5.1".getBytes(StandardCharsets.US_ASCII));

        ECMService service = reader.start(enumReaderType.BLUE_LINK, bus, config);
        BluetoothGatt gatt = reader.connect(service);
        VehicleInfo vi = ECMService.currentVehicleInfo;
        // Waiting for the firmware string shows the reads have been handled before the ignition
        // notification goes out.
        assertTrue(Harness.waitFor(() -> "2.5.1".equals(ECMService.currentVehicleInfo.getFirmwareVersion()), 30000));
        // The state notification is a flag byte, 1 for on, then little-endian epoch seconds, which
        // the reader stores as milliseconds.
        ReaderStandIn.notify(gatt, "00001a01", ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putInt(1700000000).array());

        // 80 × 256 in 1/256 km/h is 80 km/h, reported in mph.
        assertEquals(80 / 1.609344, vi.getSpeed(), 0.001);
        // 20000000 × 5 m = 100000 km, reported in miles.
        assertEquals(100000 / 1.609344, vi.getOdometer(), 0.01);
        // 50000 mL = 50 L, reported in US gallons.
        assertEquals(50 / 3.785411784, vi.getTotalFuel(), 0.001);
        // 200 × 0.4 = 80 %.
        assertEquals(80, vi.getFuelLevel(), 0.001);
        assertEquals(35, vi.getCalculatedEngineLoad(), 0);
        // 3600000 s / 3600 = 1000 h.
        assertEquals(1000, vi.getEngineHours(), 0.001);
        // 3200 / 4 = 800 rpm.
        assertEquals(800, vi.getRpm(), 0);
        // 11659560 / 600000 = 19.4326 and −59479920 / 600000 = −99.1332.
        assertEquals(19.4326, vi.getLatitudePosition(), 0.0001);
        assertEquals(-99.1332, vi.getLongitudePosition(), 0.0001);
        assertEquals("1FTFW1ET5DFA12345", vi.getVINNumber());
        assertEquals(14.0, vi.getBatteryVolts(), 0.001);
        // 90 °C × 9/5 + 32 = 194 °F.
        assertEquals(194, vi.getEngineCoolantTemp(), 0.001);
        assertEquals(1, vi.getIgnitionStatus());
        assertEquals(1700000000000L, vi.getIgnitionAt());
        // The broadcasts may arrive after the values are set, so both are polled for.
        assertTrue(Harness.waitFor(() -> reader.broadcasts.stream().anyMatch(b -> b.startsWith("tso.ecm.vehicledata"))
                && reader.broadcasts.contains("tso.ecm.ignition true"), 5000));
    }
}
