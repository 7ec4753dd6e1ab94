package android_serialport_api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import android_serialport_api.processors.MDVRProcessor;

import exceptions.ExceptionManager;

import general.MainReceiver;
import general.Registry;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

/**
 * Keeps the device's serial ports open (a plain singleton, not an Android service). The ports
 * come from the device setting SERIAL_PORTS, whose Value is a JSON array with one object per port:
 * <pre>
 * [{"Key":"MDVR","Path":"/dev/ttyS1","BaudRate":115200},
 *  {"Key":"CP4","Path":"/dev/ttyS2","BaudRate":9600,"Class":"serialport.SerialPortProcessor","ACKInterval":0}]
 * </pre>
 * Key: name the callers ask for (GetSerial/GetSerialPort). Path: device. BaudRate: speed.
 * Class (optional): ICoreSerialPort processing the port's data; by default the pref
 * SerialPort_Class, else coreAppInfo.SerialPort_Class(). The port "MDVR" always gets MDVRProcessor.
 * ACKInterval (optional, ms): period of the SERIAL_COMMAND_ACK alarm that calls the processor's
 * CheckACK; 0 or absent = no alarm.
 */
public class SerialPortService {

	/** Request code of the first port's ACK alarm; the next ports take the following numbers. */
	private static final int ALARM_SERIALACK = 400;

	/**
	 * Stays null while no serial port is enabled, so each GetInstance call checks again and a
	 * later enable takes effect.
	 */
	private static SerialPortService agent = null;

	/** UpdatedOn of the SERIAL_PORTS setting the ports were opened from ("" without one); null before the first start. */
	public String SettingUpdatedOn = null;

	/**
	 * Open ports by their Key from SERIAL_PORTS.
	 */
	private final ConcurrentHashMap<String, beSerialPort> ports = new ConcurrentHashMap<String, beSerialPort>();

	/** The service, created on first use; null while the application has no serial port enabled. */
	public static synchronized SerialPortService GetInstance() {
		if (agent == null) {
			Registry registry = Registry.GetInstance();
			if (registry != null && registry.coreAppInfo != null && registry.coreAppInfo.EnabledSerialPort())
				agent = new SerialPortService();
		}
		return agent;
	}

	public synchronized void StartCommunication() {
		try {
			// Closing first lets StartCommunication serve as a restart, with no port or ACK alarm
			// left over from the previous setting.
			CloseCommunication();
			beSetting setting = new daSettings().GetDeviceSetting("SERIAL_PORTS");
			// Recorded before the empty check, so a missing or empty setting still sets "" and
			// counts as started.
			SettingUpdatedOn = (setting == null || setting.UpdatedOn == null) ? "" : setting.UpdatedOn;
			if (setting == null || setting.Value == null || setting.Value.length() == 0)
				return;

			Registry registry = Registry.GetInstance();
			String defaultClass = PreferenceManager.getDefaultSharedPreferences(registry)
					.getString("SerialPort_Class", registry.coreAppInfo.SerialPort_Class());

			// A parse error or an item without Key, Path or BaudRate throws and ends the loop;
			// ports opened before it stay open and later ones are skipped.
			JSONArray config = new JSONArray(setting.Value);
			for (int i = 0; i < config.length(); i++) {
				JSONObject item = config.getJSONObject(i);
				beSerialPort port = new beSerialPort();
				port.Key = item.getString("Key");
				port.Path = item.getString("Path");
				port.BaudRate = item.getInt("BaudRate");
				port.ProcessorClass = port.Key.equals("MDVR") ? MDVRProcessor.class.getName() : item.optString("Class", defaultClass);
				port.ACKInterval = item.optLong("ACKInterval", 0);

				// The class must implement ICoreSerialPort and have a no-argument constructor;
				// otherwise the exception ends the loop here.
				ICoreSerialPort processor = (ICoreSerialPort) Class.forName(port.ProcessorClass).getDeclaredConstructor().newInstance();
				port.Instance = new SerialPortCom(processor, port.Path, port.BaudRate, port.Key);
				port.Instance.StartSerialPort();
				// Added only after StartSerialPort returns, so a port whose start throws is not in
				// the map.
				ports.put(port.Key, port);

				if (port.ACKInterval > 0) {
					Intent intent = new Intent(registry, MainReceiver.class);
					intent.putExtra("Type", "SERIAL_COMMAND_ACK");
					intent.putExtra("SerialKey", port.Key);
					// Android 12 and later reject a PendingIntent without a mutability flag;
					// FLAG_IMMUTABLE exists from API 23.
					int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
					// The request code is the item's index in the array, e.g. the third entry gets
					// 402, so each port keeps its own PendingIntent and SerialKey extra.
					port.ACKAlarm = PendingIntent.getBroadcast(registry, ALARM_SERIALACK + i, intent, flags);
					StartTimer_ACK(port);
				}
			}
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "StartCommunication");
		}
	}

	public synchronized void CloseCommunication() {
		try {
			AlarmManager alarmManager = (AlarmManager) Registry.GetInstance().getSystemService(Context.ALARM_SERVICE);
			for (beSerialPort port : new ArrayList<beSerialPort>(ports.values())) {
				if (port.ACKAlarm != null)
					alarmManager.cancel(port.ACKAlarm);
				port.Instance.CloseSerialPort();
			}
			ports.clear();
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "CloseCommunication");
		}
	}

	/** Reopens the ports from the current SERIAL_PORTS setting (StartCommunication closes the open ones first). */
	public void Restart() {
		StartCommunication();
	}

	/** SERIAL_COMMAND_ACK alarm of port key: lets its processor check acknowledgements, then re-arms. */
	public void CheckACK(String key) {
		try {
			beSerialPort port = ports.get(key);
			if (port != null) {
				port.Instance.CheckACK(key);
				// The alarm is one-shot, so it is re-armed after every check; once the port is
				// gone from the map the chain stops.
				StartTimer_ACK(port);
			}
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckACK");
		}
	}

	private void StartTimer_ACK(beSerialPort port) {
		if (port.ACKAlarm == null)
			return;
		AlarmManager alarmManager = (AlarmManager) Registry.GetInstance().getSystemService(Context.ALARM_SERVICE);
		// On API 19 and later set is inexact, so the check can run later than ACKInterval;
		// RTC_WAKEUP wakes the device for it.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + port.ACKInterval, port.ACKAlarm);
	}

	/** Connection of port key, null when it is not configured. */
	public SerialPortCom GetSerial(String key) {
		beSerialPort port = ports.get(key);
		return port == null ? null : port.Instance;
	}

	/** Port key, null when it is not configured. */
	public beSerialPort GetSerialPort(String key) {
		return ports.get(key);
	}
}
