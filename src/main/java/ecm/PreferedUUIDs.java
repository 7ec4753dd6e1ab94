package ecm;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * GATT service and characteristics a BLE reader is talked to through.
 */
public class PreferedUUIDs {

    /**
     * The UUID fields start null; the two maps start empty, never null, and are keyed by the same
     * characteristic UUIDs.
     */
    public UUID RX_Service;
    public UUID RX_Characteristic;
    public UUID TX_Characteristic;
    public int Properties;
    /** Characteristic UUID (lower case) -> 0 notification, 1 indication. Kept in insertion order. */
    public Map<String, Integer> Notifications_Indications_UUID = new LinkedHashMap<String, Integer>();
    /** Characteristic UUID -> UUID of the service that holds it. */
    public Map<String, String> Notifications_Indications_UUID_Service = new LinkedHashMap<String, String>();
}
