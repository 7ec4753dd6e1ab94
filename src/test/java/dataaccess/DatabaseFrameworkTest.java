package dataaccess;

import static org.junit.Assert.*;

import android.database.Cursor;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The database the app opens at its start. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseFrameworkTest {
    @Test
    public void databaseOpensWithEveryBaseTable() throws Exception {
        ConnectionManager db = new ConnectionManager();
        db.GetConnection();
        Set<String> tables = new HashSet<>();
        try (Cursor c = db.sqliteDBInstance.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext())
                tables.add(c.getString(0));
        } finally {
            db.CloseConnection();
        }
        for (String t : new String[] {"Users", "MobileActions", "ModulePermissions", "Commands", "DeviceSettings", "SyncObjects",
                "Binaries", "Tracker", "POIs", "ExceptionsLog", "DTCHistory"})
            assertTrue(t, tables.contains(t));
    }
}
