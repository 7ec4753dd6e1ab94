/*
 * Each method opens its own ConnectionManager, works on sqliteDBInstance and closes it in finally,
 * so no connection or cursor outlives a call. Reads of SyncObjects go through one private query
 * with a WHERE fragment. SaveDownloadedRows merges office JSON into a table by its key columns.
 * ExecuteScript applies many statements all-or-nothing. The Binaries setters all funnel into one
 * GUID-keyed update that reports whether a row changed. The read and save methods report errors
 * through PublishThrow; the others call Publish and return false.
 */
package synchronization;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import binaries.beBinary;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data access for the sync: the SyncObjects table, the rows downloaded from the back office and
 * the transfer columns of Binaries.
 */
public class daSync {

	public daSync() {
	}

	public ArrayList<beSyncObject> GetSyncObjectsUpload() throws Exception {
		// Direction 1 is upload and 3 is both, so bidirectional objects appear in both the upload
		// and download lists.
		return GetSyncObjects("Direction IN (1, 3)", null);
	}

	public ArrayList<beSyncObject> GetSyncObjectsDownload() throws Exception {
		return GetSyncObjects("Direction IN (2, 3)", null);
	}

	public ArrayList<beSyncObject> GetSyncObjects(String EntityName) throws Exception {
		return GetSyncObjects("EntityName = ?", new String[] { EntityName });
	}

	public ArrayList<beSyncObject> GetSyncObjectsWithAfterDownload() throws Exception {
		// COALESCE makes NULL and '' count the same, so only rows that name a class are returned.
		return GetSyncObjects("Direction IN (2, 3) AND COALESCE(AfterDownloadClass, '') <> ''", null);
	}

	/**
	 * where is pasted into the SQL text; args binds its '?' placeholders and is null when there
	 * are none.
	 */
	private ArrayList<beSyncObject> GetSyncObjects(String where, String[] args) throws Exception {
		ArrayList<beSyncObject> list = new ArrayList<beSyncObject>();
		ConnectionManager dbConn = null;
		Cursor c = null;
		try {
			dbConn = new ConnectionManager();
			dbConn.GetConnection();

			// Ordering by Sequence, with ID breaking ties, gives callers a stable processing
			// order.
			c = dbConn.sqliteDBInstance.rawQuery("SELECT ID, EntityName, TableName, Direction, FilterToApply, MappedColumns, COALESCE(AfterDownloadClass, '') AfterDownloadClass, Sequence FROM SyncObjects WHERE " + where + " ORDER BY Sequence, ID", args);
			while (c.moveToNext()) {
				beSyncObject o = new beSyncObject();
				o.ID = c.getInt(0);
				o.EntityName = c.getString(1);
				o.TableName = c.getString(2);
				o.Direction = c.getInt(3);
				o.FilterToApply = c.getString(4);
				o.MappedColumns = c.getString(5);
				// Never null here, because the query already turned NULL into ''.
				o.AfterDownloadClass = c.getString(6);
				o.Sequence = c.getInt(7);
				list.add(o);
			}
		} catch (Exception ex) {
			ExceptionManager.PublishThrow(ex, this.getClass().getSimpleName(), "GetSyncObjects");
		} finally {
			// Runs on success and on exception; the cursor is closed before its connection.
			if (c != null)
				c.close();
			if (dbConn != null)
				dbConn.CloseConnection();
		}
		// An empty list when no row matches.
		return list;
	}

	/**
	 * Writes the rows the office sent into the local table: columns the table does not have are
	 * skipped, a row whose key exists is updated (local-only columns keep their values), any other
	 * row is inserted. Downloaded rows are marked Uploaded = 1. Returns the rows written.
	 */
	public int SaveDownloadedRows(String tableName, JSONArray rows) throws Exception {
		int saved = 0;
		ConnectionManager dbConn = null;
		SQLiteDatabase db = null;
		try {
			dbConn = new ConnectionManager();
			dbConn.GetConnection();
			db = dbConn.sqliteDBInstance;

			// Both schemas serve only as name lookups; key fields are checked on their own so a
			// key column is written even if the field schema lacks it.
			Hashtable<String, String> columns = dbConn.GetFieldsSchema(tableName);
			Hashtable<String, String> keys = dbConn.GetKeyFieldsSchema(tableName);

			// One transaction for the whole array: if anything throws, endTransaction runs without
			// setTransactionSuccessful and every row of this call is rolled back.
			db.beginTransaction();
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				ContentValues values = new ContentValues();
				String where = "";
				ArrayList<String> whereArgs = new ArrayList<String>();

				Iterator<String> names = row.keys();
				while (names.hasNext()) {
					String name = names.next();
					boolean isKey = keys.containsKey(name);
					if (!isKey && !columns.containsKey(name))
						continue;
					Object value = row.get(name);
					// JSON null becomes SQL NULL, Integer and Long become long, other numbers
					// double, booleans 1 or 0; strings and nested objects or arrays are stored as
					// text.
					if (value == JSONObject.NULL)
						values.putNull(name);
					else if (value instanceof Integer || value instanceof Long)
						values.put(name, ((Number) value).longValue());
					else if (value instanceof Number)
						values.put(name, ((Number) value).doubleValue());
					else if (value instanceof Boolean)
						values.put(name, ((Boolean) value) ? 1 : 0);
					else
						values.put(name, value.toString());

					// A null key value is left out of the WHERE; if every key is null, the row
					// skips the update and is inserted.
					if (isKey && value != JSONObject.NULL) {
						where += (where.equals("") ? "" : " AND ") + name + " = ?";
						whereArgs.add(value.toString());
					}
				}
				// Applied only when the table has that column.
				if (columns.containsKey("Uploaded"))
					values.put("Uploaded", 1);

				int updated = 0;
				if (!where.equals(""))
					updated = db.update(tableName, values, where, whereArgs.toArray(new String[0]));
				// Insert runs only when the update matched no row; insert returns -1 on failure
				// such as a constraint clash, and that row is not counted.
				if (updated > 0 || db.insert(tableName, null, values) != -1)
					saved++;
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ExceptionManager.PublishThrow(ex, this.getClass().getSimpleName(), "SaveDownloadedRows");
		} finally {
			// inTransaction is false if the failure came before beginTransaction, so
			// endTransaction is skipped then.
			if (db != null && db.inTransaction())
				db.endTransaction();
			if (dbConn != null)
				dbConn.CloseConnection();
		}
		// It can be smaller than rows.length() when inserts fail.
		return saved;
	}

	public boolean ExecuteQuery(String sql) {
		boolean bOK = false;
		ConnectionManager dbConn = null;
		try {
			dbConn = new ConnectionManager();
			dbConn.GetConnection();
			// execSQL runs a single statement; any failure yields false after publishing.
			dbConn.sqliteDBInstance.execSQL(sql);
			bOK = true;
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ExecuteQuery");
		} finally {
			if (dbConn != null)
				dbConn.CloseConnection();
		}
		return bOK;
	}

	/**
	 * Runs a script sent by the office (statements separated by ';') in one transaction. The first
	 * parameter names the database; the app has only one.
	 */
	public boolean ExecuteScript(String dbName, String script) {
		boolean bOK = false;
		ConnectionManager dbConn = null;
		SQLiteDatabase db = null;
		try {
			dbConn = new ConnectionManager();
			dbConn.GetConnection();
			db = dbConn.sqliteDBInstance;
			db.beginTransaction();
			// Empty pieces, such as the one after a final ';', are skipped; one failing statement
			// rolls back every earlier one and the method returns false.
			for (String statement : script.split(";")) {
				if (!statement.trim().equals(""))
					db.execSQL(statement);
			}
			db.setTransactionSuccessful();
			bOK = true;
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ExecuteScript", false);
		} finally {
			if (db != null && db.inTransaction())
				db.endTransaction();
			if (dbConn != null)
				dbConn.CloseConnection();
		}
		return bOK;
	}

	public boolean Maintenance() {
		boolean bOK = false;
		try {
			// The result comes straight from ConnectionManager.Maintenance, or false if it throws.
			bOK = new ConnectionManager().Maintenance();
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "Maintenance");
		}
		return bOK;
	}

	public boolean UpdateBinaryTransfer(String guid, int transferID, String state, long bytesTransferred, long bytesTotal) {
		ContentValues values = new ContentValues();
		// Progress columns of a transfer; each call overwrites all four.
		values.put("TransferID", transferID);
		values.put("TransferState", state);
		values.put("BytesTransferred", bytesTransferred);
		values.put("BytesTotal", bytesTotal);
		return UpdateBinary(guid, values, "UpdateBinaryTransfer");
	}

	public boolean UpdateBinaryAttempts(beBinary b) {
		ContentValues values = new ContentValues();
		values.put("Attempts", b.Attempts);
		return UpdateBinary(b.GUID, values, "UpdateBinaryAttempts");
	}

	public boolean UpdateBinaryDeleted(beBinary b) {
		ContentValues values = new ContentValues();
		values.put("IsDeleted", 1);
		return UpdateBinary(b.GUID, values, "UpdateBinaryDeleted");
	}

	public boolean UpdateBinaryDownloaded(beBinary b) {
		ContentValues values = new ContentValues();
		values.put("ToDownload", 0);
		values.put("LocalPath", b.LocalPath);
		return UpdateBinary(b.GUID, values, "UpdateBinaryDownloaded");
	}

	private boolean UpdateBinary(String guid, ContentValues values, String method) {
		boolean bOK = false;
		ConnectionManager dbConn = null;
		try {
			dbConn = new ConnectionManager();
			dbConn.GetConnection();
			// True only when at least one Binaries row has this GUID; false when none matches or
			// on an exception.
			bOK = dbConn.sqliteDBInstance.update("Binaries", values, "GUID = ?", new String[] { guid }) > 0;
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), method);
		} finally {
			if (dbConn != null)
				dbConn.CloseConnection();
		}
		return bOK;
	}
}
