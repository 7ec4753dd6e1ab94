// Stand-in for the iOSiX ELD BLE SDK (com.iosix.eldblelib), a device SDK that no package registry
// serves. It holds only what ecm.iosix_ble.ECMProcessor uses.
package com.iosix.eldblelib;

import java.util.ArrayList;

public interface EldBleScanCallback {
    /** list: addresses (without colons) of the ELDs found; null when none was found. */
    void onScanResult(ArrayList list);
}
