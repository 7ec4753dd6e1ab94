/*
 * Drives the GenX6 settings screen against a simulated reader that takes text commands over GATT.
 * Opening the screen sends the "=513\r" query, and the reply, with or without the echoed command
 * line, carries the odometer in kilometers, which the screen shows in miles and enables for
 * editing. Applying queues an odometer action in meters with the reader's address and clears
 * DeviceConfigStatus. When the reader is not yet connected, the screen shows a warning, keeps
 * apply disabled and asks again every 6 s until answered.
 */
package ecm.genx6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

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
    public void showsTheReadersOdometerAndSendsANewOne() throws Exception {
        Intent intent = ReaderStandIn.openFromSettings(ECMConfig.class);
        ECMService service = ReaderStandIn.start(enumReaderType.GENX6, "00:11:22:AA:BB:CC", "GenX cab 12");
        BluetoothGatt gatt = ReaderStandIn.connectGenX(service);
        ECMConfig config = Robolectric.buildActivity(ECMConfig.class, intent).setup().get();
        // The latest bytes written to the GATT are the screen's odometer query for parameter 513.
        assertEquals("=513\r", new String(Shadows.shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.US_ASCII));

        // The reply may echo the full command and end with OK; the value comes from the "513="
        // line: 160934.4 km / 1.609344 = 100000.0 miles.
        ReaderStandIn.genXReply(gatt, "AT!GXAPP DIAG PARAMS=513\r\n513=160934.4\r\nOK\r\n");
        // A condition that never holds just lets 300 ms pass while the reply is handled.
        Harness.waitFor(() -> false, 300);
        EditText odometer = config.findViewById(R.id.txtDerivedOdometer);
        assertEquals("100000.0", odometer.getText().toString());
        assertTrue(odometer.isEnabled());

        // The edit is in miles; apply converts it to meters.
        odometer.setText("100250.5");
        config.findViewById(R.id.btnApplyChange).performClick();
        Harness.waitFor(() -> ReaderStandIn.odometerAction() != null, 20000);
        JSONObject action = new JSONObject(ReaderStandIn.odometerAction().getString("JSONAction"));
        // 100250.5 × 1.609344 × 1000 m, not rounded.
        assertEquals(100250.5 * 1.609344 * 1000, action.getDouble("odometer"), 0.01);
        assertEquals("00:11:22:AA:BB:CC", action.getString("ecmReaderAddress"));
        assertFalse(Registry.GetInstance().GetOBDSelectedDevice().getBoolean("DeviceConfigStatus"));
        assertTrue(config.isFinishing());
    }

    @Test
    public void applyWaitsUntilTheReaderConnectsAndGivesTheOdometer() throws Exception {
        ECMService service = ReaderStandIn.start(enumReaderType.GENX6, "00:11:22:AA:BB:CD", "GenX cab 14");
        // Waits until the connectivity status is anything but UP, so the screen opens
        // disconnected.
        Harness.waitFor(() -> ECMService.currentVehicleInfo.getConnectivityStatus() != ecm.VehicleInfo.enumConnectivityStatus.UP, 5000);
        // Opened without the settings intent.
        ECMConfig config = Robolectric.buildActivity(ECMConfig.class).setup().get();
        assertFalse(config.findViewById(R.id.btnApplyChange).isEnabled());
        // Disconnected, so apply is disabled and the warning is visible.
        assertEquals(android.view.View.VISIBLE, config.findViewById(R.id.txtWarningConfig).getVisibility());

        BluetoothGatt gatt = ReaderStandIn.connectGenX(service);
        Harness.waitFor(() -> false, 300);
        assertFalse(config.findViewById(R.id.btnApplyChange).isEnabled()); // the field is still empty
        // The connection alone hides the warning, while apply still waits for a value.
        assertEquals(android.view.View.GONE, config.findViewById(R.id.txtWarningConfig).getVisibility());
        // The reader's own command may go out after the screen's query; the screen asks again every 6 s until answered.
        Harness.waitFor(() -> {
            // Stops once the latest write is the query; otherwise it advances the main looper 6 s
            // so the screen's repeat timer sends it again.
            if ("=513\r".equals(new String(Shadows.shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.US_ASCII))) return true;
            org.robolectric.shadows.ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
            return false;
        }, 5000);
        assertEquals("=513\r", new String(Shadows.shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.US_ASCII));
        // A bare "513=" line without echo or OK also works: 16.0934 / 1.609344 = 10.0.
        ReaderStandIn.genXReply(gatt, "513=16.0934\r\n");
        Harness.waitFor(() -> false, 300);
        assertEquals("10.0", ((EditText) config.findViewById(R.id.txtDerivedOdometer)).getText().toString());
        // Apply is enabled once the field holds the reader's value.
        assertTrue(config.findViewById(R.id.btnApplyChange).isEnabled());
    }
}
