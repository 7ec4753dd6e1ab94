package ecm.genx6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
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
    /** The GenX6's services: command channel (write 3000, indicate 3001) and HOS notifications 4000-4003. */
    public static android.bluetooth.BluetoothGattService[] gatt() {
        // Each id is followed by its GATT property flags: 8 write, 32 indicate, 16 notify.
        return new android.bluetooth.BluetoothGattService[] {
                ReaderStandIn.gattService("569a1103-b87f-490c-92cb-11ba5ea5167c", "569a3000", 8, "569a3001", 32),
                ReaderStandIn.gattService("569a1104-b87f-490c-92cb-11ba5ea5167c", "569a4000", 16, "569a4001", 16, "569a4002", 16, "569a4003", 16)};
    }
    @Rule
    public final ReaderStandIn reader = new ReaderStandIn();

    @Test
    public void notificationsAndStateReplyFillVehicleInfoAndDtcHistory() throws Exception {
        ECMService service = reader.start(enumReaderType.GENX6, gatt());
        BluetoothGatt gatt = reader.connect(service);
        assertTrue(Harness.waitFor(() -> ReaderStandIn.written(gatt).endsWith("HARDWARE\r"), 30000));

        // 4000 carries a flag byte 0x80 read as ignition on, a zero short, then epoch seconds that
        // become milliseconds.
        ReaderStandIn.notify(gatt, "569a4000", le(7).put((byte) 0x80).putShort((short) 0).putInt(1700000000).array());
        // In 4001, 88 km/h gives 54.68 mph, and 12345678 and 12345000, in hundredths of a km, are
        // the two odometers. 1500 is rpm, and 6000 / 60 = 100 engine hours.
        ReaderStandIn.notify(gatt, "569a4001", le(16).put((byte) 88).putInt(12345678).putInt(12345000).put((byte) 0)
                .putShort((short) 1500).putInt(6000).array());
        // In 4002, 69957360 / 3600000 = 19.4326 and −356879520 / 3600000 = −99.1332, and the
        // heading is 90. The fix time 1700000100 s is kept in ms, and 5000000 / 100 = 50000 km of
        // GPS odometer, reported in miles.
        ReaderStandIn.notify(gatt, "569a4002", le(20).putInt(69957360).putInt(-356879520).put((byte) 90).put((byte) 60)
                .put((byte) 180).put((byte) 0).putInt(1700000100).putInt(5000000).array());
        // The VIN arrives padded with NULs, which do not reach the stored VIN.
        ReaderStandIn.notify(gatt, "569a4003", "1FTFW1ET5DFA12345\0\0".getBytes(StandardCharsets.US_ASCII));
        // The STATE reply on the indicate channel: 12650mV is 12.65 V, and CT:90 and IAT:25 in °C
        // come out as 194 and 77 °F. FL is the fuel percent, and FC 1234567 gives 12.34567 in
        // gallons. FW and SN go to the selected device, and the lines after J1939DTC are DM1
        // entries.
        ReaderStandIn.notify(gatt, "569a3001", ("STATE: Ign(1):ON for 01:02:03\r\nTime:03/15/2024 10:20:30\r\n12650mV\r\n"
                + "MIL:OFF CT:90 IAT:25 MAP:101(kPa) FL:55.5/100 FC:1234567\r\nJ1708 ENABLED(NO DATA)\r\nFW:1.2.3\r\nSN:ABC123\r\n"
                + "J1939DTC\r\n0 0 52 18 101 7\r\n\0\0").getBytes(StandardCharsets.US_ASCII));

        VehicleInfo vi = ECMService.currentVehicleInfo;
        assertEquals(1, vi.getIgnitionStatus());
        assertEquals(1700000000000L, vi.getIgnitionAt());
        assertEquals(54.68, vi.getSpeed(), 0.01);
        assertEquals(123456.78 / 1.609344, vi.getOdometer(), 0.01);
        assertEquals(123450.00 / 1.609344, vi.getDerivedOdometer(), 0.01);
        assertEquals(VehicleInfo.enumBusStatus.CONNECTED, vi.getBusStatus());
        assertEquals(1500, vi.getRpm(), 0);
        assertEquals(100, vi.getEngineHours(), 0.001);
        assertEquals(19.4326, vi.getLatitudePosition(), 0.0001);
        assertEquals(-99.1332, vi.getLongitudePosition(), 0.0001);
        assertEquals(2250, vi.getAltitude(), 0);
        assertEquals(90, vi.getGpsHeading(), 0);
        assertEquals(1700000100000L, vi.getGpsTimeOfFix());
        assertEquals(50000 / 1.609344, vi.getGpsOdometer(), 0.01);
        assertEquals("1FTFW1ET5DFA12345", vi.getVINNumber());
        assertEquals(12.65, vi.getBatteryVolts(), 0.001);
        assertEquals(194, vi.getEngineCoolantTemp(), 0.001);
        assertEquals(77, vi.getIntakeAirTemp(), 0.001);
        assertEquals(101, vi.getIntakeMAP(), 0);
        assertEquals(55.5, vi.getFuelLevel(), 0);
        assertEquals(12.34567 / 3.785411784, vi.getTotalFuel(), 0.0001);
        assertEquals("OFF", vi.getMIL());
        assertEquals("J1939", vi.getDiagnosisProtocol());
        assertEquals("1.2.3", vi.getFirmwareVersion());
        assertEquals("ABC123", ReaderStandIn.selected().getString("DeviceSerial"));
        assertEquals("1.2.3", ReaderStandIn.selected().getString("DeviceFirmware"));
        // The raw STATE text and the vehicle data are both broadcast, matched here by prefix.
        assertTrue(Harness.waitFor(() -> reader.broadcasts.stream().anyMatch(b -> b.startsWith("tso.ecm.genx STATE:"))
                && reader.broadcasts.stream().anyMatch(b -> b.startsWith("tso.ecm.vehicledata")), 5000));
        assertTrue(vi.getLastReadTime() > 0);

        // DM1 bytes 52 18 101 7: SPN 0x31234 (the three high bits in byte 3), FMI 5, 7 occurrences
        List<JSONObject> dtc = ReaderStandIn.rows("SELECT DTCCode, Protocol, SPN, FMI, Occurrences, ECMAddress, Uploaded FROM DTCHistory");
        assertEquals(1, dtc.size());
        // The code is the SPN followed by the FMI, 201268 then 5, where 0x31234 = 3 × 65536 +
        // 0x1234 = 201268.
        assertEquals("{\"DTCCode\":\"2012685\",\"Protocol\":\"1\",\"SPN\":\"201268\",\"FMI\":\"5\",\"Occurrences\":\"7\","
                + "\"ECMAddress\":\"0A:1B:2C:3D:4E:5F\",\"Uploaded\":\"0\"}", dtc.get(0).toString());
    }

    /**
     * Each notification payload above fills its buffer exactly, in little-endian order.
     */
    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
