/*
 * Checks the local SQLite database for a non-deleted row in ModulePermissions that matches the
 * given module key, permission code and user. Each call opens its own ConnectionManager
 * connection, builds the query from whichever filters are set, and closes the connection in
 * finally. Errors are published and leave the answer false.
 */
package general;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import java.util.ArrayList;

public class daGeneral {
	public boolean HasPermissions(String moduleKey, String code, int userID) {
		ConnectionManager mngConnPermissions = null;
		SQLiteDatabase sqliteDBInstance;
		boolean _HasPermissions = false;
		try {
			mngConnPermissions = new ConnectionManager();
			mngConnPermissions.GetConnection();
			sqliteDBInstance = mngConnPermissions.sqliteDBInstance;
			Registry.GetInstance();

			// "WHERE 1=1" lets every optional filter be appended with a leading AND.
			String query = "SELECT 1 as hasPermissions, ID FROM ModulePermissions WHERE 1=1";
			ArrayList<String> queryArgs = new ArrayList<String>();

			// An empty module key or code drops that filter rather than matching empty values; a
			// null one throws inside the try, and the method returns false.
			if (moduleKey.equals("") != true) {
				query = query + " AND ModuleKey = ?";
				queryArgs.add(moduleKey);
			}

			if (code.equals("") != true) {
				query = query + " AND PermissionCode = ?";
				queryArgs.add(code);
			}

			// Passing -1 means any user. For example, key "", code "X" and user -1 give "... WHERE
			// 1=1 AND PermissionCode = ? AND IsDeleted <> 1 LIMIT 1" with one bound argument.
			if (userID != -1)
				query = query + " AND UserID = " + userID;

			query = query + " AND IsDeleted <> 1 LIMIT 1";

			Cursor cPermission = sqliteDBInstance.rawQuery(query,
					queryArgs.toArray(new String[0]));

			// The answer is true only if the cursor has a first row, and LIMIT 1 keeps it to at
			// most one row.
			_HasPermissions = (cPermission != null && cPermission
					.moveToFirst());

			cPermission.close();
		} catch (SQLiteException sqle) {
			sqle.printStackTrace();
			ExceptionManager.Publish(sqle, getClass().getSimpleName(),
					"HasPermissions", false);
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(),
					"HasPermissions", false);
		} finally {
			mngConnPermissions.CloseConnection();
		}
		return _HasPermissions;
	}
}
