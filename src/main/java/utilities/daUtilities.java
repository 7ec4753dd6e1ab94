/*
 * Stores and looks up pushed commands in the SQLite Commands table. Each method opens its own
 * ConnectionManager connection and closes it in finally. ExistCommand checks whether a command was
 * already processed, and SaveCommand inserts one row per command.
 */
package utilities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.beCommand;

public class daUtilities  {

	public boolean ExistCommand (beCommand bcCommand)
	{
		boolean result = false;
		
		ConnectionManager conm = null;			
		
		try {
			
			conm = new ConnectionManager();
			conm.GetConnection();
			
			SQLiteDatabase db = conm.sqliteDBInstance;
			
			// A match needs the GUID, the type and Processed = 1, so a command saved but not yet
			// processed is not reported as existing.
			Cursor csCursor = db.rawQuery("SELECT * FROM Commands WHERE CommandGUID = ? AND CommandTypeID = ? AND Processed = 1",new String[] {bcCommand.CommandGUID,String.valueOf(bcCommand.CommandTypeID)});
			
			if (csCursor!= null && csCursor.moveToNext()) {
				result = true;
			}
			
			csCursor.close();
			
		} catch (Exception ex) {
			// Errors return false, the same value as "not found", and they are published under the
			// name "ValidateCommand".
			ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"ValidateCommand");
			result = false;
			
		} finally {
			conm.CloseConnection();
		}
		
		return result;
	}
	
	
	public boolean SaveCommand(beCommand beCommand)
	{
		boolean result = false;
		
		ConnectionManager conm = null;
		try {
			conm = new ConnectionManager();
			conm.GetConnection();
			
			SQLiteDatabase db = conm.sqliteDBInstance;
			
			ContentValues cv = new ContentValues();
			cv.put("CommandGUID", beCommand.CommandGUID);
			cv.put("CommandTypeID", beCommand.CommandTypeID);
			cv.put("Command", beCommand.Command);
			cv.put("Source", beCommand.Source);
			cv.put("Processed", beCommand.Processed);
			cv.put("UpdatedOn", DateManagement.UTCDateNowDB());
			
			// SQLiteDatabase.insert returns -1 on failure and the new row id otherwise, so only a
			// positive id counts as saved.
			long re = db.insert("Commands", null, cv);
			if (re > 0 ){
				result = true;
			}
			
		} catch (Exception ex) {			
			ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"SaveCommand");
			result = false;
		} finally {
			conm.CloseConnection();
		}
		
		return result;
	}
}
