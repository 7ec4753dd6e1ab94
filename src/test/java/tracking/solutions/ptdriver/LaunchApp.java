/*
 * Starts the local BackOffice server, writes every setting from Harness.standInSettings into the
 * default preferences and reapplies them, and grants the location and phone-state permissions. It
 * then resolves the app's launcher activity through the package manager and builds it with
 * Robolectric, as Android would on launch. The visible view tree is printed with any text, and the
 * decor view is saved as target/launch.png. The server is stopped in a finally block, whatever
 * step fails.
 */
package tracking.solutions.ptdriver;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import backoffice.BackOffice;
import testsupport.Harness;

/** The start command (README): the back-office stand-in, then the launcher activity as Android starts it. Not a test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // Started outside the try, so if starting throws, the finally block does not try to stop
        // it.
        BackOffice.start(Harness.HTTP_PORT, Harness.UDP_PORT);
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            for (Map.Entry<String, String> setting : Harness.standInSettings().entrySet()) {
                settings.putString(setting.getKey(), setting.getValue());
                // Each setting is echoed, so the run log shows where the app is pointed.
                System.out.println("setting " + setting.getKey() + " = " + setting.getValue());
            }
            // commit writes before it returns, so the values are in place when ApplySettings runs.
            settings.commit();
            general.Registry.GetInstance().coreAppInfo.ApplySettings(); // as at the next start, with these settings
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
            // Limiting the query to the app's own package means only its launcher activities can
            // match.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
            List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(main, 0);
            // Takes the first match; an empty result would throw IndexOutOfBoundsException here.
            String name = found.get(0).activityInfo.name;
            System.out.println("application: " + ctx.getClass().getName() + ", launcher activity: " + name);
            // The intent carries the resolved class name, so the activity receives the same
            // launcher intent Android would send; setup takes it through create, start and resume.
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                    new Intent(main).setClassName(ctx, name)).setup().get();
            View root = activity.getWindow().getDecorView();
            dump(root, "");
            // The size comes from the layout done by setup; a zero width or height makes
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so the target folder must already
            // exist.
            try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/launch.png");
        } finally {
            BackOffice.stop();
        }
    }

    /**
     * Prints the tree depth first, indenting two spaces per level.
     */
    private static void dump(View v, String indent) {
        // Both INVISIBLE and GONE views are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // TextView subclasses such as Button and EditText also print their text, in quotes.
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
