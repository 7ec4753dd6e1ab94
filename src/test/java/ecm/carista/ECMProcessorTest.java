/*
 * Checks the Carista processor's AT-command OBD session. It sends ATSP0, the VIN query 0902, AT DP
 * for the protocol name, 03 for stored trouble codes, then mode-01 PID requests. The parsed
 * replies must fill VehicleInfo and write one DTCHistory row per code. The scripted reader answers
 * each command with an echo, the data and the ">" prompt, separated by CR, and unknown commands
 * get null. Each decoded value is checked against the standard OBD-II formulas.
 */
package ecm.carista;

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

    @Test
    public void protocolVinDtcsAndPidsFillVehicleInfoAndDtcHistory() throws Exception {
        ECMService service = reader.start(enumReaderType.CARISTA);
        List<String> commands = reader.answer(service, command -> {
            String data;
            switch (command) {
                case "ATSP0":
                    return "ATSP0\rOK\r\r>";
                case "0902":
                    // The byte count 014 is hex, 20 bytes, spread over three frames: the 49 02 01
                    // header plus the 17 VIN characters.
                    return "0902\r014\r0: 49 02 01 31 46 54\r1: 46 57 31 45 54 35 44\r2: 46 41 31 32 33 34 35\r\r>";
                case "AT DP":
                    return "AT DP\rAUTO, ISO 15765-4 (CAN 11/500)\r\r>";
                case "03":
                    // Mode 03 answers 43, a count of 2, then the two-byte codes 0133 and 0171;
                    // their top two bits, 00, make them P0133 and P0171.
                    return "03\r012 \r43 02 01 33 01 71 \r\r>";
                case "0104": data = "80"; break;
                case "0105": data = "7B"; break;
                case "010C": data = "1A F8"; break;
                case "010D": data = "50"; break;
                case "010B": data = "65"; break;
                case "010F": data = "41"; break;
                case "0111": data = "66"; break;
                case "0142": data = "30 39"; break;
                case "012F": data = "80"; break;
                default: return null;
            }
            // A PID reply is 41, the PID without the mode, the data bytes and the prompt; for
            // example 010D gives "010D\r41 0D 50 \r\r>".
            return command + "\r41 " + command.substring(2) + " " + data + " \r\r>";
        });
        ReaderStandIn.commandUntil(commands, "0902");
        ReaderStandIn.commandUntil(commands, "AT DP");
        ReaderStandIn.commandUntil(commands, "03");
        ReaderStandIn.commandUntil(commands, "012F");
        // the timer may send 012F while the 0142 reply, the last value stored, is still being processed
        assertTrue(Harness.waitFor(() -> service.readerInfo.ECMProcessor.ProcessorReady() && ECMService.currentVehicleInfo.getBatteryVolts() > 0, 30000));

        // A LinkedHashSet keeps only the first send of each command, so this pins the order of the
        // first pass through the PID list.
        assertEquals(Arrays.asList("ATSP0", "0902", "AT DP", "03", "0104", "0105", "010C", "010D", "010B", "010F", "0111", "0142", "012F"),
                new ArrayList<>(new LinkedHashSet<>(commands)));
        VehicleInfo vi = ECMService.currentVehicleInfo;
        assertEquals("1FTFW1ET5DFA12345", vi.getVINNumber());
        // The name follows "AUTO," in the AT DP reply, so a leading space is trimmed before
        // comparing.
        assertEquals("ISO 15765-4 (CAN 11/500)", vi.getDiagnosisProtocol().trim());
        // 0x80 = 128, and engine load is A / 2.55.
        assertEquals(128 / 2.55, vi.getCalculatedEngineLoad(), 0.001);
        // 0x7B − 40 = 83 °C, which is 181.4 °F.
        assertEquals(181.4, vi.getEngineCoolantTemp(), 0.001);
        // (0x1A × 256 + 0xF8) / 4 = 6904 / 4 = 1726.
        assertEquals(1726, vi.getRpm(), 0);
        assertEquals(1, vi.getIgnitionStatus());
        // 0x50 = 80 km/h, reported in mph.
        assertEquals(80 / 1.609344, vi.getSpeed(), 0.001);
        assertEquals(101, vi.getIntakeMAP(), 0);
        // 0x41 − 40 = 25 °C = 77 °F.
        assertEquals(77, vi.getIntakeAirTemp(), 0.001);
        // 0x66 = 102, and 102 / 2.55 = 40 %.
        assertEquals(40, vi.getThrottlePosition(), 0.001);
        // 0x3039 = 12345 mV, 12.345 V.
        assertEquals(12.345, vi.getBatteryVolts(), 0.0001);
        assertEquals(2, vi.getDtcSnapshot().getDtcCodes().size());
        assertTrue(Harness.waitFor(() -> reader.broadcasts.stream().anyMatch(b -> b.startsWith("tso.ecm.vehicledata")), 20000));
        // Rows are sorted by code so the JSON order is fixed.
        assertEquals("[{\"DTCCode\":\"P0133\",\"Protocol\":\"3\",\"ECMAddress\":\"0A:1B:2C:3D:4E:5F\"}, "
                        + "{\"DTCCode\":\"P0171\",\"Protocol\":\"3\",\"ECMAddress\":\"0A:1B:2C:3D:4E:5F\"}]",
                ReaderStandIn.rows("SELECT DTCCode, Protocol, ECMAddress FROM DTCHistory ORDER BY DTCCode").toString());
    }
}
