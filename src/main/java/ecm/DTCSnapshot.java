/*
 * Holds a list of trouble codes together with a snapshot date stored as a long, through plain
 * getters and setters.
 */
package ecm;

import java.util.ArrayList;
import java.util.List;

/**
 * The trouble codes read at one moment.
 */
public class DTCSnapshot {

    private List<DTCCode> dtcCodes = new ArrayList<DTCCode>();
    private long dtcSnapshotDate;

    /**
     * Returns the stored list itself, so changes a caller makes to it change this snapshot.
     */
    public List<DTCCode> getDtcCodes() {
        return dtcCodes;
    }

    public void setDtcCodes(List<DTCCode> dtcCodes) {
        this.dtcCodes = dtcCodes;
    }

    public long getDtcSnapshotDate() {
        return dtcSnapshotDate;
    }

    public void setDtcSnapshotDate(long dtcSnapshotDate) {
        this.dtcSnapshotDate = dtcSnapshotDate;
    }
}
