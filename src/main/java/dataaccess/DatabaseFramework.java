/*
 * Creates, upgrades, purges, empties and exports the framework's SQLite tables on top of
 * SQLiteOpenHelper. The platform calls onCreate when the file is new, and onUpgrade when the
 * version given to the constructor is higher than the stored one; both work from the same set of
 * table names. Every schema statement goes through executeAlter, which publishes a failed
 * statement and carries on with the next. Maintenance, DeleteDatabase and ExportDatabase all reach
 * the database through GetWritableDatabase, which opens or creates it on first use.
 */
package dataaccess;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import exceptions.ExceptionManager;

import general.Registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SQLite helper of the framework: owns the base tables (users, permissions, mobile actions,
 * commands, device settings, sync objects, binaries, tracker, POIs, exceptions log and DTC
 * history). The application helper extends it and adds its own tables. The database is opened
 * lazily, on the first GetWritableDatabase.
 */
public class DatabaseFramework extends SQLiteOpenHelper
{
    /**
     * Must name every table onCreate creates. onUpgrade drops and DeleteDatabase empties only the
     * tables listed here, so a table added to onCreate but not here survives both.
     */
    private static final String[] baseTables = { "Users", "ModulePermissions", "MobileActions", "Commands",
            "DeviceSettings", "SyncObjects", "Binaries", "Tracker", "POIs", "ExceptionsLog", "DTCHistory" };

    /**
     * Kept so ExportDatabase can find the database file by name.
     */
    private final String dbName;

    public DatabaseFramework(String dbName, int version)
    {
        // Passing null as the cursor factory uses the default cursors. The version given here is
        // what the helper compares with the stored version to decide whether to call onUpgrade.
        super(Registry.GetInstance(), dbName, null, version);
        this.dbName = dbName;
    }

    /**
     * Creates the base tables; IF NOT EXISTS lets DeleteDatabase of the subclass run it again.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try
        {
            // Each CREATE runs on its own through executeAlter, so one failing statement does not
            // stop the rest from being created.
            executeAlter(db,"CREATE TABLE IF NOT EXISTS [Users] ([ID] INTEGER PRIMARY KEY NOT NULL, [CompanyID] INTEGER NULL, [FirstName] TEXT NULL, [LastName] TEXT NULL, [Email] TEXT NULL, [Login] TEXT NOT NULL, [Password] TEXT NULL, [Token] TEXT NULL, [DistanceUnit] TEXT NULL, [DriverID] INTEGER NULL, [TagUID] TEXT NULL, [ForceOnlineLogin] INTEGER NOT NULL DEFAULT 0, [Active] INTEGER DEFAULT 1, [IsDeleted] INTEGER DEFAULT 0, [UpdatedBy] INTEGER NULL, [UpdatedOn] TEXT NULL, [Uploaded] INTEGER NOT NULL DEFAULT 1)");
            executeAlter(db,"CREATE TABLE IF NOT EXISTS [ModulePermissions] ([ID] INTEGER PRIMARY KEY NOT NULL, [ModuleKey] TEXT NOT NULL, [PermissionCode] TEXT NOT NULL, [UserID] INTEGER NOT NULL, [IsDeleted] INTEGER DEFAULT 0, [UpdatedOn] TEXT NULL, [Uploaded] INTEGER NOT NULL DEFAULT 1)");
            executeAlter(db,"CREATE TABLE IF NOT EXISTS [MobileActions] ([GUID] TEXT PRIMARY KEY NOT NULL, [AppID] INTEGER NOT NULL, [CompanyID] INTEGER NULL, [UserID] INTEGER NULL, [DeviceID] TEXT NULL, [ActionID] INTEGER NOT NULL, [JSONAction] TEXT NULL, [UpdatedBy] INTEGER NULL, [UpdatedOn] TEXT NULL, [Uploaded] INTEGER NOT NULL DEFAULT 0)");
            executeAlter(db,"CREATE TABLE IF NOT EXISTS [Commands] ([CommandGUID] TEXT NOT NULL, [CommandTypeID] INTEGER NOT NULL, [Command] TEXT NULL, [Source] INTEGER NULL, [Processed] INTEGER NOT NULL DEFAULT 0, [UpdatedOn] TEXT NULL)");
            executeAlter(db,"CREATE TABLE IF NOT EXISTS [DeviceSettings] ([SettingKey] TEXT PRIMARY KEY NOT NULL, [Value] TEXT, [Value1] TEXT, [Value2] TEXT, [UpdatedOn] TEXT, [Uploaded] INTEGER NOT NULL DEFAULT 1)");
            executeAlter(db,"CREATE TABLE IF NOT EXISTS [SyncObjects] ([ID] INTEGER PRIMARY KEY, [EntityName] TEXT NOT NULL, [TableName] TEXT NOT NULL, [Direction] INTEGER NOT NULL DEFAULT 3, [FilterToApply] TEXT NOT NULL DEFAULT '', [MappedColumns] TEXT NOT NULL DEFAULT '', [AfterDownloadClass] TEXT NULL, [Sequence] INTEGER NOT NULL DEFAULT 0, [UpdatedOn] TEXT, [Uploaded] INTEGER NOT NULL DEFAULT 1)");
            executeAlter(db,"CREATE TABLE IF NOT EXISTS [Binaries] ([GUID] TEXT PRIMARY KEY NOT NULL, [CompanyID] INTEGER NULL, [LocalPath] TEXT NULL, [TypeID] INTEGER NOT NULL DEFAULT 0, [Entity] INTEGER NULL, [EntityGUID] TEXT NULL, [Ref1] TEXT NULL, [Latitude] REAL NULL, [Longitude] REAL NULL, [Accuracy] REAL NULL, [Provider] TEXT NULL, [GpsDate] INTEGER NULL, [Exported] INTEGER NOT NULL DEFAULT 0, [RepositoryID] INTEGER NULL, [RepositoryFolder] TEXT NULL, [FileName] TEXT NULL, [Extension] TEXT NULL, [SizeBytes] NUMERIC NULL, [Attempts] INTEGER NOT NULL DEFAULT 0, [TransferID] INTEGER NULL, [TransferState] TEXT NULL, [BytesTransferred] INTEGER DEFAULT 0, [BytesTotal] INTEGER DEFAULT 0, [IsDeleted] INTEGER NOT NULL DEFAULT 0, [ToDownload] INTEGER NOT NULL DEFAULT 0, [CreatedBy] INTEGER NULL, [CreatedOn] TEXT NULL, [UpdatedBy] INTEGER NULL, [UpdatedOn] TEXT NULL, [Uploaded] INTEGER NOT NULL DEFAULT 1)");
            executeAlter(db,"CREATE TABLE IF NOT EXISTS [Tracker] ([ID] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, [EventID] TEXT NULL, [Speed] REAL NULL, [Heading] REAL NULL, [Latitude] REAL NULL, [Longitude] REAL NULL, [Accuracy] REAL NULL, [Provider] TEXT NULL, [EventDate] INTEGER NULL, [Message] TEXT NULL, [CreatedOn] INTEGER NULL, [UpdatedBy] INTEGER NULL, [UpdatedOn] TEXT NULL, [Uploaded] INTEGER NOT NULL DEFAULT 0)");
            executeAlter(db,"CREATE TABLE IF NOT EXISTS [POIs] ([ID] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, [Entity] INTEGER NOT NULL, [EntityID] INTEGER NOT NULL, [Heading] INTEGER NULL, [Latitude] REAL NOT NULL, [Longitude] REAL NOT NULL, [Radius] REAL NOT NULL, [Distance] REAL NULL, [ETAMaxSpeed] INTEGER NULL)");
            executeAlter(db,"CREATE TABLE IF NOT EXISTS [ExceptionsLog] ([GUID] TEXT PRIMARY KEY NOT NULL, [DeviceID] TEXT NULL, [Method] TEXT NULL, [ClassName] TEXT NULL, [Message] TEXT NULL, [UpdatedBy] INTEGER NULL, [UpdatedOn] TEXT NULL, [Uploaded] INTEGER NOT NULL DEFAULT 0)");
            executeAlter(db,"CREATE TABLE IF NOT EXISTS [DTCHistory] ([GUID] TEXT PRIMARY KEY NOT NULL, [DTCCode] TEXT NOT NULL, [Protocol] INTEGER NULL, [SPN] INTEGER NULL, [FMI] INTEGER NULL, [MID] INTEGER NULL, [PID] INTEGER NULL, [PIDData] TEXT NULL, [ECMAddress] TEXT NULL, [UnitID] INTEGER NULL, [Occurrences] INTEGER NOT NULL DEFAULT 0, [IsDeleted] INTEGER NOT NULL DEFAULT 0, [UpdatedBy] INTEGER NULL, [UpdatedOn] TEXT NULL, [Uploaded] INTEGER NOT NULL DEFAULT 0)");
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreate", false);
        }
    }

    /**
     * Drops the base tables; the caller's onCreate builds them again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // DROP TABLE IF EXISTS lets the loop run even when a table was never created. oldVersion
        // and newVersion are not consulted, so every upgrade removes the rows of all base tables
        // along with the tables.
        for (String table : baseTables)
            executeAlter(db, "DROP TABLE IF EXISTS [" + table + "]");
    }

    /**
     * Runs one statement; a failure is published and not rethrown.
     */
    public void executeAlter(SQLiteDatabase db, String sql)
    {
        try
        {
            // execSQL takes a single statement, so callers pass one statement per call.
            db.execSQL(sql);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "executeAlter");
        }
    }

    public SQLiteDatabase GetWritableDatabase()
    {
        // Opens the database, creating or upgrading it on first use, so onCreate or onUpgrade run
        // inside this call.
        return getWritableDatabase();
    }

    /**
     * Purges the mobile actions already sent and the tracker positions sent more than a day ago.
     */
    public boolean Maintenance()
    {
        try
        {
            SQLiteDatabase db = GetWritableDatabase();
            // MobileActions rows are removed as soon as they are uploaded, whatever their age.
            db.execSQL("DELETE FROM MobileActions WHERE Uploaded = 1");
            // 86400000 ms is 24 hours, compared with EventDate in epoch milliseconds. At now =
            // 1,000,000,000 the cutoff is 913,600,000, so an uploaded row with EventDate
            // 913,599,999 is deleted and one at 913,600,000 is kept. Rows with Uploaded = 0 are
            // never touched.
            db.execSQL("DELETE FROM Tracker WHERE Uploaded = 1 AND EventDate < ?", new Object[] { System.currentTimeMillis() - 86400000L });
            return true;
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "Maintenance", false);
            // False tells the caller that one of the deletes failed. The first may already have
            // run, because the two statements are not in a transaction.
            return false;
        }
    }

    /**
     * Empties the base tables.
     */
    public void DeleteDatabase()
    {
        try
        {
            SQLiteDatabase db = GetWritableDatabase();
            // DELETE keeps each table and its schema and removes only rows. Each table goes
            // through executeAlter, so a failure on one does not stop the others.
            for (String table : baseTables)
                executeAlter(db, "DELETE FROM [" + table + "]");
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "DeleteDatabase", false);
        }
    }

    /**
     * Writes a copy of the database file as <dbName>_<millis>.sqlite into Registry.LOGS_FOLDER.
     */
    public boolean ExportDatabase()
    {
        InputStream in = null;
        OutputStream out = null;
        try
        {
            // Moves the write-ahead log into the main file so the copy holds every row.
            Cursor cursor = GetWritableDatabase().rawQuery("PRAGMA wal_checkpoint(FULL)", null);
            // rawQuery only prepares the statement; moving to the first row is what makes the
            // checkpoint run before the file is read.
            cursor.moveToFirst();
            cursor.close();

            new File(Registry.LOGS_FOLDER).mkdirs();
            in = new FileInputStream(Registry.GetInstance().getDatabasePath(dbName));
            // The millisecond suffix gives each export its own file name, so earlier exports are
            // not overwritten.
            out = new FileOutputStream(new File(Registry.LOGS_FOLDER, dbName + "_" + System.currentTimeMillis() + ".sqlite"));
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the file, which ends the loop; each pass writes only
            // the bytes actually read.
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
            return true;
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ExportDatabase", false);
            return false;
        }
        finally
        {
            // Close errors are ignored so they cannot replace the result already returned. Both
            // streams are closed on success and on failure.
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (out != null) out.close(); } catch (Exception ignored) {}
        }
    }
}
