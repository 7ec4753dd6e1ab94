/*
 * Drives the BlueLink settings screen against a simulated BLE reader under Robolectric. The config
 * characteristic is seeded with a 20-byte settings block, and the screen opened from settings
 * reads it and shows the odometer in miles. Applying a new value must write the same block back
 * with only the odometer bytes changed, queue an odometer action in meters, clear the selected
 * device's DeviceConfigStatus and close the screen.
 */
package ecm.bluelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.widget.EditText;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import ecm.ECMService;
import ecm.ReaderStandIn;
import ecm.enumReaderType;
import general.Registry;
import testsupport.Harness;
import tracking.solutions.ptdriver.R;

@RunWith(RobolectricTestRunner.class)
public class ECMConfigTest {
    @Rule
    public final ReaderStandIn reader = new ReaderStandIn();

    @Test
    public void showsTheReadersOdometerAndWritesANewOne() throws Exception {
        Intent intent = ReaderStandIn.openFromSettings(ECMConfig.class);
        ECMService service = ReaderStandIn.start(enumReaderType.BLUE_LINK, "00:11:22:DD:EE:FF", "BlueLink cab 7");
        BluetoothGattService bus = ReaderStandIn.service(ECMProcessor.RX_SERVICE_BLUE_BUS_UUID, ECMProcessor.RX_CHAR_BLUE_ALL_UUID,
                ECMProcessor.RX_CHAR_BLUE_VIN_UUID, ECMProcessor.RX_CHAR_BLUE_FLUID_UUID, ECMProcessor.RX_CHAR_BLUE_STATE_UUID);
        BluetoothGattService config = ReaderStandIn.service(ECMProcessor.RX_SERVICE_BLUE_CONFIG_UUID, ECMProcessor.RX_CHAR_BLUE_CONFIG_UUID,
                ECMProcessor.RX_CHAR_BLUE_FIRMWARE_UUID);
        byte[] settings = new byte[20];
        // Filling every byte with 0x11 lets the later full-array comparison prove the screen keeps
        // the other settings bytes. Bytes 13 to 16 hold the odometer little-endian: 0xBB + 0x7D ×
        // 256 = 32187.
        Arrays.fill(settings, (byte) 0x11);
        settings[13] = (byte) 0xBB; // 32187 units of 5 m = 160935 m, 100.0 miles
        settings[14] = 0x7D;
        settings[15] = 0;
        settings[16] = 0;
        // The clone keeps the characteristic's bytes apart from settings, which the test edits
        // below into the expected write.
        config.getCharacteristic(ECMProcessor.RX_CHAR_BLUE_CONFIG_UUID).setValue(settings.clone());
        BluetoothGatt gatt = ReaderStandIn.connectBle(service, bus, config);
        // setup() takes the activity through create, start and resume.
        ECMConfig screen = Robolectric.buildActivity(ECMConfig.class, intent).setup().get();
        // The shadow answers the first read before the screen listens (onStart); the screen reads again 6 s later.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        EditText odometer = screen.findViewById(R.id.txtOBDOdometer);
        // 160935 m / 1609.344 = 100.0 miles, shown with one decimal.
        assertEquals("100.0", odometer.getText().toString());

        odometer.setText("120");
        screen.findViewById(R.id.btnApplyChange).performClick();
        settings[13] = (byte) 0xE0; // 120 miles = 193.12128 km = 38624 units
        settings[14] = (byte) 0x96;
        // The written block must equal the seeded one except bytes 13 and 14 (0x96E0 = 38624).
        // Bytes 15 and 16 stay 0 and the filler stays 0x11.
        assertArrayEquals(settings, Shadows.shadowOf(gatt).getLatestWrittenBytes());
        // The odometer action is not there at once, so the test polls for it for up to 20 s.
        Harness.waitFor(() -> ReaderStandIn.odometerAction() != null, 20000);
        // The action keeps the exact meters, 120 × 1609.344 = 193121.28, while the reader got
        // whole 5 m units.
        assertEquals(193121.28, new JSONObject(ReaderStandIn.odometerAction().getString("JSONAction")).getDouble("odometer"), 0.01);
        assertFalse(Registry.GetInstance().GetOBDSelectedDevice().getBoolean("DeviceConfigStatus"));
        assertTrue(screen.isFinishing());
    }
}
