// Stand-in for the iOSiX ELD BLE SDK (com.iosix.eldblelib), a device SDK that no package registry
// serves. It holds only what ecm.iosix_ble.ECMProcessor uses.
package com.iosix.eldblelib;

public interface EldBleConnectionStateChangeCallback {
    /** newState: android.bluetooth.BluetoothProfile.STATE_* */
    void onConnectionStateChange(int newState);
}
