/*
 * Stand-in for android_serialport_api.SerialPort, the native serial port class (JNI open() of the
 * tty in raw mode at the baud rate, libserial_port.so), which is not available here. It opens the
 * device path read/write as plain streams, so a pty or a FIFO serves as the port in runs; the
 * baud rate and flags are not applied.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {

	private RandomAccessFile mDevice;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		if (!device.exists())
			throw new IOException("No such device: " + device.getPath());
		if (!device.canRead() || !device.canWrite())
			throw new SecurityException("No read/write access to " + device.getPath());
		// Read/write open does not block on a FIFO that has no peer yet.
		mDevice = new RandomAccessFile(device, "rw");
		mFileInputStream = new FileInputStream(mDevice.getFD());
		mFileOutputStream = new FileOutputStream(mDevice.getFD());
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() {
		try {
			mDevice.close();
		} catch (IOException e) {
		}
	}
}
