/*
 * Reads and writes rows of the local SQLite table Binaries: it loads one row by GUID, inserts or
 * updates a row, marks a row as exported, counts rows whose TypeID is 2, and resets their download
 * attempt counters. Each public method creates its own ConnectionManager, calls GetConnection
 * before reading sqliteDBInstance, runs one query or write, and calls CloseConnection in finally,
 * so no database state is carried between calls. GetBinary passes errors to
 * ExceptionManager.PublishThrow and declares throws Exception, while the other methods pass errors
 * to Publish and keep their starting false or 0 result when the work fails before assigning it.
 */
package binaries;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.Registry;

public class daBinaries
{
	public daBinaries()
	{
	}
	
	//Public Methods
	public beBinary GetBinary(String pBinaryGUID)  throws Exception
	{
		// Stays null when no row has the given GUID, so callers get null rather than an empty
		// object for a missing binary.
		beBinary oBinary = null;
		ConnectionManager oConnectionManager = null;
		
		try
		{			
			oConnectionManager = new ConnectionManager();
			
			oConnectionManager.GetConnection();						
		
			SQLiteDatabase oSqlite = oConnectionManager.sqliteDBInstance;		
			
			String sSQL = 	"SELECT GUID, Entity, EntityGUID, Ref1, LocalPath, Exported, TypeID, Uploaded, Latitude, Longitude, Provider, Accuracy, GpsDate FROM Binaries "
						+	"WHERE GUID = ?";
			
			// String.valueOf turns a null GUID into the text "null", so a null argument matches
			// only a row whose GUID is literally that text.
			Cursor oCursor = oSqlite.rawQuery(sSQL, new String[] { String.valueOf(pBinaryGUID) });
						
			if(oCursor != null)
			{
				//Check if de binary exists.
				if (oCursor.moveToFirst())
				{
					// Only the first matching row is mapped; any further rows with the same GUID
					// are ignored.
					oBinary = new beBinary();
					
					oBinary.GUID = oCursor.getString(oCursor.getColumnIndex("GUID"));
					oBinary.Entity = oCursor.getInt(oCursor.getColumnIndex("Entity"));
					oBinary.EntityGUID = oCursor.getString(oCursor.getColumnIndex("EntityGUID"));
					
					// Nullable columns are read only when not NULL, so beBinary keeps its own
					// default for those fields instead of a cursor conversion of NULL.
					if(!oCursor.isNull(oCursor.getColumnIndex("Ref1")))
						oBinary.Ref1 = oCursor.getString(oCursor.getColumnIndex("Ref1"));	
					
					if (!oCursor.isNull(oCursor.getColumnIndex("LocalPath")))
						oBinary.LocalPath = oCursor.getString(oCursor.getColumnIndex("LocalPath"));	
					
					if (!oCursor.isNull(oCursor.getColumnIndex("Exported")))
						oBinary.Exported = oCursor.getInt(oCursor.getColumnIndex("Exported"));	
					
					// The stored integer is turned back into the enum through fromInteger, the
					// reverse of the TypeID.Value that SaveBinary writes.
					oBinary.TypeID = beBinary.enumBinaryType.fromInteger(oCursor.getInt(oCursor.getColumnIndex("TypeID")));
					
					oBinary.Uploaded = oCursor.getInt(oCursor.getColumnIndex("Uploaded"));
					
					if (!oCursor.isNull(oCursor.getColumnIndex("Latitude")))
						oBinary.Latitude = oCursor.getDouble(oCursor.getColumnIndex("Latitude"));
					
					if (!oCursor.isNull(oCursor.getColumnIndex("Longitude")))
						oBinary.Longitude = oCursor.getDouble(oCursor.getColumnIndex("Longitude"));
					
					if(!oCursor.isNull(oCursor.getColumnIndex("Provider")))
						oBinary.Provider = oCursor.getString(oCursor.getColumnIndex("Provider"));
					
					if (!oCursor.isNull(oCursor.getColumnIndex("Accuracy")))
						oBinary.Accuracy = oCursor.getFloat(oCursor.getColumnIndex("Accuracy"));
					
					if (!oCursor.isNull(oCursor.getColumnIndex("GpsDate")))
						oBinary.GpsDate = oCursor.getLong(oCursor.getColumnIndex("GpsDate"));
				}
			}			
			
			oCursor.close();
		}
		catch (Exception oError)
		{
			ExceptionManager.PublishThrow(oError, this.getClass().getSimpleName(), "GetBinary");
		}
		finally
		{
			// Runs on success and on error, so the connection opened above is released whichever
			// path is taken.
			oConnectionManager.CloseConnection();
		}
		
		return oBinary;
	}
	
	public boolean SaveBinary(beBinary pBinary)
	{
		// Becomes true only when the insert or update below reports a written row.
		boolean bOK = false;
		String whereClause;
		
		ConnectionManager oConnectionManager = null;

		try
		{
			oConnectionManager = new ConnectionManager();
			
			oConnectionManager.GetConnection();						
		
			SQLiteDatabase oSqlite = oConnectionManager.sqliteDBInstance;	
			
			ContentValues values = new ContentValues();
			Registry oReg = Registry.GetInstance();

			// The same values serve both insert and update, so an update also rewrites CreatedBy
			// and CreatedOn with the current user and time.
			values.put("GUID", pBinary.GUID);
			values.put("CompanyID", pBinary.CompanyID);
			values.put("LocalPath", pBinary.LocalPath);
			values.put("TypeID", pBinary.TypeID.Value);
			values.put("Entity", pBinary.Entity);
			values.put("EntityGUID", pBinary.EntityGUID);
			values.put("Ref1", pBinary.Ref1);
			values.put("Latitude", pBinary.Latitude);
			values.put("Longitude", pBinary.Longitude);
			values.put("Provider", pBinary.Provider);
			// GpsDate is stored as its decimal text, for example 1500 becomes "1500", while
			// GetBinary reads it back with getLong.
			values.put("GpsDate", String.valueOf(pBinary.GpsDate));
			values.put("Exported", pBinary.Exported);
			values.put("RepositoryID", pBinary.RepositoryID);
			values.put("RepositoryFolder", pBinary.RepositoryFolder);
			values.put("FileName", pBinary.FileName);
			values.put("SizeBytes", pBinary.SizeBytes);			
			values.put("CreatedBy", oReg.GetAttributeAsInt("UserID"));
			values.put("CreatedOn", DateManagement.UTCDateNowDB());
			values.put("UpdatedBy", oReg.GetAttributeAsInt("UserID"));
			values.put("UpdatedOn", DateManagement.UTCDateNowDB());
			// Every save resets Uploaded to 0, so a changed row is treated as not uploaded again.
			values.put("Uploaded", 0);
			
			boolean bExists = false;
			whereClause = "GUID = ?";
			String[] whereArgs = new String[] { String.valueOf(pBinary.GUID) };
			
			// The existence check reuses the same where clause and arguments as the update, so
			// both look at exactly the same row set.
			Cursor oCursor = oSqlite.rawQuery("SELECT COUNT(1) rows FROM Binaries WHERE " + whereClause, whereArgs);
			
			if(oCursor != null && oCursor.moveToNext() && oCursor.getInt(0) > 0)
			{
				//The binary is already stored locally.
				bExists = true;
			}
			if(oCursor != null) oCursor.close();
			
			// update returns the number of changed rows and insert returns the new row id or -1 on
			// failure, so the > 0 test turns both into a success flag.
			if (bExists)		
				//If it already exists the binary it would be updated.
				bOK = (oSqlite.update("Binaries", values, whereClause, whereArgs) > 0);
			else
				bOK = (oSqlite.insert("Binaries", null, values) > 0);	
			
		}
		catch (Exception oError)
		{
			ExceptionManager.Publish(oError, this.getClass().getSimpleName(), "SaveBinary");			
		}	
		finally
		{
			oConnectionManager.CloseConnection();
		}

		
		return bOK;
	}

	//Update the binary information after it has been exported in the repository
	public boolean UpdateBinaryExported(beBinary pBinary, String pRepositoryFolder,
										String pFileName, String pFileExt, long pSizeBytes)
	{
		boolean bOK = false;							
		ConnectionManager oConnectionManager = null;
		String sWhereClause;

		try
		{	
			oConnectionManager = new ConnectionManager();
			
			oConnectionManager.GetConnection();						
		
			SQLiteDatabase oSqlite = oConnectionManager.sqliteDBInstance;	
			
			ContentValues values = new ContentValues();
			
			// Only export-related columns are written; columns such as LocalPath and TypeID keep
			// their stored values. GUID is set to the value it is matched on, so it does not
			// change.
			values.put("GUID", pBinary.GUID);
			values.put("Exported", 1);
			values.put("RepositoryID", 1);
			values.put("RepositoryFolder", pRepositoryFolder);
			values.put("FileName", pFileName);
			values.put("Extension", pFileExt);
			values.put("SizeBytes", pSizeBytes);
			
			sWhereClause = "GUID = ?";
			
			// False when no row has this GUID, as well as when the update fails.
			bOK = oSqlite.update("Binaries", values, sWhereClause, new String[] { String.valueOf(pBinary.GUID) }) > 0;
			
		} 
		catch (Exception oError)
		{
			ExceptionManager.Publish(oError, this.getClass().getSimpleName(), "UpdateBinaryExported", false);
		}	
		finally
		{
			oConnectionManager.CloseConnection();
		}

		return bOK;
	}
	
	public int GetTotalImagesBinaries()
	{
		int iTotal = 0;	
		ConnectionManager oConnectionManager = null;

		// Counts every row whose TypeID is 2, regardless of its download state.
		String sSQL = 	"SELECT COUNT(*) TotalImagesBinaries FROM Binaries WHERE TypeID = 2;";
		
		try
		{	
			oConnectionManager = new ConnectionManager();
			
			oConnectionManager.GetConnection();						
		
			SQLiteDatabase oSqlite = oConnectionManager.sqliteDBInstance;	
			
			Cursor rs = oSqlite.rawQuery(sSQL, null);

			// COUNT returns exactly one row, and its value is read through the TotalImagesBinaries
			// alias.
			if(rs != null && rs.moveToNext())				
				iTotal = rs.getInt(rs.getColumnIndex("TotalImagesBinaries"));			
		}
		catch(Exception e)
		{
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetTotalImagesBinaries");					
		}
		finally
		{
			oConnectionManager.CloseConnection();
		}
		
		return iTotal;
	}	
	
	public int GetDownloadedImagesBinaries()
	{
		int iTotal = 0;	
		ConnectionManager oConnectionManager = null;

		String sSQL = 	"SELECT COUNT(*) DownloadedImagesBinaries FROM Binaries WHERE TypeID = 2 AND ToDownload = 0;";
		
		try
		{	
			oConnectionManager = new ConnectionManager();
			
			oConnectionManager.GetConnection();						
		
			SQLiteDatabase oSqlite = oConnectionManager.sqliteDBInstance;	
			
			Cursor rs = oSqlite.rawQuery(sSQL, null);

			if(rs != null && rs.moveToNext())				
				iTotal = rs.getInt(rs.getColumnIndex("DownloadedImagesBinaries"));			
		}
		catch (Exception e)
		{
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetDownloadedImagesBinaries");					
		}
		finally
		{
			oConnectionManager.CloseConnection();
		}
		
		return iTotal;
	}	
	
	public boolean ReloadAttempsToDownload()
	{
		boolean bOK = false;		
		ConnectionManager oConnectionManager = null;

		try
		{	
			oConnectionManager = new ConnectionManager();
			
			oConnectionManager.GetConnection();						
		
			SQLiteDatabase oSqlite = oConnectionManager.sqliteDBInstance;	
			
			ContentValues values = new ContentValues();
			
			values.put("Attempts", 0);
			
			String sWhereClause = "TypeID = 2 AND ToDownload = 1 AND Attempts > 2";
			
			// Returns false both on error and when no row met the condition, so false does not by
			// itself mean a failure.
			bOK = oSqlite.update("Binaries", values, sWhereClause, null) > 0;
			
		} 
		catch (Exception e)
		{
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "ReloadAttempsToDownload");
		}	
		finally
		{
			oConnectionManager.CloseConnection();
		}

		return bOK;
	}
}
