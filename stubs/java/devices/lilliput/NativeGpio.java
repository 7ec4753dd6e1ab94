/*
 * Stand-in for devices.lilliput.NativeGpio, the board's native GPIO reader (JNI poll() on the
 * sysfs value file, waiting for an edge interrupt), which is not available here. It polls the
 * value file until the pin's value changes, then hands the new value to the callback.
 */
package devices.lilliput;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.concurrent.ConcurrentHashMap;

public class NativeGpio {

	public interface GpioInterruptCallback {
		void onNewValue(int value);
	}

	private static final long POLL_INTERVAL = 100;
	/** Last value reported per path, so a change between two calls is not lost. */
	private static final ConcurrentHashMap<String, Integer> lastValues = new ConcurrentHashMap<String, Integer>();

	/** Blocks until the value at valuePath changes; an interrupt of the thread stops the wait. */
	public static void readGpio(String valuePath, GpioInterruptCallback callback) throws InterruptedException {
		Integer last = lastValues.get(valuePath);
		if (last == null)
			last = read(valuePath);
		while (true) {
			int value = read(valuePath);
			// -1 (unreadable, e.g. while the file is being rewritten) is no new value.
			if (value != -1 && value != last) {
				lastValues.put(valuePath, value);
				callback.onNewValue(value);
				return;
			}
			Thread.sleep(POLL_INTERVAL);
		}
	}

	/** Value in the file, -1 when it cannot be read. */
	private static int read(String valuePath) {
		try (BufferedReader reader = new BufferedReader(new FileReader(valuePath))) {
			return Integer.parseInt(reader.readLine().trim());
		} catch (Exception e) {
			return -1;
		}
	}
}
