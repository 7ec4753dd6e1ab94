package settings;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device settings store the sync fills and the app reads. */
@RunWith(RobolectricTestRunner.class)
public class daSettingsTest {
    @Test
    public void deviceSettingIsKeptAndReadBack() {
        daSettings store = new daSettings();
        assertNull(store.GetDeviceSetting("REPORTURL"));

        assertTrue(store.SaveDeviceSetting(new beSetting("REPORTURL", "http://127.0.0.1/reports/")));
        beSetting setting = new beSetting("REPORTURL", "http://127.0.0.1/reports2/");
        setting.Value1 = "v1";
        assertTrue(store.SaveDeviceSetting(setting));

        beSetting read = new daSettings().GetDeviceSetting("REPORTURL");
        assertEquals("http://127.0.0.1/reports2/", read.Value);
        assertEquals("v1", read.Value1);
        assertEquals("", read.Value2);
        assertNull(store.GetDeviceSetting("NAVIGATION_PLUGIN"));
    }
}
