/*
 * Drives the CalAmp settings screen against a scripted reader that answers AT commands. The
 * processor first learns its slot table and reads the data on its write timer. The screen, opened
 * while replies are held, must keep apply disabled until it has queried the odometer parameter and
 * shown it in miles. Applying 120 miles must store the value on the reader in whole meters and
 * close the screen.
 */
package ecm.calamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ecm.ECMService;
import ecm.ReaderStandIn;
import ecm.enumReaderType;
import testsupport.Harness;
import tracking.solutions.ptdriver.R;

@RunWith(RobolectricTestRunner.class)
public class ECMConfigTest {
    @Rule
    public final ReaderStandIn reader = new ReaderStandIn();

    @Test
    public void showsTheReadersOdometerAndWritesANewOne() throws Exception {
        Intent intent = ReaderStandIn.openFromSettings(ECMConfig.class);
        ECMService service = ReaderStandIn.start(enumReaderType.CALAMP, "00:11:22:33:44:66", "CalAmp cab 3");
        ReaderStandIn.CalAmp calamp = new ReaderStandIn.CalAmp();
        // commands records each command the processor sends; the checks below search it.
        List<String> commands = reader.answer(service, calamp);
        ECMProcessor processor = (ECMProcessor) service.readerInfo.ECMProcessor;
        // the processor learns the slots (279, 280) and reads the data (2560) on its write timer
        Harness.waitFor(() -> {
            try {
                // Firing the pending alarms 10 s ahead on each poll runs the processor's write
                // timer until it reaches the "ativ" query, the step after the data read.
                Harness.fireAlarms(10000);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return commands.contains("ativ");
        }, 20000);
        // Slot 3 of the learned table maps to parameter index 7, which the screen later reads and
        // writes.
        assertEquals(7, processor.GetSlot(3));

        // Holding the reader's replies keeps the odometer unread while the screen starts.
        calamp.held = true;
        ECMConfig screen = Robolectric.buildActivity(ECMConfig.class, intent).setup().get();
        assertFalse(screen.findViewById(R.id.btnApplyChange).isEnabled()); // connected, the odometer not read yet
        calamp.held = false;
        EditText odometer = screen.findViewById(R.id.txtOBDOdometer);
        Harness.waitFor(() -> odometer.getText().length() > 0, 20000);
        // The screen asks for index 7 of parameter 2560, the slot learned above.
        assertTrue(commands.toString(), commands.contains("AT$APP PARAM? 2560,7"));
        assertEquals("100.0", odometer.getText().toString());
        assertTrue(screen.findViewById(R.id.btnApplyChange).isEnabled());

        odometer.setText("120");
        screen.findViewById(R.id.btnApplyChange).performClick();
        // 120 × 1609.344 = 193121.28 m, stored on the reader as the whole 193121.
        Harness.waitFor(() -> calamp.values.get("7").equals("193121"), 20000);
        assertEquals("193121", calamp.values.get("7"));
        assertTrue(screen.isFinishing());
    }
}
