/*
 * Lists how a reader can be connected: BLE, Bluetooth sockets, Wi-Fi or Wi-Fi Direct.
 */
package ecm;

public enum enumConnectionType {
    UNDEFINED,
    BLUETOOTH_LE,
    BLUETOOTH_SOCKETS,
    WIFI,
    WIFI_DIRECT
}
