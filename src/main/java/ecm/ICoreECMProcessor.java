package ecm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.net.wifi.p2p.WifiP2pDeviceList;

/**
 * What ECMService and the config screens call on the processor of the selected reader.
 * CoreECMProcessor gives every method a default.
 */
public interface ICoreECMProcessor {

    /**
     * Called from the BLE GATT callbacks; status and newState are the BluetoothGatt codes.
     */
    void onServicesDiscovered(BluetoothGatt gatt, int status);

    /**
     * Characteristic UUID as text, with the value bytes received.
     */
    void onCharacteristicChanged(String characteristicUUID, byte[] buffer);

    void onCharacteristicRead(String characteristicUUID, byte[] buffer);

    void onCharacteristicWrite(String characteristicsUUID, byte[] buffer);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    boolean ProcessBuffer(byte[] buffer);

    /** 1 = socket connected, 2 = socket disconnected. */
    void onSocketConnectionChange(int state);

    void setIgnitionCheck();

    boolean ProcessorReady();

    void ExecuteCommands();

    byte[] GetCommandToSend();

    void resetProperties(int typeUpdate);

    void onVehicleChanged();

    void updateFirmware();

    /**
     * Only used for BLE readers.
     */
    PreferedUUIDs GetPreferedUUIDs();

    /**
     * Result of a Wi-Fi Direct peer discovery.
     */
    void onDiscoveredPeers(WifiP2pDeviceList peers);
}
