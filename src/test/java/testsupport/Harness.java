package testsupport;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import backoffice.BackOffice;
import main.MainActivity;
import users.Login;

/**
 * What Android does around the program in a test: the back-office stand-in on the ports the app is set to,
 * the permissions a driver grants, the services the app starts (Robolectric records startService and creates
 * nothing), alarms coming due, and time passing on the main looper.
 */
public final class Harness {
    /** The ports the app is set to (app_restURL, pref_serverPort); -Dbackoffice.port/-Dbackoffice.udp move them. */
    public static final int HTTP_PORT = Integer.getInteger("backoffice.port", 8085);
    public static final int UDP_PORT = Integer.getInteger("backoffice.udp", 10525);
    /**
     * Loopback address with a trailing slash; BASE + "api/" is the REST URL the tests expect.
     */
    public static final String BASE = "http://127.0.0.1:" + HTTP_PORT + "/";
    /**
     * One controller per service class, so a repeated startService reaches the same instance with
     * another start command and no second onCreate, as on Android. The map is static, so
     * stopDevice must clear it between tests.
     */
    public static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private Harness() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stand-in, a device id and the permissions the app asks for; tracking pointed at this machine. */
    public static void startDevice() throws Exception {
        // FileProvider caches its roots statically, and each Robolectric test has its own storage folders.
        ((Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        BackOffice.start(HTTP_PORT, UDP_PORT);
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // A fixed device id, which the tests assert on in uploads and reports.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("UniqueDID", "TESTDEVICE01");
        for (Map.Entry<String, String> setting : standInSettings().entrySet())
            prefs.putString(setting.getKey(), setting.getValue());
        prefs.commit();
        general.Registry.GetInstance().coreAppInfo.ApplySettings(); // as at the next start, with these preferences
        // On the default port the app's own REST URL already points here; only a moved port needs
        // it overridden.
        if (HTTP_PORT != 8085) general.Registry.GetInstance().SetAttribute("AppRestURL", BASE + "api/");
    }

    /** What an installer sets on the device to point it at the stand-in: tracking, reverse geocoding and S3. */
    public static Map<String, String> standInSettings() {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("pref_serverIP", "127.0.0.1");
        settings.put("pref_serverPort", String.valueOf(UDP_PORT));
        settings.put("pref_geocodingURL", BASE + "maps/api/geocode/json");
        settings.put("pref_s3Endpoint", BASE.substring(0, BASE.length() - 1));
        return settings;
    }

    public static void stopDevice() {
        for (ServiceController<? extends Service> c : services.values()) {
            try {
                c.destroy();
            } catch (RuntimeException ignored) {
                // already stopped by the app
            }
        }
        services.clear();
        BackOffice.stop();
    }

    /** Creates and starts each service the app asked for since the last call, as Android would. */
    public static void runStartedServices() {
        Intent intent;
        // Drains the queue, so services started during another service's start command are run in
        // the same call.
        while ((intent = Shadows.shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> c = services.get(cls);
                if (c == null) {
                    c = Robolectric.buildService(cls, intent).create();
                    services.put(cls, c);
                }
                // Every start uses flags 0 and startId 1.
                c.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper and started services until the condition holds; false after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Uses wall-clock time. The condition is tested once more after the timeout, so a change
        // made during the last sleep still counts.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Posted callbacks run before each check, so results handed to the main thread are
            // seen.
            ShadowLooper.idleMainLooper();
            runStartedServices();
            if (condition.getAsBoolean()) return true;
            // Gives background work time to run between polls.
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** Fires every alarm due at or before now + ms (the clock is moved), as AlarmManager would. */
    public static void fireAlarms(long ms) throws Exception {
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE));
        // The window is fixed when the call is made. Alarms scheduled by a fired alarm also fire
        // if they fall inside it.
        long due = System.currentTimeMillis() + ms;
        ShadowAlarmManager.ScheduledAlarm alarm;
        // The earliest alarm is taken first, so alarms fire in time order, and the loop stops at
        // the first one past the window.
        while ((alarm = alarms.peekNextScheduledAlarm()) != null && alarm.getTriggerAtMs() <= due) {
            alarms.fireAlarm(alarm);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Starts the launcher and signs in with a login and password; returns the Login activity. */
    public static Login signIn(String login, String password) throws Exception {
        ActivityController<Login> c = Robolectric.buildActivity(Login.class).setup();
        // Runs what the launcher started during its own start, before the sign-in.
        runStartedServices();
        Login activity = c.get();
        ((EditText) activity.findViewById(tracking.solutions.ptdriver.R.id.tbxLogin)).setText(login);
        ((EditText) activity.findViewById(tracking.solutions.ptdriver.R.id.tbxPassword)).setText(password);
        activity.btnSignIn_OnClick();
        return activity;
    }

    /** The intent with which the given activity starts the given class, waiting for it; null after the timeout. */
    public static Intent started(android.app.Activity from, Class<?> cls, long timeoutMs) throws InterruptedException {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = Shadows.shadowOf(from).getNextStartedActivity()) != null)
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        }, timeoutMs);
        return found[0];
    }

    /** Signs in and opens the main menu as Login does. */
    public static MainActivity signInToMenu(String login, String password) throws Exception {
        Login activity = signIn(login, password);
        Intent next = started(activity, MainActivity.class, 20000);
        if (next == null) throw new AssertionError("menu not opened");
        // The menu is built from Login's own intent, so its extras are exactly as Login set them.
        MainActivity menu = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        runStartedServices();
        return menu;
    }
}
