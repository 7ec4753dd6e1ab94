/*
 * Reads vehicle data from a Bluetooth LE GATT device and writes it into
 * ECMService.currentVehicleInfo. After service discovery it enables notifications for the
 * characteristics registered in preferedUUIDs, one per call of startNotificationForCharacteristic.
 * A read of the ALL characteristic starts a chain in which each read callback decodes its buffer
 * and then requests the next read, in the order ALL, VIN, FLUID, FIRMWARE. ProcessBuffer picks the
 * decoder from currentCommandCharact, and the decoders share the vehicleHasChange flag, which
 * ProcessBuffer reports and then resets. Ignition state comes from STATE notifications, or from
 * the general buffer when checkIgnition is armed, and a 15-second alarm set on connect is
 * cancelled once ignition has been parsed.
 */
package ecm.bluelink;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import ecm.CoreECMProcessor;
import ecm.ECMService;
import ecm.PreferedUUIDs;
import ecm.VehicleInfo;
import ecm.enumECMLogType;

import exceptions.ExceptionManager;

import general.MainReceiver;
import general.Registry;

import gps.LocationService;

import java.util.UUID;

import utilities.Utilities;
import utilities.enumRequestCode;

public class ECMProcessor extends CoreECMProcessor {
	/**
	 * The bus service holds the ALL, VIN and FLUID characteristics and the config service holds
	 * FIRMWARE, as the getService lookups in onCharacteristicRead show.
	 */
	public final static UUID RX_SERVICE_BLUE_BUS_UUID = UUID.fromString("00000000-cb73-437d-8fad-842c16c7aa6f");
	public final static UUID RX_SERVICE_BLUE_CONFIG_UUID = UUID.fromString("00000000-86d6-11e5-af63-feff819cdc9f");
	public final static UUID RX_CHAR_BLUE_CONFIG_UUID = UUID.fromString("00000103-86d6-11e5-af63-feff819cdc9f");
	public final static UUID RX_CHAR_BLUE_FIRMWARE_UUID = UUID.fromString("00000102-86d6-11e5-af63-feff819cdc9f");
	public final static UUID RX_CHAR_BLUE_DEV_UUID = UUID.fromString("00000201-86d6-11e5-af63-feff819cdc9f");
	public final static UUID RX_CHAR_BLUE_ALL_UUID = UUID.fromString("00001b02-cb73-437d-8fad-842c16c7aa6f");
	public final static UUID RX_CHAR_BLUE_STATE_UUID = UUID.fromString("00001a01-cb73-437d-8fad-842c16c7aa6f");
	public final static UUID RX_CHAR_BLUE_VIN_UUID = UUID.fromString("00001b01-cb73-437d-8fad-842c16c7aa6f");
	public final static UUID RX_CHAR_BLUE_FLUID_UUID = UUID.fromString("00001a07-cb73-437d-8fad-842c16c7aa6f");

	/**
	 * Set by the parse methods whenever they store a field, and consumed and cleared in
	 * ProcessBuffer's finally block.
	 */
	private boolean vehicleHasChange = false;
	/**
	 * A snapshot of the keys of Notifications_Indications_UUID_Service, taken in
	 * onServicesDiscovered and walked in order by startNotificationForCharacteristic.
	 */
	private String[] notificationList = null;
	/**
	 * Index into notificationList. It is -1 before the first entry because
	 * startNotificationForCharacteristic increments it before using it.
	 */
	private int currentCharact = -1;
	private PreferedUUIDs preferedUUIDs;
	
	public static final String	BROADCAST_ACTION_BLUELINK_DATA	= "tso.ecm.bluelink";
	
	/**
	 * The single outstanding ignition-check alarm, kept so a later call can cancel it.
	 */
	private PendingIntent pending;

    public enum enumCharacteristic {
        NONE,
        GENERAL,
        FLUID,
        VIN,
        FIRMWARE
    }
    /**
     * Chooses the decoder in ProcessBuffer. Each read branch sets it before calling ProcessBuffer,
     * and it keeps its last value between reads.
     */
    private enumCharacteristic currentCommandCharact = enumCharacteristic.NONE;
	/**
	 * When true, parseResultGeneral decodes bytes 20 to 24 of the general buffer as ignition data.
	 * parseResultIgnition clears it.
	 */
	private boolean checkIgnition = false;
	
	public ECMProcessor() {
		try {
			preferedUUIDs = new PreferedUUIDs();
			preferedUUIDs.RX_Service = RX_SERVICE_BLUE_BUS_UUID;
			// ALL on the bus service is the preferred RX pair. The STATE characteristic is
			// registered for notifications, keyed by its UUID string and mapped to the bus
			// service's UUID string, which startNotificationForCharacteristic uses to look up the
			// service.
			preferedUUIDs.RX_Characteristic = RX_CHAR_BLUE_ALL_UUID;
			
			preferedUUIDs.Notifications_Indications_UUID_Service.put(RX_CHAR_BLUE_STATE_UUID.toString(), "00000000-cb73-437d-8fad-842c16c7aa6f");
			preferedUUIDs.Notifications_Indications_UUID.put(RX_CHAR_BLUE_STATE_UUID.toString(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onCharacteristicRead(String characteristicUUID, byte[] buffer) {
		try {
			BluetoothGatt bluetoothGatt = ECMService.GetInstance().bluetoothGatt;
			if(characteristicUUID.equals(RX_CHAR_BLUE_ALL_UUID.toString())) {
                currentCommandCharact = enumCharacteristic.GENERAL;

                ECMService.GetInstance().WriteLog("onCharacteristicRead - ALL", Utilities.byteArrayToHexString(buffer), enumECMLogType.RAW_DATA);
                // The next read is issued only from inside this read's callback, so the chain
                // keeps a single read outstanding.
                ProcessBuffer(buffer);
                
                BluetoothGattService srv = ECMService.GetInstance().bluetoothGatt
						.getService(RX_SERVICE_BLUE_BUS_UUID);
                BluetoothGattCharacteristic chr = srv.getCharacteristic(RX_CHAR_BLUE_VIN_UUID);

                bluetoothGatt.readCharacteristic(chr);

			} else if(characteristicUUID.equals(RX_CHAR_BLUE_VIN_UUID.toString())) {
                currentCommandCharact = enumCharacteristic.VIN;

                ECMService.GetInstance().WriteLog("onCharacteristicRead - VIN", Utilities.byteArrayToHexString(buffer), enumECMLogType.RAW_DATA);
                ProcessBuffer(buffer);
                
                BluetoothGattService srv = ECMService.GetInstance().bluetoothGatt
						.getService(RX_SERVICE_BLUE_BUS_UUID);
                BluetoothGattCharacteristic chr = srv.getCharacteristic(RX_CHAR_BLUE_FLUID_UUID);
                bluetoothGatt.readCharacteristic(chr);

				// ProcessBuffer has already run parseResultVIN here, so this second call sets
				// vehicleHasChange outside ProcessBuffer. The flag then carries into the next
				// ProcessBuffer call, the FLUID read, and is reported there.
				parseResultVIN(buffer);
            } else if(characteristicUUID.equals(RX_CHAR_BLUE_FLUID_UUID.toString())) {
                currentCommandCharact = enumCharacteristic.FLUID;

                ECMService.GetInstance().WriteLog("onCharacteristicRead - FLUIDS", Utilities.byteArrayToHexString(buffer), enumECMLogType.RAW_DATA);
                ProcessBuffer(buffer);

                BluetoothGattService srv = ECMService.GetInstance().bluetoothGatt
						.getService(RX_SERVICE_BLUE_CONFIG_UUID);
                BluetoothGattCharacteristic chr = srv.getCharacteristic(RX_CHAR_BLUE_FIRMWARE_UUID);
                ECMService.GetInstance().bluetoothGatt.readCharacteristic(chr);
            } else if(characteristicUUID.equals(RX_CHAR_BLUE_CONFIG_UUID.toString())) {
                Intent intent = new Intent(BROADCAST_ACTION_BLUELINK_DATA);

                Bundle extras = new Bundle();
                extras.putString("data",Utilities.byteArrayToHexString(buffer));
                intent.putExtras(extras);

                ECMService.GetInstance().sendBroadcast(intent);
            } else if(characteristicUUID.equals(RX_CHAR_BLUE_FIRMWARE_UUID.toString())) {
                currentCommandCharact = enumCharacteristic.FIRMWARE;

                ProcessBuffer(buffer);
            }
		} catch (Exception e) {
			// A missing service or characteristic makes getService or getCharacteristic return
			// null and the next call throw, which lands here and stops the chain.
			ExceptionManager.Publish(e, getClass().getSimpleName(), "onCharacteristicRead", false);
		}
	}
	
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		try {
			ECMService service = ECMService.GetInstance();
			
			service.preferedUUIDs = this.preferedUUIDs;
			// The list follows the map's key iteration order, which sets the order in which
			// notifications are enabled.
			notificationList = new String[preferedUUIDs.Notifications_Indications_UUID_Service.size()];
			
			int count = 0;
			for (String CharUUID:preferedUUIDs.Notifications_Indications_UUID_Service.keySet()) {
				notificationList[count] = CharUUID;
				count++;
			}

			// The index is reset so the walk restarts at entry 0 on every discovery.
			currentCharact = -1;
			startNotificationForCharacteristic(gatt);
			
			// The same timer check runs in startNotificationForCharacteristic once the list is
			// exhausted, so WriteCommand can be reached from either place.
			if(service.readerInfo.ReaderType.GetWriteCommandTimerMs() > 0)
				service.WriteCommand();
			
		} catch (Exception e) {
			ExceptionManager.Publish(e, getClass().getSimpleName(), "onServicesDiscovered", false);
		}
	}
	
	/**
	 * Each call handles one entry. With the single STATE entry, the first call enables index 0,
	 * and a second call finds index 1 >= 1 and falls through to WriteCommand.
	 */
	public void startNotificationForCharacteristic(BluetoothGatt gatt) {
		try {
			currentCharact++;
			if((currentCharact < notificationList.length)) {
				// The service UUID is looked up in the map under the characteristic UUID string,
				// then both are parsed and the characteristic is resolved.
				setNotificationForCharacteristic(gatt,
						gatt.getService(UUID.fromString(preferedUUIDs.Notifications_Indications_UUID_Service.get(notificationList[currentCharact]))).getCharacteristic(UUID.fromString(notificationList[currentCharact])), true);
			} else {
				ECMService service = ECMService.GetInstance();
				if(service.readerInfo.ReaderType.GetWriteCommandTimerMs() > 0)
					service.WriteCommand();
			}
		} catch (Exception e) {
			ExceptionManager.Publish(e, getClass().getSimpleName(), "startNotificationForCharacteristic", false);
		}
	}

	public void setNotificationForCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic ch, boolean enabled) {
		if (gatt == null || gatt == null) { 
			return;
		}
		
		 try{
			 // A failed local registration is only logged, and the descriptor write is still
			 // attempted.
			 if(!gatt.setCharacteristicNotification(ch, enabled)) {
				 Log.e("ECMService", "Setting proper notification status for characteristic failed!");
			 }
			 
			 // 0x2902 is the standard Client Characteristic Configuration descriptor. Writing it
			 // asks the peripheral to send notifications, and if the descriptor is absent only the
			 // local flag is set.
			 BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
			 if(descriptor != null) {
				 descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			
				 gatt.writeDescriptor(descriptor);
		    }
		 } catch (Exception e) {
			ExceptionManager.Publish(e, getClass().getSimpleName(), "setNotificationForCharacteristic", false);
		 }
	}
	
	@Override
	public void onCharacteristicWrite(String characteristicUUID, byte[] buffer) {
	}	
	
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		// Only the connected state is handled. It arms the 15-second ignition check.
		if(newState == BluetoothProfile.STATE_CONNECTED)
		{
			checkIgnitionAlarm(true);
		}
	}
	@Override
	public PreferedUUIDs GetPreferedUUIDs() {
		return preferedUUIDs;
	}

    @Override
    public void onCharacteristicChanged(String characteristicUUID, byte[] buffer) {
        try {
            // Only STATE notifications are handled, and the whole buffer goes to
            // parseResultIgnition, which needs at least 5 bytes.
            if(characteristicUUID.equals(RX_CHAR_BLUE_STATE_UUID.toString())) {
                parseResultIgnition(buffer);
                ECMService.GetInstance().WriteLog("onCharacteristicChanged - IGNITION", Utilities.byteArrayToHexString(buffer), enumECMLogType.RAW_DATA);
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "onCharacteristicChanged", false);
        }
    }

	@Override
	public boolean ProcessBuffer(byte[] buffer) {
		boolean ret = true;
		try{
            if (this.currentCommandCharact == enumCharacteristic.GENERAL)
                parseResultGeneral(buffer);
            else if (this.currentCommandCharact == enumCharacteristic.VIN)
                parseResultVIN(buffer);
            else if (this.currentCommandCharact == enumCharacteristic.FLUID)
                parseResultFluid(buffer);
            else if (this.currentCommandCharact == enumCharacteristic.FIRMWARE)
                parseResultFirmware(buffer);
		} catch (Exception e) {
			ret = false;
			ExceptionManager.Publish(e, getClass().getSimpleName(), "ProcessBuffer", false);
		} finally {
			if(vehicleHasChange)
				ECMService.GetInstance().onVehicleInfoChanged();
				
			vehicleHasChange = false;
		}
		
		return ret;
	}

	@Override
	public byte[] GetCommandToSend() {
		// This processor sends no command payload, so it returns an empty array.
		return "".getBytes();
	}

    private void parseResultFirmware(byte[] response) {
        try{
            // The whole buffer becomes the version string, decoded with the platform default
            // charset and with no trimming.
            String version = new String(response);

            VehicleInfo vehicleInfo = ECMService.currentVehicleInfo;
            vehicleInfo.setFirmwareVersion(version);
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "parseResultFirmware", false);
        }
    }

	//region parse result private functions
	private void checkIgnitionAlarm(boolean set)
	{
		try {
			Registry registry = Registry.GetInstance();
			AlarmManager alarms = (AlarmManager)registry.getSystemService(Context.ALARM_SERVICE);
			if (set) {
				Intent iIgnitionCheck = new Intent(registry, MainReceiver.class);
				iIgnitionCheck.putExtra("Type", "ECM_CHECK_IGNITION");
				if(pending != null)
				{
					alarms.cancel(pending);
					pending = null;
				}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// From API 23 on, FLAG_IMMUTABLE is added, and recent Android versions
						// require a mutability flag. The fixed request code together with
						// FLAG_UPDATE_CURRENT makes each call reuse the same PendingIntent.
						pending = PendingIntent.getBroadcast(registry, enumRequestCode.ECM_CHECK_IGNITION.getValue(), iIgnitionCheck, PendingIntent.FLAG_IMMUTABLE| PendingIntent.FLAG_UPDATE_CURRENT);
					} else {
						pending = PendingIntent.getBroadcast(registry, enumRequestCode.ECM_CHECK_IGNITION.getValue(), iIgnitionCheck, PendingIntent.FLAG_UPDATE_CURRENT);
					}
					alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15000, pending);
			} else {
				if(pending != null)
				{
					alarms.cancel(pending);
					pending = null;
				}
			}

		} catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "parseResultIgnition", false);
        }
	}
	@Override
	public void setIgnitionCheck() {
		this.checkIgnition = true;
	}
	/**
	 * The general buffer holds little-endian fields: speed at 2-3, odometer at 4-7, total fuel at
	 * 8-11, fuel level at 12, load at 14, engine hours at 16-19, ignition at 20-24, rpm at 25-26,
	 * latitude at 27-30 and longitude at 31-34. All-0xFF marks a field as unavailable. A buffer
	 * shorter than 35 bytes throws partway through, keeping the fields already stored.
	 */
	private void parseResultGeneral(byte[] response){
		try {
			VehicleInfo vehicleInfo = ECMService.currentVehicleInfo;
			byte[] tmp = null;
			int value = 0;
			double conversion;
			
			tmp = new byte[2];
			System.arraycopy(response, 2, tmp, 0, 2);
			
			if(!Utilities.byteArrayToHexString(tmp).equals("ffff")){
				value = 0;
				// Speed is value / 256 * 1000 before the meters-to-miles conversion. For example,
				// bytes 00 19 give 6400, which becomes 25000.
				conversion = 1.0 / 256.0 * 1000;
				for (int index = 0; index < 2; index++) {
					// Byte 0 is least significant: bytes 00 19 give 0x1900.
					value += (tmp[index] & 0xFF) << (8 * index);
				}
				double speed = value * conversion;
				speed = Utilities.convertMetersToMiles(speed);
				vehicleInfo.setSpeed(speed);
				vehicleHasChange = true;
			}
			
			tmp = new byte[4];
			System.arraycopy(response, 4, tmp, 0, 4);
		
			if(!Utilities.byteArrayToHexString(tmp).equals("ffffffff")){
				value = 0;
				conversion = 0.005f;
				for (int index = 0; index < tmp.length; index++) {
					// value is an int, so raw counts at or above 2^31 come out negative.
					value += (tmp[index] & 0xFF) << (8 * index);
				}
				
				// Odometer is value * 0.005 * 1000, about 5 meters per count, so 200000 gives
				// about 1,000,000 before conversion to miles.
				double eDistance = value * conversion * 1000;
				eDistance = Utilities.convertMetersToMiles(eDistance);
				vehicleInfo.setOdometer(eDistance);
				vehicleHasChange = true;
			}
			
			tmp = new byte[4];
			System.arraycopy(response, 8, tmp, 0, 4);
			
			if(!Utilities.byteArrayToHexString(tmp).equals("ffffffff")){
				value = 0;
				conversion = 0.001f;
				for (int index = 0; index < tmp.length; index++) {
					value += (tmp[index] & 0xFF) << (8 * index);
				}
				
				// Total fuel is value * 0.001 liters before conversion to gallons, so 50000 gives
				// about 50.
				double eTotalFuel = value * conversion;
				eTotalFuel = Utilities.convertLitersToGallons(eTotalFuel);
				vehicleInfo.setTotalFuel(eTotalFuel);
				vehicleHasChange = true;
			}
			
			tmp = new byte[1];
			System.arraycopy(response, 12, tmp, 0, 1);
			
			if(!Utilities.byteArrayToHexString(tmp).equals("ff")){
				value = 0;
				conversion = 0.4f;
				for (int index = 0; index < 1; index++) {
					value += (tmp[index] & 0xFF) << (8 * index);
				}
				// Fuel level is 0.4 per count, so 250 gives about 100. Byte 13 is not read.
				vehicleInfo.setFuelLevel(value * conversion);
				vehicleHasChange = true;
			}
			
			tmp = new byte[1];
			System.arraycopy(response, 14, tmp, 0, 1);
			
			if(!Utilities.byteArrayToHexString(tmp).equals("ff")){
				value = 0;
				conversion = 1.0;
				for (int index = 0; index < 1; index++) {
					value += (tmp[index] & 0xFF) << (8 * index);
				}
				vehicleInfo.setCalculatedEngineLoad(value * conversion);
				vehicleHasChange = true;
			}
			
			tmp = new byte[4];
			System.arraycopy(response, 16, tmp, 0, 4);
			
			if(!Utilities.byteArrayToHexString(tmp).equals("ffffffff")){
				value = 0;
				// Engine hours come from seconds divided by 3600, so 7200 gives 2.0.
				conversion = 1.0 / 60.0 / 60.0;
				for (int index = 0; index < tmp.length; index++) {
					value += (tmp[index] & 0xFF) << (8 * index);
				}
				
				double engineHours = value * conversion;
				vehicleInfo.setEngineHours(engineHours);
				vehicleHasChange = true;
			}
			
			if(this.checkIgnition) {
				try {
					
					tmp = new byte[5];
					// The inner catch ignores a short buffer at this step. parseResultIgnition
					// also disarms checkIgnition and cancels the alarm.
					System.arraycopy(response, 20, tmp, 0, 5);
					
					parseResultIgnition(tmp);
					
				} catch (Exception e) { }
			}
			
			tmp = new byte[2];
			System.arraycopy(response, 25, tmp, 0, 2);
			
			if(!Utilities.byteArrayToHexString(tmp).equals("ffff")){
				value = 0;
				// RPM is a quarter per count, so 3200 gives 800.
				conversion = 0.25;
				for (int index = 0; index < 2; index++) {
					value += (tmp[index] & 0xFF) << (8 * index);
				}
				
				vehicleInfo.setRpm(value * conversion);
				vehicleHasChange = true;
			}
			
			tmp = new byte[4];
			System.arraycopy(response, 27, tmp, 0, 4);
			
			// The sentinel bytes 00 00 00 80 read little-endian are 0x80000000, the most negative
			// int, marking the coordinate as unavailable.
			if(!Utilities.byteArrayToHexString(tmp).equals("00000080")){
				value = 0;
				// Coordinates are in ten-thousandths of a minute, so 24,000,000 gives 40.0
				// degrees. Negative raw values give negative degrees.
				conversion = 1.0 / 10000.0 / 60.0;
				for (int index = 0; index < 4; index++) {
					value += (tmp[index] & 0xFF) << (8 * index);
				}
				
				vehicleInfo.setLatitudePosition(value * conversion);
				vehicleHasChange = true;
			}
			
			tmp = new byte[4];
			System.arraycopy(response, 31, tmp, 0, 4);
			
			if(!Utilities.byteArrayToHexString(tmp).equals("00000080")){
				value = 0;
				conversion = 1.0 / 10000.0 / 60.0;
				for (int index = 0; index < 4; index++) {
					value += (tmp[index] & 0xFF) << (8 * index);
				}
				
				vehicleInfo.setLongitudePosition(value * conversion);
				vehicleHasChange = true;
			}
			
			// A non-negative GPS odometer forces a change report even when no ECM field was
			// decoded.
			if(LocationService.GetInstance().odometerGPS >= 0)
                vehicleHasChange = true;
		} catch (Exception e) {
			ExceptionManager.Publish(e, getClass().getSimpleName(), "parseResultGeneral", false);
		}
	}

    /**
     * The fluid buffer needs at least 4 bytes: battery at 0-1 and coolant at 3, with byte 2 not
     * read.
     */
    private void parseResultFluid(byte[] response){
        try {
            VehicleInfo vehicleInfo = ECMService.currentVehicleInfo;
            byte[] tmp = null;
            int value = 0;
            double conversion;

            tmp = new byte[2];
            System.arraycopy(response, 0, tmp, 0, 2);

            if(!Utilities.byteArrayToHexString(tmp).equals("ffff")){
                value = 0;
                // Battery voltage is 0.05 per count, so 280 gives 14.0.
                conversion = 0.05;
                for (int index = 0; index < 2; index++) {
                    value += (tmp[index] & 0xFF) << (8 * index);
                }

                vehicleInfo.setBatteryVolts(value * conversion);
                vehicleHasChange = true;
            }

            tmp = new byte[1];
            System.arraycopy(response, 3, tmp, 0, 1);

            if(!Utilities.byteArrayToHexString(tmp).equals("ff")){
                value = 0;
                for (int index = 0; index < 1; index++) {
                    value += (tmp[index] & 0xFF) << (8 * index);
                }

                // The coolant byte is offset by 40, so raw 130 means 90 degrees Celsius before
                // conversion to Fahrenheit.
                vehicleInfo.setEngineCoolantTemp(Utilities.convertCelsiusToFahrenheit(value - 40));
                vehicleHasChange = true;
            }

        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "parseResultFluid", false);
        }
    }

	private void parseResultVIN(byte[] response){
		try {
			VehicleInfo vehicleInfo = ECMService.currentVehicleInfo;
			
			// The whole buffer becomes the VIN with the default charset, and the change flag is
			// set without comparing against the old value.
			String vin = new String(response);
			vehicleInfo.setECMVINNumber(vin);
			vehicleHasChange = true;
		} catch (Exception e) {
			ExceptionManager.Publish(e, getClass().getSimpleName(), "parseResultVIN", false);
		}
	}

	private void parseResultIgnition(byte[] response){
		try {
			VehicleInfo vehicleInfo = ECMService.currentVehicleInfo;

			byte ignition = 0;
			long duration = 0;
			
			byte[] tmp = null;


			// Disarming first means the check counts as done even if the decoding below throws.
			this.checkIgnition = false;
			this.checkIgnitionAlarm(false);


			tmp = new byte[1];
			System.arraycopy(response, 0, tmp, 0, 1);

			if(!Utilities.byteArrayToHexString(tmp).equals("ff")){
				ignition = tmp[0];
				// Only positive values clamp to 1. Bytes 0x80 to 0xFE are negative as a Java byte
				// and pass through unchanged, while 0xFF leaves ignition at 0.
				if(ignition > 0)
					ignition = 1;
			}
			
			tmp = new byte[4];
			System.arraycopy(response, 1, tmp, 0, 4);
			
			if(!Utilities.byteArrayToHexString(tmp).equals("ffffffff")){	
				for (int index = 0; index < tmp.length; index++) {
					// Duration is little-endian over bytes 1 to 4. Each shifted term is an int, so
					// a top byte of 0x80 or more adds a negative amount.
					duration += (tmp[index] & 0xFF) << (8 * index);
				}
			}
			
			// A zero duration, including the all-0xFF case, uses the one-argument setter.
			// Otherwise the duration is multiplied by 1000, so 90 becomes 90000.
			if(duration == 0)
				vehicleInfo.setIgnitionStatus(ignition);
			else
				vehicleInfo.setIgnitionStatus(ignition, duration * 1000);
			
		} catch (Exception e) {
			ExceptionManager.Publish(e, getClass().getSimpleName(), "parseResultIgnition", false);
		}
	}
//endregion

}
