package ecm;

/**
 * One diagnostic trouble code read from the reader.
 */
public class DTCCode {
    /** J1939 suspect parameter number. */
    public int spn;
    /** J1939 failure mode identifier. */
    public int fmi;
    /** J1939 conversion method bit. */
    public int cm;
    /** Occurrence count. */
    public int oc;
    /** J1708 message id. */
    public int mid;
    /** J1708 parameter id. */
    public int pid;
    /** J1708 data bytes, space separated. */
    public String pidData = "";
    /** OBD-II code, e.g. P0133. */
    public String faultCode = "";
    /**
     * UNDEFINED until set; the numeric fields default to 0 and the strings to empty.
     */
    public enumProtocol protocol = enumProtocol.UNDEFINED;
}
