package routes;

/**
 * Stop or point of a route; Heading and Status start at 0.
 */
public class beStop {
    public int Sequence;
    public double Longitude;
    public int ID;
    public double Latitude;
    public int RouteID;
    public String Description;
    public int StopNumber;
    public double Radius;
    public int Heading = 0;
    public int Status = 0;
    public String DepartureTime;
    public String ArrivalTime;
    public int NextStopID;

    /**
     * Equality is by ID only; null and other types are not equal. hashCode is the ID, so
     * hash-based collections match equal stops.
     */
    @Override
    public boolean equals(Object o) {

        if (!(o instanceof beStop))
            return false;
        beStop bStop = (beStop) o;
        if (bStop.ID == this.ID) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return ID;
    }
}
