/*
 * Static and instance helpers for the app: resource lookups, GUIDs, device and battery data,
 * in-place picture downscaling, whole-stream reads, a bounded run of a worker thread's looper, a
 * daily log file per device, hex conversion, unit conversions and lenient number parsing. The
 * methods that catch their own exceptions publish them through ExceptionManager (the tryParse
 * methods only return -1). They fall back to a value such as null, "", -1 or a partly filled
 * JSONObject, so callers check those values rather than catch.
 */
package utilities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.Log;

import androidx.core.content.ContextCompat;

import exceptions.ExceptionManager;

import general.Registry;
import general.beCommand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class Utilities {

    /** Longest side, in pixels, of a picture after AdjustSizeImage. */
    private static final int MAX_IMAGE_SIZE = 1024;

    /** Longest time a thread's own looper runs in LooperClose when no callback arrives. */
    private static final long LOOPER_MAX_TIME = 60000;

    /**
     * WriteLog writes the constant's name into each log line.
     */
    public enum enumLogType {
        CONNECTION_DATA
    }

    public static int GetColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static Drawable GetDrawable(Context context, int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }

    public static String GetGUID() {
        // A random UUID as 36 upper-case characters with hyphens.
        return UUID.randomUUID().toString().toUpperCase();
    }

    /** Description of the device and the installed app, sent to the server when the app version changes. */
    public JSONObject GetDeviceInfo() {
        // The puts run in order, so an exception midway leaves the earlier keys; the result is
        // never null.
        JSONObject deviceInfo = new JSONObject();
        try {
            Registry registry = Registry.GetInstance();
            PackageInfo pInfo = registry.getPackageManager().getPackageInfo(registry.getPackageName(), 0);
            deviceInfo.put("DeviceID", registry.GetDeviceID());
            deviceInfo.put("Manufacturer", Build.MANUFACTURER);
            deviceInfo.put("Brand", Build.BRAND);
            deviceInfo.put("Model", Build.MODEL);
            deviceInfo.put("Device", Build.DEVICE);
            deviceInfo.put("OSVersion", Build.VERSION.RELEASE);
            deviceInfo.put("SDK", Build.VERSION.SDK_INT);
            deviceInfo.put("VersionCode", pInfo.versionCode);
            deviceInfo.put("VersionName", pInfo.versionName);
            deviceInfo.put("BatteryLevel", GetBatteryLevel(registry));
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetDeviceInfo");
        }
        return deviceInfo;
    }

    /** Battery charge in percent, -1 when unknown. */
    public int GetBatteryLevel(Context context) {
        try {
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last
            // broadcast without registering anything.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Example: level 45, scale 50 gives 45 * 100 / 50 = 90; integer division
                // truncates, and scale 0 is excluded to avoid dividing by zero.
                if (level >= 0 && scale > 0)
                    return level * 100 / scale;
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetBatteryLevel");
        }
        return -1;
    }

    /** Scales the picture in the file down, in place, so its longest side is at most MAX_IMAGE_SIZE pixels. */
    public static void AdjustSizeImage(Context context, String fileName) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the dimensions, with no pixels allocated; an undecodable file reports -1
            // sizes, so the check below returns early.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, options);
            int longest = Math.max(options.outWidth, options.outHeight);
            if (longest <= MAX_IMAGE_SIZE)
                return;

            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Power-of-two sampling kept while the sampled longest side stays at least
            // MAX_IMAGE_SIZE: a 4000 side stops at 2, since 4000 / 4 = 1000 is too small.
            while (longest / (options.inSampleSize * 2) >= MAX_IMAGE_SIZE)
                options.inSampleSize *= 2;
            Bitmap sampled = BitmapFactory.decodeFile(fileName, options);
            // The exact scale finishes the job: a 2000x1500 sample gets 1024 / 2000 = 0.512 and
            // becomes 1024x768.
            float scale = (float) MAX_IMAGE_SIZE / Math.max(sampled.getWidth(), sampled.getHeight());
            Bitmap resized = scale < 1 ? Bitmap.createScaledBitmap(sampled, Math.round(sampled.getWidth() * scale), Math.round(sampled.getHeight() * scale), true) : sampled;

            // Overwrites the source file, and always as JPEG at quality 85 whatever the original
            // format was.
            FileOutputStream out = new FileOutputStream(fileName);
            try {
                resized.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } finally {
                out.close();
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, Utilities.class.getSimpleName(), "AdjustSizeImage");
        }
    }

    public static boolean DeviceHasCamera(Context context) {
        // FEATURE_CAMERA_ANY counts front, back or external cameras.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static byte[] ReadFile(String fileName) {
        try {
            // null for any failure, a missing file included; readAll closes the stream.
            return readAll(new FileInputStream(fileName));
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, Utilities.class.getSimpleName(), "ReadFile");
            return null;
        }
    }

    public static String convertInputStreamToString(InputStream inputStream) {
        try {
            // Decoded as UTF-8; "" on failure looks the same as an empty stream.
            return new String(readAll(inputStream), "UTF-8");
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, Utilities.class.getSimpleName(), "convertInputStreamToString");
            return "";
        }
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1; the finally closes the stream even when
            // an IOException is rethrown.
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Gives the current thread a looper if it has none, so callbacks can be requested on Looper.myLooper(). */
    public static void LooperPrepare() {
        // Looper.prepare throws if the thread already has a looper, hence the check.
        if (Looper.myLooper() == null)
            Looper.prepare();
    }

    /**
     * Runs the current thread's own looper, so callbacks requested on it (e.g. a single location
     * update) are delivered, and quits it once the queue is idle after the first callback, or
     * after LOOPER_MAX_TIME. The main looper is left alone.
     */
    public static void LooperClose() {
        final Looper looper = Looper.myLooper();
        // The main looper is never looped or quit here, since that would block or stop the UI
        // thread.
        if (looper == null || looper == Looper.getMainLooper())
            return;
        // Hard limit: the loop ends after LOOPER_MAX_TIME even if no callback ever arrives.
        new Handler(looper).postDelayed(new Runnable() {
            public void run() {
                looper.quit();
            }
        }, LOOPER_MAX_TIME);
        // The queue goes idle right after loop starts, so the first idle pass is skipped; the next
        // idle pass, after some message was handled, quits the looper.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            private boolean waiting = true;

            public boolean queueIdle() {
                if (waiting) {          // idle before any callback came
                    waiting = false;
                    // Returning true keeps the idle handler registered; false removes it.
                    return true;
                }
                looper.quit();
                return false;
            }
        });
        // Blocks this thread until one of the two quits above fires.
        Looper.loop();
    }

    /** Appends a line to the file LOGS_FOLDER/<DeviceID>_<yyyy-MM-dd>_<fileName>.txt. */
    public static synchronized void WriteLog(String tag, String message, enumLogType logType, String fileName) {
        try {
            // Also echoed to logcat, with fileName as the tag.
            Log.i(fileName, tag + " - " + message);
            Date now = new Date();
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
            // LOGS_FOLDER is concatenated directly, so it must end with a path separator; the date
            // in the name gives one file per device, day and fileName.
            File file = new File(Registry.LOGS_FOLDER + Registry.GetInstance().GetDeviceID() + "_" + day + "_" + fileName + ".txt");
            // Append mode creates the file when absent and never truncates it.
            FileWriter writer = new FileWriter(file, true);
            try {
                // Line format: "timestamp - logType - tag - message", ended with CRLF.
                writer.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now) + " - " + logType + " - " + tag + " - " + message + "\r\n");
            } finally {
                writer.close();
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, Utilities.class.getSimpleName(), "WriteLog");
        }
    }

    /** Queues every file of the logs folder as a binary for upload, as the EXPORT_LOGS command does. */
    public static void UploadLogForBinaries() {
        beCommand command = new beCommand();
        // The command carries no text and no GUID; only its type selects the work in
        // CommandProcessor.
        command.CommandTypeID = enumCommandType.EXPORT_LOGS.getCommandID();
        command.Command = "";
        command.CommandGUID = "";
        new CommandProcessor().ProcessCommand(command);
    }

    /** Lower-case hex, two digits per byte. */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public static byte[] hexStringToByteArray(String hex) {
        // Two characters per byte with an odd trailing character ignored; "0aFF" gives {10, -1},
        // and upper and lower case digits both work.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) + Character.digit(hex.charAt(2 * i + 1), 16));
        return bytes;
    }

    public static double convertCelsiusToFahrenheit(double celsius) {
        // Example: 100 gives 212.
        return celsius * 9 / 5 + 32;
    }

    public static double convertCentimetreSecondToMPH(double centimetresPerSecond) {
        // A mile is 160934.4 cm; 4470.4 cm/s gives 16093440 / 160934.4 = 100 mph.
        return centimetresPerSecond * 3600 / 160934.4;
    }

    public static long convertHoursToMilliseconds(double hours) {
        // The cast truncates toward zero: 1.5 hours gives 5,400,000.
        return (long) (hours * 3600000);
    }

    public static double convertLitersToGallons(double liters) {
        // Divides by the US liquid gallon of 3.785411784 litres.
        return liters / 3.785411784;
    }

    public static double convertMetersToMiles(double meters) {
        return meters / 1609.344;
    }

    public static double convertMillesToKM(double miles) {
        return miles * 1.609344;
    }

    public static double convertMilliarcSecondsToDegrees(double milliarcSeconds) {
        // A degree is 3,600,000 milliarcseconds.
        return milliarcSeconds / 3600000;
    }

    public static double convertMinutesToHour(double minutes) {
        return minutes / 60;
    }

    public static String filterNoAlphanumericChars(String text) {
        // Removes everything outside ASCII letters and digits, spaces and accented letters
        // included.
        return text.replaceAll("[^A-Za-z0-9]", "");
    }

    /** The value with one decimal, '.' as separator (read back by tryParseDouble). */
    public static String fixPrecision(double value) {
        // Locale.US keeps '.' as the separator on any device; 3.14159 gives "3.1".
        return String.format(Locale.US, "%.1f", value);
    }

    /** Great-circle (haversine) distance in metres. */
    public static double getDistanceFromLatLonInMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // 6,371,000 m is the mean Earth radius; one degree of latitude comes out near 111,195 m.
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** -1 when the text is not a number. */
    public static double tryParseDouble(String text) {
        try {
            // Surrounding spaces are allowed; null text also gives -1, and a genuine -1 cannot be
            // told apart from a failure.
            return Double.parseDouble(text.trim());
        } catch (Exception ex) {
            return -1;
        }
    }

    /** -1 when the text is not a number. */
    public static int tryParseInt(String text) {
        return tryParseInt(text, 10);
    }

    /** -1 when the text is not a number in the radix. */
    public static int tryParseInt(String text, int radix) {
        try {
            // Example: ("ff", 16) gives 255; a value beyond the int range gives -1.
            return Integer.parseInt(text.trim(), radix);
        } catch (Exception ex) {
            return -1;
        }
    }
}
