/*
 * Collects the iosix ELD's comma-separated data lines into vehicle info and drives the ELD
 * firmware update. onCharacteristicChanged accumulates notification bytes in the service buffer
 * until a newline arrives; ProcessBuffer then parses the first line through parseResult into
 * ECMService.currentVehicleInfo and notifies the service when a reading changed. updateFirmware
 * stops the ECM service and scans with an EldManager; the scan, connection, data and firmware
 * callbacks then chain into a version check and StartUpdate, reporting each step through the
 * tso.ecm.updateevents broadcast with "data" and "disable" extras. stopUpdate releases the ELD and
 * restarts the service.
 */
package ecm.iosix_ble;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;

import com.iosix.eldblelib.EldBleConnectionStateChangeCallback;
import com.iosix.eldblelib.EldBleDataCallback;
import com.iosix.eldblelib.EldBleScanCallback;
import com.iosix.eldblelib.EldBroadcast;
import com.iosix.eldblelib.EldBroadcastTypes;
import com.iosix.eldblelib.EldFirmwareUpdateCallback;
import com.iosix.eldblelib.EldManager;

import ecm.CoreECMProcessor;
import ecm.ECMService;
import ecm.VehicleInfo;
import ecm.enumECMLogType;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.Registry;

import gps.LocationService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

import synchronization.SyncAgent;

import tracking.solutions.framework.R;

import utilities.Utilities;

public class ECMProcessor extends CoreECMProcessor {

	/**
	 * Set by parseResult when a reading changes; read and cleared in ProcessBuffer's finally
	 * block.
	 */
	private boolean vehicleHasChange=false;

	public final static String BROADCAST_ECM_UPDATE_EVENTS = "tso.ecm.updateevents";

	/**
	 * Time of the last firmware report to the service; -1 means none yet, so the next parsed line
	 * reports at once.
	 */
	private Long firmwareCompDate = -1L;
	private final int maxTimeCompFirmware = 900000; //15 min

	private EldManager eldManager;

	@Override
	public  void onCharacteristicChanged(String sourceId, byte[] data)	{
		try {

			ECMService service = ECMService.GetInstance();

			// The first byte of every notification is dropped, so a 20-byte packet adds 19 bytes
			// to the buffer.
			byte[] dest = Arrays.copyOfRange(data, 1, data.length);
			
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			if(service.buffer == null) {
				service.buffer = new byte[0];
			}
			else {
				outputStream.write( service.buffer);
			}
			outputStream.write(dest);	
			service.buffer = outputStream.toByteArray();


			// Bytes wait in service.buffer across notifications until a newline has arrived; the
			// buffer is cleared before parsing so the next line starts empty.
			if( new String(service.buffer).contains("\n")){
				byte[] dataResponse = service.buffer.clone();
				service.buffer = null;

				service.WriteLog("ProcessBuffer ASCII ", new String(dataResponse), enumECMLogType.RAW_DATA);
				ProcessBuffer(dataResponse);
			}
		}
		catch (Exception ex)	{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCharacteristicChanged", false);
		}
	}

	@Override
	public boolean ProcessBuffer(byte[] buffer) {

		boolean returnValue = false;
		String ecmData;

		try {
			ecmData  = new String(buffer);
			int index = ecmData.indexOf('\n');
			// Anything after the first newline in the same buffer is discarded.
			ecmData = ecmData.substring(0, index);  
			ECMService.currentVehicleInfo = parseResult( ecmData);
			returnValue = true;
		}
		catch(Exception ex)	{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ProcessBuffer", false);
		}
		finally {
			// Placed in finally so the flag is cleared even when parsing throws; the service is
			// told only when a reading actually changed.
			if(this.vehicleHasChange)
				ECMService.GetInstance().onVehicleInfoChanged();
			this.vehicleHasChange = false;
		}

		return returnValue;
	}

	private VehicleInfo parseResult(String data) 	{
		
		// The shared vehicle info object is updated in place and returned, so a short or failing
		// line leaves the previous values.
		VehicleInfo returnValue = ECMService.currentVehicleInfo;
		
		data = data.replaceFirst("(?i)data:", "").trim(); // the prefix in any case; the VIN keeps its letters as sent
		String[] fields = data.split(",");
	
		try {
			// A line needs at least 16 fields; shorter ones are ignored without marking a change.
			if (fields.length <= 15	)
				return returnValue;
			
			returnValue.setIgnitionStatus(Utilities.tryParseInt(fields[0]));
			returnValue.setECMVINNumber(fields[1]);
			
			double iosixRPM = Utilities.tryParseDouble(fields[2]);
			// A value of -1 is stored as 0 and does not count as a change; speed, odometer and
			// engine hours follow the same rule.
			if (iosixRPM == -1.0) {
				returnValue.setRpm(0.0);
			}
			else {
				returnValue.setRpm(iosixRPM);
				this.vehicleHasChange = true;
			}
			
			double iosixSpeed = Utilities.tryParseDouble(fields[3]);
			if (iosixSpeed == -1.0) {
				returnValue.setSpeed(0.0);
			}
			else {
				// The raw value is multiplied by 1000 before the meters-to-miles conversion, so a
				// raw 10 is passed in as 10000; the odometer below is scaled the same way.
				returnValue.setSpeed( Utilities.convertMetersToMiles( iosixSpeed*1000));
				this.vehicleHasChange = true;
			}
			
			
			
			double iosixOdometer = Utilities.tryParseDouble(fields[4]);
			if (iosixOdometer == -1.0) {
				returnValue.setOdometer(0.0);
			}
			else {
				returnValue.setOdometer( Utilities.convertMetersToMiles( iosixOdometer*1000));
				this.vehicleHasChange = true;
			}
			
			// engine hours
			double iosixEngineTimeHours = Utilities.tryParseDouble(fields[6]);
			if (iosixEngineTimeHours == -1.0) {
				returnValue.setEngineHours(0.0);
			}
			else {
				returnValue.setEngineHours(iosixEngineTimeHours);
				this.vehicleHasChange = true;
			}
			
			// volts
			double iosixExtVoltage = Utilities.tryParseDouble(fields[8]);
			
			// Voltage follows the -1 rule but never marks a change on its own.
			if (iosixExtVoltage == -1.0) {
				returnValue.setBatteryVolts(0.0);
			}
			else {
				returnValue.setBatteryVolts(iosixExtVoltage);
			}
			
		
			// Any non-negative GPS odometer marks the line as changed, so the service is notified
			// for each parsed line while it holds.
			if (LocationService.GetInstance().odometerGPS >= 0) {
				this.vehicleHasChange = true;
			}
			
		} catch(Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "parseResult", false);
			return returnValue;
		}
		
		//send firmware
		try {
			// The firmware version is taken from the last field, which the length check above
			// guarantees is at least the sixteenth.
			String fw  = fields[fields.length - 1];
			if ( fw != null) {
				long diffFw = DateManagement.UTCDateNowLong() - this.firmwareCompDate;
				// LF is always stripped, and CR only when something remains after LF is removed.
				if( ( fw = fw.replace("\n", "")).length() > 0) fw = fw.replace("\r", "");
				// Reported at most once every 15 minutes unless reset to -1; for example, a report
				// 600000 ms after the last one is skipped.
				if(diffFw >= this.maxTimeCompFirmware || this.firmwareCompDate == -1) {
					returnValue.setFirmwareVersion(fw);
					this.firmwareCompDate = DateManagement.UTCDateNowLong();
					ECMService.GetInstance().setFirmwareData(fw);
				}
			}
		}
		catch(Exception ex) {}
		
		return returnValue;
	}

	/**
	 * Set once an update session has begun; it lets a retry pass the connectivity check after the
	 * ECM service has been stopped.
	 */
	private boolean ecmConnectionDetected;
	
	@Override
	public void updateFirmware() {

		try {
			Registry registry = Registry.GetInstance();

			// Proceeds when an update already began or the link is neither DOWN nor UNDEFINED;
			// otherwise the warning1 message is broadcast.
			if (this.ecmConnectionDetected || !(ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.DOWN ||
					ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UNDEFINED)) {
				// The update also requires SyncAgent to be connected; otherwise only the warning2
				// message is broadcast and nothing is stopped.
				if (!SyncAgent.GetInstance().isConnected) {
					Bundle bundle = new Bundle();
					bundle.putString("data", registry.getString(R.string.ecm_update_warning2));
					bundle.putBoolean("disable", false);
					broadcastIntentUpdateECM.putExtras(bundle);
					registry.sendBroadcast(broadcastIntentUpdateECM);
				} else {
					if (this.eldManager != null)
						this.eldManager.DisconnectEld();


					// The ECM service is stopped before scanning; stopUpdate or a null scan result
					// starts it again.
					ECMService.GetInstance().StopService();

					this.eldManager = EldManager.GetEldManager(registry.getApplicationContext(), "123456789A");
					// Cleared so that the first data record of this session triggers the version
					// check.
					this.updated = false;
					this.ecmConnectionDetected = true;
					// Colons are removed from the reader's address, so "AA:BB" becomes "AABB",
					// before it is passed to ConnectToELd.
					this.DeviceID = ECMService.GetInstance().readerInfo.DeviceID.replace(":", "");
					this.eldManager.ScanForElds(this.bleScanCallbackList);


				}

			} else {
				Bundle bundle = new Bundle();
				bundle.putString("data", registry.getString(R.string.ecm_update_warning1));
				bundle.putBoolean("disable", false);
				broadcastIntentUpdateECM.putExtras(bundle);
				registry.sendBroadcast(broadcastIntentUpdateECM);
			}

		} catch(Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "updateFirmware", false);
		}

	}

	private String DeviceID = "";
	private boolean updated = false;

	private void stopUpdate() {

		if (this.eldManager != null)
			this.eldManager.DisconnectEld();

		// Restarts the ECM service even when no ELD manager exists.
		ECMService.GetInstance().StartService();
	}

	//set variables to initial values
	@Override
	public void resetProperties(int typeUpdate) {
		// typeUpdate = 0 (initial config for update firmware)
		// typeUpdate = 1 (stop ecm process)
		switch(typeUpdate) {

		// Clearing both fields makes the next parsed line report firmware at once and makes
		// updateFirmware check connectivity again.
		case 0:

			try {
				this.firmwareCompDate = -1L;
				this.ecmConnectionDetected = false;
			} catch (Exception ex) {
				ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "resetProperties", false);
			}

			break;
		// Ends an update session by releasing the ELD and restarting the ECM service.
		case 1:

			try {
				this.stopUpdate();
			} catch (Exception ex) {
				ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "resetProperties", false);
			}

			break;

		default:
			break;
		}
	}
	
	/**
	 * One Intent is reused for every update broadcast; each sender sets both "data" and "disable",
	 * so no earlier value carries into a message.
	 */
	private Intent broadcastIntentUpdateECM = new Intent(ECMProcessor.BROADCAST_ECM_UPDATE_EVENTS);

	private EldBleDataCallback bleDataCallback = new EldBleDataCallback() {

		@Override
		public void OnDataRecord(EldBroadcast data, EldBroadcastTypes recordType) {
		  try{ 
		   //  check for Firmware Update
				int available = Utilities.tryParseInt(eldManager.CheckFirmwareUpdate());
				int current = Utilities.tryParseInt(eldManager.GetFirmwareVersion());

				if (!updated) {

					updated = true;
					Bundle b = new Bundle();
					b.putBoolean("disable", false);

					// Traces: available 0 with current -1 stops with the already-updated message,
					// available -1 stops silently, and available 7 with current 5 goes on to
					// StartUpdate after an empty message.
					if (available == -1 || current == -1 || available <= current) {
					    // In every no-update case the updater lets the ELD go and the ECM service
					    // starts again. No image (0) or none newer than the device's is already up to date.
						stopUpdate();
					    if (available == 0 || (available != -1 && available <= current)) {
							Registry registry = Registry.GetInstance();
							b.putString("data", registry.getString(R.string.ecm_update_already_updated));
							broadcastIntentUpdateECM.putExtras(b);
							registry.sendBroadcast(broadcastIntentUpdateECM);
                        }
						return;
					} else {
						// The empty message with disable false goes out just before the update
						// starts.
						b.putString("data", "");
						broadcastIntentUpdateECM.putExtras(b);
						Registry.GetInstance().sendBroadcast(broadcastIntentUpdateECM);
					}

					eldManager.StartUpdate(fwUpdateCallback);
			    }
		   }catch(Exception ex){
			   ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "OnDataRecord", false);
		     }
			}
	};


	private EldBleConnectionStateChangeCallback bleConnectionStateChangeCallback = new EldBleConnectionStateChangeCallback() {
	    public void onConnectionStateChange(final int newState) {
	      try {
	    	  Bundle b = new Bundle();
	    	  Registry registry = Registry.GetInstance();
	        // "disable" is true while the ELD is connected and false after any other state.
	        if (newState == BluetoothProfile.STATE_CONNECTED) {
	            b.putBoolean("disable", true);
	            b.putString("data", registry.getString(R.string.ecm_update_connected));
	      	} else {
				b.putBoolean("disable", false);
				b.putString("data", registry.getString(R.string.ecm_update_disconnected));
			}
	        
	        broadcastIntentUpdateECM.putExtras(b);
	        registry.sendBroadcast(broadcastIntentUpdateECM);
	        
	      }catch(Exception ex){
			  ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onConnectionStateChange", false);
		    }
	    }
	};

	private EldBleScanCallback bleScanCallbackList = new EldBleScanCallback() {
	    public void onScanResult(ArrayList list)
	    {
	    try {

          Registry registry = Registry.GetInstance();
	    	  // A null list restarts the ECM service and broadcasts the ecm_update_try message;
	    	  // any other list connects to DeviceID for the three record types, whose records
	    	  // arrive in bleDataCallback.
	    	  if(list == null){

	    		  Bundle b = new Bundle();
				  b.putBoolean("disable", false);
				  b.putString("data", registry.getString(R.string.ecm_update_try));

	    		  ECMService.GetInstance().StartService();


				  broadcastIntentUpdateECM.putExtras(b);
				  Registry.GetInstance().sendBroadcast(broadcastIntentUpdateECM);
	    	  }
	    	  else{
					eldManager.ConnectToELd(bleDataCallback,
						EnumSet.of(EldBroadcastTypes.ELD_BUFFER_RECORD,
						  EldBroadcastTypes.ELD_CACHED_RECORD,
						  EldBroadcastTypes.ELD_DATA_RECORD), bleConnectionStateChangeCallback, DeviceID);

			  }
	    }catch(Exception ex){
          ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onScanResult", false);
	      }
	   }
	};

	private EldFirmwareUpdateCallback fwUpdateCallback = new EldFirmwareUpdateCallback()  {
	    public void onUpdateNotification(final String msg)
	    {
	   try{
		   	Bundle b = new Bundle();
		   	// Only a message containing "completed", in any case, sets disable false; every other
		   	// progress message sets it true.
		   	if (msg.toLowerCase().contains("completed")) {
				b.putString("data", msg);
				b.putBoolean("disable", false);
			} else {
				b.putString("data", msg);
				b.putBoolean("disable", true);
			}

		   	broadcastIntentUpdateECM.putExtras(b);
		   	Registry.GetInstance().sendBroadcast(broadcastIntentUpdateECM);

	   	}catch(Exception ex){
          ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onUpdateNotification", false);
		  }
	     }
   };

}
