/*
 * Signs driver1 in to the menu, selects one BLE engine reader in the device settings, turns
 * notification sounds on, and starts the speaker service. The TextToSpeech init callback is then
 * completed by hand. Next it waits for the engine reader service to open its Gatt and drives that
 * device through connected and then disconnected. Both the ecm_connected and ecm_disconnected
 * strings must appear among the spoken texts. setUp adds the Bluetooth permissions and enables the
 * default adapter on top of Harness.startDevice.
 */
package tts;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowTextToSpeech;

import ecm.ECMService;
import general.Registry;
import settings.beSetting;
import settings.daSettings;
import testsupport.Harness;
import utilities.CommandProcessorTest;

/** The speech service speaks what the engine reader service asks, when sounds are on. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerServicesTest {
    @Before
    public void setUp() throws Exception {
        Harness.startDevice();
        Shadows.shadowOf(Harness.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        Harness.stopDevice();
        CommandProcessorTest.freshProcess();
    }

    @Test
    public void speaksTheReaderConnectionChanges() throws Exception {
        Harness.signInToMenu("driver1", "driver123");
        new daSettings().SaveDeviceSetting(new beSetting("OBD_DEVICES", "[{\"IsSelected\":1,\"DeviceID\":\"00:11:22:33:44:55\","
                + "\"Name\":\"IOSiX\",\"DeviceTypeID\":3,\"DeviceType\":\"IOSIX_BLE\",\"DeviceAlias\":\"Reader\"}]"));
        PreferenceManager.getDefaultSharedPreferences(Harness.app()).edit().putBoolean("pref_notification_sounds", true).commit();
        CommandProcessorTest.push("t-toast", 4, "1");
        Registry.GetInstance().StartSpeakerService();
        // The service creates its TextToSpeech asynchronously, so the test waits for an instance
        // before taking it.
        Harness.waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 20000);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reporting SUCCESS here lets the service treat the engine as ready before anything is
        // spoken.
        Shadows.shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is bound

        CommandProcessorTest.push("t-ecm-on", 11, "1");
        // Both checks are needed, because the next line reads the device from the service's
        // bluetoothGatt.
        assertTrue(Harness.waitFor(() -> ECMService.GetInstance() != null && ECMService.GetInstance().bluetoothGatt != null, 10000));
        ShadowBluetoothDevice reader = Shadows.shadowOf(ECMService.GetInstance().bluetoothGatt.getDevice());
        // Each of the two state changes should lead to one spoken string, which is why the wait
        // below counts at least two.
        reader.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        reader.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);

        // The wait's result is not asserted; if a string is missing, the asserts below fail with
        // the spoken list as their message.
        Harness.waitFor(() -> Shadows.shadowOf(tts).getSpokenTextList().size() >= 2, 20000);
        List<String> spoken = Shadows.shadowOf(tts).getSpokenTextList();
        assertTrue(spoken.toString(), spoken.contains(Harness.app().getString(tracking.solutions.ptdriver.R.string.ecm_connected)));
        assertTrue(spoken.toString(), spoken.contains(Harness.app().getString(tracking.solutions.ptdriver.R.string.ecm_disconnected)));
    }
}
