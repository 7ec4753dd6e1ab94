/*
 * Stand-in for android_serialport_api.SerialPort, the native serial port class (JNI open() of the
 * tty in raw mode at the baud rate, libserial_port.so), which is not available here. It opens the
 * device path read/write as plain streams, so a pty (set to raw mode by its peer) serves as the
 * port in runs; the baud rate and flags are not applied. A read waits for data by polling, so that
 * closing the input stream ends it with an IOException, as SerialPortCom's close expects (a plain
 * blocked read of a tty would keep waiting after the close and take the next bytes).
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {

	private RandomAccessFile mDevice;
	private InputStream mInputStream;
	private FileOutputStream mFileOutputStream;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		if (!device.exists())
			throw new IOException("No such device: " + device.getPath());
		// The native class first has su chmod the device to 666 and checks again; this stub throws
		// SecurityException at once.
		if (!device.canRead() || !device.canWrite())
			throw new SecurityException("No read/write access to " + device.getPath());
		mDevice = new RandomAccessFile(device, "rw");
		final FileInputStream in = new FileInputStream(mDevice.getFD());
		mInputStream = new InputStream() {
			private volatile boolean closed = false;

			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				while (!closed) {
					if (in.available() > 0)
						return in.read(b, off, len);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
				}
				throw new IOException("Serial port closed");
			}

			@Override
			public void close() throws IOException {
				closed = true;
				in.close();
			}
		};
		mFileOutputStream = new FileOutputStream(mDevice.getFD());
	}

	public InputStream getInputStream() {
		return mInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() {
		try {
			mInputStream.close();
			mDevice.close();
		} catch (IOException e) {
		}
	}
}
