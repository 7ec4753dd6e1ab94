/*
 * Keeps a local SQLite table of points of interest and works out which of them the device has
 * entered or left. CreatePOIs inserts or updates POIs keyed by Entity and EntityID and resets
 * their cached distance and time. The two delete methods remove rows. GetPOIsToCalculate reads
 * rows, compares them with LocationService.currentBestLocation, writes back each row's Distance
 * and ETAMaxSpeed, and returns how long until the next check is due. Those two columns are the
 * state carried between calls: -1 means not yet calculated, and a Distance of 0 means the device
 * was inside the radius on the last pass.
 */
package gps;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import java.util.ArrayList;

public class daGPS 
{

	  /**
	   * Each POI goes through a count query that chooses update or insert, so a list holding the
	   * same Entity and EntityID twice ends with one row carrying the later values. Returns true
	   * once all are written, or false after PublishThrow has reported an exception.
	   */
	  public boolean CreatePOIs(ArrayList<bePOI> pPOIs) throws Exception
	  {
			ConnectionManager conn_new = null;
			try
			{
				SQLiteDatabase db = null;
				ContentValues cv = new ContentValues();
				 
				conn_new = new ConnectionManager();
				conn_new.GetConnection();
				db = conn_new.sqliteDBInstance;
				String wSQL = "SELECT Count(1) rows FROM POIs WHERE Entity=? AND EntityID=?";
				Cursor cc;
				int exists=0;

				for(bePOI poi: pPOIs )
				{
					String[] wsWhereArgs = new String[]{String.valueOf(poi.Entity),String.valueOf(poi.EntityID)};
					cc = db.rawQuery(wSQL, wsWhereArgs);
					exists = 0;
					if (cc != null && cc.moveToNext()) {
						if (cc.getInt(cc.getColumnIndex("rows")) > 0) {
							exists=1;
						}
					}
					cc.close();
					// One ContentValues is reused across POIs, so it is cleared to keep no column
					// from the previous POI.
					cv.clear();

					cv.put("Entity", poi.Entity);
					cv.put("EntityID", poi.EntityID);
					cv.put("Heading", poi.Heading);
					cv.put("Latitude", poi.Latitude);
					cv.put("Longitude", poi.Longitude);
					cv.put("Radius", poi.RadiusMts);
					// -1 marks the row as not yet calculated, so GetPOIsToCalculate reads it even
					// when not forced and treats it as outside the radius.
					cv.put("Distance", -1);
					cv.put("ETAMaxSpeed", -1);

					if(exists!=0){
						db.update("POIs", cv, "Entity=? AND EntityID=?",wsWhereArgs);
					}else{
						db.insert("POIs", null, cv);
					}
				}
				return 	true;
			}
			catch (Exception er) 
			{
				ExceptionManager.PublishThrow(er, getClass().getSimpleName(), "CreatePOIs");
				return false;
			}finally{
				conn_new.CloseConnection();
			}
	  }

	  /**
	   * Empties the whole table, so GetPOIsToCalculate returns -1 until POIs are created again.
	   */
	  public boolean DeleteAllPOIs() throws Exception
	  {
			ConnectionManager conn_new = null;
			try
			{
				SQLiteDatabase db = null;
			
				conn_new = new ConnectionManager();
				conn_new.GetConnection();
				db = conn_new.sqliteDBInstance;
					db.delete("POIs", null, null);
					return true;
			}
			catch (Exception er) {
				ExceptionManager.PublishThrow(er, getClass().getSimpleName(), "DeleteAllPOIs");
				return false;
			}finally{
				conn_new.CloseConnection();
			}
	  }

	  /**
	   * Removes the row for one Entity and EntityID pair; returns true even when no row matched.
	   */
	  public boolean DeletePOI(int pEntity, int pEntityID) throws Exception
	  {
		  ConnectionManager conn_new = null;
			try
			{
				SQLiteDatabase db = null;
				conn_new = new ConnectionManager();
				conn_new.GetConnection();
				db = conn_new.sqliteDBInstance;
					db.delete("POIs", "Entity=? AND EntityID=?", new String[]{String.valueOf(pEntity),String.valueOf(pEntityID)});
					return true;
			}
			catch (Exception er) 
			{
				ExceptionManager.PublishThrow(er, getClass().getSimpleName(), "DeletePOI");
				return false;
			}finally{
				conn_new.CloseConnection();
			}
	  }

	  /**
	   * Returns the milliseconds until the earliest ETAMaxSpeed among the rows read, or -1 when no
	   * row is read. pPOIs receives every POI found inside its radius and every POI just left. For
	   * example, rows due at now+1000 and now+37000 give 1000.
	   */
	  public long GetPOIsToCalculate(boolean pForceCalculate, ArrayList<bePOI> pPOIs) throws Exception
	  {
		  ConnectionManager conn_new = null;
		  long ETA = -1;
			try
			{
				bePOI poi;
				SQLiteDatabase db = null;
				Cursor ccPOIs ;
				
				conn_new = new ConnectionManager();
				conn_new.GetConnection();
				db = conn_new.sqliteDBInstance;

				long now = System.currentTimeMillis();
				String wlnow = String.valueOf(now);
		
				// Unless forced, only rows last stored within 2000 m (which includes -1, never
				// calculated) or due within 180000 ms are read. A null ETAMaxSpeed coalesces to
				// now, so it counts as due.
				String wSQL = "SELECT ID, Entity, EntityID, COALESCE(Heading, -1) as Heading, Latitude, Longitude, Radius, COALESCE(Distance, -1) as Distance, COALESCE(ETAMaxSpeed, -1) as ETAMaxSpeed FROM POIs";

					//SI NO ES OBLIGATORIO CALCULAR...Y NO SE HA CALCULADO EN EL RANGO MENOR A 2KM Y 3MINUTOS NO NECESARIO HACERLO...
					if (!pForceCalculate)
						wSQL += " WHERE COALESCE(Distance, -1) <= 2000 OR COALESCE(ETAMaxSpeed, " + wlnow + ") - " + wlnow + " <= 180000";

					wSQL += " ORDER BY Distance";

					ccPOIs = db.rawQuery(wSQL, null);

					if(ccPOIs != null)
					{
						while(ccPOIs.moveToNext())
						{
							double Distance = 0;
				
							poi=new bePOI();
								poi.ID = ccPOIs.getInt(ccPOIs.getColumnIndex("ID"));
								poi.Entity = ccPOIs.getInt(ccPOIs.getColumnIndex("Entity"));
								poi.EntityID = ccPOIs.getInt(ccPOIs.getColumnIndex("EntityID"));
								poi.Heading = ccPOIs.getInt(ccPOIs.getColumnIndex("Heading"));
								poi.Latitude = ccPOIs.getDouble(ccPOIs.getColumnIndex("Latitude")); 
								poi.Longitude = ccPOIs.getDouble(ccPOIs.getColumnIndex("Longitude")); 
								poi.RadiusMts = ccPOIs.getDouble(ccPOIs.getColumnIndex("Radius")); 
								poi.Distance = ccPOIs.getDouble(ccPOIs.getColumnIndex("Distance"));
								poi.ETAMaxSpeed = ccPOIs.getLong(ccPOIs.getColumnIndex("ETAMaxSpeed"));
							
								// currentBestLocation is dereferenced here, so it must be set
								// before this method runs.
								poi.RealDistance = LocationService.currentBestLocation.distanceTo(poi.GetLocation()); 
								
								Distance = poi.RealDistance;
								// Any point inside the radius is stored as 0, the marker for being
								// inside.
								if(Distance <= poi.RadiusMts)
									Distance = 0.00D;
								
								if (Distance != 0) //NO ESTOY EN LA GEO CERCA
								{
									// A stored 0 means the last pass was inside, so moving out
									// raises OUT once; a stored -1 or a positive distance raises
									// nothing.
									if (poi.Distance == 0 && Distance > 0) {
										poi.Event = bePOI.enumPOIEvent.OUT;
										pPOIs.add(poi);
									}
								
										// The next check time comes from Distance / 53.6448
										// truncated to whole seconds, e.g. 2000 m gives 37 s, so
										// the row is due at now + 37000 ms.
										poi.ETAMaxSpeed = (now + (1000L * (long) ((Distance / 53.6448))));

									poi.Distance= Distance;
								}
								else
								{
									// Any nonzero stored distance, including -1 for a new row,
									// counts as entering. A row already at 0 is still added to
									// pPOIs, but gets no event from this method.
									if (poi.Distance != 0) //ENTRO EN LA GEO CERCA (SI YA ESTABA, NO SE MARCA EVENTO)
									{
										if (poi.Heading == -1) {
											poi.Event = bePOI.enumPOIEvent.IN;
										} else if (LocationService.currentBestLocation.hasBearing()) { //POI CON HEADING
											int bearing = Math.round(LocationService.currentBestLocation.getBearing());
											// The accepted bearing window is Heading ±30 degrees,
											// and the branches below handle wrap past 0 or 360.
											// For example, Heading 10 accepts 340..360 and 0..40,
											// and Heading 350 accepts 320..360 and 0..20.
											int HeadingDerMin = poi.Heading - 30;
											int HeadingDerMax = poi.Heading + 30;
											if (HeadingDerMin >= 0 && HeadingDerMax <= 360) {
												if (bearing >= HeadingDerMin && bearing <= HeadingDerMax) {
													poi.Event = bePOI.enumPOIEvent.IN;
												} else {
													// Storing the real, nonzero distance instead of 0
													// keeps the row counted as not entered, so IN can
													// still be raised on a later pass with a matching
													// bearing.
													Distance = poi.RealDistance;
												}
											} else if (HeadingDerMin < 0) {
												if (bearing >= (360 + HeadingDerMin)
														|| (bearing >= 0 && bearing <= HeadingDerMax)) {
													poi.Event = bePOI.enumPOIEvent.IN;
												} else {
													Distance = poi.RealDistance;
												}
											} else {
												if (bearing >= HeadingDerMin
														|| (bearing >= 0 && bearing <= (HeadingDerMax - 360))) {
													poi.Event = bePOI.enumPOIEvent.IN;
												} else {
													Distance = poi.RealDistance;
												}
											}
										} else {
											// Without a bearing the direction is unknown, so the real
											// distance is stored and IN can still be raised later.
											Distance = poi.RealDistance;
										}
									}
									poi.Distance= Distance;
									// Rows inside the radius are due again one second later.
									poi.ETAMaxSpeed = now + 1000L * 1L;
									pPOIs.add(poi);
								}
								if (ETA == -1 || poi.ETAMaxSpeed < ETA)
									 ETA = poi.ETAMaxSpeed;
									 	
								//ACTUALIZAR POIS
								ContentValues cv = new ContentValues();
								cv.put("Distance", poi.Distance);
								cv.put("ETAMaxSpeed", poi.ETAMaxSpeed);
								// Written back by ID so the next call's filter and its IN/OUT
								// comparison see this pass's result.
								db.update("POIs", cv, "ID=?", new String[]{String.valueOf(poi.ID)});
							
						}
						ccPOIs.close();
					}
					
					// Every ETAMaxSpeed set above is at least now, so the delay returned here is
					// never negative.
					if (ETA != -1)
						ETA = ETA - now;  
					return ETA;
			}
			catch (Exception er) 
			{
					ExceptionManager.PublishThrow(er, getClass().getSimpleName(), "GetPOIsToCalculate");
					return ETA;
			}finally{
				conn_new.CloseConnection();
			}
	  }
}
