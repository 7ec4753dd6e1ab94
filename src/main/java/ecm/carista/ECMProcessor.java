/*
 * Drives an ELM327-style OBD-II adapter through a fixed query sequence and turns its text replies
 * into vehicle data. Incoming chunks are gathered in the shared ECMService buffer until the ">"
 * prompt arrives; the full reply then goes to ProcessBuffer, which classifies it with GetCommand
 * and hands it to one parser. The parsers write into the shared ECMService.currentVehicleInfo, and
 * ProcessBuffer raises onVehicleInfoChanged once a reply has changed it. currentStep moves from
 * reset to VIN, protocol and then data, and GetCommandToSend picks the next command from that
 * step; onSocketConnectionChange must run first so currentStep is set.
 */
package ecm.carista;

import ecm.CoreECMProcessor;
import ecm.DTCCode;
import ecm.DTCSnapshot;
import ecm.ECMService;
import ecm.VehicleInfo;
import ecm.enumECMLogType;
import ecm.enumProtocol;

import exceptions.ExceptionManager;

import general.DateManagement;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import utilities.Utilities;

public class ECMProcessor extends CoreECMProcessor {

    /**
     * Query stage; null until onSocketConnectionChange runs, and advanced only by the
     * GetReadingStatus, GetVINNumber and GetProtocol parsers.
     */
    private enumQueryingSteps currentStep;
    /**
     * Minimum gap between DTC ("03") requests in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000,
     * i.e. two hours.
     */
    private final long DTC_TIME_LAPSE=2*60*60*1000;
    /**
     * Number of VIN replies GetVINNumber will try to parse before it moves on to the protocol
     * query without a VIN.
     */
    private final int MAX_VIN_WAITING_COUNT=3;
    /**
     * Set by getVehicleInfo when any value is written; ProcessBuffer reads and clears it in its
     * finally block, so listeners are told at most once per reply.
     */
    private boolean vehicleHasChange=false;
    /**
     * Only cleared here, on each connection change.
     */
    public HashMap<Integer, Integer> initialParams = new HashMap<Integer, Integer>();
    private boolean processorReady=false;
    /**
     * Index 0..8 of the next mode 01 PID in the data cycle; GetCommand sets it one past the PID
     * just answered, so 9 means the cycle is complete.
     */
    private int commandSequence=0;
    /**
     * UTC time of the last DTC request; starting at 0 makes the first data-stage command a DTC
     * request.
     */
    private long lastDTCCheck=0;
    /**
     * Counts calls to GetVINNumber since the last give-up.
     */
    private int vinNumberWaitingCount=0;

    public ECMProcessor(){

    }

    /**
     * Appends each chunk to the shared buffer and processes only when the prompt has been
     * received, since one reply can arrive split over several notifications.
     */
    @Override
    public void onCharacteristicChanged(String uuid, byte[] value) {
        try{
            ECMService service= ECMService.GetInstance();

            // Rebuilds the shared buffer as old bytes plus the new chunk; a null buffer is treated
            // as empty.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream( );
            if (service.buffer==null)
                service.buffer = new byte[0];
            else
                buffer.write(service.buffer);
            buffer.write(value);
            service.buffer = buffer.toByteArray( );

            String buf=new String(service.buffer);

            // The ">" prompt marks the end of a reply; without it the bytes stay buffered for the
            // next chunk.
            if (buf.contains(">")) {
                byte[] buff = service.buffer.clone();
                // The buffer is copied and cleared before parsing so chunks arriving during
                // ProcessBuffer start a new reply.
                service.buffer = null;

                service.WriteLog("onCharacteristicChanged",new String(buff), enumECMLogType.RAW_DATA);
                ProcessBuffer(buff);
            }
        }catch (Exception ex){
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"onCharacteristicChanged",false);
        }
    }

    /**
     * Any status, connected or not, restarts the sequence at the protocol reset; commandSequence
     * and lastDTCCheck keep their values.
     */
    @Override
    public void onSocketConnectionChange(int status) {
        try {
            currentStep = enumQueryingSteps.SETTING_READING;
            initialParams.clear();

        }catch (Exception ex){
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"onSocketConnectionChange",false);
        }
    }

    /**
     * Returns the ASCII bytes of the command for the current stage, CR/LF terminated.
     */
    @Override
    public byte[] GetCommandToSend() {
        String commandToSend = "";
        try {
            // If currentStep is still null the switch throws, the exception is published and an
            // empty command is returned.
            switch (currentStep) {
                case SETTING_READING:
                    commandToSend = "ATSP0\r\n";
                    break;
                case QUERYING_VIN_NUMBER:
                    commandToSend = "0902\r\n";
                    break;
                case QUERYING_PROTOCOL:
                    commandToSend = "AT DP\r\n";
                    break;
                case QUERYING_DATA:
                    // The DTC request wins over the PID cycle whenever more than DTC_TIME_LAPSE
                    // has passed, and the timestamp is updated right away so only one "03" goes
                    // out per window.
                    if(DateManagement.UTCDateNowLong()-lastDTCCheck>DTC_TIME_LAPSE) {
                        commandToSend = "03\r\n";
                        lastDTCCheck=DateManagement.UTCDateNowLong();
                    }
                    else {
                        // Values of commandSequence outside 0..8 leave the command empty, so the
                        // returned array has zero length.
                        if (commandSequence==0)
                            commandToSend = "0104\r\n";        //Load
                        else if (commandSequence==1)
                            commandToSend = "0105\r\n";        //Coolant Temp
                        else if (commandSequence==2)
                            commandToSend = "010C\r\n";        //RPM
                        else if (commandSequence==3)
                            commandToSend = "010D\r\n";        //Speed
                        else if (commandSequence==4)
                            commandToSend = "010B\r\n";        //Intake MAP
                        else if (commandSequence==5)
                            commandToSend = "010F\r\n";        //Intake Temp
                        else if (commandSequence==6)
                            commandToSend = "0111\r\n";        //Throttle
                        else if (commandSequence==7)
                            commandToSend = "0142\r\n";        //Voltage
                        else if (commandSequence==8)
                            commandToSend = "012F\r\n";        //Fuel Level
                    }
                    break;
            }
        }catch (Exception e){
            ExceptionManager.Publish(e,getClass().getSimpleName(),"GetCommandToSend",false);
        }
        return commandToSend.getBytes();
    }

    /**
     * Classifies the reply first, then parses it; the whitespace-collapsed text goes to the
     * status, protocol and DTC parsers, while the VIN and PID parsers get the raw text because
     * they split on line breaks.
     */
    @Override
    public boolean ProcessBuffer(byte[] commandToProcess) {
        boolean result = false;
        try {
            ECMService service = ECMService.GetInstance();
            String data = new String(commandToProcess);
            data = data.replace("\n", "");
            data = data.replace("\r", "");
            data = data.replaceAll(" +", " ");
            // Classification uses the raw reply, which starts with the adapter's echo of the
            // command sent; for PID replies this call also advances commandSequence.
            int currentCommandSent=GetCommand(new String(commandToProcess));
            String rawData=new String(commandToProcess);
            switch(currentCommandSent){
                case 1:     //SETTING READING
                    GetReadingStatus(data);
                    break;
                case 2:     //REQUESTING VIN
                    GetVINNumber(rawData);
                    break;
                case 3:     //REQUESTING PROTOCOL
                    GetProtocol(data);
                    break;
                case 4:     //Requesting PID Data
                    GetPIDData(rawData);
                    // Only the PID case writes a follow-up here: the next PID goes straight to the
                    // output stream, so all nine are chained, and after the last one (sequence 9)
                    // the index returns to 0.
                    if (commandSequence<9)
                        service.outputs.write(GetCommandToSend());
                    else
                        commandSequence=0;
                    break;
                case 5:
                    GetDTCCodes(data);
                    break;
            }
        }catch (Exception ex){
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"ProcessBuffer",false);
            result = false;
        }
        finally {
            // Runs even when parsing threw, so values written before a failure still reach
            // onVehicleInfoChanged.
            if (vehicleHasChange)
                ECMService.GetInstance().onVehicleInfoChanged();
            vehicleHasChange=false;
        }
        return result;
    }

    /**
     * Matches the echoed command inside the reply and returns 1 reset, 2 VIN, 3 protocol, 4 PID or
     * 5 DTC, or -1 when nothing matches; it also sets processorReady and, for PIDs,
     * commandSequence.
     */
    public int GetCommand(String commandSent){
        int commandIdentifier=4;

        try {
            // Any reply containing "ok" counts as the reset reply, and because this test comes
            // first it also catches other replies that happen to contain those letters.
            if (commandSent.toLowerCase().contains("atsp0") || commandSent.toLowerCase().contains("ok")) {
                processorReady=false;
                return 1;
            }
            else if (commandSent.toLowerCase().contains("0902")) {
                processorReady=false;
                return 2;
            } else if (commandSent.toLowerCase().contains("at dp")) {
                processorReady=false;
                return 3;
            }
            else if (commandSent.toLowerCase().substring(0,2).equals("03")) {
                processorReady=true;
                return 5;
            }
            else if (commandSent.toLowerCase().contains("0104")) {       //Engine Load - Commandsequence=0
                processorReady=true;
                commandSequence=1;
            }
            else if (commandSent.toLowerCase().contains("0105")) {  //Coolant Temp - Commandsequence=1
                processorReady=true;
                commandSequence=2;
            }
            else if (commandSent.toLowerCase().contains("010c")) {  //RPM - Commandsequence=2
                processorReady=true;
                commandSequence=3;
            }
            else if (commandSent.toLowerCase().contains("010d")) {  //Speed - Commandsequence=3
                processorReady=true;
                commandSequence=4;
            }
            else if (commandSent.toLowerCase().contains("010b")) {  //Intake MAP - Commandsequence=4
                processorReady=true;
                commandSequence=5;
            }
            else if (commandSent.toLowerCase().contains("010f")) {  //Intake Temp - Commandsequence=5
                processorReady=true;
                commandSequence=6;
            }
            else if (commandSent.toLowerCase().contains("0111")) {  //Throttle - Commandsequence=6
                processorReady=true;
                commandSequence=7;
            }
            else if (commandSent.toLowerCase().contains("0142")) {  //Voltage - Commandsequence=7
                processorReady=true;
                commandSequence=8;
            }
            else if (commandSent.toLowerCase().contains("012f")) {  //Fuel Level - Commandsequence=8
                processorReady=true;
                commandSequence=9;
            }
            else {
                // Cases 1, 2, 3 and 5 return early, so only PID and unrecognized replies reach the
                // pause below.
                commandIdentifier=-1;
            }
        }catch (Exception ex){
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetCommand",false);
            return -1;
        }
        try {
            // Blocks the calling thread for 200 ms before the PID case writes its next command.
            Thread.sleep(200);
        }catch (Exception ex){
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetCommand",false);
        }
        return commandIdentifier;
    }

    /**
     * Copies parsed values from the results map into the shared VehicleInfo, converting units;
     * keys that are missing leave their fields unchanged.
     */
    private VehicleInfo getVehicleInfo(HashMap<String,String> results){
        VehicleInfo vehicleInfo = ECMService.currentVehicleInfo;
        try {

            if (results.containsKey("coolant")) {
                vehicleHasChange=true;
                vehicleInfo.setEngineCoolantTemp(Utilities.convertCelsiusToFahrenheit(Utilities.tryParseDouble(results.get("coolant"))));
            }
            if (results.containsKey("rpm")) {
                vehicleHasChange=true;
                double calculatedRPM = Utilities.tryParseDouble(results.get("rpm"));
                vehicleInfo.setRpm(calculatedRPM);
                // Ignition is inferred from engine speed: above 400 rpm is on, so an idle of 1726
                // rpm gives 1 and 0 rpm gives 0.
                if(calculatedRPM>400)
                    vehicleInfo.setIgnitionStatus(1);
                else
                    vehicleInfo.setIgnitionStatus(0);
            }
            if (results.containsKey("speed")) {
                vehicleHasChange=true;
                // Speed arrives in km/h; multiplying by 1000 gives metres per hour, which
                // convertMetersToMiles turns into miles per hour.
                vehicleInfo.setSpeed(Utilities.convertMetersToMiles(Utilities.tryParseDouble(results.get("speed"))*1000));
            }
            if (results.containsKey("engineload")){
                vehicleHasChange=true;
                vehicleInfo.setCalculatedEngineLoad(Utilities.tryParseDouble(results.get("engineload")));
            }
            if (results.containsKey("map")) {
                vehicleHasChange=true;
                vehicleInfo.setIntakeMAP(Utilities.tryParseDouble(results.get("map")));
            }
            if (results.containsKey("intake")) {
                vehicleHasChange=true;
                vehicleInfo.setIntakeAirTemp(Utilities.convertCelsiusToFahrenheit(Utilities.tryParseDouble(results.get("intake"))));
            }
            if (results.containsKey("throttle")) {
                vehicleHasChange=true;
                vehicleInfo.setThrottlePosition(Utilities.tryParseDouble(results.get("throttle")));
            }
            if (results.containsKey("volts")) {
                vehicleHasChange=true;
                vehicleInfo.setBatteryVolts(Utilities.tryParseDouble(results.get("volts")));
            }

        }
        catch (Exception ex){
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"getVehicleInfo",false);
        }
        return vehicleInfo;
    }

    /**
     * Any reply classified as the reset reply moves on to the VIN query; its content is not
     * checked.
     */
    private void GetReadingStatus(String baseString) {
        try {
            currentStep= enumQueryingSteps.QUERYING_VIN_NUMBER;
        }catch (Exception ex){
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetReadingStatus",false);
        }
    }
    /**
     * Decodes a mode 09 VIN reply by gathering hex byte tokens from every line after the echo,
     * then turning them into ASCII.
     */
    private void GetVINNumber(String baseString) {
        try {
            VehicleInfo vehicleInfo = ECMService.currentVehicleInfo;
            // After MAX_VIN_WAITING_COUNT attempts the reply is not parsed; the stage moves to the
            // protocol query and the counter resets.
            if (vinNumberWaitingCount>=MAX_VIN_WAITING_COUNT){
                currentStep= enumQueryingSteps.QUERYING_PROTOCOL;
                vinNumberWaitingCount=0;
            }

            else {
                String[] commands=null;
                vinNumberWaitingCount++;

                StringBuilder sb=new StringBuilder();
                // Lines split on CR when present, otherwise on LF; index 0 is the echoed "0902"
                // and is skipped by the loop below.
                if (baseString.contains("\r")) {
                    commands = baseString.split("\r");
                }
                else if (baseString.contains("\n")) {
                    commands = baseString.split("\n");
                }
                for(int i = 1; i < commands.length; i++) {

                    //Multi-line responses carry 0:, 1:, 2: line prefixes
                    String command=commands[i]
                            .replace("0:","")
                            .replace("1:","")
                            .replace("2:","")
                            .replaceAll(" +", " ").trim();

                    // Lines containing "searching" are skipped so the adapter's protocol search
                    // message adds no bytes.
                    if (!command.toLowerCase().contains("searching")) {
                        String[] pairs = command.split(" ");
                        for (int k = 0; k < pairs.length; k++) {
                            try {
                                byte[] one = Utilities.hexStringToByteArray(pairs[k].toLowerCase());
                                // Keeps a token only if its byte is 48-57 (ASCII digits) or
                                // 61-122, dropping tokens such as counters or frame numbers that
                                // fall below that range.
                                if((one[0]>=48 && one[0]<=57) ||
                                        (one[0]>=61 && one[0]<=122)) {
                                    //Skip a 0x49 response header in the first position
                                    if (k==0 && one[0]!=73)
                                        sb.append(pairs[k]);
                                    else if (k>0)
                                         sb.append(pairs[k]);

                                }
                            }
                            catch (Exception ex){
                                //ignore
                            }
                        }
                    }
                }
                // The kept tokens are concatenated and decoded as hex into the VIN text; an empty
                // result leaves the stage unchanged so the VIN is asked for again.
                String vin=new String(Utilities.hexStringToByteArray(sb.toString()));
                if (!vin.equals("")) {
                    vehicleInfo.setECMVINNumber(vin.toUpperCase());
                    currentStep = enumQueryingSteps.QUERYING_PROTOCOL;
                }
            }
        }catch (Exception ex){
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetVINNumber",false);
        }
    }
    /**
     * Stores the protocol name from an "AT DP" reply and moves to data queries once the adapter
     * has finished searching.
     */
    private void GetProtocol(String baseString) {
        try {
            VehicleInfo vehicleInfo = ECMService.currentVehicleInfo;
            if (!baseString.toLowerCase().contains("searching")) {
                baseString = baseString.replace(">", "");
                // The reply arrives as echo plus "AUTO, name"; with the line breaks removed the
                // echo joins the first part, so element 1 is the name, still with its leading
                // space.
                String[] pairsResults = baseString.split(",");
                if (pairsResults.length == 2) {
                    vehicleInfo.setDiagnosisProtocol(pairsResults[1]);
                }
                // The stage advances even without a comma, so a reply in another format leaves the
                // protocol unset but does not stop the sequence.
                currentStep= enumQueryingSteps.QUERYING_DATA;
            }
        }catch (Exception ex){
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetReadingStatus",false);
        }
    }
    /**
     * Decodes a mode 01 reply: the echoed command says which PIDs to expect and how many data
     * bytes each has, then the response tokens are walked as id, bytes, id, bytes.
     */
    private void GetPIDData(String baseString) {
        try {
            HashMap<String, String> results = new HashMap<String, String>();

            String[] commands=null;

            // The prompt is removed and the reply split into lines; trailing empty lines from
            // "\r\r" vanish because split drops trailing empty strings.
            if (baseString.contains("\r")) {
               commands = baseString.replace(">", "").split("\r");
            }
            else if (baseString.contains("\n")) {
                commands = baseString.replace(">", "").split("\n");
            }
            HashMap<String,Integer> keyValues=new HashMap<>();
            if (commands!=null && commands.length>0) {
                // The echo is read two hex characters at a time and each known PID is mapped to
                // its byte count, e.g. "010C" gives "01" (ignored) and "0C" with 2 bytes.
                String first = commands[0];          //0104
                for (int i = 0; i < first.length(); i += 2) {
                    String currentPair = first.substring(i, i + 2);
                    switch (currentPair) {
                        case ("04"):
                            //Engine load
                            keyValues.put(currentPair, 1);
                            break;
                        case ("05"):
                            //Engine Temp
                            keyValues.put(currentPair, 1);
                            break;
                        case ("0C"):
                            //Engine RPM
                            keyValues.put(currentPair, 2);
                            break;
                        case ("0D"):
                            //Speed
                            keyValues.put(currentPair, 1);
                            break;
                        case ("0B"):
                            //Intake manifold pressure
                            keyValues.put(currentPair, 1);
                            break;
                        case ("0F"):
                            //Engine Intake Temp
                            keyValues.put(currentPair, 1);
                            break;
                        case ("11"):
                            //Throttle position
                            keyValues.put(currentPair, 1);
                            break;
                        case ("42"):
                            //Engine Voltage
                            keyValues.put(currentPair, 2);
                            break;
                        case ("2F"):
                            //Engine Fuel %
                            keyValues.put(currentPair, 1);
                            break;
                    }
                }
                //Concatenate the rest of the commands
                StringBuilder sb=new StringBuilder();
                for (int i=1;i<commands.length;i++){
                    // Lines of exactly three hex characters are left out, as are the "0:", "1:",
                    // "2:" frame prefixes, so only data tokens remain in the joined list.
                    if (!commands[i].trim().matches("[A-F0-9]{3}")){
                        String command=commands[i].replace("0:","")
                                .replace("1:","")
                                .replace("2:","");
                        command=command.replaceAll(" +", " ").trim();
                        if (!command.equals(""))
                            sb.append(command).append(" ");
                    }
                }
                // For "010C" answered with "41 0C 1A F8" this gives the tokens 41, 0C, 1A, F8.
                String[] data=sb.toString().split(" ");
                boolean noMoreData=false;
                int k=0;
                // Tokens that are not a mapped PID id (such as the 41 response header) are stepped
                // over one at a time; the loop ends once k passes the token count.
                while (!noMoreData){
                    String id=data[k];      //Command id 0C or 0D or 05 etc...
                    k++;
                    // The lookup is by exact string, so the id in the reply must match the case of
                    // the echoed command.
                    Integer byteCount=keyValues.get(id);
                    String val1="";
                    String val2="";
                    if (byteCount!=null){
                        int len=byteCount;
                        if (len==1){
                            val1=data[k];
                        }
                        else if (len==2){
                            val1=val1+data[k];
                            k++;
                            val2=val2+data[k];
                        }

                        k+=(byteCount);
                        // The two-character id becomes its byte value, e.g. "0C" becomes 0x0C, so
                        // the switch can use the PID numbers.
                        byte command = (byte)((Character.digit(id.charAt(0), 16) << 4)
                                + Character.digit(id.charAt(1), 16));
                        switch (command) {
                            case 0x04:
                                //Engine Load
                                int calcEngineLoad = Utilities.tryParseInt(val1, 16);

                                // Load is A / 2.55 as a percentage, so A = 0xFF (255) gives 100.
                                results.put("engineload", calcEngineLoad / 2.55 + "");
                                break;
                            case 0x05:
                                //Engine Coolant temperature
                                int calcCoolantTemp = Utilities.tryParseInt(val1, 16);

                                // Coolant is A - 40 in Celsius; 0x7B (123) gives 83, which
                                // getVehicleInfo converts to Fahrenheit.
                                results.put("coolant", (calcCoolantTemp - 40) + "");
                                break;
                            case 0x0C:
                                //Engine RPM
                                int a = Utilities.tryParseInt(val1, 16);
                                k++;
                                int b = Utilities.tryParseInt(val2, 16);
                                // RPM is (256A + B) / 4 in integer arithmetic; A = 0x1A (26), B =
                                // 0xF8 (248) gives 6904 / 4 = 1726.
                                int calcRPM = ((a * 256) + b) / 4;
                                results.put("rpm", (calcRPM) + "");
                                break;
                            case 0x0D:
                                // Speed
                                int calcSpeed = Utilities.tryParseInt(val1, 16);
                                results.put("speed", (calcSpeed) + "");
                                break;
                            case 0x0B:
                                //Intake manifold pressure
                                int atm = Utilities.tryParseInt(val1, 16);
                                results.put("map", (atm) + "");
                                break;
                            case 0x0F:
                                // Engine Intake Temperature
                                int calcIntake = Utilities.tryParseInt(val1, 16) - 40;
                                results.put("intake", calcIntake + "");
                                break;
                            case 0x11:
                                //Throttle
                                double calcPosition = Utilities.tryParseInt(val1, 16) / 2.55;
                                results.put("throttle", calcPosition + "");
                                break;
                            case 0x42:
                                //Voltage
                                int m = Utilities.tryParseInt(val1, 16);
                                int n = Utilities.tryParseInt(val2, 16);
                                // Module voltage is (256A + B) / 1000; A = 0x31 (49), B = 0x2A
                                // (42) gives 12586 / 1000 = 12.586 V.
                                double calcVoltage=((m*256)+n)/1000.0;
                                results.put("volts", calcVoltage + "");
                                break;
                        }
                    }
                    if (k >= data.length)
                        noMoreData = true;
                }
            }

            // The map is applied even when empty, in which case nothing is written and
            // vehicleHasChange stays false.
            getVehicleInfo(results);
        }catch (Exception ex){
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetPIDData",false);
        }
    }
    /**
     * Decodes a mode 03 reply into DTC codes and stores them as a new snapshot on the shared
     * VehicleInfo.
     */
    private void GetDTCCodes(String baseString) {
        try {
            VehicleInfo vehicleInfo = ECMService.currentVehicleInfo;
            List<DTCCode> dtcList = new ArrayList<DTCCode>();

            // "NO DATA" and "SEARCHING" replies are skipped entirely, so the previous snapshot
            // stays in place.
            if (!baseString.toLowerCase().contains("no data") && !baseString.toLowerCase().contains("searching")) {
                String cleanString = baseString.replace(">", "");
                cleanString = cleanString.replace("0:", "");
                cleanString = cleanString.replace("1:", "");
                cleanString = cleanString.replace("2:", "");
                cleanString = cleanString.replace("3:", "");
                cleanString = cleanString.replaceAll(" +", " ");
                String[] pairsResults=null;

                // The multi-line form has the echo, a space and a three-hex-digit count; the first
                // three characters are removed and a leading three-character token is dropped.
                if (baseString.matches("03 [0-9a-fA-F]{3} (.*)")) {     //Multiple lines
                    String tempBaseString=cleanString.substring(3,cleanString.length()).trim();
                    pairsResults=tempBaseString.split(" ");     //Space delimited
                    if (pairsResults[0].length()==3)
                        pairsResults=tempBaseString.replace(pairsResults[0],"").trim().split(" ");
                }
                else if (baseString.matches("03[0-9a-fA-F]{3} (.*)")){  //One line only
                    // The one-line form has the echo joined to three hex characters, so the first
                    // five characters are removed before splitting.
                    pairsResults=cleanString.substring(5,cleanString.length()).trim().split(" ");
                }
                //03 070 03 35 03 52 03 62 03 75 03 35 03 34 03 38 03 33
                //0312 038253 038300
                if (pairsResults != null && pairsResults.length > 2) {
                    // Codes are read two tokens at a time starting at the third token, so the
                    // first two tokens are never taken as codes.
                    for (int i = 2; i < pairsResults.length; i += 2) {

                        String faultCode = pairsResults[i] + pairsResults[i + 1];

                        //Pairs of only zeroes are skipped
                        if (!faultCode.equals("0000")) {
                            // The first hex digit picks the system letter and first digit, and the
                            // last three digits are copied; tokens "01" and "33" give "0133",
                            // which becomes P0133.
                            String headerCode = GetHeaderCode(faultCode.substring(0, 1).toUpperCase());
                            String dtcCode = faultCode.substring(1, 4);

                            DTCCode dtc = new DTCCode();
                            dtc.faultCode = headerCode + dtcCode;
                            dtc.protocol = enumProtocol.OBDII;
                            dtc.oc = 0;
                            dtcList.add(dtc);
                        }
                    }
                }
                // The snapshot is set only when at least one non-zero code was found, so a reply
                // holding only zero pairs leaves the previous snapshot as it was.
                DTCSnapshot snapshot = new DTCSnapshot();
                if (dtcList.size() > 0) {
                    snapshot.setDtcCodes(dtcList);
                    vehicleInfo.setDtcSnapshot(snapshot);
                }
            }
        }catch (Exception ex){
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetDTCCodes",false);
        }
    }

    /**
     * Maps the first hex digit of a code to its prefix: 0-3 give P0-P3, 4-7 give C0-C3, 8-B give
     * B0-B3 and C-F give U0-U3, i.e. the upper two bits pick the letter and the lower two the
     * digit; unknown input gives P0.
     */
    private String GetHeaderCode(String firstBit){
        String header="P0";
        switch(firstBit){
            case("0"):
                header="P0";
                break;
            case("1"):
                header="P1";
                break;
            case("2"):
                header="P2";
                break;
            case("3"):
                header="P3";
                break;
            case("4"):
                header="C0";
                break;
            case("5"):
                header="C1";
                break;
            case("6"):
                header="C2";
                break;
            case("7"):
                header="C3";
                break;
            case("8"):
                header="B0";
                break;
            case("9"):
                header="B1";
                break;
            case("A"):
                header="B2";
                break;
            case("B"):
                header="B3";
                break;
            case("C"):
                header="U0";
                break;
            case("D"):
                header="U1";
                break;
            case("E"):
                header="U2";
                break;
            case("F"):
                header="U3";
                break;
        }
        return header;
    }

    @Override
    public boolean ProcessorReady(){
        return processorReady;
    }

    /**
     * Query stages in the order they are passed through; only QUERYING_DATA repeats, and only
     * onSocketConnectionChange returns the sequence to SETTING_READING.
     */
    public enum enumQueryingSteps {
        SETTING_READING,
        QUERYING_VIN_NUMBER,
        QUERYING_PROTOCOL,
        QUERYING_DATA
    }
}
