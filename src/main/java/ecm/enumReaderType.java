/*
 * Describes each supported ECM reader as an enum constant with a numeric ID, and maps each reader
 * to the settings other code needs to drive it. Those settings are a processor class name, a
 * connection type, two write-command timers, fixed motion and stop times, a list of startup
 * command strings, and a map of which display fields the reader fills. fromInteger turns a stored
 * ID back into a constant and falls back to UNDEFINED. Every per-reader method is a switch on
 * this, so a new constant with no case gets the defaults: an empty class name, UNDEFINED
 * connection, 0 timers, no commands and every field enabled. GetEnabledFields reads string
 * resources through the application context held by Registry, so that context must be set before
 * it is called.
 */
package ecm;

import android.content.Context;

import general.Registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tracking.solutions.framework.R;

/**
 * IDs run 0 to 8 in declaration order, and fromInteger relies on them being distinct, since it
 * returns the first constant whose ID matches.
 */
public enum enumReaderType {
	//@formatter:off
	UNDEFINED(0),
	SINOCASTEL(1),
	GENX6(2),
	IOSIX_BLE(3),
	WVA_DIGI(4),
	CALAMP(5),
	IOSIX_WIFI(6),
	BLUE_LINK(7),
	CARISTA(8);
	//@formatter:on

	public int readerID = 0;

	/**
	 * Stores the ID given in the constant list above; getReaderID and fromInteger both read this
	 * field.
	 */
	private enumReaderType(int id) {
		readerID = id;
	}

	public int getReaderID() {
		return readerID;
	}

	/**
	 * Linear scan over all constants comparing readerID. For example, fromInteger(5) returns
	 * CALAMP, while any unknown value such as 9 or -1 falls through the loop to UNDEFINED, so
	 * callers never receive null.
	 */
	public static enumReaderType fromInteger(int x) {
		// values() returns a fresh array on each call, so this allocates once per lookup.
		enumReaderType[] list = values();
		for (int i = 0; i < list.length; i++) {
			if (list[i].getReaderID() == x) {
				return list[i];
			}
		}
		return UNDEFINED;
	}

	/**
	 * Returns a fully qualified class name as a plain string, presumably for reflective loading by
	 * callers. UNDEFINED has no case and yields "", not null, so callers must treat an empty name
	 * as no processor. WVA_DIGI is the only reader whose processor sits outside the ecm package.
	 */
	public String ProcessorClass() {
		String className = "";

		switch (this) {
		case SINOCASTEL:
			className = "ecm.sinocastel.ECMProcessor";
			break;
		case GENX6:
			className = "ecm.genx6.ECMProcessor";
			break;
		case IOSIX_BLE:
			className = "ecm.iosix_ble.ECMProcessor";
			break;
			
		case IOSIX_WIFI:
			className = "ecm.iosix_wifi.ECMProcessor";
			break;
		case WVA_DIGI:
			className = "digi.ECMProcessor";
			break;
			
		case CALAMP:
			className = "ecm.calamp.ECMProcessor";
			break;
			
			case BLUE_LINK:
				className = "ecm.bluelink.ECMProcessor";
				break;
				case CARISTA:
					className = "ecm.carista.ECMProcessor";
					break;
					
		default:
			break;
		}

		// Empty string here means the switch matched no case, which among the current constants
		// happens only for UNDEFINED.
		return className;
	}

	
	/**
	 * BLUETOOTH_LE for SINOCASTEL, GENX6, IOSIX_BLE and BLUE_LINK; WIFI for IOSIX_WIFI;
	 * WIFI_DIRECT for WVA_DIGI; BLUETOOTH_SOCKETS for CALAMP and CARISTA. UNDEFINED, and any
	 * constant added without a case, gets enumConnectionType.UNDEFINED.
	 */
	public enumConnectionType GetConnectionType() {
		enumConnectionType retVal = enumConnectionType.UNDEFINED;
		switch (this) {
		case SINOCASTEL:
			retVal = enumConnectionType.BLUETOOTH_LE;
			break;
		case GENX6:
			retVal = enumConnectionType.BLUETOOTH_LE;
			break;
		case IOSIX_BLE:
			retVal = enumConnectionType.BLUETOOTH_LE;
			break;
		case IOSIX_WIFI:
			retVal = enumConnectionType.WIFI;
			break;
		case	WVA_DIGI:
			retVal = enumConnectionType.WIFI_DIRECT;
			break;
		case	CALAMP:
			retVal = enumConnectionType.BLUETOOTH_SOCKETS;
			break;
		case	BLUE_LINK:
			retVal = enumConnectionType.BLUETOOTH_LE;
			break;
		case	CARISTA:
			retVal = enumConnectionType.BLUETOOTH_SOCKETS;
			break;
		default:
			break;
		}
		return retVal;
	}

	/**
	 * Returns a per-reader timer in milliseconds, from 2000 for WVA_DIGI up to 25000 for GENX6.
	 * IOSIX_BLE, IOSIX_WIFI and UNDEFINED have no case and return 0, so callers must cope with a
	 * zero timer.
	 */
	public int GetWriteCommandTimerMs () {
		int retVal = 0;
		switch (this) {
		case SINOCASTEL:
			retVal = 3000;
			break;
		case GENX6:
			retVal = 25000;
			break;
		case	WVA_DIGI:
			retVal = 2000;
			break;
		case	CALAMP:
			retVal = 10000;
			break;
		case	BLUE_LINK:
			retVal = 3000;
			break;
		case	CARISTA:
			retVal = 6000;
			break;
		default:
			break;
		}
		
		return retVal;
	}

	/**
	 * Matches GetWriteCommandTimerMs for every reader except CARISTA, which gets 2000 here instead
	 * of 6000. The IOSIX readers and UNDEFINED again return 0.
	 */
	public int GetAltWriteCommandTimerMs () {
		int retVal = 0;
		switch (this) {
		case SINOCASTEL:
			retVal = 3000;
			break;
		case GENX6:
			retVal = 25000;
			break;
		case	WVA_DIGI:
			retVal = 2000;
			break;
		case	CALAMP:
			retVal = 10000;
			break;
		case	BLUE_LINK:
			retVal = 3000;
			break;
		case	CARISTA:
			retVal = 2000;
			break;
		default:
			break;
		}
		
		return retVal;
		
	}
	
	/**
	 * The switch holds only a default branch, so every reader returns 5000. A per-reader value
	 * would need a case placed before default.
	 */
	public int GetMaxMotionTime () {
		int retVal = 5000;
		switch (this) {
		default:
			break;
		}
		
		return retVal;
		
	}
	
	/**
	 * As with GetMaxMotionTime, only the default branch exists, so every reader returns 3000.
	 */
	public int GetMinStopTime () {
		int retVal = 3000;
		switch (this) {
		default:
			break;
		}
		
		return retVal;
		
	}
	
	/**
	 * Builds a new list on each call, so callers may modify it freely. Only SINOCASTEL (three
	 * strings) and GENX6 (four strings) have commands; every other reader gets an empty list,
	 * never null.
	 */
	public List<String> GetCommonCommands () {
		List <String> retVal = new ArrayList<String>();
		switch (this) {
		case SINOCASTEL:
			retVal.add("@@0,QI,18,A01,A02,A03,A04,A05,A06,A07,A08,A09,A10,A11,A12,A13,A14,A15,A16,A17,A18,*");
			retVal.add("@@0,PIDT,*");
			retVal.add("@@0,PID,0,*");
			break;
			
		case GENX6:
			retVal.add("AT!GXAPP DIAG CAN");
			retVal.add("AT!GXAPP DIAG HOS");
			retVal.add("AT!GXAPP DIAG STATE");
			retVal.add("AT!GXAPP DIAG HARDWARE");
			break;
			
		default:
			break;
		} 
		return retVal;
	}
	
	/**
	 * Starts with all 39 field keys set to true, then the switch below sets to false those the
	 * reader does not supply. Keys are the resource texts returned by getString, not resource IDs,
	 * so lookups must use the same getString results from the same context. A new map is built on
	 * each call.
	 */
	public HashMap<String, Boolean> GetEnabledFields () {
		HashMap<String, Boolean> retVal = new HashMap<String, Boolean> ();
		// Shared false value written by every case below; it is never changed, so it acts as a
		// constant.
		Boolean bTemp = false;
		// Needs Registry to already hold the application context, because every key below is read
		// through it.
		Context context = Registry.GetInstance().getApplicationContext();

		// every field starts enabled; each reader then disables what it doesn't provide
		retVal.put( context.getString (R.string.bt_connection_status), true);
		retVal.put( context.getString (R.string.bt_last_connection_status_change), true);
		retVal.put( context.getString (R.string.bt_last_read), true);
		retVal.put( context.getString (R.string.bt_vinnumber), true);
		retVal.put( context.getString (R.string.bt_odometer), true);
		retVal.put( context.getString (R.string.bt_derived_odometer), true);
		retVal.put( context.getString (R.string.bt_gps_odometer), true);
		retVal.put( context.getString (R.string.bt_engine_hours), true);
		retVal.put( context.getString (R.string.bt_fuel_consumption), true);
		retVal.put( context.getString (R.string.bt_fuel_type), true);
		retVal.put( context.getString (R.string.bt_engine_capacity), true);
		retVal.put( context.getString (R.string.bt_ignition_at), true);
		retVal.put( context.getString (R.string.bt_fuel_system_status), true);
		retVal.put( context.getString (R.string.bt_calculated_engine_load), true);
		retVal.put( context.getString (R.string.bt_engine_coolant_temp), true);
		retVal.put( context.getString (R.string.bt_intake_map), true);
		retVal.put( context.getString (R.string.bt_engine_rpm), true);
		retVal.put( context.getString (R.string.bt_vehicle_speed), true);
		retVal.put( context.getString (R.string.bt_intake_air_pressure), true);
		retVal.put( context.getString (R.string.bt_throttle_position), true);
		retVal.put( context.getString (R.string.bt_malfunction_indicator_lamp), true);
		retVal.put( context.getString (R.string.bt_battery_voltage), true);
		retVal.put( context. getString (R.string.bt_vehicle_event), true);
		retVal.put( context.getString (R.string.bt_fuel_level), true);
		retVal.put( context.getString (R.string.bt_engine_hours_start), true);
		retVal.put( context.getString (R.string.bt_distance_start), true);
		retVal.put( context.getString (R.string.bt_engine_status), true);
		retVal.put( context.getString (R.string.bt_latitude), true);
		retVal.put( context.getString (R.string.bt_longitude), true);
		retVal.put( context.getString (R.string.bt_gps_speed), true);
		retVal.put( context.getString (R.string.bt_gps_heading), true);
		retVal.put( context.getString (R.string.bt_gps_time_fix), true);
		retVal.put( context.getString (R.string.bt_diagnosis_protocol), true);
		retVal.put( context.getString (R.string.bt_bus_status), true);
		retVal.put( context.getString (R.string.bt_total_fuel_consumption), true);
		retVal.put( context.getString (R.string.bt_motion_ecm), true);
		retVal.put( context.getString (R.string.bt_firmware_ecm), true);
		retVal.put( context.getString (R.string.bt_serial_ecm), true);
		retVal.put( context.getString (R.string.bt_pidbitmap_ecm), true);
		
		// Every case only overwrites existing keys, so all readers get the same 39 keys and differ
		// only in their true/false values. A few keys are put twice in one case, which just writes
		// false again. There is no default branch, so a constant with no case here keeps all 39
		// fields enabled.
		switch (this) {
		// UNDEFINED is the only reader that disables the three connection-state fields. It keeps
		// 14 fields: VIN, odometer, derived and GPS odometer, engine hours, fuel consumption,
		// ignition, RPM, vehicle speed, battery voltage, engine status and the three GPS
		// speed/heading/fix fields.
		case UNDEFINED:
			retVal.put( context.getString (R.string.bt_connection_status), bTemp);
			retVal.put( context.getString (R.string.bt_last_connection_status_change), bTemp);
			retVal.put( context.getString (R.string.bt_last_read), bTemp);
			retVal.put( context.getString (R.string.bt_bus_status), bTemp);
			retVal.put( context.getString (R.string.bt_fuel_type), bTemp);
			retVal.put( context.getString (R.string.bt_engine_capacity), bTemp);
			retVal.put( context.getString (R.string.bt_fuel_system_status), bTemp);
			retVal.put( context.getString (R.string.bt_calculated_engine_load), bTemp);
			retVal.put( context.getString (R.string.bt_engine_coolant_temp), bTemp);
			retVal.put( context.getString (R.string.bt_intake_map), bTemp);
			retVal.put( context.getString (R.string.bt_intake_air_pressure), bTemp);
			retVal.put( context.getString (R.string.bt_throttle_position), bTemp);
			retVal.put( context.getString (R.string.bt_malfunction_indicator_lamp), bTemp);
			retVal.put( context.getString (R.string.bt_vehicle_event), bTemp);
			retVal.put( context.getString (R.string.bt_fuel_level), bTemp);
			retVal.put( context.getString (R.string.bt_engine_hours_start), bTemp);
			retVal.put( context.getString (R.string.bt_distance_start), bTemp);
			retVal.put( context.getString (R.string.bt_latitude), bTemp);
			retVal.put( context.getString (R.string.bt_longitude), bTemp);
			retVal.put( context.getString (R.string.bt_diagnosis_protocol), bTemp);
			retVal.put( context.getString (R.string.bt_total_fuel_consumption), bTemp);
			retVal.put( context.getString (R.string.bt_motion_ecm), bTemp);
			retVal.put( context.getString (R.string.bt_firmware_ecm), bTemp);
			retVal.put( context.getString (R.string.bt_serial_ecm), bTemp);
			retVal.put( context.getString (R.string.bt_pidbitmap_ecm), bTemp);
			break;
		// SINOCASTEL disables 9 fields and keeps the other 30, including location, fuel level and
		// the engine load, coolant, intake and throttle fields.
		case SINOCASTEL:
			retVal.put( context.getString (R.string.bt_gps_odometer), bTemp);
			retVal.put( context.getString (R.string.bt_diagnosis_protocol), bTemp);
			retVal.put( context.getString (R.string.bt_distance_start), bTemp);
			retVal.put( context.getString (R.string.bt_engine_hours_start), bTemp);
			retVal.put( context.getString (R.string.bt_bus_status), bTemp);
			retVal.put( context.getString (R.string.bt_vehicle_event), bTemp);
			retVal.put( context.getString (R.string.bt_firmware_ecm), bTemp);
			retVal.put( context.getString (R.string.bt_serial_ecm), bTemp);
			retVal.put( context.getString (R.string.bt_pidbitmap_ecm), bTemp);
			break;
		// IOSIX_BLE falls through into IOSIX_WIFI, so both get the same map. They disable 26
		// distinct fields and keep 13, among them firmware and motion but not serial or PID
		// bitmap, and none of the GPS or fuel fields.
		case IOSIX_BLE:
			case IOSIX_WIFI:
			retVal.put( context.getString (R.string.bt_derived_odometer), bTemp);
			retVal.put( context.getString (R.string.bt_gps_odometer), bTemp);
			retVal.put( context.getString (R.string.bt_fuel_consumption), bTemp);
			retVal.put( context.getString (R.string.bt_fuel_type), bTemp);
			retVal.put( context.getString (R.string.bt_engine_capacity), bTemp);
			retVal.put( context.getString (R.string.bt_fuel_system_status), bTemp);
			retVal.put( context.getString (R.string.bt_calculated_engine_load), bTemp);
			retVal.put( context.getString (R.string.bt_engine_coolant_temp), bTemp);
			retVal.put( context.getString (R.string.bt_intake_map), bTemp);
			retVal.put( context.getString (R.string.bt_intake_air_pressure), bTemp);
			retVal.put( context.getString (R.string.bt_throttle_position), bTemp);
			retVal.put( context.getString (R.string.bt_malfunction_indicator_lamp), bTemp);
			retVal.put( context.getString (R.string.bt_vehicle_event), bTemp);
			retVal.put( context.getString (R.string.bt_fuel_level), bTemp);
			retVal.put( context.getString (R.string.bt_engine_hours_start), bTemp);
			retVal.put( context.getString (R.string.bt_distance_start), bTemp);
			retVal.put( context.getString (R.string.bt_latitude), bTemp);
			retVal.put( context.getString (R.string.bt_longitude), bTemp);
			retVal.put( context.getString (R.string.bt_gps_speed), bTemp);
			retVal.put( context.getString (R.string.bt_gps_heading), bTemp);
			retVal.put( context.getString (R.string.bt_gps_time_fix), bTemp);
			retVal.put( context.getString (R.string.bt_diagnosis_protocol), bTemp);
			retVal.put( context.getString (R.string.bt_bus_status), bTemp);
			retVal.put( context.getString (R.string.bt_vehicle_event), bTemp);
			retVal.put( context.getString (R.string.bt_total_fuel_consumption), bTemp);
			retVal.put( context.getString (R.string.bt_serial_ecm), bTemp);
			retVal.put( context.getString (R.string.bt_pidbitmap_ecm), bTemp);
			break;
		// GENX6 disables 9 fields; it keeps the firmware, serial, PID bitmap, motion, bus status
		// and diagnosis protocol fields that several other readers turn off.
		case GENX6:
			retVal.put( context.getString (R.string.bt_distance_start), bTemp);
			retVal.put( context.getString (R.string.bt_engine_hours_start), bTemp);
			retVal.put( context.getString (R.string.bt_fuel_consumption), bTemp);
			retVal.put( context.getString (R.string.bt_fuel_type), bTemp);
			retVal.put( context.getString (R.string.bt_engine_capacity), bTemp);
			retVal.put( context.getString (R.string.bt_fuel_system_status), bTemp);
			retVal.put( context.getString (R.string.bt_calculated_engine_load), bTemp);
			retVal.put( context.getString (R.string.bt_throttle_position), bTemp);
			retVal.put( context.getString (R.string.bt_vehicle_event), bTemp);
			break;
		// WVA_DIGI disables 18 fields yet keeps coolant, intake pressure, throttle, total fuel
		// consumption and location.
		case WVA_DIGI:
			retVal.put( context.getString (R.string.bt_bus_status), bTemp);
			retVal.put( context.getString (R.string.bt_derived_odometer), bTemp);
			retVal.put( context.getString (R.string.bt_gps_odometer), bTemp);
			retVal.put( context.getString (R.string.bt_distance_start), bTemp);
			retVal.put( context.getString (R.string.bt_engine_hours_start), bTemp);
			retVal.put( context.getString (R.string.bt_fuel_level), bTemp);
			retVal.put( context.getString (R.string.bt_fuel_consumption), bTemp);
			retVal.put( context.getString (R.string.bt_engine_capacity), bTemp);
			retVal.put( context.getString (R.string.bt_fuel_system_status), bTemp);
			retVal.put( context.getString (R.string.bt_fuel_type), bTemp);
			retVal.put( context.getString (R.string.bt_calculated_engine_load), bTemp);
			retVal.put( context.getString (R.string.bt_intake_air_pressure), bTemp);
			retVal.put( context.getString (R.string.bt_malfunction_indicator_lamp), bTemp);
			retVal.put( context.getString (R.string.bt_vehicle_event), bTemp);
			retVal.put( context.getString (R.string.bt_diagnosis_protocol), bTemp);
			retVal.put( context.getString (R.string.bt_firmware_ecm), bTemp);
			retVal.put( context.getString (R.string.bt_serial_ecm), bTemp);
			retVal.put( context.getString (R.string.bt_pidbitmap_ecm), bTemp);
			break;
		// CALAMP disables 18 fields, keeping fuel consumption, fuel level, coolant, throttle and
		// location, but not total fuel consumption.
		case CALAMP:
			retVal.put( context.getString (R.string.bt_bus_status), bTemp);
			retVal.put( context.getString (R.string.bt_derived_odometer), bTemp);
			retVal.put( context.getString (R.string.bt_gps_odometer), bTemp);
			retVal.put( context.getString (R.string.bt_distance_start), bTemp);
			retVal.put( context.getString (R.string.bt_engine_hours_start), bTemp);
			retVal.put( context.getString (R.string.bt_total_fuel_consumption), bTemp);
			retVal.put( context.getString (R.string.bt_engine_capacity), bTemp);
			retVal.put( context.getString (R.string.bt_fuel_type), bTemp);
			retVal.put( context.getString (R.string.bt_fuel_system_status), bTemp);
			retVal.put( context.getString (R.string.bt_calculated_engine_load), bTemp);
			retVal.put( context.getString (R.string.bt_intake_map), bTemp);
			retVal.put( context.getString (R.string.bt_intake_air_pressure), bTemp);
			retVal.put( context.getString (R.string.bt_diagnosis_protocol), bTemp);
			retVal.put( context.getString (R.string.bt_malfunction_indicator_lamp), bTemp);
			retVal.put( context.getString (R.string.bt_vehicle_event), bTemp);
			retVal.put( context.getString (R.string.bt_firmware_ecm), bTemp);
			retVal.put( context.getString (R.string.bt_serial_ecm), bTemp);
			retVal.put( context.getString (R.string.bt_pidbitmap_ecm), bTemp);
			break;
		// BLUE_LINK disables 17 fields; it keeps firmware, engine load, coolant, fuel level and
		// total fuel consumption, but drops serial and PID bitmap.
		case BLUE_LINK:
			retVal.put( context.getString (R.string.bt_bus_status), bTemp);
			retVal.put( context.getString (R.string.bt_derived_odometer), bTemp);
			retVal.put( context.getString (R.string.bt_gps_odometer), bTemp);
			retVal.put( context.getString (R.string.bt_distance_start), bTemp);
			retVal.put( context.getString (R.string.bt_engine_hours_start), bTemp);
			retVal.put( context.getString (R.string.bt_fuel_consumption), bTemp);
			retVal.put( context.getString (R.string.bt_fuel_system_status), bTemp);
			retVal.put( context.getString (R.string.bt_intake_map), bTemp);
			retVal.put( context.getString (R.string.bt_intake_air_pressure), bTemp);
			retVal.put( context.getString (R.string.bt_throttle_position), bTemp);
			retVal.put( context.getString (R.string.bt_diagnosis_protocol), bTemp);
			retVal.put( context.getString (R.string.bt_malfunction_indicator_lamp), bTemp);
			retVal.put( context.getString (R.string.bt_vehicle_event), bTemp);
			retVal.put( context.getString (R.string.bt_fuel_type), bTemp);
			retVal.put( context.getString (R.string.bt_engine_capacity), bTemp);
			retVal.put( context.getString (R.string.bt_serial_ecm), bTemp);
			retVal.put( context.getString (R.string.bt_pidbitmap_ecm), bTemp);
			break;
			// CARISTA is the only reader that disables odometer, engine hours and engine status,
			// along with all location and GPS fields. Its 16 remaining fields include fuel
			// consumption, coolant, intake, throttle, RPM, speed, battery voltage and diagnosis
			// protocol.
			case CARISTA:
				retVal.put( context.getString (R.string.bt_odometer), bTemp);
				retVal.put( context.getString (R.string.bt_derived_odometer), bTemp);
				retVal.put( context.getString (R.string.bt_bus_status), bTemp);
				retVal.put( context.getString (R.string.bt_engine_hours), bTemp);
				retVal.put( context.getString (R.string.bt_derived_odometer), bTemp);
				retVal.put( context.getString (R.string.bt_gps_odometer), bTemp);
				retVal.put( context.getString (R.string.bt_distance_start), bTemp);
				retVal.put( context.getString (R.string.bt_engine_hours_start), bTemp);
				retVal.put( context.getString (R.string.bt_total_fuel_consumption), bTemp);
				retVal.put( context.getString (R.string.bt_engine_capacity), bTemp);
				retVal.put( context.getString (R.string.bt_fuel_type), bTemp);
				retVal.put( context.getString (R.string.bt_fuel_system_status), bTemp);
				retVal.put( context.getString (R.string.bt_engine_status), bTemp);
				retVal.put( context.getString (R.string.bt_latitude), bTemp);
				retVal.put( context.getString (R.string.bt_longitude), bTemp);
				retVal.put( context.getString (R.string.bt_gps_speed), bTemp);
				retVal.put( context.getString (R.string.bt_gps_heading), bTemp);
				retVal.put( context.getString (R.string.bt_gps_time_fix), bTemp);
				retVal.put( context.getString (R.string.bt_bus_status), bTemp);
				retVal.put( context.getString (R.string.bt_total_fuel_consumption), bTemp);
				retVal.put( context.getString (R.string.bt_fuel_level), bTemp);
				retVal.put( context.getString (R.string.bt_firmware_ecm), bTemp);
				retVal.put( context.getString (R.string.bt_serial_ecm), bTemp);
				retVal.put( context.getString (R.string.bt_pidbitmap_ecm), bTemp);
				retVal.put( context.getString (R.string.bt_vehicle_event), bTemp);
				retVal.put( context.getString (R.string.bt_malfunction_indicator_lamp), bTemp);
				

			break;
		} 
		// Fields not touched by the matched case keep the true set above.
		return retVal;
	}

}
