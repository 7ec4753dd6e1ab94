package log;

import android.util.Log;
import android.widget.Toast;

import general.Registry;

public class LogPublisher {

    /** When on, each published message is also shown as a toast on the current activity (command SHOW_TOAST, pref_showToast). */
    public static boolean showToast = false;

    public static void Publish(String message) {
        // Uses this class's name as the tag and an empty method name.
        Publish(LogPublisher.class.getSimpleName(), "", message);
    }

    public static void Publish(String className, String methodName, String message) {
        try {
            // Logged at info level whether or not a toast is shown.
            Log.i(className, methodName + ": " + message);
            Registry registry = Registry.GetInstance();
            // No toast before the Registry exists.
            if (showToast && registry != null)
                registry.ShowToast(message, Toast.LENGTH_SHORT);
        } catch (Exception ex) {
            ex.printStackTrace();       // not ExceptionManager: it publishes through here
        }
    }
}
