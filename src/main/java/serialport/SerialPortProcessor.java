/*
 * ICoreSerialPort with empty callback bodies, so received bytes and ACK checks are ignored.
 */
package serialport;

import android_serialport_api.ICoreSerialPort;

public class SerialPortProcessor implements ICoreSerialPort {

    private static final String TAG = "SerialPort_Custom";

    @Override
    public void onDataReceived(byte[] buffer, int size, String serialPortID) {
    }

    @Override
    public void CheckACK(String serialPortID) {
    }
}
