/*
 * Reads and writes route data in a local SQLite database: routes, their schedules, each schedule's
 * timed trip rows, and route stops, which can also be turned into point-of-interest objects. Every
 * method opens its own ConnectionManager, runs its queries through that manager's
 * sqliteDBInstance, copies cursor columns into plain bean objects, and passes any exception to
 * ExceptionManager. After an exception a method returns whatever it holds at that point: a list,
 * null or false. Driver assignment lives in RoutesSchedules.DriverID, where -1 marks a schedule
 * with no driver, and assigning a driver first releases every schedule that driver held. The route
 * and schedule reads keep only rows with Active = 1 and IsDeleted other than 1.
 */
package routes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.Registry;

import gps.bePOI;

import java.util.ArrayList;

/**
 * Holds no fields, so all state lives in locals and one instance can serve any number of calls.
 */
public class daRoutes {
    /**
     * Returns the routes of the current company that are active, not deleted and published to
     * drivers, ordered by name. It returns an empty list when nothing matches or when the query
     * fails.
     */
    public ArrayList<beRoute> GetRoutes() {
        ArrayList<beRoute> arrayRoutes = new ArrayList<>();
        ConnectionManager connection = null;
        Cursor cursor = null;

        String query = "";
        try {
            connection = new ConnectionManager();
            connection.GetConnection();

            // The company id is read as a string from the Registry singleton and placed into the
            // SQL text. A NULL IsDeleted also drops the row, because NULL <> 1 yields NULL in
            // SQLite, and NULL is not true.
            query = "SELECT ID, Name, PublishDriver, ADSRouteName FROM Routes WHERE Active = 1 AND IsDeleted <> 1 AND PublishDriver = 1 AND CompanyID = " + Registry.GetInstance().GetAttributeAsString("CompanyID") + " ORDER BY Name";
            cursor = connection.sqliteDBInstance.rawQuery(query, null);
            // The null check lets the loop be skipped, and an empty list returned, if rawQuery
            // gives back no cursor.
            while (cursor != null && cursor.moveToNext()) {
                beRoute route = new beRoute();
                route.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                route.Name = cursor.getString(cursor.getColumnIndex("Name"));
                // ADSRouteName is copied only when the column is not NULL, so for a NULL column
                // the bean keeps its field's default value.
                if (!cursor.isNull(cursor.getColumnIndex("ADSRouteName"))) route.ADSRouteName = cursor.getString(cursor.getColumnIndex("ADSRouteName"));
                arrayRoutes.add(route);
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetRoutes");
        } finally {
            // Runs after both success and failure, so each call releases the connection it opened.
            connection.CloseConnection();
        }
        return arrayRoutes;
    }

    /**
     * Looks up one route by ID with the same Active, IsDeleted and PublishDriver filters as
     * GetRoutes, but without the company filter. It returns null when no route matches.
     */
    public beRoute GetRoute(int routeID) {
        beRoute route = null;
        ConnectionManager connection = null;
        Cursor cursor = null;

        String query = "";
        try {
            connection = new ConnectionManager();
            connection.GetConnection();

            query = "SELECT ID, Name, PublishDriver, ADSRouteName FROM Routes WHERE Active = 1 AND IsDeleted <> 1 AND PublishDriver = 1 AND ID = ?";
            cursor = connection.sqliteDBInstance.rawQuery(query, new String[]{String.valueOf(routeID)});

            // Each row read replaces the previous bean, so if the query ever returned several
            // rows, the last one would be returned.
            while (cursor != null && cursor.moveToNext()) {
                route = new beRoute();
                route.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                route.Name = cursor.getString(cursor.getColumnIndex("Name"));
                if (!cursor.isNull(cursor.getColumnIndex("ADSRouteName"))) route.ADSRouteName = cursor.getString(cursor.getColumnIndex("ADSRouteName"));
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetRoutes");
        } finally {
            connection.CloseConnection();
        }
        return route;
    }

    /**
     * Returns all active, non-deleted schedules of the given route. The query has no ORDER BY, so
     * the list follows whatever order SQLite yields.
     */
    public ArrayList<beSchedule> GetRouteSchedules(int route) {
        ArrayList<beSchedule> arraySchedule = new ArrayList<>();
        ConnectionManager connection = null;
        Cursor cursor = null;

        String query = "";
        try {
            connection = new ConnectionManager();
            connection.GetConnection();

            // Both the route id and the other schedule lookups bind their values as strings, and
            // SQLite compares them against the column's stored values.
            query = "SELECT GUID, ID, RouteID, TripHeadsign, TripShortname, FixedSchedule, DriverID, UnitID FROM RoutesSchedules WHERE RouteID = ? AND Active = 1 AND IsDeleted <> 1" ;
            cursor = connection.sqliteDBInstance.rawQuery(query, new String[]{String.valueOf(route)});
            while (cursor != null && cursor.moveToNext()) {
                beSchedule schedule = new beSchedule();
                schedule.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                schedule.GUID = cursor.getString(cursor.getColumnIndex("GUID"));
                schedule.RouteID = cursor.getInt(cursor.getColumnIndex("RouteID"));
                schedule.TripHeadsign = cursor.getString(cursor.getColumnIndex("TripHeadsign"));
                schedule.TripShortname = cursor.getString(cursor.getColumnIndex("TripShortname"));
                schedule.DriverID = cursor.getInt(cursor.getColumnIndex("DriverID"));
                schedule.UnitID = cursor.getInt(cursor.getColumnIndex("UnitID"));
                schedule.FixedSchedule = cursor.getInt(cursor.getColumnIndex("FixedSchedule"));
                arraySchedule.add(schedule);
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetRouteSchedules");
        } finally {
            connection.CloseConnection();
        }
        return arraySchedule;
    }

    /**
     * Returns only the fixed schedules (FixedSchedule = 1) of a route, optionally excluding the
     * ones a given driver already holds.
     */
    public ArrayList<beSchedule> GetRouteSchedulesFixed(int route, int driverID) {
        ArrayList<beSchedule> arraySchedule = new ArrayList<>();
        ConnectionManager connection = null;
        Cursor cursor = null;

        String query = "";
        try {
            connection = new ConnectionManager();
            connection.GetConnection();

            // Driver id -1 filters nothing; any other id leaves out the schedules that driver holds.
            query = "SELECT GUID, ID, RouteID, TripHeadsign, TripShortname, FixedSchedule, DriverID, UnitID FROM RoutesSchedules WHERE RouteID = ? AND FixedSchedule = 1 AND (? = '-1' OR DriverID IS NOT ?) AND Active = 1 AND IsDeleted <> 1" ;
            // The driver id fills two placeholders, so it is bound twice. With driverID -1, the
            // test '-1' = '-1' holds and every fixed schedule of the route comes back. With
            // driverID 7, rows whose DriverID is 7 are dropped. Rows with a NULL DriverID still
            // pass, because NULL IS NOT 7 is true in SQLite.
            cursor = connection.sqliteDBInstance.rawQuery(query, new String[]{String.valueOf(route), String.valueOf(driverID), String.valueOf(driverID)});
            while (cursor != null && cursor.moveToNext()) {
                beSchedule schedule = new beSchedule();
                schedule.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                schedule.GUID = cursor.getString(cursor.getColumnIndex("GUID"));
                schedule.RouteID = cursor.getInt(cursor.getColumnIndex("RouteID"));
                schedule.TripHeadsign = cursor.getString(cursor.getColumnIndex("TripHeadsign"));
                schedule.TripShortname = cursor.getString(cursor.getColumnIndex("TripShortname"));
                schedule.DriverID = cursor.getInt(cursor.getColumnIndex("DriverID"));
                schedule.UnitID = cursor.getInt(cursor.getColumnIndex("UnitID"));
                schedule.FixedSchedule = cursor.getInt(cursor.getColumnIndex("FixedSchedule"));
                arraySchedule.add(schedule);
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetRouteSchedules");
        } finally {
            connection.CloseConnection();
        }
        return arraySchedule;
    }

    /**
     * Finds one active, non-deleted schedule by its GUID, or returns null when none matches.
     */
    public beSchedule GetRouteSchedule(String guid) {
        beSchedule schedule = null;
        ConnectionManager connection = null;
        Cursor cursor = null;

        String query = "";
        try {
            connection = new ConnectionManager();
            connection.GetConnection();

            // coalesce turns a NULL ID, RouteID, DriverID or UnitID into -1, so callers get -1 for
            // a missing value. FixedSchedule is not wrapped and is read as it is stored.
            query = "SELECT GUID, coalesce(ID,-1) as ID, coalesce(RouteID,-1) as RouteID, TripHeadsign, TripShortname, FixedSchedule, coalesce(DriverID,-1) as DriverID, coalesce(UnitID,-1) as UnitID FROM RoutesSchedules WHERE GUID = ? AND Active = 1 AND IsDeleted <> 1" ;
            cursor = connection.sqliteDBInstance.rawQuery(query, new String[]{guid});
            while (cursor != null && cursor.moveToNext()) {
                schedule = new beSchedule();
                schedule.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                schedule.GUID = cursor.getString(cursor.getColumnIndex("GUID"));
                schedule.RouteID = cursor.getInt(cursor.getColumnIndex("RouteID"));
                schedule.TripHeadsign = cursor.getString(cursor.getColumnIndex("TripHeadsign"));
                schedule.TripShortname = cursor.getString(cursor.getColumnIndex("TripShortname"));
                schedule.DriverID = cursor.getInt(cursor.getColumnIndex("DriverID"));
                schedule.UnitID = cursor.getInt(cursor.getColumnIndex("UnitID"));
                schedule.FixedSchedule = cursor.getInt(cursor.getColumnIndex("FixedSchedule"));
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetRouteSchedules");
        } finally {
            connection.CloseConnection();
        }
        return schedule;
    }

    /**
     * Returns the active, non-deleted schedule assigned to a driver. Because unassigned schedules
     * carry DriverID -1, passing -1 matches those schedules instead.
     */
    public beSchedule GetRouteScheduleByDriver(int id) {
        beSchedule schedule = null;
        ConnectionManager connection = null;
        Cursor cursor = null;

        String query = "";
        try {
            connection = new ConnectionManager();
            connection.GetConnection();

            // Here ID is read without coalesce, unlike in GetRouteSchedule. If the driver appears
            // on several rows, the loop keeps the last one read.
            query = "SELECT GUID, ID, coalesce(RouteID,-1) as RouteID, TripHeadsign, TripShortname, FixedSchedule, coalesce(DriverID,-1) as DriverID, coalesce(UnitID,-1) as UnitID FROM RoutesSchedules WHERE DriverID = ? AND Active = 1 AND IsDeleted <> 1" ;
            cursor = connection.sqliteDBInstance.rawQuery(query, new String[]{String.valueOf(id)});
            while (cursor != null && cursor.moveToNext()) {
                schedule = new beSchedule();
                schedule.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                schedule.GUID = cursor.getString(cursor.getColumnIndex("GUID"));
                schedule.RouteID = cursor.getInt(cursor.getColumnIndex("RouteID"));
                schedule.TripHeadsign = cursor.getString(cursor.getColumnIndex("TripHeadsign"));
                schedule.TripShortname = cursor.getString(cursor.getColumnIndex("TripShortname"));
                schedule.DriverID = cursor.getInt(cursor.getColumnIndex("DriverID"));
                schedule.UnitID = cursor.getInt(cursor.getColumnIndex("UnitID"));
                schedule.FixedSchedule = cursor.getInt(cursor.getColumnIndex("FixedSchedule"));
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetRouteSchedules");
        } finally {
            connection.CloseConnection();
        }
        return schedule;
    }

    /**
     * Lists the non-deleted trip rows of a schedule, each carrying the description of its stop as
     * StopName.
     */
    public ArrayList<beScheduleTrip> GetScheduleTrips(int routeSchedule) {
        ArrayList<beScheduleTrip> arrayTrips = new ArrayList<>();
        ConnectionManager connection = null;
        Cursor cursor = null;

        String query = "";

        try {
            connection = new ConnectionManager();
            connection.GetConnection();

            // The inner join drops any trip row whose StopID has no matching RoutesStops row.
            // DepartureTime is not selected, so that bean field is left unset.
            query = "SELECT st.ID, st.RouteScheduleID, st.Trip, st.StopID, rs.Description as StopName, st.ArrivalTime, st.StopSequence "
                    + " FROM ScheduleTrips st INNER JOIN RoutesStops rs ON  rs.ID = st.StopID "
                    + " WHERE st.RouteScheduleID = ? AND st.IsDeleted <> 1" ;
            cursor = connection.sqliteDBInstance.rawQuery(query, new String[]{String.valueOf(routeSchedule)});
            while (cursor != null && cursor.moveToNext()) {
                beScheduleTrip trip = new beScheduleTrip();
                trip.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                trip.RouteScheduleID = cursor.getInt(cursor.getColumnIndex("RouteScheduleID"));
                trip.Trip = cursor.getInt(cursor.getColumnIndex("Trip"));
                trip.StopID = cursor.getInt(cursor.getColumnIndex("StopID"));
                trip.StopName = cursor.getString(cursor.getColumnIndex("StopName"));
                trip.ArrivalTime = cursor.getString(cursor.getColumnIndex("ArrivalTime"));
                trip.StopSequence = cursor.getInt(cursor.getColumnIndex("StopSequence"));
                arrayTrips.add(trip);
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetScheduleTrips");
        } finally {
            connection.CloseConnection();
        }
        return arrayTrips;
    }

    /**
     * Returns the schedule's trip row with the latest ArrivalTime not later than currentTime, or
     * null when no row has arrived yet, for example before the first stop's time. This query does
     * not filter on IsDeleted.
     */
    public beScheduleTrip GetCurrentTrip(int routeSchedule, String currentTime) {
        beScheduleTrip trip = null;
        ConnectionManager connection = null;
        Cursor cursor = null;

        String query = "";

        try {
            connection = new ConnectionManager();
            connection.GetConnection();

            query = "SELECT ID, RoutescheduleID, Trip, StopID, ArrivalTime, DepartureTime, StopSequence "
                    + " From ScheduleTrips "
                    + " WHERE RouteScheduleID = ? AND ArrivalTime <= ? ORDER BY ArrivalTime DESC LIMIT 1 " ;
            cursor = connection.sqliteDBInstance.rawQuery(query, new String[]{String.valueOf(routeSchedule), currentTime});
            // LIMIT 1 leaves at most one row, so a single if replaces the loop. RouteScheduleID is
            // not copied into the bean.
            if (cursor != null && cursor.moveToNext()) {
                trip = new beScheduleTrip();
                trip.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                trip.Trip = cursor.getInt(cursor.getColumnIndex("Trip"));
                trip.StopID = cursor.getInt(cursor.getColumnIndex("StopID"));
                trip.ArrivalTime = cursor.getString(cursor.getColumnIndex("ArrivalTime"));
                trip.DepartureTime = cursor.getString(cursor.getColumnIndex("DepartureTime"));
                trip.StopSequence = cursor.getInt(cursor.getColumnIndex("StopSequence"));
                cursor.close();
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetScheduleTrips");
        } finally {
            connection.CloseConnection();
        }
        return trip;
    }

    /**
     * Returns the stops of one trip in StopSequence order, then appends the first stop of trip +
     * 1, if that trip exists. For example, trip 3 with 5 stops, followed by a trip 4, yields 6
     * entries, and the sixth is where trip 4 starts. For the last trip, only its own stops are
     * returned.
     */
    public ArrayList<beStop> GetRouteStops(int routeID, int routeScheduleID, int trip) {
        ArrayList<beStop> arrayStops = new ArrayList<>();

        String query = "";
        Cursor cursor = null;
        try {

            ConnectionManager connection = new ConnectionManager();
            connection.GetConnection();
            SQLiteDatabase db = connection.sqliteDBInstance;
            // The join keeps only stops that the schedule visits on this trip. The rs.RouteID
            // condition also limits the stops to the given route. StopSequence is exposed as
            // Sequence.
            query = "SELECT rs.ID, rs.RouteID, rs.Description, st.StopSequence Sequence, rs.StopNumber, rs.Latitude, rs.Longitude, rs.NextStopID, rs.Radius, st.ArrivalTime, st.DepartureTime "
                    + "FROM RoutesStops rs "
                    + "INNER JOIN ScheduleTrips st ON st.StopID = rs.ID "
                    + "WHERE rs.RouteID = ? AND st.RouteScheduleID = ? AND st.Trip = ? "
                    + "Order by st.StopSequence ";
            cursor = db.rawQuery(query, new String[]{String.valueOf(routeID), String.valueOf(routeScheduleID), String.valueOf(trip)});
            while (cursor != null && cursor.moveToNext()) {
                beStop stop = new beStop();
                stop.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                stop.RouteID = cursor.getInt(cursor.getColumnIndex("RouteID"));
                stop.Description = cursor.getString(cursor.getColumnIndex("Description"));
                stop.Sequence = cursor.getInt(cursor.getColumnIndex("Sequence"));
                stop.Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                stop.Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                // NextStopID is set only when the column is not NULL, so stops without a successor
                // keep the bean's default value.
                if (!cursor.isNull(cursor.getColumnIndex("NextStopID"))) stop.NextStopID = cursor.getInt(cursor.getColumnIndex("NextStopID"));
                stop.Radius = cursor.getDouble(cursor.getColumnIndex("Radius"));
                stop.ArrivalTime = cursor.getString(cursor.getColumnIndex("ArrivalTime"));
                stop.DepartureTime = cursor.getString(cursor.getColumnIndex("DepartureTime"));
                stop.StopNumber = cursor.getInt(cursor.getColumnIndex("StopNumber"));
                arrayStops.add(stop);
            }
            if (cursor != null){
                cursor.close();
            }

            // first stop of the following trip
            query = " SELECT rs.ID, rs.RouteID, rs.Description, st.StopSequence Sequence, rs.StopNumber, rs.Latitude, rs.Longitude, rs.NextStopID, rs.Radius, st.ArrivalTime, st.DepartureTime "
                    + "FROM RoutesStops rs "
                    + "INNER JOIN ScheduleTrips st ON st.StopID = rs.ID "
                    + "WHERE rs.RouteID = ? AND st.RouteScheduleID = ? AND st.Trip = ? "
                    + "Order by st.StopSequence LIMIT 1";
            // Same query as above, but for trip + 1 and cut to its lowest StopSequence, which adds
            // at most one extra stop.
            cursor = db.rawQuery(query, new String[]{String.valueOf(routeID), String.valueOf(routeScheduleID),String.valueOf(trip+1)});
            while (cursor != null && cursor.moveToNext()) {
                beStop stop = new beStop();
                stop.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                stop.RouteID = cursor.getInt(cursor.getColumnIndex("RouteID"));
                stop.Description = cursor.getString(cursor.getColumnIndex("Description"));
                stop.Sequence = cursor.getInt(cursor.getColumnIndex("Sequence"));
                stop.Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                stop.Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                if (!cursor.isNull(cursor.getColumnIndex("NextStopID"))) stop.NextStopID = cursor.getInt(cursor.getColumnIndex("NextStopID"));
                stop.Radius = cursor.getDouble(cursor.getColumnIndex("Radius"));
                stop.ArrivalTime = cursor.getString(cursor.getColumnIndex("ArrivalTime"));
                stop.DepartureTime = cursor.getString(cursor.getColumnIndex("DepartureTime"));
                stop.StopNumber = cursor.getInt(cursor.getColumnIndex("StopNumber"));
                arrayStops.add(stop);
            }
            if (cursor != null){
                cursor.close();
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetRouteStops");
        }
        return arrayStops;
    }

    /**
     * Looks up a stop as scheduled on a given trip number. It filters only on StopID and Trip, not
     * on the schedule, so rows from every schedule that uses this stop on that trip number match.
     */
    public beStop GetTripStop(int stopID, int trip) {
        beStop stop = null;
        Cursor cursor = null;
        String query = "";
        try {
            ConnectionManager connection = new ConnectionManager();
            connection.GetConnection();
            SQLiteDatabase db = connection.sqliteDBInstance;
            query = "SELECT rs.ID, rs.RouteID, rs.Description, st.StopSequence Sequence, rs.StopNumber, rs.Latitude, rs.Longitude, rs.NextStopID, rs.Radius, st.ArrivalTime, st.DepartureTime "
                    + " FROM RoutesStops rs"
                    + " INNER JOIN ScheduleTrips st ON st.StopID = rs.ID "
                    + " WHERE StopID = ? AND st.Trip = ?"
                    + " Order by st.StopSequence ";
            cursor = db.rawQuery(query, new String[]{String.valueOf(stopID),String.valueOf(trip)});
            // Rows come in StopSequence order and each replaces the last, so the stop with the
            // highest sequence among the matches is returned. It returns null when none match.
            while (cursor != null && cursor.moveToNext()) {
                stop = new beStop();
                stop.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                stop.RouteID = cursor.getInt(cursor.getColumnIndex("RouteID"));
                stop.Description = cursor.getString(cursor.getColumnIndex("Description"));
                stop.Sequence = cursor.getInt(cursor.getColumnIndex("Sequence"));
                stop.Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                stop.Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                if (!cursor.isNull(cursor.getColumnIndex("NextStopID"))) stop.NextStopID = cursor.getInt(cursor.getColumnIndex("NextStopID"));
                stop.Radius = cursor.getDouble(cursor.getColumnIndex("Radius"));
                stop.ArrivalTime = cursor.getString(cursor.getColumnIndex("ArrivalTime"));
                stop.DepartureTime = cursor.getString(cursor.getColumnIndex("DepartureTime"));
            }
            if (cursor != null){
                cursor.close();
            }

        } catch (Exception ex) {
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetTripStop");
        }
        return stop;
    }

    /**
     * Returns a stop by ID. Because of the inner join, a stop that no ScheduleTrips row uses
     * returns null.
     */
    public beStop GetStop(int stopID) {
        beStop stop = null;
        Cursor cursor = null;
        String query = "";
        try {
            ConnectionManager connection = new ConnectionManager();
            connection.GetConnection();
            SQLiteDatabase db = connection.sqliteDBInstance;
            // LIMIT 1 has no ORDER BY, so Sequence, ArrivalTime and DepartureTime come from
            // whichever trip row SQLite returns first.
            query = "SELECT rs.ID, rs.RouteID, rs.Description, st.StopSequence Sequence, rs.StopNumber, rs.Latitude, rs.Longitude, rs.NextStopID, rs.Radius, st.ArrivalTime, st.DepartureTime "
                    + "FROM RoutesStops rs "
                    + "INNER JOIN ScheduleTrips st ON st.StopID = rs.ID "
                    + "WHERE  rs.ID = ? LIMIT 1";
            cursor = db.rawQuery(query, new String[]{String.valueOf(stopID)});
            while (cursor != null && cursor.moveToNext()) {
                stop = new beStop();
                stop.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                stop.RouteID = cursor.getInt(cursor.getColumnIndex("RouteID"));
                stop.Description = cursor.getString(cursor.getColumnIndex("Description"));
                stop.Sequence = cursor.getInt(cursor.getColumnIndex("Sequence"));
                stop.Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                stop.Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                if (!cursor.isNull(cursor.getColumnIndex("NextStopID"))) stop.NextStopID = cursor.getInt(cursor.getColumnIndex("NextStopID"));
                stop.Radius = cursor.getDouble(cursor.getColumnIndex("Radius"));
                stop.ArrivalTime = cursor.getString(cursor.getColumnIndex("ArrivalTime"));
                stop.DepartureTime = cursor.getString(cursor.getColumnIndex("DepartureTime"));
            }
            if (cursor != null){
                cursor.close();
            }

        } catch (Exception ex) {
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetStop");
        }
        return stop;
    }

    /**
     * Returns the row with the lowest StopSequence greater than lastStopSequence. It returns null
     * when lastStopSequence is already the last stop.
     */
    public beStop GetNextStop(int routeScheduleID, int trip, int lastStopSequence) {
        beStop stop = null;
        Cursor cursor = null;
        String query = "";
        try {
            ConnectionManager connection = new ConnectionManager();
            connection.GetConnection();
            SQLiteDatabase db = connection.sqliteDBInstance;
            // The lookup is restricted to one schedule and trip, not to a route. For example, with
            // sequences 1, 2, 4 and 5 and lastStopSequence 3, the stop at 4 is returned. Passing 0
            // returns the stop with the lowest positive sequence.
            query = "SELECT rs.ID, rs.RouteID, rs.Description, st.StopSequence Sequence, rs.StopNumber, rs.Latitude, rs.Longitude, rs.NextStopID, rs.Radius, st.ArrivalTime, st.DepartureTime "
                    + "FROM RoutesStops rs "
                    + "INNER JOIN ScheduleTrips st ON st.StopID = rs.ID "
                    + "WHERE  st.StopSequence > ? AND st.RouteScheduleID = ? AND st.trip = ? ORDER BY st.StopSequence LIMIT 1";
            cursor = db.rawQuery(query, new String[]{String.valueOf(lastStopSequence), String.valueOf(routeScheduleID), String.valueOf(trip)});
            while (cursor != null && cursor.moveToNext()) {
                stop = new beStop();
                stop.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                stop.RouteID = cursor.getInt(cursor.getColumnIndex("RouteID"));
                stop.Description = cursor.getString(cursor.getColumnIndex("Description"));
                stop.Sequence = cursor.getInt(cursor.getColumnIndex("Sequence"));
                stop.Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                stop.Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                if (!cursor.isNull(cursor.getColumnIndex("NextStopID"))) stop.NextStopID = cursor.getInt(cursor.getColumnIndex("NextStopID"));
                stop.Radius = cursor.getDouble(cursor.getColumnIndex("Radius"));
                stop.ArrivalTime = cursor.getString(cursor.getColumnIndex("ArrivalTime"));
                stop.DepartureTime = cursor.getString(cursor.getColumnIndex("DepartureTime"));
            }
            if (cursor != null){
                cursor.close();
            }

        } catch (Exception ex) {
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetTripStop");
        }
        return stop;
    }

    /**
     * Turns every stop of a route, regardless of schedule or trip, into a bePOI with a radius in
     * meters.
     */
    public ArrayList<bePOI> GetPoitsRoute(int routeID) {
        ArrayList<bePOI> arrayPOIs = new ArrayList<>();
        Cursor cursor = null;
        String query = "";
        try {
            ConnectionManager connection = new ConnectionManager();
            connection.GetConnection();
            SQLiteDatabase db = connection.sqliteDBInstance;
            query = "SELECT ID, RouteID, Latitude, Longitude, Radius, Heading FROM RoutesStops WHERE RouteID = ? ";
            cursor = db.rawQuery(query, new String[]{String.valueOf(routeID)});
            while (cursor != null && cursor.moveToNext()) {
                // radius in miles converted to meters
                double radius = cursor.getDouble(cursor.getColumnIndex("Radius")) * 1.60934;
                // For example, a stored radius of 0.1 becomes 0.1 × 1.60934 = 0.160934, and then
                // 160.934 after the multiplication by 1000.
                radius = ( radius * 1000 );
                // After the leading constant, the constructor receives the stop ID, its Heading,
                // its latitude and longitude, and the converted radius.
                bePOI poi = new bePOI(19, cursor.getInt(cursor.getColumnIndex("ID")),
                        cursor.getInt(cursor.getColumnIndex("Heading")),
                        cursor.getDouble(cursor.getColumnIndex("Latitude")),
                        cursor.getDouble(cursor.getColumnIndex("Longitude")),radius);
                arrayPOIs.add(poi);
            }
            if (cursor != null){
                cursor.close();
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetPoitsRoute");
        }
        return arrayPOIs;
    }

    /**
     * Moves a driver onto the schedule with the given GUID. First, every schedule the driver holds
     * is reset to -1. Then the GUID row or rows receive the driver. The order matters: running the
     * release second would clear the new assignment. The method returns true once both updates run
     * without an exception, even if no row matched the GUID.
     */
    public Boolean SetAssignedNewDriverID(String GUID,int driverID){

        Boolean flag = false;

        try {

            ConnectionManager connection = new ConnectionManager();
            connection.GetConnection();
            SQLiteDatabase db = connection.sqliteDBInstance;

            ContentValues values = new ContentValues();

            // The release step leaves the driver on at most the GUID's rows once the second update
            // runs.
            values.put("DriverID", -1);
            db.update("RoutesSchedules", values,"DriverID = ?",
                    new String[]{String.valueOf(driverID)});


            ContentValues assignValues = new ContentValues();
            assignValues.put("DriverID", driverID);
            db.update("RoutesSchedules", assignValues,"GUID = ?",
                    new String[]{GUID});

            flag = true;

        }catch (Exception ex){
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetTripStop");
        }


        return  flag;

    }

    /**
     * Sets DriverID to -1 on every schedule the driver holds. It returns true even when the driver
     * held none.
     */
    public Boolean RemoveDriverID(int driverID){

        Boolean flag = false;

        try {

            ConnectionManager connection = new ConnectionManager();
            connection.GetConnection();
            SQLiteDatabase db = connection.sqliteDBInstance;

            ContentValues values = new ContentValues();

            values.put("DriverID", -1);
            db.update("RoutesSchedules", values,"DriverID = ?",
                                        new String[]{String.valueOf(driverID)});

            flag = true;

        }catch (Exception ex){
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetTripStop");
        }


        return  flag;

    }

    /**
     * Reports whether a schedule can be used: the GUID must name an active, non-deleted schedule
     * of RouteID, and that schedule's route must not be deleted. A fixed schedule also needs at
     * least one non-deleted trip row for its ID and at least one stop on the route. Otherwise, and
     * on any error, the result is false.
     */
    public Boolean ValidateInfoSchedule(int RouteID, String GUID) {
        String query = "";
        Cursor cursor = null;
        Boolean flag = false;

        try {

            ConnectionManager connection = new ConnectionManager();
            connection.GetConnection();
            SQLiteDatabase db = connection.sqliteDBInstance;

            query =
                    "SELECT rs.GUID, rs.ID, rs.FixedSchedule"
                            + " FROM RoutesSchedules rs INNER JOIN Routes r ON r.ID = rs.RouteID AND r.IsDeleted <> 1"
                            + " WHERE rs.RouteID = ? AND rs.GUID = ? AND rs.Active = 1 AND rs.IsDeleted <> 1";
            // The join condition r.IsDeleted <> 1 sits in the ON clause, so a deleted route
            // removes the schedule row from the result. The route's Active flag is not checked.
            cursor = db.rawQuery(query, new String[]{String.valueOf(RouteID),GUID});
            if (cursor != null && cursor.moveToNext()) {

                int FixedSchedule = cursor.getInt(cursor.getColumnIndex("FixedSchedule"));
                int ID = cursor.getInt(cursor.getColumnIndex("ID"));

                // fixed schedules need trips and stops to be usable
                if (FixedSchedule == 1) {

                   // The trip rows are keyed by the schedule's numeric ID read above, not by its
                   // GUID.
                   query = "SELECT ID FROM ScheduleTrips WHERE RouteScheduleID = ? AND IsDeleted <> 1";
                   int countTrips = 0;
                   // getCount on the cursor gives the number of matching rows, and only whether it
                   // is above zero is used.
                   countTrips = db.rawQuery(query, new String[]{String.valueOf(ID)}).getCount();

                   query = "SELECT ID FROM RoutesStops WHERE RouteID = ?";
                   int countRouteStops = 0;
                   countRouteStops = db.rawQuery(query, new String[]{String.valueOf(RouteID)}).getCount();

                   // For example, a fixed schedule with 12 trip rows but a route with no stops
                   // gives false. A schedule that is not fixed gives true without either count.
                   if(countTrips > 0 && countRouteStops > 0)
                       flag = true;
                }
                else
                    flag = true;

            }

            cursor.close();

        }catch (Exception ex){
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"ValidateInfoSchedule");
        }

        return  flag;

    }

    /**
     * Saves a schedule by GUID, updating the existing row or inserting a new one, after releasing
     * the driver from any schedule they held. It returns true only when the update changed at
     * least one row or the insert returned a row id above 0. SQLite's insert returns -1 on
     * failure.
     */
    public Boolean SetAssignedNewSchedule(beSchedule schedule){

        Boolean flag = false;
        String query = "";
        int rows;

        try {

            ConnectionManager connection = new ConnectionManager();
            connection.GetConnection();
            SQLiteDatabase db = connection.sqliteDBInstance;

            Boolean existSchedule = false;
            String filter = "GUID = ?";

            // COUNT(1) always yields one row, so its first column tells whether a row with this
            // GUID exists.
            query = "SELECT COUNT(1) rows FROM RoutesSchedules WHERE " + filter;
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(schedule.GUID)});
            if(cursor != null && cursor.moveToNext()){
                rows = cursor.getInt(0);
                if(rows > 0)
                    existSchedule = true;
            }

            ContentValues releaseValues = new ContentValues();

            releaseValues.put("DriverID", -1);
            // The release runs before the write, so the driver ends up on this schedule. When
            // schedule.DriverID is -1, the step just rewrites -1 over -1.
            db.update("RoutesSchedules", releaseValues,"DriverID = ?",
                    new String[]{String.valueOf(schedule.DriverID)});

            ContentValues scheduleValues = new ContentValues();
            scheduleValues.put("GUID", schedule.GUID);
            // Every save sets Uploaded back to 0 and stamps UpdatedOn with
            // DateManagement.UTCDateNowDB().
            scheduleValues.put("Uploaded", 0);
            scheduleValues.put("UnitID", schedule.UnitID);
            scheduleValues.put("DriverID", schedule.DriverID);
            scheduleValues.put("UpdatedOn", DateManagement.UTCDateNowDB());
            scheduleValues.put("ID", schedule.ID);

            // An existing row gets only the assignment fields, ID and timestamps, and keeps its
            // route, headsign, short name and fixed flag.
            if(existSchedule){
                if (db.update("RoutesSchedules", scheduleValues,"GUID = ?",
                        new String[]{schedule.GUID}) > 0){
                    flag = true;
                }
            }
            else{
                // A new row also needs the route and descriptive columns, which an update leaves
                // untouched.
                scheduleValues.put("RouteID", schedule.RouteID);
                scheduleValues.put("TripHeadsign", schedule.TripHeadsign);
                scheduleValues.put("TripShortname", schedule.TripShortname);
                scheduleValues.put("FixedSchedule", schedule.FixedSchedule);

                if(db.insert("RoutesSchedules",null,scheduleValues) > 0){
                    flag = true;
                }
            }

        }catch (Exception ex){
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"SetAssignedNewSchedule");
        }

        return  flag;

    }

}
