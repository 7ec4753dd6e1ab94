/*
 * Plain data holder for one stop time in a schedule's trip, with arrival and departure times kept
 * as strings.
 */
package routes;

public class beScheduleTrip {
    public int ID;
    public int RouteScheduleID;
    public int StopID;
    public int StopSequence;
    public String DepartureTime;
    public int Trip;
    public String ArrivalTime;
    public String StopName;
}
