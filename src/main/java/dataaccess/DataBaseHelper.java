/*
 * Defines the route and schedule tables of the TSOPTDriver SQLite database and the create,
 * upgrade, cleanup and reset steps for them. At each step it hands the inspection tables to a
 * DataBaseHelperInspections instance and calls the matching base-class method. As an ICoreDB, it
 * is the kind of helper ConnectionManager resolves from the registry. Every rebuilding step drops
 * the tables before running onCreate, so upgrades and resets keep no rows.
 */
package dataaccess;

import android.database.sqlite.SQLiteDatabase;

import exceptions.ExceptionManager;

import general.ICoreDB;

public class DataBaseHelper extends DatabaseFramework implements ICoreDB
{
    /**
     * Schema version passed with dbName to the base constructor; onUpgrade ignores the old and new
     * numbers and always rebuilds.
     */
    private static final int version = 12;
    private static final String dbName = "TSOPTDriver";

    /**
     * Set in the constructor; every hook checks it for null before forwarding to it.
     */
    DataBaseHelperInspections dbInspections = null;
    public DataBaseHelper() {
        super(dbName, version);
        dbInspections = new DataBaseHelperInspections();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try
        {
            // These statements have no IF NOT EXISTS, so the tables must be absent; onUpgrade and
            // DeleteDatabase drop them first through rebuildDatabase.
            executeAlter(db,"CREATE TABLE [Routes] ([ID] INTEGER PRIMARY KEY NOT NULL, [Name] TEXT NOT NULL, [ADSRouteName] TEXT NULL, [Active] INTEGER DEFAULT 1, [IsDeleted] INTEGER DEFAULT 0, [Uploaded] INTEGER NOT NULL DEFAULT 1,[IsSpecial] INTEGER NOT NULL DEFAULT 0,[PublishDriver] INTEGER NOT NULL DEFAULT 0,[CompanyID] INTEGER NULL,[UpdatedOn] TEXT NOT NULL)");
            executeAlter(db,"CREATE TABLE [RoutesStops] ([ID] INTEGER PRIMARY KEY NOT NULL, [RouteID] INTEGER NOT NULL, [Description] TEXT NOT NULL, [Sequence] INTEGER NOT NULL, [StopNumber] INTEGER NOT NULL, [Latitude] NUMERIC(10, 8) NOT NULL, [Longitude] NUMERIC(10, 8) NOT NULL, [NextStopID] INTEGER NULL, [Radius] NUMERIC(10, 4) NOT NULL, [Heading] INTEGER DEFAULT 0, [UpdatedOn] TEXT NOT NULL,[Uploaded] INTEGER NOT NULL DEFAULT 1)");
            executeAlter(db,"CREATE TABLE [RoutesPointPoints] ([ID] INTEGER PRIMARY KEY NOT NULL, [RouteID] INTEGER NOT NULL, [Lat] NUMERIC(10, 8) NOT NULL, [Lng] NUMERIC(10, 8) NOT NULL, [Direction] TEXT NOT NULL, [Angle] TEXT NOT NULL, [StopA] INTEGER NOT NULL, [StopB] INTEGER NOT NULL, [Seq] INTEGER NOT NULL, [DesignerStopID] INTEGER NULL, [OriginalLat] NUMERIC(10, 8) NOT NULL, [OriginalLng] NUMERIC(10, 8) NOT NULL, [AudioID] INTEGER NULL, [UpdatedOn] TEXT NOT NULL,[Uploaded] INTEGER NOT NULL DEFAULT 1)");
            executeAlter(db,"CREATE TABLE [RoutesSchedules] ([GUID] TEXT PRIMARY KEY NOT NULL, [ID] INTEGER NULL, [RouteID] INTEGER NOT NULL, [TripHeadsign] TEXT NOT NULL, [TripShortname] TEXT NOT NULL, [FixedSchedule] INTEGET DEFAULT 0, [UnitID] INTEGER DEFAULT -1, [DriverID] INTEGER DEFAULT -1, [IsDeleted] INTEGER DEFAULT 0, [Active] INTEGER DEFAULT 1, [UpdatedOn] TEXT NOT NULL,[Uploaded] INTEGER NOT NULL DEFAULT 1)");
            executeAlter(db,"CREATE TABLE [ScheduleTrips] ([ID] INTEGER PRIMARY KEY NOT NULL, [RouteScheduleID] INTEGER NOT NULL, [Trip] INTEGER NOT NULL, [StopID] INTEGER NOT NULL, [ArrivalTime] TEXT NOT NULL, [DepartureTime] TEXT NULL, [StopSequence] INTEGER NOT NULL, [IsDeleted] INTEGER DEFAULT 0, [UpdatedOn] TEXT NOT NULL,[Uploaded] INTEGER NOT NULL DEFAULT 1)");

            super.onCreate(db);
            if (dbInspections != null)
                dbInspections.onCreate(db);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreate", false);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        try
        {
            // Any version change discards all rows: the tables are dropped, the base class
            // upgrades, and onCreate recreates them empty. The inspection tables follow the same
            // path through rebuildDatabase and onCreate rather than dbInspections.onUpgrade.
            rebuildDatabase(db);

            super.onUpgrade(db, oldVersion, newVersion);
            onCreate(db);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onUpgrade", false);
        }
    }

    /**
     * Drops the five route and schedule tables and then the inspection tables; IF EXISTS lets this
     * run where some tables are already gone.
     */
    public void rebuildDatabase(SQLiteDatabase db) throws Exception
    {
        try
        {
            executeAlter(db,"DROP TABLE IF EXISTS [Routes]");
            executeAlter(db,"DROP TABLE IF EXISTS [RoutesStops]");
            executeAlter(db,"DROP TABLE IF EXISTS [RoutesPointPoints]");
            executeAlter(db,"DROP TABLE IF EXISTS [RoutesSchedules]");
            executeAlter(db,"DROP TABLE IF EXISTS [ScheduleTrips]");
            if (dbInspections != null)
                dbInspections.rebuildDatabase(db);
        }
        catch (Exception ex)
        {
            ExceptionManager.PublishThrow(ex, this.getClass().getSimpleName(), "rebuildDatabase", false);
        }
    }

    /**
     * Returns the base class's Maintenance result, which the deletions below never change; if the
     * base call throws, result stays false. The rest removes routes with PublishDriver = 0, then
     * routes with IsDeleted = 1, together with their trips, schedules, points and stops.
     */
    @Override
    public boolean Maintenance()
    {
        boolean result = false;
        try
        {
            result = super.Maintenance();

            SQLiteDatabase db = GetWritableDatabase();
            try
            {
                // Child tables go first and Routes last, because every subquery takes its route
                // IDs from Routes; deleting Routes earlier would leave those subqueries empty and
                // the child rows in place. Example: route 7 with PublishDriver 0 loses its trips,
                // schedules, points and stops, and then the route row.
                db.execSQL("DELETE FROM ScheduleTrips WHERE ScheduleTrips.RouteScheduleID IN (SELECT rs.ID FROM RoutesSchedules rs INNER JOIN Routes r ON (r.ID = rs.RouteID) WHERE r.PublishDriver = 0)");
                db.execSQL("DELETE FROM RoutesSchedules WHERE RoutesSchedules.RouteID IN (SELECT r.ID FROM Routes r WHERE r.PublishDriver = 0)");
                db.execSQL("DELETE FROM RoutesPointPoints WHERE RouteID IN (SELECT r.ID FROM Routes r WHERE r.PublishDriver = 0)");
                db.execSQL("DELETE FROM RoutesStops WHERE RouteID IN (SELECT r.ID FROM Routes r WHERE r.PublishDriver = 0)");
                db.execSQL("DELETE FROM Routes WHERE PublishDriver = 0");
            }
            catch (Exception ex)
            {
                ExceptionManager.PublishThrow(ex, this.getClass().getSimpleName(), "Delete not publish", false);
            }

            try
            {
                // Second pass, for routes flagged IsDeleted = 1, in the same child-first order.
                db.execSQL("DELETE FROM ScheduleTrips WHERE ScheduleTrips.RouteScheduleID IN (SELECT rs.ID FROM RoutesSchedules rs INNER JOIN Routes r ON (r.ID = rs.RouteID) WHERE r.IsDeleted = 1)");
                db.execSQL("DELETE FROM RoutesSchedules WHERE RoutesSchedules.RouteID IN (SELECT r.ID FROM Routes r WHERE r.IsDeleted = 1)");
                db.execSQL("DELETE FROM RoutesPointPoints WHERE RouteID IN (SELECT r.ID FROM Routes r WHERE r.IsDeleted = 1)");
                db.execSQL("DELETE FROM RoutesStops WHERE RouteID IN (SELECT r.ID FROM Routes r WHERE r.IsDeleted = 1)");
                db.execSQL("DELETE FROM Routes WHERE IsDeleted = 1");
            }
            catch (Exception ex)
            {
                ExceptionManager.PublishThrow(ex, this.getClass().getSimpleName(), "Delete not IsDeleted", false);
            }

            // Its return value is discarded, so it never affects result.
            if (dbInspections != null)
                dbInspections.Maintenance(db);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Resets the database on the writable handle by dropping and recreating every table, then runs
     * the base class's own DeleteDatabase.
     */
    @Override
    public void DeleteDatabase()
    {
        try
        {
            SQLiteDatabase db = GetWritableDatabase();
            rebuildDatabase(db);
            onCreate(db);
            super.DeleteDatabase();
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "DeleteDatabase", false);
        }
    }
}
