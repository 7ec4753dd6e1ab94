package ecm;

/**
 * Diagnostic protocol of a DTC; the ID is DTCHistory.Protocol and the report's ProtocolID.
 */
public enum enumProtocol {
    /**
     * IDs are stored values; keep existing numbers when adding protocols.
     */
    UNDEFINED(0),
    J1939(1),
    J1708(2),
    OBDII(3);

    private int id;

    private enumProtocol(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
