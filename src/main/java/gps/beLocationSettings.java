/*
 * Holds tracking, ignition and timing settings as public fields with fixed defaults; the
 * constructor overrides only ServerIP and ServerPort from the application's default
 * SharedPreferences, and only when those keys exist.
 */
package gps;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import exceptions.ExceptionManager;

import general.Registry;

public class beLocationSettings {
	public boolean TrackingOn = false;
	public boolean TrackingSave = true;
	
	public boolean TrackingOnLogout = false;
	public int TrackingChannel = 0;
	
	public int MaxCircularBuffer = 5000;
	public String ServerIP = "";
	public int ServerPort = 0;
	
	public int FrecuencyMoving = 100000;
	public int FrecuencyStop = 720000;
	public int GpsSignalLostTimeOut = 45000;
	public int GpsSignalFoundTimeOut = 25000;
	public int StoppedAfterLostSignalTime = 120000;
	public int IdleLimit = 300000;
	public float MoveMinSpeed = 3.57632f;
	public int MoveMinTime = 12000;
	public int StopMinTime = 10000;
	public float SpeedLimit = 29.0576f;
	public boolean HasIgnition = false;	
	public boolean IgnitionStatusOn = true;
	/**
	 * -1 means no transition recorded; beIgnitionAccumulators replaces a copy that is 0 or less
	 * and skips elapsed-time terms while its copy is -1.
	 */
	public long IgnitionTransitionAt = -1;
	public long IgnitionTransitionSystemTime = -1;
	public int TurnByTurnDegrees = 25;
	public int FrecuencyTurnByTurn = 3000;
	public int TravelStopMinTime = 40000;
	public boolean PowerSavingMode = false;
	public boolean IgnitionFromBatteryConnection = false;
	public float AccThresholdMin = 0.05f;
	public float AccThresholdMax = 9.85f;
	public int FrecuencyPowerSaving = 30000;
	public int GPSTimeout = 120000;
	
	public boolean MapsEnabled = false;
	public boolean MessagingEnabled = false;
	public boolean UseAccelerometerWhenAvailable = true;
	public boolean Default_Sync_Started = false;
	
	
	public beLocationSettings() {
		try {

            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(Registry.GetInstance());
		    if (sharedPref.contains("pref_serverIP")) {
		    	ServerIP = sharedPref.getString("pref_serverIP", "");	
		    }
		    if (sharedPref.contains("pref_serverPort")){
		    	// The port is stored as a string; a non-numeric value throws, the catch below
		    	// publishes the error, and ServerPort stays 0 while ServerIP keeps what was
		    	// already read.
		    	ServerPort = Integer.valueOf(sharedPref.getString("pref_serverPort", "0"));
		    }

			
		} catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "beLocationSettings");
		}
	}
}
