package android_serialport_api;

/**
 * Processor of one serial port's traffic (the class named for the port in SERIAL_PORTS).
 */
public interface ICoreSerialPort {

	/** Bytes read from the port; only the first size bytes of buffer are valid. */
	void onDataReceived(byte[] buffer, int size, String serialPortID);

	/** Called by the port's SERIAL_COMMAND_ACK alarm to check pending acknowledgements. */
	void CheckACK(String serialPortID);
}
