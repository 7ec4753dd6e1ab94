/*
 * Saves a mobile action into the MobileActions table of the local SQLite database. It updates the
 * row with the same GUID if one exists and inserts a new row otherwise. Each call opens its own
 * ConnectionManager connection and closes it in finally. The row is stamped with the acting user
 * and the current UTC time, and the method returns whether a row was written.
 */
package general;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

public class daMobileActions {

	public boolean CreateMobileAction(beMobileAction mobileAction) {

		ConnectionManager mngMobileActions = null;
		SQLiteDatabase sqliteDBInstance;

		boolean rowInserted = false;
		try {
			mngMobileActions = new ConnectionManager();
			mngMobileActions.GetConnection();

			sqliteDBInstance = mngMobileActions.sqliteDBInstance;

			// Create or update the mobile action
			ContentValues values = new ContentValues();
			Registry.GetInstance();
			values.put("GUID", mobileAction.GUID);
			values.put("AppID", mobileAction.AppID);
			values.put("CompanyID", mobileAction.CompanyID);
			values.put("UserID", mobileAction.UserID);
			values.put("DeviceID", mobileAction.DeviceID);
			values.put("ActionID", mobileAction.ActionID);
			values.put("JSONAction", mobileAction.JSONAction);
			values.put("JSONAction", mobileAction.JSONAction);
			values.put("UpdatedBy", mobileAction.UserID);
			values.put("UpdatedOn", DateManagement.UTCDateNowDB());
			// Uploaded is reset to 0 on every save, updates included, so a changed action is
			// marked as not uploaded again.
			values.put("Uploaded", 0);

			// Existence is checked with COUNT(1) on the GUID, and the same whereClause and
			// whereArgs then drive the update, so both steps address the same rows.
			Boolean exists = false;
			String whereClause = "GUID = ?";
			String[] whereArgs = new String[] { String.valueOf(mobileAction.GUID) };
			Cursor cExists = sqliteDBInstance.rawQuery(
					"SELECT COUNT(1) rows FROM MobileActions WHERE "
							+ whereClause, whereArgs);

			if (cExists != null && cExists.moveToNext())
				exists = (cExists.getInt(0) > 0);

			// update returns the number of rows changed, and insert returns the new row ID or -1,
			// so "> 0" turns either result into a success flag.
			if (exists)
				rowInserted = (sqliteDBInstance.update("MobileActions", values,
						whereClause, whereArgs) > 0);
			else
				rowInserted = (sqliteDBInstance.insert("MobileActions", null,
						values) > 0);
		} catch (Exception ex) {
			rowInserted = false;
			ExceptionManager.Publish(ex, getClass().getSimpleName(),
					"CreateMobileAction");
		} finally {
			mngMobileActions.CloseConnection();
		}
		return rowInserted;
	}
}
