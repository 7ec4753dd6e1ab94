/*
 * Reads table schemas and forwards maintenance and export requests for a SQLite database whose
 * helper is found through the Registry, where the attribute "DBConstructor" names a module that is
 * cast to ICoreDB. GetConnection fills the shared sqliteDBInstance from that helper only when the
 * handle is null or closed. Both schema readers call it first, so they reuse one open handle.
 * Maintenance and ExportDatabase resolve the helper themselves and never touch sqliteDBInstance.
 * The "DBConstructor" attribute has to be set before any of these calls, or the lookup fails.
 */
package dataaccess;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import exceptions.ExceptionManager;

import general.ICoreDB;
import general.Registry;

import java.util.Hashtable;

public class ConnectionManager
{
    /**
     * Shared handle that GetConnection fills and the schema readers query; it is public, so code
     * outside this class can also read it.
     */
    public SQLiteDatabase sqliteDBInstance = null;

    public void GetConnection() throws Exception
    {
        try
        {
            // An open handle is reused as is, so repeated calls return at once while it stays
            // open; only a null or closed handle is fetched again from the helper.
            if (sqliteDBInstance == null || !sqliteDBInstance.isOpen())
            {
                Registry registry = Registry.GetInstance();
                String dbConstructor = registry.GetAttributeAsString("DBConstructor");

                // An empty module name means no database class was registered; this failure goes
                // through the same PublishThrow path as any other.
                if (dbConstructor.equals(""))
                    throw new Exception("Please initialize DBClass (Registry.SetAttribute) as first instruction into the Main Application");

                ICoreDB helper = (ICoreDB)registry.GetModule(dbConstructor);
                sqliteDBInstance = helper.GetWritableDatabase();
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.PublishThrow(ex, this.getClass().getSimpleName(), "GetConnection", false);
        }
    }

    public void CloseConnection()
    {
    }

    public Hashtable<String, String> GetFieldsSchema(String tableName)
    {
        Hashtable<String, String> result = new Hashtable<String, String>();
        Cursor cursor = null;

        try
        {
            GetConnection();

            String query = "PRAGMA table_info(" + tableName + ")";

            cursor = sqliteDBInstance.rawQuery(query, null);

            if (cursor != null && cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {
                    int isKeyField  = cursor.getInt(cursor.getColumnIndex("pk"));

                    if (isKeyField < 1)
                    {
                        String fieldName = cursor.getString(cursor.getColumnIndex("name"));
                        String fieldType = cursor.getString(cursor.getColumnIndex("type"));
                        result.put(fieldName, fieldType);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetFieldsSchema");
        }
        finally
        {
            // The cursor is closed both after a normal loop and after an exception.
            if (cursor != null && !cursor.isClosed())
                cursor.close();

            CloseConnection();
        }

        return result;
    }

    public Hashtable<String, String> GetKeyFieldsSchema(String tableName)
    {
        Hashtable<String, String> result = new Hashtable<String, String>();
        Cursor cursor = null;

        try
        {
            GetConnection();

            String query = "PRAGMA table_info(" + tableName + ")";

            cursor = sqliteDBInstance.rawQuery(query, null);

            if (cursor != null && cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {
                    int isKeyField  = cursor.getInt(cursor.getColumnIndex("pk"));

                    if (isKeyField > 0)
                    {
                        String fieldName = cursor.getString(cursor.getColumnIndex("name"));
                        String fieldType = cursor.getString(cursor.getColumnIndex("type"));
                        result.put(fieldName, fieldType);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetKeyFieldsSchema");
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
                cursor.close();

            CloseConnection();
        }

        return result;
    }

    /**
     * Runs the registered helper's Maintenance and returns its result; false when it throws, and
     * the exception is swallowed after CloseConnection.
     */
    public boolean Maintenance() throws Exception, SQLException
    {
        boolean result = false;
        try
        {
            Registry registry = Registry.GetInstance();
            String dbConstructor = registry.GetAttributeAsString("DBConstructor");
            if (dbConstructor.equals(""))
                throw new Exception("DBConstructor was not configured in the registry");

            ICoreDB helper = (ICoreDB)registry.GetModule(dbConstructor);
            result = helper.Maintenance();
        }
        catch (Exception ex)
        {
            CloseConnection();
        }
        return result;
    }

    /**
     * Same registry lookup as Maintenance, but returns the helper's ExportDatabase result; any
     * exception, including the unset-name one, ends in the catch and leaves false.
     */
    public boolean ExportDatabase() throws Exception, SQLException
    {
        boolean result = false;
        try
        {
            Registry registry = Registry.GetInstance();
            String dbConstructor = registry.GetAttributeAsString("DBConstructor");
            if (dbConstructor.equals(""))
                throw new Exception("DBConstructor was not configured in the registry");

            ICoreDB helper = (ICoreDB)registry.GetModule(dbConstructor);
            result = helper.ExportDatabase();
        }
        catch (Exception ex)
        {
            CloseConnection();
        }

        return result;
    }
}
