/*
 * Reads one device setting by key and inserts or replaces one, and each call opens its own
 * ConnectionManager connection and closes it in a finally block. GetDeviceSetting turns NULL value
 * columns into empty strings in the query, so callers only have to test for a null result.
 * SaveDeviceSetting stamps UpdatedOn with the current UTC time and sets Uploaded to 0 on every
 * write. Failures in either method are published and not rethrown.
 */
package settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateManagement;

/**
 * Reads and writes the DeviceSettings table. The connection opens lazily, so it also works while
 * the application info is built, before Registry.InitializeApp.
 */
public class daSettings {

    /**
     * Returns the setting, with empty strings for empty values, or null when the key is absent.
     */
    public beSetting GetDeviceSetting(String key) {
        // Stays null when no row has the key, and also when the query throws, because the
        // exception is only published.
        beSetting setting = null;
        ConnectionManager conm = null;
        Cursor cursor = null;
        try {
            conm = new ConnectionManager();
            conm.GetConnection();

            // The COALESCE aliases keep the names Value, Value1 and Value2, which the
            // getColumnIndex lookups below depend on; UpdatedOn is not coalesced, so a NULL there
            // comes back as null.
            cursor = conm.sqliteDBInstance.rawQuery("SELECT SettingKey, COALESCE(Value,'') Value, COALESCE(Value1,'') Value1, COALESCE(Value2,'') Value2, UpdatedOn FROM DeviceSettings WHERE SettingKey = ?", new String[] { key });
            // Only the first matching row is read.
            if (cursor != null && cursor.moveToFirst()) {
                setting = new beSetting();
                setting.Key = cursor.getString(cursor.getColumnIndex("SettingKey"));
                setting.Value = cursor.getString(cursor.getColumnIndex("Value"));
                setting.Value1 = cursor.getString(cursor.getColumnIndex("Value1"));
                setting.Value2 = cursor.getString(cursor.getColumnIndex("Value2"));
                setting.UpdatedOn = cursor.getString(cursor.getColumnIndex("UpdatedOn"));
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetDeviceSetting");
        } finally {
            if (cursor != null)
                cursor.close();
            if (conm != null)
                conm.CloseConnection();
        }
        return setting;
    }

    /**
     * Inserts or replaces the setting and marks it for upload.
     */
    public boolean SaveDeviceSetting(beSetting setting) {
        boolean result = false;
        ConnectionManager conm = null;
        try {
            conm = new ConnectionManager();
            conm.GetConnection();

            // The caller's object is changed too: after the call, setting.UpdatedOn holds the
            // timestamp that was stored.
            setting.UpdatedOn = DateManagement.UTCDateNowDB();

            ContentValues values = new ContentValues();
            values.put("SettingKey", setting.Key);
            values.put("Value", setting.Value);
            values.put("Value1", setting.Value1);
            values.put("Value2", setting.Value2);
            values.put("UpdatedOn", setting.UpdatedOn);
            // Every save resets Uploaded to 0, so the row counts as not uploaded after each
            // change.
            values.put("Uploaded", 0);

            // insertWithOnConflict returns -1 on failure; with CONFLICT_REPLACE a row that
            // collides on a unique constraint is deleted and the new one inserted, so the whole
            // row, Value1 and Value2 included, is overwritten.
            result = conm.sqliteDBInstance.insertWithOnConflict("DeviceSettings", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "SaveDeviceSetting");
        } finally {
            if (conm != null)
                conm.CloseConnection();
        }
        return result;
    }
}
