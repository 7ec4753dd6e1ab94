package ecm;

/**
 * Kind of an ECM log line; logID travels as the "type" extra of tso.ecm.vehicledata.
 */
public enum enumECMLogType {
    UNDEFINED(0),
    RAW_DATA(1),
    CONNECTION_DATA(2),
    FORMATTED_DATA(3);

    public int logID = 0;

    private enumECMLogType(int id) {
        logID = id;
    }

    /** Unknown ids, the missing-extra 0 among them, give UNDEFINED, never null. */
    public static enumECMLogType fromInteger(int x) {
        // The first match wins, so each logID must stay unique.
        for (enumECMLogType type : values()) {
            if (type.logID == x) {
                return type;
            }
        }
        return UNDEFINED;
    }
}
