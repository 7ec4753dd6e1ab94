/*
 * Opens a serial device at a given baud rate and hands what it receives to a listener on a
 * background thread. StartSerialPort opens the port through GetSerialPort, takes its streams and
 * starts ReadThread; CloseSerialPort closes the streams, interrupts the thread and closes the
 * port. Each chunk read goes with serialKey to coreSerialPort, or is only logged when no listener
 * is set.
 */
package android_serialport_api;

import android.util.Log;
import android.widget.Toast;

import exceptions.ExceptionManager;

import general.Registry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class SerialPortCom {
	
	private static final String TAG = "SerialPort";
	
	private SerialPort mSerialPort = null;
	public OutputStream mOutputStream;
	private InputStream mInputStream;
	private ReadThread mReadThread = null;
	public ICoreSerialPort coreSerialPort = null;
	/**
	 * -1 marks an unset rate, which makes GetSerialPort refuse to open the port.
	 */
	private int baudRate = -1;
	private String serialDevice;
	private String serialKey = "";
	
	public SerialPortCom(ICoreSerialPort nCoreSerialPort, String nSerialDevice, int nbaudRate, String nSerialKey) {
		super();
		serialDevice = nSerialDevice;
		baudRate = nbaudRate;
		serialKey = nSerialKey;
		coreSerialPort = nCoreSerialPort;
	}
	

	public void StartSerialPort(){
		try{
			mSerialPort = GetSerialPort();
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();
			mReadThread = new ReadThread();
			mReadThread.start();
		}catch(Exception e){
			ExceptionManager.Publish(e, getClass().getSimpleName(), "StartSerialPort");
			// Any failure while opening leaves a toast naming the device, rate and key.
			Registry.GetInstance().ShowToast("The serial port " + serialDevice + " with baudrate " + String.valueOf(baudRate) + " is not accesible, serial key: " + serialKey, Toast.LENGTH_LONG);
		}
	}
	
	public void CloseSerialPort(){
		// Close serial port
		try{
	 		if(mInputStream != null){
	 			mInputStream.close();
	 			mInputStream = null;
	 		}
		}catch(Exception e){}
		try{ 
		 	if(mOutputStream != null){
		 		mOutputStream.close();
		 		mOutputStream = null;
		 	}
		}catch(Exception e){}
		try{ 
			if(mReadThread != null){
				mReadThread.interrupt();
			}
		}catch(Exception  e){ 
		}finally{
			mReadThread = null;
		}
		try{
			mReadThread = null;
			if(mSerialPort != null){
				mSerialPort.close();
				mSerialPort = null;
			}
		}catch(Exception  e){
			ExceptionManager.Publish(e, getClass().getSimpleName(), "CloseSerialPort");
		}
	}
	
	public void CheckACK(String serialPortID){
		try{
			if(coreSerialPort != null){
				coreSerialPort.CheckACK(serialPortID);
			}
		}catch(Exception e){}	
	}

	private class ReadThread extends Thread {

		@Override
		public void run() {
			try{
				super.run();
				// The interrupt flag is only checked between reads; the loop also ends when the
				// input stream has been set to null or a read throws an IOException.
				while(!isInterrupted()) {
					try{
						// A fresh buffer each pass, so a listener that keeps one is not
						// overwritten by the next read; size gives how many bytes are valid.
						byte[] buffer = new byte[64];
						if (mInputStream == null) return;
						int size = mInputStream.read(buffer);
						if (size > 0 && !isInterrupted()) {
							if(coreSerialPort == null) onDataReceived(buffer, size);
							else coreSerialPort.onDataReceived(buffer, size, serialKey);
						} 
	 				}catch (IOException e) {
						e.printStackTrace();
						return;
					}
	 			}
			}catch(Exception e){}
		}
	}
	
	protected void onDataReceived(final byte[] buffer, final int size) {
		try{
        	Log.e(TAG, "onDataReceived: " + new String(buffer, 0, size));
		}catch(Exception e){}
	}

	
	private SerialPort GetSerialPort() throws SecurityException, IOException, InvalidParameterException {
		if (mSerialPort == null) {
			if ((serialDevice).length() == 0 || baudRate == -1) {
				throw new InvalidParameterException();
			} else {
				// An existing port is reused rather than opened again; the third argument passes
				// flags of 0.
				mSerialPort = new SerialPort(new File(serialDevice), baudRate, 0);
			}
		}
		return mSerialPort;
	}
}
