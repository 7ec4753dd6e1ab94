package android_serialport_api;

import android.app.PendingIntent;

/**
 * One configured serial port (an entry of the device setting SERIAL_PORTS) and its open
 * connection.
 */
public class beSerialPort {
	public String Key = "";
	public String Path = "";
	public int BaudRate = -1;
	/** ICoreSerialPort class processing the port's data. */
	public String ProcessorClass = "";
	/** Milliseconds between SERIAL_COMMAND_ACK checks, 0 = none. */
	public long ACKInterval = 0;
	/**
	 * Null until StartCommunication opens the port.
	 */
	public SerialPortCom Instance = null;
	/**
	 * Null when ACKInterval is 0.
	 */
	public PendingIntent ACKAlarm = null;
}
