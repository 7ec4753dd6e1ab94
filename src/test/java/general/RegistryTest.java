/*
 * Covers three things: the Registry loading modules by class name and caching them, the message
 * dialog of ActivityBase calling a named method on its target, and uncaught exceptions on a worker
 * thread still reaching a handler installed before the app's own. The class-level handler stores
 * the exception in a static field for the crash test to inspect.
 */
package general;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The modules the Registry loads by class name, the dialogs of the base screen, and its crash handler. */
@RunWith(RobolectricTestRunner.class)
public class RegistryTest {
    /**
     * Written by the default handler on the crashing thread and read by the test once that thread
     * has been joined.
     */
    private static Throwable crashed;

    /** Stands for the platform's handler, which ends the process; the app sets its own at start, after this. */
    @BeforeClass
    public static void platformHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> crashed = ex);
    }

    @Test
    public void uncaughtExceptionStillReachesThePlatformHandler() throws Exception {
        // The exception escapes the thread uncaught, so the default handler chain is invoked.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        worker.start();
        // join() waits for the thread to end, so the handler has already run by the time crashed
        // is checked.
        worker.join();
        assertNotNull("not handed on", crashed);
        assertEquals("boom", crashed.getMessage());
    }

    @Test
    public void modulesAreLoadedByNameOnce() {
        Registry registry = Registry.GetInstance();
        // The application-info module already held in coreAppInfo is the one returned when it is
        // looked up by name.
        assertSame(registry.coreAppInfo, registry.GetModule(Registry.APPLICATION_INFO_CLASS));
        assertEquals(66, registry.GetApplicationID());
        ICoreModule commands = registry.GetModule(registry.GetAttributeAsString("AppCommandClass"));
        assertTrue(commands instanceof ICoreCommandProcessor);
        // assertSame shows a second lookup by name returns the cached instance rather than a new
        // one.
        assertSame(commands, registry.GetModule("dalledor.AppCommandProcessor"));
        assertTrue(registry.GetModule(registry.GetAttributeAsString("DBConstructor")) instanceof ICoreDB);
        assertTrue(registry.GetModule("settings.SettingDownloadProcessor") instanceof ICoreSync);
        // A class name that does not exist gives null rather than an exception.
        assertNull(registry.GetModule("settings.NoSuchProcessor"));
    }

    static class Target {
        int confirmed;

        /**
         * Private, yet the dialog still calls it, so the method lookup by name reaches non-public
         * methods.
         */
        private void Confirmed() {
            confirmed++;
        }
    }

    @Test
    public void dialogButtonRunsItsMethod() {
        ActivityBase screen = Robolectric.buildActivity(ActivityBase.class).setup().get();
        Target target = new Target();
        // The arguments are title, message, positive, neutral and negative labels, then the target
        // object and the name of the method the positive button calls.
        screen.ShowMsg("Route", "Start the route?", "Yes", "", "No", target, "Confirmed");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the click posted to the main looper before the call count is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, target.confirmed);

        // With a null target and the negative button pressed, the dialog just closes and no method
        // runs, so the count stays at 1.
        screen.ShowMsg("Route", "Start the route?", "Yes", "", "No", null, "Confirmed");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(1, target.confirmed);
    }
}
