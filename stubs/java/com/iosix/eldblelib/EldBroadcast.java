// Stand-in for the iOSiX ELD BLE SDK (com.iosix.eldblelib), a device SDK that no package registry
// serves. It holds only what ecm.iosix_ble.ECMProcessor uses.
package com.iosix.eldblelib;

/** One record sent by the ELD: a comma separated text line. */
public class EldBroadcast {
    private final String record;

    EldBroadcast(String record) {
        this.record = record;
    }

    @Override
    public String toString() {
        return record;
    }
}
