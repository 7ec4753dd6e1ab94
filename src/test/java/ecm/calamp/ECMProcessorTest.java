/*
 * Checks that the CalAmp processor learns its slot table and turns parameter replies and the ativ
 * reply into VehicleInfo. The scripted reader answers four queries: 279 and 280 describe each
 * slot, 2560 gives the current values, and ativ gives the IMEI and VIN; every other command gets
 * null. The test waits for the queries, then for the VIN, and checks their order, the decoded
 * fields and the broadcasts.
 */
package ecm.calamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ecm.ECMService;
import ecm.ReaderStandIn;
import ecm.VehicleInfo;
import ecm.enumReaderType;
import testsupport.Harness;

@RunWith(RobolectricTestRunner.class)
public class ECMProcessorTest {
    @Rule
    public final ReaderStandIn reader = new ReaderStandIn();

    /** Slots 4-12 hold speed, rpm, odometer, coolant, battery, ignition, engine hours, derived odometer, fuel level; slot 13 is not an ECU slot. */
    @Test
    public void parameterRepliesAndVinFillVehicleInfo() throws Exception {
        ECMService service = reader.start(enumReaderType.CALAMP);
        List<String> commands = reader.answer(service, command -> {
            switch (command) {
                // Each reply echoes the command, then one "parameter,slot,value" line per slot and
                // OK, all ended by CRLF. Here 279 marks slots 4 to 12 with 19 and slot 13 with 0.
                case "AT$APP PARAM? 279,*":
                    return command + "\r\n279,4,19\r\n279,5,19\r\n279,6,19\r\n279,7,19\r\n279,8,19\r\n279,9,19\r\n279,10,19\r\n279,11,19\r\n"
                            + "279,12,19\r\n279,13,0\r\nOK\r\n";
                case "AT$APP PARAM? 280,*":
                    return command + "\r\n280,4,0\r\n280,5,1\r\n280,6,3\r\n280,7,7\r\n280,8,9\r\n280,9,14\r\n280,10,37\r\n280,11,11\r\n"
                            + "280,12,4\r\n280,13,2\r\nOK\r\n";
                case "AT$APP PARAM? 2560,*":
                    return command + "\r\n2560,4,2235\r\n2560,5,8000\r\n2560,6,160934\r\n2560,7,1440\r\n2560,8,12600\r\n2560,9,2\r\n"
                            + "2560,10,1234\r\n2560,11,160000\r\n2560,12,7550\r\n2560,13,4500\r\nOK\r\n";
                case "ativ":
                    return "ativ\r\nIMEI:356000000000000\r\nVIN:1FTFW1ET5DFA12345\r\nOK\r\n";
            }
            return null;
        });
        ReaderStandIn.commandUntil(commands, "AT$APP PARAM? 280,*");
        ReaderStandIn.commandUntil(commands, "AT$APP PARAM? 2560,*");
        VehicleInfo vi = ECMService.currentVehicleInfo;
        assertTrue(Harness.waitFor(() -> "1FTFW1ET5DFA12345".equals(ECMService.currentVehicleInfo.getVINNumber()), 30000));

        // A LinkedHashSet drops repeated sends but keeps first-send order, so this pins the order
        // of the first query of each kind.
        assertEquals(Arrays.asList("AT$APP PARAM? 279,*", "AT$APP PARAM? 280,*", "AT$APP PARAM? 2560,*", "ativ"),
                new ArrayList<>(new LinkedHashSet<>(commands)));
        // 49.995 equals 2235 / 100 × 3.6 / 1.609344.
        assertEquals(49.995, vi.getSpeed(), 0.001);
        assertEquals(800, vi.getRpm(), 0.001);
        // Slot 6 holds 160934 m, 160.934 km, reported in miles.
        assertEquals(160.934 / 1.609344, vi.getOdometer(), 0.0001);
        // Slot 11, 160000 m, feeds the derived odometer.
        assertEquals(160.000 / 1.609344, vi.getDerivedOdometer(), 0.0001);
        assertEquals(194, vi.getEngineCoolantTemp(), 0.001);
        // 12600 mV = 12.6 V.
        assertEquals(12.6, vi.getBatteryVolts(), 0.001);
        assertEquals(1, vi.getIgnitionStatus());
        assertEquals(1234, vi.getEngineHours(), 0);
        // 7550 / 100 = 75.5 %.
        assertEquals(75.5, vi.getFuelLevel(), 0.001);
        // Slot 13 carries 4500, but 279 marks it 0, so its value is not used and throttle stays 0.
        assertEquals(0, vi.getThrottlePosition(), 0);
        assertTrue(Harness.waitFor(() -> reader.broadcasts.stream().anyMatch(b -> b.startsWith("tso.ecm.vehicledata"))
                && reader.broadcasts.contains("tso.ecm.ignition true"), 5000));
    }
}
