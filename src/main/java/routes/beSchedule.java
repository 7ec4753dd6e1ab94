/*
 * Plain data holder for one schedule of a route, with its GUID, trip labels, fixed flag, and the
 * driver and unit assigned to it.
 */
package routes;

public class beSchedule {
    public int ID;
    public String GUID;
    public int RouteID;
    public String TripHeadsign;
    public String TripShortname;
    public int FixedSchedule;
    public int DriverID;
    public int UnitID;

    /**
     * Defaults use -1 for unset IDs, empty strings for text and 0 for FixedSchedule, so no field
     * starts null.
     */
    public beSchedule() {
        ID = -1;
        GUID = "";
        RouteID = -1;
        TripHeadsign = "";
        TripShortname = "";
        FixedSchedule = 0;
        DriverID = -1;
        UnitID = -1;
    }
}
