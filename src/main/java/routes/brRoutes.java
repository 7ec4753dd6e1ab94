/*
 * Thin layer between screens and daRoutes for routes, schedules, trips and stops. Every method
 * builds a new daRoutes and returns its result unchanged. No state is kept between calls, and null
 * or empty results come straight from the data layer. LoadPois is the only method that uses a
 * second source: it replaces the GPS POI set with the route's points through brGPS. The remaining
 * methods read and update driver and schedule assignments, keyed by schedule ID, GUID or driver
 * ID.
 */
package routes;

import exceptions.ExceptionManager;

import gps.brGPS;

import java.util.ArrayList;

public class brRoutes {
    public ArrayList<beRoute> GetRoutes() {
        daRoutes da = new daRoutes();
        return da.GetRoutes();
    }

    public beRoute GetRoute(int pRouteID) {
        daRoutes da = new daRoutes();
        return da.GetRoute(pRouteID);
    }

    public ArrayList<beSchedule> GetRouteSchedules(int pRouteID) {
        daRoutes da = new daRoutes();
        return da.GetRouteSchedules(pRouteID);
    }

    /**
     * The one-argument form passes -1 as the driver ID, while the two-argument overload lets the
     * caller supply a driver.
     */
    public ArrayList<beSchedule> GetRouteSchedulesFixed(int pRouteID) {
        daRoutes da = new daRoutes();
        return da.GetRouteSchedulesFixed(pRouteID, -1);
    }

    public ArrayList<beSchedule> GetRouteSchedulesFixed(int pRouteID, int pDriverID) {
        daRoutes da = new daRoutes();
        return da.GetRouteSchedulesFixed(pRouteID, pDriverID);
    }

    public beSchedule GetRouteScheduleByDriver(int pDriverID) {
        daRoutes da = new daRoutes();
        return da.GetRouteScheduleByDriver(pDriverID);
    }

    public beSchedule GetRouteSchedule(String pScheduleGUID) {
        daRoutes da = new daRoutes();
        return da.GetRouteSchedule(pScheduleGUID);
    }

    public ArrayList<beScheduleTrip> GetScheduleTrips(int pRouteScheduleID) {
        daRoutes da = new daRoutes();
        return da.GetScheduleTrips(pRouteScheduleID);
    }

    /**
     * pCurrentTime is passed on as given, so its format must match whatever daRoutes compares it
     * against.
     */
    public beScheduleTrip GetCurrentTrip(int pRouteScheduleID, String pCurrentTime) {
        daRoutes da = new daRoutes();
        return da.GetCurrentTrip(pRouteScheduleID, pCurrentTime);
    }

    public ArrayList<beStop> GetRouteStops(int pRouteID, int pTripID, int pHeading) {
        daRoutes da = new daRoutes();
        return da.GetRouteStops(pRouteID, pTripID, pHeading);
    }

    public beStop GetTripStop(int pStopID, int pTripID) {
        daRoutes da = new daRoutes();
        return da.GetTripStop(pStopID, pTripID);
    }

    public beStop GetStop(int pStopID) {
        daRoutes da = new daRoutes();
        return da.GetStop(pStopID);
    }

    /**
     * All POIs are deleted first, so a pRouteID of -1 simply clears them. If loading or creating
     * fails after the delete, the error is published and not rethrown, which leaves the POI set
     * empty or partly created.
     */
    public void LoadPois(int pRouteID) {
        brGPS caGPS = new brGPS();
        daRoutes da = new daRoutes();
        ArrayList<gps.bePOI> pois = new ArrayList<gps.bePOI>();

        try {
            caGPS.DeleteAllPOIs();

            if (pRouteID != -1) {
                pois = da.GetPoitsRoute(pRouteID);
                caGPS.CreatePOIs(pois);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "LoadPois");
        }
    }

    /**
     * Assignment by schedule is keyed by GUID, while RemoveDriverID is keyed by driver only. Every
     * Boolean result is returned from daRoutes as is.
     */
    public Boolean SetAssignedNewDriverID(String pScheduleGUID, int pDriverID) {
        daRoutes daR = new daRoutes();
        return daR.SetAssignedNewDriverID(pScheduleGUID, pDriverID);
    }

    public Boolean RemoveDriverID(int pDriverID) {
        daRoutes daR = new daRoutes();
        return daR.RemoveDriverID(pDriverID);
    }

    public Boolean ValidateInfoSchedule(int pScheduleID, String pScheduleGUID) {
        daRoutes daR = new daRoutes();
        return daR.ValidateInfoSchedule(pScheduleID, pScheduleGUID);
    }

    public Boolean SetAssignedNewSchedule(beSchedule pSchedule) {
        daRoutes daR = new daRoutes();
        return daR.SetAssignedNewSchedule(pSchedule);
    }
}
