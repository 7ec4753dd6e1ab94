package ecm;

/**
 * Malfunction and data diagnostics of the ECM link.
 */
public class ECMMalfunctionDiagnosticsUtil {
    /** Set each time the reader delivers vehicle data. */
    public boolean ecmReceivedData = false;
}
