package general;

import android.database.sqlite.SQLiteDatabase;

/**
 * Database helper, loaded by name from the "DBConstructor" attribute.
 */
public interface ICoreDB extends ICoreModule {
    /**
     * GetModule caches the instance, so one helper serves every caller.
     */
    SQLiteDatabase GetWritableDatabase();

    boolean Maintenance();

    boolean ExportDatabase();

    void DeleteDatabase();
}
