/*
 * Fetches one location on request and hands it to a caller's LocationResult callback, optionally
 * with a reverse-geocoded street address. The public GetLocation starts an AsyncTask that shows a
 * progress dialog. The task spawns a thread that asks the GPS and network providers for a single
 * update, then blocks on gotLocationLock until a result arrives or until the timeout plus 3000 ms.
 * The first to arrive among a fresh cached fix, a provider fix, a provider failure and the timer
 * calls ReturnLocation, which builds the beAddress, cancels the timer, unregisters the listener,
 * runs the callback and wakes the waiting task.
 */
package gps;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import exceptions.ExceptionManager;

import general.Registry;

import googleMaps.GMapGeocoder;

import java.util.Timer;
import java.util.TimerTask;

import tracking.solutions.framework.R;

import utilities.Utilities;

public class LocationOnDemand  {
	/**
	 * Returns at once; the outcome arrives later through locationResult.GotLocation, and if the
	 * task cannot be started the error is only published and no callback follows.
	 */
	public  void GetLocation(Context context, int TimeOut, boolean GeocodeAddress,  LocationResult locationResult) {
		try {
			AsyncTask_LocationOnDemand locationTracker = new AsyncTask_LocationOnDemand(context,  TimeOut,  GeocodeAddress, locationResult);
			locationTracker.execute(new String[0]);
		} catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "GetLocation");
		}
	}






	//###################################################################################################################################
	public static enum enumLocationOnDemandResult {
		/**
		 * Each outcome carries a numeric code in result: OK is 1, NOTGPS 2, TIMEOUT 9.
		 */
		OK(1), NOTGPS(2), TIMEOUT(9); 

		public int result = 0;
		private enumLocationOnDemandResult(int result) {
			this.result = result; 
		}
	}
	
	
	public static interface LocationResult {
		/**
		 * Called from ReturnLocation; location is null for NOTGPS and TIMEOUT, and address is only
		 * built from a non-null location.
		 */
		public void GotLocation(enumLocationOnDemandResult LocationResult, Location location, beAddress address);
	}

	
	//###################################################################################################################################
	private class AsyncTask_LocationOnDemand extends AsyncTask<String, String, beAddress> implements LocationListener {
		/**
		 * Filled by ReturnLocation from the reported fix and returned by doInBackground; stays
		 * null when no fix arrives.
		 */
		private beAddress address;
		private Context context = null;
		private ProgressDialog progressDialog;

		public LocationManager locationOnDemandManager = null;
		private LocationResult locationResult = null;
		/**
		 * Delay in the same units as Timer.schedule before TIMEOUT is reported; zero or less
		 * schedules no timer at all.
		 */
		private int timeOut = 15000;
		private boolean geocodeAddress = false;

		/**
		 * Pending TIMEOUT task; onLocationChanged only reports while it is non-null, and
		 * ReturnLocation cancels and clears it, so a later fix from the other provider does not
		 * report again.
		 */
		private Timer timer = null;

		// How long to wait for a result: the timeout plus an extra margin.
		private int maxWaitingTime;

		// Lock to accomplish synchronous use over this object.
		private final Object gotLocationLock = new Object();
		
		
    	//#####################################################
		public AsyncTask_LocationOnDemand(Context context, int TimeOut, boolean GeocodeAddress, LocationResult locResult) {
			this.context = context;
			this.timeOut = TimeOut;
			this.locationResult = locResult;
			this.geocodeAddress = GeocodeAddress;

			// Extra margin so the timer task can fire before the wait gives up.
			maxWaitingTime = TimeOut + 3000;
		}


    	//#####################################################
		@Override
		protected void onPreExecute() {
			try {
				// Indeterminate dialog shown for the whole request; onPostExecute dismisses it.
				progressDialog =  progressDialog.show(context, context.getString(R.string.location_ondemand_title), context.getString(R.string.location_ondemand_message) , true);
			} catch (Exception ex) {
	            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onPreExecute");
			}
		}

		
    	//#####################################################
		@Override
		protected beAddress doInBackground(String... strings) {
			try {
				// Wait on the lock until a location is returned or the maximum waiting time runs out.
				synchronized (gotLocationLock) {
					// The provider requests are bound to Looper.myLooper() of the thread that
					// makes them, which is why this work runs on its own thread wrapped in
					// Utilities.LooperPrepare and LooperClose.
					Thread locationThread = new Thread() {   
					    public void run() {
							Utilities.LooperPrepare();
							try {
								// If we could not get a provider available for getting location.
								if (!GetLocation()) 
									ReturnLocation(enumLocationOnDemandResult.NOTGPS, null);
							} catch (Exception ex) {
								// An exception is reported as NOTGPS so that the callback still
								// fires and the waiting background thread is woken.
								ReturnLocation(enumLocationOnDemandResult.NOTGPS, null);
							} 
							Utilities.LooperClose();
					    }  
					};  
					// The thread starts while this thread holds gotLocationLock, so its
					// ReturnLocation blocks until wait() below releases the lock, and its
					// notifyAll cannot come before the wait begins. With a 15000 ms timeout the
					// wait lasts at most 18000 ms.
					locationThread.start();
					
	               //Wait for the object state to be free.
					gotLocationLock.wait(maxWaitingTime); 
				}
			} catch (NullPointerException ex) {
	            ExceptionManager.Publish(ex, getClass().getSimpleName(), "doInBackground_1");
				
			} catch (IllegalArgumentException ex) {
	            ExceptionManager.Publish(ex, getClass().getSimpleName(), "doInBackground_2");
			} catch (Exception ex) {
	            ExceptionManager.Publish(ex, getClass().getSimpleName(), "doInBackground_3");
			} 

			// Whatever ReturnLocation built before notifyAll; null on NOTGPS, on TIMEOUT, or when
			// nothing answered within maxWaitingTime.
			return address;	
		}


    	//#####################################################
		@Override
		protected void onPostExecute(beAddress address) {
			try {
				super.onPostExecute(address);
			} catch (Exception ex) {
	            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onPostExecute");
			} finally {
				// The dialog is dismissed even if the super call throws.
				if (progressDialog != null) {
					progressDialog.dismiss();					
				}
			}
		}



    	//#####################################################
		public synchronized boolean GetLocation() throws Exception {
			try {


			// A shared best location younger than 180000 ms is reported as OK without asking any
			// provider; for example, a fix stored 60000 ms ago is returned straight away.
			if (LocationService.currentBestLocation != null) {
				if ((System.currentTimeMillis() - LocationService.currentBestLocationTime) < 180000) {
					ReturnLocation(enumLocationOnDemandResult.OK, LocationService.currentBestLocation);
					return true;
				}
			}



				if (locationOnDemandManager == null)	
					locationOnDemandManager = (LocationManager)Registry.GetInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        		boolean isGpsEnabled = false;
        		boolean isNetworkEnabled = false;
        		// Getting status for the GPS provider.
        		try {
        			isGpsEnabled = locationOnDemandManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        		} catch(Exception ex) { }

        		try {
				// Getting status for the network provider.
				isNetworkEnabled = locationOnDemandManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        		} catch  (Exception ex) { }

            	// Returning false makes the location thread report NOTGPS.
            	if (!isGpsEnabled && !isNetworkEnabled) {
            		return false;
            	} else {
            		if (isGpsEnabled) {
				    	// GPS updates are only requested with a location permission; otherwise a
				    	// toast is shown, and only the network provider (if enabled) or the timer
				    	// can end the request.
				    	if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
							locationOnDemandManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, Looper.myLooper());
						} else {
                            Toast.makeText(context, "!isGpsEnabled", Toast.LENGTH_LONG).show();
                        }
            		}
            		
            		// Both providers may be asked, and whichever fix reaches onLocationChanged
            		// first ends the request.
            		if (isNetworkEnabled)
            			locationOnDemandManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.myLooper());

            		if (timeOut > 0) {
            			timer = new Timer();
            			// If no fix cancels it first, the timer reports TIMEOUT after timeOut ms.
            			timer.schedule(new TimerTask() {
							@Override
							public void run() {
								try {
									ReturnLocation(enumLocationOnDemandResult.TIMEOUT, null);
								} catch (Exception ex) {
									// Abort silently.
								}						    	
								}
            					}, timeOut);
            		}

					return true;
            	}
            	
			} catch (Exception ex) {
	            // Whether PublishThrow rethrows or not, the caller ends up reporting NOTGPS,
	            // either from this false or from its own catch.
	            ExceptionManager.PublishThrow(ex, getClass().getSimpleName(), "GetLocation");
	            return false;
			}
		}


    	//#####################################################
		public void ReturnLocation(enumLocationOnDemandResult eResult, Location location) {
			try {
				// gotLocationLock serialises reports from the timer, the listener and the location
				// thread, and it is the monitor that doInBackground waits on.
				synchronized (gotLocationLock) {
	                //If we find the location.
					if (location != null) {
						address = new beAddress();
						address.Latitude = location.getLatitude();
			            address.Longitude = location.getLongitude();
			            // A missing altitude or accuracy is stored as 0.
			            address.Altitude = (location.hasAltitude() ? location.getAltitude() : 0);
			            address.Provider = location.getProvider();
			            address.Accuracy = (location.hasAccuracy() ? location.getAccuracy() : 0);
			            address.GpsTime = location.getTime();

			            if (geocodeAddress) {
						    ConnectivityManager conMgr = (ConnectivityManager) Registry.GetInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
						    NetworkInfo anetInfo = conMgr.getActiveNetworkInfo();
						    if (anetInfo != null && anetInfo.isConnectedOrConnecting()) {
						    	// objLock is local and nothing notifies it, so the loop below
						    	// polls every 500 ms until the geocode thread sets
						    	// ReverseGeocoding or 10000 ms pass; after that the address goes
						    	// out with coordinates only.
						    	Object objLock = new Object();
						    	synchronized (objLock) {
						    		address.ReverseGeocoding = false;
					    			Thread geoCodeThread = new Thread() {   
									    public void run() {
									    	Utilities.LooperPrepare();
									    	try {
								    			// Reverse geocode the address to a real address.
								    			GMapGeocoder geoCoder = new GMapGeocoder();
								    			beAddress addressCoded = geoCoder.ReverseGeocoding(address.Latitude, address.Longitude);
								   				address.Address1 = addressCoded.Address1;
								    			address.City = addressCoded.City;
								    			address.State = addressCoded.State;
								    			address.PostalCode = addressCoded.PostalCode;
								    			address.CountryCode = addressCoded.CountryCode;
								    			address.ReverseGeocoding = true;
									    	} catch (Exception ex) {
									            ExceptionManager.Publish(ex, getClass().getSimpleName(), "ReverseGeocoding1");
									    	}
									    	Utilities.LooperClose();
									    }  
									};  
									geoCodeThread.start();
									
									//Wait for the object state to be free.
									long maxWait = System.currentTimeMillis() + 10000;
									while (System.currentTimeMillis() < maxWait && address.ReverseGeocoding == false) {
										objLock.wait(500);
									}
						    	}
						    }
			            }
					}

					// Cancelling the timer and removing the listener keep the timeout or the other
					// provider from reporting a second time.
					if (timer != null) {
						timer.cancel();
						timer = null;
					}

					if (locationOnDemandManager != null) {
						locationOnDemandManager.removeUpdates(this);
					}

					// The callback runs on whichever thread reached this point, the timer thread
					// or the location thread, and not on the UI thread.
					if (locationResult != null) {
						locationResult.GotLocation(eResult, location, address);
					}
					
					//Free the someone waiting on this object.
					gotLocationLock.notifyAll(); 
				}			
			} catch (Exception ex) {
	            ExceptionManager.Publish(ex, getClass().getSimpleName(), "ReturnLocation");
			}
		}

		
    	//#####################################################
		/* *********** - LOCATION LISTENER - *********** */
		@Override
		public void onLocationChanged(Location location) {
			try {
				//Both LocationeOnDemand and LocationService share the same object location currentBestLocation.
				if (LocationService.GetInstance().isBetterLocation(location, LocationService.currentBestLocation)) {
	                LocationService.SetCurrentBestLocation(location);
				}		
				
				if (timer != null) {
			    	LocationService service = LocationService.GetInstance();
					Location currentBetterLocation;
					// When LocationService has an instance, the better of this fix and the shared
					// best location is reported; without one, this fix is reported as it is.
					if (service != null) {
						if (service.isBetterLocation(location, LocationService.currentBestLocation)) {
		                    LocationService.SetCurrentBestLocation(location);
		                    currentBetterLocation = location;
						} else {
		    				currentBetterLocation = LocationService.currentBestLocation;
						}
			    	} else {
			    		currentBetterLocation = location;
			    	}

					ReturnLocation(enumLocationOnDemandResult.OK, currentBetterLocation);
				}
			} catch (Exception ex) {
	            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onLocationChanged");
			}
		}

		/**
		 * Provider state changes are ignored; a request ends only through a fix, a provider error
		 * or the timer.
		 */
		@Override
		public void onProviderDisabled(String provider) {
			// Do nothing
		}

		@Override
		public void onProviderEnabled(String provider) {
			// Do nothing
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Do nothing
		}
	}
}
