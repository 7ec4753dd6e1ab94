package tracking.solutions.ptdriver;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildTest {
    @Test
    public void resourcesReachEveryPackageThatImportsR() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("tracking.solutions.ptdriver", app.getPackageName());
        assertEquals(R.string.app_name, tracking.solutions.framework.R.string.app_name);
        assertEquals(R.string.app_name, tsoinspections.solutions.tracking.tsoinspections.R.string.app_name);
        assertEquals("PT Driver", app.getString(tsoinspections.solutions.tracking.tsoinspections.R.string.app_name));
    }
}
