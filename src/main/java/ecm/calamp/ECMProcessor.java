/*
 * Parses replies to the device's AT$APP PARAM? queries into the shared
 * ECMService.currentVehicleInfo. Incoming chunks are joined in service.buffer until an OK appears,
 * and ProcessBuffer then routes the reply by the echoed parameter number. A three-step sequence
 * builds initialParams: the 279 reply registers slots, the 280 reply gives each slot a value code,
 * and 2560 replies are decoded by code into vehicle fields. currentStep selects the query that
 * GetCommandToSend returns, and onSocketConnectionChange restarts the sequence. Replies containing
 * ativ are read for the VIN.
 */
package ecm.calamp;

import ecm.CoreECMProcessor;
import ecm.ECMService;
import ecm.VehicleInfo;
import ecm.enumECMLogType;

import exceptions.ExceptionManager;

import gps.LocationService;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utilities.Utilities;

public class ECMProcessor extends CoreECMProcessor {

    /**
     * Set by getVehicleInfo, then consumed and cleared in the finally block of ProcessBuffer.
     */
    private boolean vehicleHasChange = false;
    /**
     * The sequence runs SEARCHING_VALUES, SEARCHING_INDEX, QUERYING_DATA, and each step is
     * advanced by the handler of the reply to the previous one.
     */
    public enum enumQueryingSteps {
        SEARCHING_INDEX,
        SEARCHING_VALUES,
        QUERYING_DATA
    }
    private String currentCommand;
    /**
     * Null until onSocketConnectionChange runs. Before that, the switch in GetCommandToSend throws
     * a NullPointerException, which is published, and an empty array is returned.
     */
    private enumQueryingSteps currentStep;
    /**
     * Appends each chunk to the shared service.buffer and processes only once the accumulated text
     * contains OK anywhere. Example: chunks 2560,7,1609 and 34 CR LF OK become one buffer holding
     * 2560,7,160934; the first chunk alone just waits.
     */
    public void onCharacteristicChanged(String characteristicUUID, byte[] data) {
        try {
            ECMService service = ECMService.GetInstance();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            if (service.buffer == null)
                service.buffer = new byte[0];
            else
                byteArrayOutputStream.write(service.buffer);

            byteArrayOutputStream.write(data);
            service.buffer = byteArrayOutputStream.toByteArray();

            String rawData = new String(service.buffer);

            if (rawData.contains("OK")) {
                // The buffer is copied and cleared before processing, so the next reply starts
                // from an empty buffer.
                final byte[] processedData = service.buffer.clone();
                service.buffer = null;
                service.WriteLog("onCharacteristicChanged", new String(processedData), enumECMLogType.RAW_DATA);
                ProcessBuffer(processedData);
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "onCharacteristicChanged", false);
        }
    }

    /**
     * The state argument is not read. Every call restarts at SEARCHING_VALUES and drops the slot
     * map, so codes from the old link are not applied to the new one.
     */
    public void onSocketConnectionChange(int state) {
        try {
            this.currentStep = enumQueryingSteps.SEARCHING_VALUES;
            this.initialParams.clear();
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "onSocketConnectionChange", false);
        }
    }

    /**
     * Returns the wildcard query for the current step. The step advances only when ProcessBuffer
     * handles the matching reply, so repeated calls resend the same query.
     */
    public byte[] GetCommandToSend() {
        String result = "";
        try {
            switch (this.currentStep) {
                case SEARCHING_VALUES:
                    result = "AT$APP PARAM? 279,*\r\n";
                    break;
                case SEARCHING_INDEX:
                    result = "AT$APP PARAM? 280,*\r\n";
                    break;
                case QUERYING_DATA:
                    result = "AT$APP PARAM? 2560,*\r\n";
                    break;
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "GetCommandToSend", false);
        }

        return result.getBytes();
    }

    /**
     * Classifies on the raw text, then parses a copy with CR and LF collapsed to single spaces.
     * Only the 2560 data reply returns true. After storing the decoded values it writes ativ;
     * GetCommand later tags that reply 10000 and parseVIN reads it.
     */
    public boolean ProcessBuffer(byte[] data) {
        try {
            int command = this.GetCommand(new String(data));
            String rawData = new String(data).replace("\n", " ").replace("\r", " ").replaceAll(" +", " ");
            switch (command) {
                case 279:
                    this.GetInitialParams(rawData);
                    break;
                case 280:
                    this.GetECUParams(rawData);
                    break;
                case 2560:
                    HashMap<Integer, String> result = this.parseResult(rawData);
                    ECMService.currentVehicleInfo = this.getVehicleInfo(result);
                    ECMService.GetInstance().outputs.write("ativ\r\n".getBytes());
                    return true;
                case 10000:
                    this.parseVIN(rawData);
                    break;
            }

        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "ProcessBuffer", false);
        } finally {
            if(vehicleHasChange){
                ECMService.GetInstance().onVehicleInfoChanged();
            }

            vehicleHasChange = false;
        }

        return false;
    }

    /**
     * Finds the echoed query line and reads its parameter number from the third space-separated
     * word. Example: AT$APP PARAM? 2560,* splits into AT$APP, PARAM? and 2560,*, giving 2560.
     * Other numbers give 0, and only then does ativ anywhere, in any case, give 10000.
     */
    public int GetCommand(String data) {
        int result = 0;
        String search = "";
        try {
            String pattern = "AT\\$APP PARAM\\? \\d*,[\\* \\d]";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(data);

            if (!data.equals("") && m.find())
                search = m.group(0);

            if (search.length() > 0) {
                String[] params = search.split(" ");
                result = params[2].contains("279,") ? 279 : params[2].contains("280,") ? 280 : params[2].contains("2560,") ? 2560 : 0;
            }

            if (result == 0 && data.toLowerCase().contains("ativ"))
                result = 10000;

        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "GetCommand", false);
        }

        return result;
    }

    /**
     * Builds a map from value code to raw text out of 2560 rows, using initialParams to turn each
     * slot into its code. Example: initialParams {7:3} and token 2560,7,160934 give {3:"160934"}.
     * Tokens for unknown slots are dropped, and when two slots share a code the later token wins.
     */
    public HashMap<Integer, String> parseResult(String rawData) {
        HashMap<Integer, String> result = new HashMap<>();
        try {
            String[] data = rawData.split(" ");
            String value;
            for (int index = 0; index < data.length; index++) {
                String row = data[index];
                String[] parts = data[index].split(",");
                if (row.matches("2560,\\d+,\\d+")) {
                    if (parts.length < 3) continue;
                    int slot = Utilities.tryParseInt(parts[1]);
                    value = parts[2];
                    if (initialParams.containsKey(slot)) {
                        result.put(initialParams.get(slot), value);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "parseResult", false);
        }

        return result;
    }

    /**
     * Maps device slot number to value code. It is filled by GetInitialParams and GetECUParams and
     * read by parseResult, GetSlot and ECMConfig.
     */
    public HashMap<Integer, Integer> initialParams = new HashMap<>();

    /** The slot that holds the given value code, 0 when no slot does. */
    public int GetSlot(int code) {
        // HashMap order is unspecified, so when several slots hold the code, any one of them may
        // be returned.
        for (int slot : initialParams.keySet()) {
            if (initialParams.get(slot) == code) return slot;
        }
        return 0;
    }
    /**
     * Turning ": " into ":" keeps a "VIN: X" pair in one token. The first token containing vin:,
     * in any case, is split on colons and its second part stored. A bare VIN: token has no second
     * part, so the index error escapes to the handler in ProcessBuffer. The change notice is sent
     * even when no VIN token is found.
     */
    public void parseVIN(String rawData) {
        VehicleInfo vehicleInfo = ECMService.currentVehicleInfo;
        String[] data = rawData.replace(": ", ":").split(" "); // "VIN: X" as one row too
        for (String row : data) {
            if (row.toLowerCase().contains("vin:")) {
                String[] parts = row.split(":");
                vehicleInfo.setECMVINNumber(parts[1]);
                break;
            }
        }

        ECMService.GetInstance().onVehicleInfoChanged();
    }

    /**
     * Updates the shared currentVehicleInfo in place and returns that same object. Raw integers
     * are scaled by code: for code 1, 15000 × 0.1 gives 1500; for code 9, 12600 / 1000 gives 12.6;
     * for code 7, 1440 / 16 gives 90 before the Fahrenheit conversion; code 14 maps 2 to 1 and
     * anything else to 0. Codes not listed are ignored.
     */
    private VehicleInfo getVehicleInfo(HashMap<Integer, String> result) {
        VehicleInfo vehicleInfo = ECMService.currentVehicleInfo;
        try {
            for (int key: result.keySet()) {
                switch (key) {
                    case 0:
                        vehicleHasChange = true;
                        vehicleInfo.setSpeed(Utilities.convertCentimetreSecondToMPH(Utilities.tryParseDouble(result.get(key))));
                        break;
                    case 1:
                        vehicleHasChange = true;
                        vehicleInfo.setRpm(Utilities.tryParseDouble(result.get(key)) * 0.1);
                        break;
                    case 2:
                        vehicleHasChange = true;
                        vehicleInfo.setThrottlePosition(Utilities.tryParseDouble(result.get(key)) * 0.01);
                        break;
                    case 3:
                        vehicleHasChange = true;
                        vehicleInfo.setOdometer(Utilities.convertMetersToMiles(Utilities.tryParseDouble(result.get(key))));
                        break;
                    case 4:
                        vehicleHasChange = true;
                        vehicleInfo.setFuelLevel(Utilities.tryParseDouble(result.get(key)) * 0.01);
                        break;
                    case 7:
                        vehicleHasChange = true;
                        vehicleInfo.setEngineCoolantTemp(Utilities.convertCelsiusToFahrenheit(Utilities.tryParseDouble(result.get(key)) / 16));
                        break;
                    case 9:
                        vehicleHasChange = true;
                        vehicleInfo.setBatteryVolts(Utilities.tryParseDouble(result.get(key)) / 1000);
                        break;
                    case 11:
                        vehicleHasChange = true;
                        vehicleInfo.setDerivedOdometer(Utilities.convertMetersToMiles(Utilities.tryParseDouble(result.get(key))));
                        break;
                    case 13:
                        vehicleHasChange = true;
                        vehicleInfo.setFuelUsed(Utilities.convertLitersToGallons(Utilities.tryParseDouble(result.get(key)) / 1000));
                        break;
                    case 14:
                        vehicleHasChange = true;
                        vehicleInfo.setIgnitionStatus(Utilities.tryParseInt(result.get(key)) == 2 ? 1 : 0);
                        break;
                    case 37:
                        vehicleHasChange = true;
                        vehicleInfo.setEngineHours(Utilities.tryParseInt(result.get(key)));
                        break;
                }
            }

            LocationService locationService = LocationService.GetInstance();
            // A non-negative GPS odometer marks a change even when no device value was set.
            if(locationService.odometerGPS >=0.0){
                vehicleHasChange = true;
            }

        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "getVehicleInfo", false);
        }

        return vehicleInfo;
    }

    /**
     * Rebuilds the slot map from the 279 reply. Each token of three numbers whose last field is
     * exactly 19 registers its middle field as a slot with placeholder code 0. Example: 279,5,19
     * adds {5:0}, while 279,6,20 is ignored.
     */
    private void GetInitialParams(String rawData) {
        try {
            String[] data = rawData.split(" ");
            int index;
            initialParams.clear();
            for (int i = 0; i < data.length; i++) {
                String row = data[i];
                String[] parts = data[i].split(",");
                try {
                    if (row.matches("\\d+,\\d+,\\d+") && parts[2].equals("19")) {
                        index = Utilities.tryParseInt(parts[1]);
                        initialParams.put(index, 0);
                    }
                } catch (Exception e){
                    // malformed rows are skipped
                }
            }

            // Advances even when no slot was found, so the next query is still 280.
            this.currentStep = enumQueryingSteps.SEARCHING_INDEX;
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "GetInitialParams", false);
        }
    }

    /**
     * Fills in codes from the 280 reply, but only for slots already registered: token 280,5,3
     * turns {5:0} into {5:3}. Tokens for unregistered slots are skipped, and the first field is
     * not checked.
     */
    private void GetECUParams(String rawData) {
        try {
            String[] data = rawData.split(" ");
            int index;
            int value;
            for (int i = 0; i < data.length; i++) {
                final String row = data[i];
                String[] parts = data[i].split(",");
                try {
                    if (row.matches("\\d+,\\d+,\\d+")) {
                        index = Utilities.tryParseInt(parts[1]);
                        value = Utilities.tryParseInt(parts[2]);
                        if (initialParams.containsKey(index)) {
                            initialParams.put(index, value);
                        }
                    }
                } catch (Exception e){
                    // malformed rows are skipped
                }
            }

            // From here GetCommandToSend keeps returning the 2560 query until
            // onSocketConnectionChange restarts the sequence.
            this.currentStep = enumQueryingSteps.QUERYING_DATA;
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "GetECUParams", false);
        }
    }

}
