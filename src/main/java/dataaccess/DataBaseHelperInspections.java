/*
 * Creates, drops and resets the four inspection tables on a SQLiteDatabase that the caller
 * supplies; it opens no database itself. DataBaseHelper calls onCreate, rebuildDatabase and
 * Maintenance at the matching points of its own lifecycle, so these tables are built and dropped
 * together with the route tables. In onCreate and rebuildDatabase each statement runs through
 * executeAlter, which catches the failure and hands it to ExceptionManager.Publish.
 */
package dataaccess;

import android.database.sqlite.SQLiteDatabase;

import exceptions.ExceptionManager;

public class DataBaseHelperInspections
{
    public DataBaseHelperInspections()
    {}

    public void onCreate(SQLiteDatabase db)
    {
        try
        {
            executeAlter(db,"CREATE TABLE [Inspections] ([ID] INTEGER PRIMARY KEY NOT NULL, [CompanyID] INTEGER NOT NULL, [UserID] INTEGER NOT NULL, [UnitID] INTEGER NULL,[Name] TEXT NOT NULL, [Periodic] INTEGER DEFAULT 0, [Frequency] INTEGER DEFAULT 0, [FrequencyTime] INTEGER DEFAULT 0, [UpdatedBy] INTEGER NULL, [CreatedOn] TEXT NOT NULL,[UpdatedOn] TEXT NOT NULL,[IsDeleted] INTEGER NOT NULL DEFAULT 0, [Uploaded] INTEGER NOT NULL DEFAULT 1)");
            executeAlter(db,"CREATE TABLE [InspectionsItems] ([ID] INTEGER PRIMARY KEY NOT NULL, [InspectionID] INTEGER NOT NULL, [Name] TEXT NOT NULL, [UserID] INTEGER NOT NULL, [GroupID] INTEGER NOT NULL, [TypeID] INTEGER NOT NULL DEFAULT 1, [UpdatedBy] INTEGER NULL, [CreatedOn] TEXT NOT NULL,[UpdatedOn] TEXT NOT NULL,[Uploaded] INTEGER NOT NULL DEFAULT 1)");
            executeAlter(db,"CREATE TABLE [InspectionsItemsGroups] ([ID] INTEGER PRIMARY KEY NOT NULL, [Name] TEXT NOT NULL, [UpdatedBy] INTEGER NULL, [CreatedOn] TEXT NOT NULL,[UpdatedOn] TEXT NOT NULL,[Uploaded] INTEGER NOT NULL DEFAULT 1)");
            executeAlter(db,"CREATE TABLE [InspectionsUnits] ([ID] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, [GUID] TEXT NOT NULL, [InspectionID] INTEGER NOT NULL, [DeviceID] TEXT NOT NULL, [UnitID] INTEGER NOT NULL, [Name] TEXT NOT NULL, [Latitude] DECIMAL(18,6) NOT NULL, [Longitude] DECIMAL(18,6) NOT NULL, [Note] TEXT NULL, [DriverSignature] TEXT NULL, [InspectionType] INTEGER NOT NULL, [ItemsDetails] TEXT NULL, [EventDate] TEXT NOT NULL,[UpdatedBy] INTEGER NULL, [CreatedOn] TEXT NOT NULL,[UpdatedOn] TEXT NOT NULL,[Uploaded] INTEGER NOT NULL DEFAULT 1)");
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreate", false);
        }
    }

    /**
     * This only drops the tables, so a caller must run onCreate afterwards to get them back.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        try
        {
            rebuildDatabase(db);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onUpgrade", false);
        }
    }

    /**
     * IF EXISTS lets these drops succeed on a database where the tables were never created.
     */
    public void rebuildDatabase(SQLiteDatabase db) throws Exception
    {
        try
        {
            executeAlter(db,"DROP TABLE IF EXISTS [Inspections]");
            executeAlter(db,"DROP TABLE IF EXISTS [InspectionsItems]");
            executeAlter(db,"DROP TABLE IF EXISTS [InspectionsItemsGroups]");
            executeAlter(db,"DROP TABLE IF EXISTS [InspectionsUnits]");
        }
        catch (Exception ex)
        {
            ExceptionManager.PublishThrow(ex, this.getClass().getSimpleName(), "rebuildDatabase", false);
        }
    }

    public boolean Maintenance(SQLiteDatabase db)
    {
        return false;
    }

    /**
     * The statement's exception is passed to ExceptionManager.Publish and not rethrown here. When
     * Publish returns, later statements in onCreate or rebuildDatabase still run. Example: if
     * Inspections already exists, its CREATE fails and the other three tables are still attempted.
     */
    public void executeAlter(SQLiteDatabase db, String sql)
    {
        try
        {
            db.execSQL(sql);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "executeAlter");
        }
    }

    /**
     * The drop comes first because the CREATE TABLE statements have no IF NOT EXISTS and would
     * fail on existing tables, leaving the old rows in place.
     */
    public void DeleteDatabase(SQLiteDatabase db)
    {
        try
        {
            rebuildDatabase(db);
            onCreate(db);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "DeleteDatabase", false);
        }
    }
}
