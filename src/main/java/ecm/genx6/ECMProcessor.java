package ecm.genx6;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import ecm.CoreECMProcessor;
import ecm.DTCCode;
import ecm.DTCSnapshot;
import ecm.ECMService;
import ecm.PreferedUUIDs;
import ecm.VehicleInfo;
import ecm.enumECMLogType;
import ecm.enumProtocol;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.MainReceiver;
import general.Registry;

import gps.LocationService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

import utilities.Utilities;
import utilities.enumRequestCode;

public class ECMProcessor extends CoreECMProcessor {
    public static final UUID RX_SERVICE_GENX_UUID = UUID.fromString("569a1101-b87f-490c-92cb-11ba5ea5167c"); //0x1101
    public static final UUID RX_SERVICE_GENX2_UUID = UUID.fromString("569A1103-B87F-490C-92CB-11BA5EA5167C");  // 0x1103
    public static final UUID RX_SERVICE_EVT_GENX_UUID = UUID.fromString("569a1104-b87f-490c-92cb-11ba5ea5167c");  // 0x1104
    public static final UUID RX_CHAR_GENX_UUID = UUID.fromString("569A2001-B87F-490C-92CB-11BA5EA5167C");
    public static final UUID TX_CHAR_HOS_GENERAL_GENX_UUID = UUID.fromString("569a4000-b87f-490c-92cb-11ba5ea5167c");
    public static final UUID TX_CHAR_HOS_ECM_GENX_UUID = UUID.fromString("569A4001-B87F-490C-92CB-11BA5EA5167C");
    public static final UUID TX_CHAR_HOS_GPS_GENX_UUID = UUID.fromString("569A4002-B87F-490C-92CB-11BA5EA5167C"); //Notifications
    public static final UUID TX_CHAR_HOS_VIN_GENX_UUID = UUID.fromString("569A4003-B87F-490C-92CB-11BA5EA5167C");
    public static final UUID TX_CHAR_HOS_UKN_GENX_UUID = UUID.fromString("569A4004-B87F-490C-92CB-11BA5EA5167C"); //Notifications - Not used
    public static final UUID TX_CHAR_GENX_UUID = UUID.fromString("569A2000-B87F-490C-92CB-11BA5EA5167C");
    public static final UUID TX_CHAR_GENX2_UUID = UUID.fromString("569A3000-B87F-490C-92CB-11BA5EA5167C"); //Command
    public static final UUID RX_CHAR_GENX2_UUID = UUID.fromString("569A3001-B87F-490C-92CB-11BA5EA5167C"); //Command Response

    /**
     * Uses RX_CHAR_GENX2_UUID and RX_SERVICE_GENX2_UUID for the command channel
     */
    public ECMProcessor() {
        try {
            this.preferedUUIDs = new PreferedUUIDs();
            this.preferedUUIDs.RX_Service = this.RX_SERVICE_GENX2_UUID;
            this.preferedUUIDs.RX_Characteristic = this.RX_CHAR_GENX2_UUID;
            this.preferedUUIDs.TX_Characteristic = this.TX_CHAR_GENX2_UUID;

            this.preferedUUIDs.Notifications_Indications_UUID_Service.put(TX_CHAR_HOS_GPS_GENX_UUID.toString(), "569A1104-B87F-490C-92CB-11BA5EA5167C");
            this.preferedUUIDs.Notifications_Indications_UUID_Service.put(TX_CHAR_HOS_VIN_GENX_UUID.toString(), "569A1104-B87F-490C-92CB-11BA5EA5167C");
            this.preferedUUIDs.Notifications_Indications_UUID_Service.put(TX_CHAR_HOS_GENERAL_GENX_UUID.toString(), "569A1104-B87F-490C-92CB-11BA5EA5167C");
            this.preferedUUIDs.Notifications_Indications_UUID_Service.put(TX_CHAR_HOS_ECM_GENX_UUID.toString(), "569A1104-B87F-490C-92CB-11BA5EA5167C");
            this.preferedUUIDs.Notifications_Indications_UUID_Service.put(RX_CHAR_GENX2_UUID.toString(), "569A1103-B87F-490C-92CB-11BA5EA5167C");

            this.preferedUUIDs.Notifications_Indications_UUID.put(TX_CHAR_HOS_GPS_GENX_UUID.toString(), 0);
            this.preferedUUIDs.Notifications_Indications_UUID.put(TX_CHAR_HOS_VIN_GENX_UUID.toString(), 0);
            this.preferedUUIDs.Notifications_Indications_UUID.put(TX_CHAR_HOS_GENERAL_GENX_UUID.toString(), 0);
            this.preferedUUIDs.Notifications_Indications_UUID.put(TX_CHAR_HOS_ECM_GENX_UUID.toString(), 0);
            this.preferedUUIDs.Notifications_Indications_UUID.put(RX_CHAR_GENX2_UUID.toString(), 1);
        } catch (Exception e) {
        }
    }

    public static final String BROADCAST_ACTION_GENX_DATA = "tso.ecm.genx";
    private int currentCharact = -1;
    private String[] notificationList = null;
    private boolean checkIgnition = false;

    private PendingIntent pending;
    private boolean vehicleHasChange = false;
    private PreferedUUIDs preferedUUIDs;

    private Long firmwareCompDate = -1L;
    private final int maxTimeCompFirmware = 1000 * 60 * 5;

    private boolean checkBitmap = false;

    //region Callbacks

    /**
     * Sets notification status for given characteristic
     *
     * @param   gatt Bluetooth gatt
     * @param   characteristic Bluetooth gatt characteristic
     * @param   enable Boolean enabled or disabled
     * @param   mode type of notification (Indication or Notification)
     */
    public void setNotificationForCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable, int mode) {
        if (gatt == null || gatt == null)
            return;
        boolean success = true;
        try {
            success = gatt.setCharacteristicNotification(characteristic, enable);
            if (!success) {
                Log.e("genxcn", "Setting proper notification status for characteristic failed!");
            }
            // Client characteristic configuration descriptor
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (descriptor != null) {
                if (mode == 0) {
                    byte[] val = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                    descriptor.setValue(val);
                } else {
                    byte[] val = enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                    descriptor.setValue(val);
                }
                gatt.writeDescriptor(descriptor);
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "setNotificationForCharacteristic", false);
        }
    }

    /**
     * Start notification for given characteristic
     */
    public void startNotificationForCharacteristic(BluetoothGatt gatt) {
        try {

            currentCharact++;
            if (currentCharact < notificationList.length) {
                setNotificationForCharacteristic(gatt,
                        gatt.getService(UUID.fromString(this.preferedUUIDs.Notifications_Indications_UUID_Service.get(notificationList[currentCharact])))
                                .getCharacteristic(UUID.fromString(notificationList[currentCharact])),
                        true, this.preferedUUIDs.Notifications_Indications_UUID.get(notificationList[currentCharact]));
            } else {
                if (ECMService.GetInstance().readerInfo.ReaderType.GetWriteCommandTimerMs() > 0) {
                    ECMService.GetInstance().WriteCommand();
                }
            }

        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "startNotificationForCharacteristic", false);
        }
    }

    /**
     * Called on descriptor writed
     *
     * @param gatt       Gatt
     * @param descriptor Gatt Descriptor
     * @param status     Operation status
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        try {
            startNotificationForCharacteristic(gatt);
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onDescriptorWrite", false);
        }
    }

    /**
     * Called on service discorved of Gatt
     *
     * @param gatt       Gatt
     * @param status     Operation status
     */
    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        try {
            // Initialize the class var in ECMService
            ECMService.GetInstance().preferedUUIDs = this.preferedUUIDs;

            notificationList = new String[this.preferedUUIDs.Notifications_Indications_UUID_Service.size()];

            int i = 0;
            for (String c : this.preferedUUIDs.Notifications_Indications_UUID_Service.keySet()) {
                notificationList[i] = c;
                i++;
            }
            currentCharact = -1;
            startNotificationForCharacteristic(gatt);
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onServicesDiscovered", false);
        }
    }

    /**
     * Called on characteristic change of Gatt
     *
     * @param uuid       Gatt uuid
     * @param value     Characteristic changed value
     */
    @Override
    public void onCharacteristicChanged(String uuid, byte[] value) {
        try {

            if (uuid.equals(this.TX_CHAR_HOS_GENERAL_GENX_UUID.toString())) {
                int isOn = value[0] & 0x80;
                byte[] time = new byte[4];
                System.arraycopy(value, 3, time, 0, 4);
                long result = 0L;
                for (int i = 0; i < 4; i++) {
                    result += ((long) time[i] & 0xff) << 8 * i;
                }
                result = result * 1000;
                isOn = isOn == 128 ? 1 : 0;
                this.checkIgnition = false;
                checkIgnitionAlarm(false);
                Log.i("ECMService", "Event Ignition");

                ECMService.currentVehicleInfo.setIgnitionStatus(isOn, result);
                ECMService.GetInstance().onVehicleInfoChanged();

                ECMService.GetInstance().WriteLog("onCharacteristicChanged - GENX", "Ignition " + (isOn == 1 ? "ON" : "OFF"), enumECMLogType.RAW_DATA);

            } else if (uuid.equals(this.TX_CHAR_HOS_ECM_GENX_UUID.toString())) {
                StringBuilder all = new StringBuilder();
                parseECMEvent(value);
                for (int i = 0; i < value.length; i++) {
                    all.append("data[").append(i).append("] = ").append(value[i]).append(" ** ");
                }
                ECMService.GetInstance().WriteLog("onCharacteristicChanged - ECM", all.toString(), enumECMLogType.RAW_DATA);
            } else if (uuid.equals(this.TX_CHAR_HOS_GPS_GENX_UUID.toString())) {
                StringBuilder all = new StringBuilder();
                parseGPSData(value);
                for (int i = 0; i < value.length; i++) {
                    all.append("data[").append(i).append("] = ").append(value[i]).append(" ** ");
                }
                ECMService.GetInstance().WriteLog("onCharacteristicChanged - GPS", all.toString(), enumECMLogType.RAW_DATA);

            } else if (uuid.equals(this.TX_CHAR_HOS_VIN_GENX_UUID.toString())) {
                String vin = new String(value, Charset.forName("utf-8"));
                ECMService.currentVehicleInfo.setECMVINNumber(vin.replace("\u0000", ""));

                ECMService.GetInstance().WriteLog("onCharacteristicChanged - VIN", vin, enumECMLogType.RAW_DATA);
            } else if (uuid.equals(RX_CHAR_GENX2_UUID.toString())) {
                String strData = new String(value, Charset.forName("utf-8"));

                ECMService s = ECMService.GetInstance();


                ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
                if (s.buffer == null) {
                    s.buffer = new byte[0];
                } else {
                    outputBuffer.write(s.buffer);
                }

                outputBuffer.write(value);
                s.buffer = outputBuffer.toByteArray();
                if (isEndOfStream(value)) {
                    s.readingInProccess = false;
                    s.COMMANDSTATUS = ECMService.enumCommandStatus.CLEANING_STREAM;

                    byte[] sBufferCopy = s.buffer.clone();
                    sendConfigResult(sBufferCopy);
                    s.buffer = null;
                    s.WriteLog("ProcessBuffer HEX   ", Utilities.byteArrayToHexString(sBufferCopy), enumECMLogType.RAW_DATA);
                    s.WriteLog("ProcessBuffer ASCII ", new String(sBufferCopy, "UTF-8"), enumECMLogType.RAW_DATA);
                    ProcessBuffer(sBufferCopy);
                }
                ECMService.GetInstance().WriteLog("onCharacteristicChanged - Command", strData, enumECMLogType.RAW_DATA);
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onCharacteristicChanged", false);
        }
    }

    /**
     * Called on characteristic write
     *
     * @param uuid       Gatt uuid
     * @param value     Characteristic written
     */
    @Override
    public void onCharacteristicWrite(String uuid, byte[] value) {
        try {
            ECMService s = ECMService.GetInstance();
            if (s.COMMANDSTATUS == ECMService.enumCommandStatus.INITIAL_STATUS ||
                    s.COMMANDSTATUS == ECMService.enumCommandStatus.COMMAND_SENT_PARTIALLY) {

                if (s.bufferCommand == null || s.bufferCommand.length == 0) {
                    s.COMMANDSTATUS = ECMService.enumCommandStatus.COMMAND_SENT;
                    s.readingInProccess = true;
                } else {
                    s.COMMANDSTATUS = ECMService.enumCommandStatus.COMMAND_SENT_PARTIALLY;
                    ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
                    int length = s.bufferCommand.length <= 20 ? s.bufferCommand.length : 20;
                    outputBuffer.write(s.bufferCommand, 0, length);
                    byte[] firstChunk = outputBuffer.toByteArray();

                    ByteArrayOutputStream restBuffer = new ByteArrayOutputStream();
                    restBuffer.write(s.bufferCommand, length, s.bufferCommand.length - length);
                    s.bufferCommand = restBuffer.toByteArray();

                    BluetoothGattCharacteristic txCharacteristic = s.bluetoothGatt.getService(s.preferedUUIDs.RX_Service).getCharacteristic(s.preferedUUIDs.TX_Characteristic);
                    txCharacteristic.setValue(firstChunk);

                    BluetoothGatt gatt = s.bluetoothGatt;
                    gatt.writeCharacteristic(txCharacteristic);
                }
            }

        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onCharacteristicWrite", false);
        }
    }

    /**
     * Called on connection state change in Gatt
     *
     * @param gatt       Gatt
     * @param status     Operation status
     * @param newState     New state value
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            checkIgnitionAlarm(true);
        }
    }
    //endregion

    /**
     * Returns command to send
     * <p>
     *
     * @return byte array command
     */
    @Override
    public byte[] GetCommandToSend() {
        String command = "";
        if (DateManagement.UTCDateNowLong() - firmwareCompDate < maxTimeCompFirmware && firmwareCompDate != -1) {
            command = "AT!GXAPP DIAG HOS CAN STATE\r";
        } else {
            firmwareCompDate = DateManagement.UTCDateNowLong();
            checkBitmap = true;
            command = "AT!GXAPP DIAG HOS CAN STATE HARDWARE\r";
        }
        return command.getBytes();
    }

    /**
     * Returns prefered UUID's
     * <p>
     *
     * @return PreferedUUID's
     */
    @Override
    public PreferedUUIDs GetPreferedUUIDs() {
        return this.preferedUUIDs;
    }

    /**
     * Create Alarm for check ignition
     * <p>
     *
     * @param applyAlarm boolean flag for apply alarm
     */
    private void checkIgnitionAlarm(boolean applyAlarm) {
        try {
            Registry r = Registry.GetInstance();
            AlarmManager alarmMgr = (AlarmManager) r.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = null;

            if (applyAlarm) {
                alarmIntent = new Intent(r, MainReceiver.class);
                alarmIntent.putExtra("Type", "ECM_CHECK_IGNITION");

                if (pending != null) {
                    alarmMgr.cancel(pending);
                    pending = null;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pending = PendingIntent.getBroadcast(r,
                            enumRequestCode.ECM_CHECK_IGNITION.getValue(),
                            alarmIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pending = PendingIntent.getBroadcast(r,
                            enumRequestCode.ECM_CHECK_IGNITION.getValue(),
                            alarmIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }

                alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15000, pending);
            } else {
                if (pending != null) {
                    alarmMgr.cancel(pending);
                }
                pending = null;
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "parseResultIgnition", false);
        }

    }

    /**
     * Set checkIgnition in true
     * <p>
     *
     * @return void
     */
    @Override
    public void setIgnitionCheck() {
        this.checkIgnition = true;
    }

    /**
     * reset firmware check date
     * <p>
     *
     * @param typeUpdate not used
     * @return void
     */
    @Override
    public void resetProperties(int typeUpdate) {
        try {
            firmwareCompDate = -1L;
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "resetProperties", false);
        }
    }

    /**
     * Process Gatt response data
     * <p>
     *
     * @param data data from Gatt response
     * @return boolean value
     */
    @Override
    public boolean ProcessBuffer(byte[] data) {
        try {
            HashMap<String, String> result = null;
            try {
                result = parseResult(new String(data));
                VehicleInfo vi = getVehicleInfo(result);
                ECMService.currentVehicleInfo = vi;

                return true;
            } catch (Exception e) {
                ExceptionManager.Publish(e, this.getClass().getSimpleName(), "ProcessBuffer", false);
                return false;
            }

        } finally {
            if (vehicleHasChange) ECMService.GetInstance().onVehicleInfoChanged();
            vehicleHasChange = false;
        }
    }

    /**
     * Sends configuration result
     * <p>
     *
     * @param data Gatt response data
     * @return void
     */
    public void sendConfigResult(byte[] data) {
        String res = new String(data);
        Intent i = new Intent(BROADCAST_ACTION_GENX_DATA);
        Bundle b = new Bundle();
        b.putString("data", res);
        if (res.contains("513=")) {
            b.putInt("type", 1);
        }
        i.putExtras(b);
        ECMService.GetInstance().sendBroadcast(i);
    }

    /**
     * parse ecm event from data and add to vehicle info
     * <p>
     *
     * @param data Gatt response data
     * @return void
     */
    private void parseECMEvent(byte[] data) {
        try {
            VehicleInfo vi = ECMService.currentVehicleInfo;

            byte[] speedBytes = new byte[1];
            System.arraycopy(data, 0, speedBytes, 0, 1);
            long resultSpeed = 0L;
            for (int i = 0; i < 1; i++) {
                resultSpeed += ((long) speedBytes[i] & 0xff) << 8 * i;
            }
            vi.setSpeed(Utilities.convertMetersToMiles(resultSpeed * 1000));

            byte[] odometerBytes = new byte[4];
            System.arraycopy(data, 1, odometerBytes, 0, 4);

            long value = 0L;
            for (int i = 0; i < 4; i++) {
                value += ((long) odometerBytes[i] & 0xff) << 8 * i;
            }
            vi.setOdometer(Utilities.convertMetersToMiles(value * 10));

            byte[] derivedOdometerBytes = new byte[4];
            System.arraycopy(data, 5, derivedOdometerBytes, 0, 4);

            value = 0L;
            for (int i = 0; i < 4; i++) {
                value += ((long) derivedOdometerBytes[i] & 0xff) << 8 * i;
            }
            vi.setDerivedOdometer(Utilities.convertMetersToMiles(value * 10));

            byte[] busStatusBytes = new byte[1];
            System.arraycopy(data, 9, busStatusBytes, 0, 1);

            value = 0L;
            for (int i = 0; i < 1; i++) {
                value += ((long) busStatusBytes[i] & 0xff) << 8 * i;
            }

            vi.setBusStatus(value == 0 ? VehicleInfo.enumBusStatus.CONNECTED : VehicleInfo.enumBusStatus.DISCONNECTED);

            byte[] rpmBytes = new byte[2];
            System.arraycopy(data, 10, rpmBytes, 0, 2);

            value = 0L;
            for (int i = 0; i < 2; i++) {
                value += ((long) rpmBytes[i] & 0xff) << 8 * i;
            }
            vi.setRpm(value);

            // engine hours
            byte[] engineHoursBytes = new byte[4];
            System.arraycopy(data, 12, engineHoursBytes, 0, 4);

            value = 0L;
            for (int i = 0; i < 4; i++) {
                value += ((long) engineHoursBytes[i] & 0xff) << 8 * i;
            }
            vi.setEngineHours(Utilities.convertMinutesToHour(value));

            if (LocationService.GetInstance().odometerGPS >= 0) vehicleHasChange = true;
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "parseECMEvent", false);
        } finally {
            ECMService.GetInstance().onVehicleInfoChanged();
        }
    }

    /**
     * parse GPS event from data and add to vehicle info
     * <p>
     *
     * @param data Gatt response data
     * @return void
     */
    public void parseGPSData(byte[] data) {
        VehicleInfo vi = ECMService.currentVehicleInfo;
        try {
            byte[] latitudeBytes = new byte[4];
            System.arraycopy(data, 0, latitudeBytes, 0, 4);
            long result = 0L;
            for (int i = 0; i < 4; i++) {
                result += (long) ((latitudeBytes[i] & 0xff) << 8 * i);
            }
            vi.setLatitudePosition(Utilities.convertMilliarcSecondsToDegrees(result));

            byte[] longitudeBytes = new byte[4];
            System.arraycopy(data, 4, longitudeBytes, 0, 4);

            long value = 0L;
            for (int i = 0; i < 4; i++) {
                value += (long) ((longitudeBytes[i] & 0xff) << 8 * i);
            }
            vi.setLongitudePosition(Utilities.convertMilliarcSecondsToDegrees(value));

            byte[] altitudeBytes = new byte[1];
            System.arraycopy(data, 8, altitudeBytes, 0, 1);

            value = 0L;
            for (int i = 0; i < 1; i++) {
                value += (long) ((altitudeBytes[i] & 0xff) << 8 * i);
            }
            vi.setAltitude(value * 25);

            byte[] gpsSpeedBytes = new byte[1];
            System.arraycopy(data, 9, gpsSpeedBytes, 0, 1);

            value = 0L;
            for (int i = 0; i < 1; i++) {
                value += (long) ((gpsSpeedBytes[i] & 0xff) << 8 * i);
            }
            vi.setGpsSpeed(Utilities.convertMetersToMiles(value * 1000));

            byte[] headingBytes = new byte[1];
            System.arraycopy(data, 10, headingBytes, 0, 1);

            value = 0L;
            for (int i = 0; i < 1; i++) {
                value += (long) ((headingBytes[i] & 0xff) << 8 * i);
            }
            vi.setGpsHeading(value / (float) 2.0);

            // time of fix
            byte[] timeOfFixBytes = new byte[4];
            System.arraycopy(data, 12, timeOfFixBytes, 0, 4);

            value = 0L;
            for (int i = 0; i < 4; i++) {
                value += (long) ((timeOfFixBytes[i] & 0xff) << 8 * i);
            }
            vi.setGpsTimeOfFix(value * 1000);

            byte[] gpsOdometerBytes = new byte[4];
            System.arraycopy(data, 16, gpsOdometerBytes, 0, 4);

            value = 0L;
            for (int i = 0; i < 4; i++) {
                value += (long) ((gpsOdometerBytes[i] & 0xff) << 8 * i);
            }
            vi.setGpsOdometer(Utilities.convertMetersToMiles(value * 10));
        }
        catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "parseGPSData", false);
        }
        finally {
            ECMService.GetInstance().onVehicleInfoChanged();
        }
    }

    /**
     * parse buffer in hash map
     * <p>
     *
     * @param strBuffer string found data
     * @return HashMap
     */
    private HashMap<String, String> parseResult(String strBuffer) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        try {
            int index = strBuffer.toLowerCase().indexOf("fw:");
            if (index > 0) {
                int i = strBuffer.toLowerCase().indexOf("\n", index);
                hashMap.put("firmware", strBuffer.toLowerCase().substring(index, i).replace("fw:", ""));
            }
        } catch (Exception ex) {
        }
        try {
            Matcher m = Pattern.compile("\\d{2}\\/\\d{2}\\/\\d{4} \\d{2}:\\d{2}:\\d{2}").matcher(strBuffer);
            String date = "";
            if (m.find()) {
                date = m.group(0);
            }
            m = Pattern.compile("Ign\\(\\d\\):\\w* for ").matcher(strBuffer);
            String ign = "";
            if (m.find()) {
                ign = m.group(0);
            }
            String parsedBuffer = strBuffer.replace("\r", " ")
                    .replace("\n", " ")
                    .replaceAll("Ign\\(\\d\\):\\w* for ", ign.replace("for ", "for_"))
                    .replaceAll("\\d{2}\\/\\d{2}\\/\\d{4} \\d{2}:\\d{2}:\\d{2}", date.replace(" ", "_").replace(":", "-"))
                    .replaceAll("ECM STATUS", "ECM_STATUS")
                    .replaceAll("GNXEVENT: +", "GNXEVENT:")
                    .replace("J1708 ENABLED(INTERFACE UP)", "J1708_ENABLED(INTERFACE_UP)")
                    .replace("J1708 ENABLED(NO DATA)", "J1708_ENABLED(NO_DATA)")
                    .replaceAll(" +", "@");

            final String data[] = parsedBuffer.split("@");

            for (int i = 0; i < data.length; i++) {
                if (data[i].contains("Ign") &&
                        data[i].contains(":")) {
                    hashMap.put("ignition", (!data[i].split(":")[1].toLowerCase().contains("on") ? "0" : "1")); // ignition on/off
                } else if (data[i].matches("^\\d{5}mV$")) {
                    hashMap.put("supply", data[i].replace("mV", "")); // supply voltage in mV
                } else if (data[i].toLowerCase().contains("odometer:")) {
                    hashMap.put("odogps", data[i].split(":")[1].replace("km", ""));
                } else if (data[i].toLowerCase().contains("speed:")) {
                    hashMap.put("speed", data[i].split(":")[1]);
                } else if (data[i].contains("ODO:")) {
                    hashMap.put("odometer", data[i].split(":")[1]);
                } else if (data[i].toLowerCase().contains("derived:")) {
                    hashMap.put("ododerived", data[i].split(":")[1]);
                } else if (data[i].toLowerCase().contains("engine:")) {
                    hashMap.put("engine", data[i].split(":")[1]);
                } else if (data[i].toLowerCase().contains("denghours:")) {
                    String auxData = data[i].split(":")[1];
                    hashMap.put("denghours", auxData.substring(0, auxData.indexOf("/")));
                } else if (data[i].toLowerCase().contains("enghours:")) {
                    String auxData = data[i].split(":")[1];
                    hashMap.put("enghours", auxData.substring(0, auxData.indexOf("/")));
                } else if (data[i].toLowerCase().matches("^ecm_status:\\d$")) {
                    hashMap.put("ecmstatus", data[i].split(":")[1]);
                } else if (data[i].toLowerCase().contains("mil:")) {
                    hashMap.put("mil", data[i].split(":")[1]);
                } else if (data[i].toLowerCase().contains("rpm:")) {
                    String valueToSet = data[i].split(":")[1];
                    if (valueToSet.contains("(")) {
                        valueToSet = valueToSet.substring(0, valueToSet.indexOf("("));
                        hashMap.put("rpm", valueToSet);
                    } else if (valueToSet.contains("/")) {
                        valueToSet = valueToSet.substring(0, valueToSet.indexOf("/"));
                        hashMap.put("rpm", valueToSet);
                    }
                } else if (data[i].toLowerCase().matches("^vin:\\w+$")) {
                    hashMap.put("vin", data[i].split(":")[1]);
                } else if (data[i].toLowerCase().contains("fc:")) {
                    hashMap.put("fc", data[i].split(":")[1]);
                } else if (data[i].toLowerCase().matches("^ct:\\d+$") &&
                        data[i].contains(":")) {
                    hashMap.put("coolant", data[i].split(":")[1]);
                } else if (data[i].toLowerCase().contains("map:")) {
                    String valueToSet = data[i].split(":")[1];
                    valueToSet = valueToSet.substring(0, valueToSet.indexOf("("));
                    hashMap.put("map", valueToSet);
                } else if (data[i].toLowerCase().contains("iat:")) {
                    hashMap.put("iat", data[i].split(":")[1]);
                } else if (data[i].toLowerCase().contains("fl:")) {
                    String valueToSet = data[i].split(":")[1];
                    if (valueToSet.contains("/")) {
                        valueToSet = valueToSet.substring(0, valueToSet.indexOf("/"));
                        double v = Utilities.tryParseDouble(valueToSet);
                        if (v >= 0) {
                            hashMap.put("flevel", valueToSet);
                        }
                    } else {
                        hashMap.put("flevel", valueToSet);
                    }
                } else if (data[i].toLowerCase().contains("gnxevent:")) {
                    String valueToSet = data[i].split(":")[1];
                    hashMap.put("event" + valueToSet, valueToSet);
                } else if (data[i].toLowerCase().contains("doteld:")) {
                    String[] split = data[i].split(":")[1].split(",");
                    String sKeys[] = new String[]{"dotodo", "dotdevodo", "dottothour", "dotdevtothour"};
                    for (int j = 0; j < 4; j++) {
                        try {
                            if (hashMap.containsKey(sKeys[j])) hashMap.remove(sKeys[j]);
                            hashMap.put(sKeys[j], split[j + 6]);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                } else if (data[i].toLowerCase().matches("^obd\\([\\w/]*\\)$".toLowerCase())) {
                    hashMap.put("interface", "0"); // OBD
                    try {
                        hashMap.put("pidBitmap", data[i + 1]);
                    } catch (Exception e2) {
                    }
                } else if (data[i].toLowerCase().matches("^j1708_\\w*\\(interface_up\\)$")) {
                    hashMap.put("interface", "1"); // J1708
                } else if (data[i].toLowerCase().matches("^j1708_\\w*\\(no_data\\)$")) {
                    hashMap.put("interface", "2"); // J1939
                } else if (data[i].toLowerCase().matches("^\\w*-\\w*-\\w*$")) {
                    hashMap.put("pidcode", data[i]);
                } else if (data[i].toLowerCase().contains("time:")) {
                    hashMap.put("time", data[i].split(":")[1]);
                } else if (data[i].toLowerCase().contains("for_")) {
                    String runTime = data[i].split("_")[1];
                    if (runTime.contains(",")) {
                        int n = runTime.indexOf(',');
                        runTime = runTime.substring(0, n);
                    }
                    hashMap.put("runtime", runTime);
                } else if (data[i].toLowerCase().contains("sn:")) {
                    hashMap.put("serial", data[i].split(":")[1]);
                }
            }


            // Set DTC
            strBuffer = strBuffer.replace("\r", "&").replace("\n", "&");

            strBuffer = strBuffer.replaceAll("&+", "@");
            final String dataDTC[] = strBuffer.split("@");
            int saveDTCIntoHashMap = 0;

            for (int i = 0; i < dataDTC.length; i++) {
                if (dataDTC[i].toLowerCase().contains("j1939dtc"))
                    saveDTCIntoHashMap = 1;
                else if (dataDTC[i].toLowerCase().contains("j1708dtc"))
                    saveDTCIntoHashMap = 2;
                else {
                    if (dataDTC[i].toLowerCase().contains("obddtc:"))
                        saveDTCIntoHashMap = 3;

                    if (saveDTCIntoHashMap == 1) {
                        if (dataDTC[i].trim().matches("\\d{1,3} \\d{1,3} \\d{1,3} \\d{1,3} \\d{1,3} \\d{1,3}")) {
                            if (hashMap.containsKey("dtc1")) {
                                String temp = hashMap.get("dtc1") + "";
                                temp += "&" + dataDTC[i];
                                hashMap.put("dtc1", temp);
                            } else {
                                hashMap.put("dtc1", dataDTC[i]);
                            }
                            hashMap.put("dtcprot", "1");
                        } else if (dataDTC[i].trim().matches("[0-9a-fA-F]{12}")) {
                            String strDTC = dataDTC[i];
                            StringBuilder output = new StringBuilder();
                            for (int j = 0; j < 12; j += 2) {
                                int ch = Integer.decode("0x" + (String.valueOf(strDTC.charAt(j)) + strDTC.charAt(j + 1)));
                                output.append(ch).append(" ");
                            }
                            output.delete(output.length() - 1, output.length());
                            if (hashMap.containsKey("dtc1")) {
                                String temp = hashMap.get("dtc1") + "";
                                temp += ("&" + output.toString());
                                hashMap.put("dtc1", temp);
                            } else {
                                hashMap.put("dtc1", output.toString());
                            }
                            hashMap.put("dtcprot", "1");
                        } else {
                            saveDTCIntoHashMap = 0;
                        }
                    } else if (saveDTCIntoHashMap == 2) {
                        if (dataDTC[i].trim().matches("(\\d{1,3} )+\\d{1,3}")) {
                            if (hashMap.containsKey("dtc2")) {
                                String temp = hashMap.get("dtc2") + "";
                                temp += ("&" + dataDTC[i]);
                                hashMap.put("dtc2", temp);
                            } else {
                                hashMap.put("dtc2", dataDTC[i]);
                            }
                            hashMap.put("dtcprot", "2");
                        } else if (dataDTC[i].trim().matches("[0-9a-fA-F]*")) {
                            String strDTC = dataDTC[i];
                            StringBuilder output = new StringBuilder();
                            for (int j = 0; j < strDTC.length(); j += 2) {
                                int ch = Integer.decode("0x" + (String.valueOf(strDTC.charAt(j)) + strDTC.charAt(j + 1)));
                                output.append(ch).append(" ");
                            }
                            output.delete(output.length() - 1, output.length());
                            if (hashMap.containsKey("dtc2")) {
                                String temp = hashMap.get("dtc2") + "";
                                temp += ("&" + output.toString());
                                hashMap.put("dtc2", temp);
                            } else {
                                hashMap.put("dtc2", output.toString());
                            }
                            hashMap.put("dtcprot", "2");
                        } else {
                            saveDTCIntoHashMap = 0;
                        }
                    } else if (saveDTCIntoHashMap == 3) {
                        String dataObdDtc[] = dataDTC[i].toLowerCase().replace("obddtc:", "").replace("obdpdtc:", "").split(",");

                        Set<String> set = new HashSet<String>();

                        for (int j = 0; j < dataObdDtc.length; j++) {
                            if (dataObdDtc[j].matches("[pucb]\\d{4}")) {
                                set.add(dataObdDtc[j]);
                            }
                        }
                        hashMap.put("dtc3", set.toString().trim().replace("[", "").replace("]", "").replace(",", "&"));
                        hashMap.put("dtcprot", "3");
                        saveDTCIntoHashMap = 0;
                    }
                }
            }


        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "parseResult", false);
        }
        return hashMap;
    }

    /**
     * Get vehicle info from data map
     * <p>
     *
     * @param map Data map
     * @return VehicleInfo
     */
    private VehicleInfo getVehicleInfo(HashMap<String, String> map) {
        VehicleInfo vi = ECMService.currentVehicleInfo;
        try {

            if (map.containsKey("fc")) { // Total Fuel
                this.vehicleHasChange = true;
                double v = Utilities.convertLitersToGallons(Utilities.tryParseDouble(map.get("fc")) / 100000);
                if (v >= 0) vi.setTotalFuel(v);
            }
            if (map.containsKey("mil")) {
                this.vehicleHasChange = true;
                vi.setMIL(map.get("mil"));
            }


            if (map.containsKey("ignition")) {
                if (this.checkIgnition) { // CHANGE IGNITION
                    Log.i("ECMService", "Command Ignition");
                    this.checkIgnition = false;
                    this.vehicleHasChange = true;
                    int ignition = Utilities.tryParseInt(map.get("ignition"));
                    long result = 0;
                    if (map.containsKey("time")) {
                        try {
                            String strDate = map.get("time").replace("_", " ").replace("-", ":");
                            Date date = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(strDate);

                            if (map.containsKey("runtime")) {
                                String runTime[] = map.get("runtime").split(":");

                                Calendar c = Calendar.getInstance();

                                c.setTime(date);
                                c.add(Calendar.MILLISECOND, c.getTimeZone().getOffset(date.getTime()));

                                c.add(Calendar.HOUR, -Utilities.tryParseInt(runTime[0]));
                                c.add(Calendar.MINUTE, -Utilities.tryParseInt(runTime[1]));
                                c.add(Calendar.SECOND, -Utilities.tryParseInt(runTime[2]));

                                result = c.getTimeInMillis();
                            } else {
                                result = date.getTime();
                            }
                        } catch (Exception ex) {
                            result = DateManagement.UTCDateNowLong();
                        }
                    }
                    if (ignition >= 0) vi.setIgnitionStatus(ignition, result);
                }
            }

            if (map.containsKey("supply")) { // Battery
                this.vehicleHasChange = true;
                double v = Utilities.tryParseDouble(map.get("supply")) / 1000;
                if (v >= 0) vi.setBatteryVolts(v);
            }
            if (map.containsKey("coolant")) { // Engine Coolant Temp
                this.vehicleHasChange = true;
                double v = Utilities.convertCelsiusToFahrenheit(Utilities.tryParseDouble(map.get("coolant")));
                vi.setEngineCoolantTemp(v);
            }
            if (map.containsKey("iat")) { // Intake Air Temp
                this.vehicleHasChange = true;
                double v = Utilities.convertCelsiusToFahrenheit(Utilities.tryParseDouble(map.get("iat")));
                vi.setIntakeAirTemp(v);
            }
            if (map.containsKey("map")) { // Intake MAP
                this.vehicleHasChange = true;
                double v = Utilities.tryParseDouble(map.get("map"));
                vi.setIntakeMAP(v);

            }
            if (map.containsKey("flevel")) { // Fuel Level
                this.vehicleHasChange = true;
                double v = Utilities.tryParseDouble(map.get("flevel"));
                if (v >= 0) vi.setFuelLevel(v);

            }
            if (map.containsKey("firmware")) {
                String fw = map.get("firmware").replace("\n", "").replace("\r", "");
                vi.setFirmwareVersion(fw);
                ECMService.GetInstance().setFirmwareData(fw);
            }
            if (map.containsKey("serial")) {
                String serial = map.get("serial").replace("\n", "").replace("\r", "");
                vi.setSerial(serial);
                ECMService.GetInstance().setSerialData(serial);
            }
            if (map.containsKey("pidBitmap")) {
                String bitmap = map.get("pidBitmap");
                if (bitmap != null && !bitmap.equals("")) {
                    vi.setPidBitmap(bitmap.replace("\n", "").replace("\r", ""));
                    if (checkBitmap) {
                        checkBitmap = false;
                        updatePIDBitmap(bitmap);
                    }
                }
            }
            if (map.containsKey("interface")) {
                final String interf = map.get("interface");

                switch (interf) {
                    case "0":
                        vi.setDiagnosisProtocol("OBD");
                        break;
                    case "1":
                        vi.setDiagnosisProtocol("J1708");
                        break;
                    case "2":
                        vi.setDiagnosisProtocol("J1939");
                        break;
                }
            }

            if (map.containsKey("pidcode")) {
                vi.setPidCode(map.get("pidcode"));
            }

            List<DTCCode> dtcCodes = new ArrayList<DTCCode>();

            if (map.containsKey("dtc1")) {
                String[] data = map.get("dtc1").split("&");

                for (int i = 0; i < data.length; i++) {
                    String[] info = data[i].split(" ");

                    int byte1J1939 = Utilities.tryParseInt(info[2]);
                    int byte2J1939 = Utilities.tryParseInt(info[3]);
                    int byte3J1939spn = (Utilities.tryParseInt(info[4]) & 0xE0);
                    int byte3J1939fmi = Utilities.tryParseInt(info[4]) & 0x1F;
                    int byte4J1939cm = (Utilities.tryParseInt(info[5]) & 0x80);
                    int byte4J1939oc = Utilities.tryParseInt(info[5]) & 0x7F;

                    DTCCode dtcCodeJ1939 = new DTCCode();
                    dtcCodeJ1939.spn = (byte3J1939spn << 11) + (byte2J1939 << 8) + byte1J1939;
                    dtcCodeJ1939.fmi = byte3J1939fmi;
                    dtcCodeJ1939.cm = byte4J1939cm;
                    dtcCodeJ1939.oc = byte4J1939oc;
                    dtcCodeJ1939.protocol = enumProtocol.J1939;

                    dtcCodes.add(dtcCodeJ1939);
                }
            }

            if (map.containsKey("dtc2")) {
                String[] data = map.get("dtc2").split("&");

                for (int i = 0; i < data.length; i++) {
                    String[] info = data[i].split(" ");

                    int MID = Utilities.tryParseInt(info[0]);
                    int PID = Utilities.tryParseInt(info[1]);

                    String PIDData = "";
                    for (int j = 2; j < info.length; j++) {
                        PIDData += info[j] + " ";
                    }

                    DTCCode dtcCodeJ1708 = new DTCCode();
                    dtcCodeJ1708.mid = MID;
                    dtcCodeJ1708.pid = PID;
                    dtcCodeJ1708.pidData = PIDData;
                    dtcCodeJ1708.oc = 0;
                    dtcCodeJ1708.protocol = enumProtocol.J1708;

                    dtcCodes.add(dtcCodeJ1708);
                }
            }

            if (map.containsKey("dtc3")) {
                String[] data = map.get("dtc3").split("&");

                for (int i = 0; i < data.length; i++) {
                    String info = data[i];

                    DTCCode dtcCodeOBD = new DTCCode();
                    dtcCodeOBD.faultCode = info;
                    dtcCodeOBD.protocol = enumProtocol.OBDII;
                    dtcCodeOBD.oc = 0;

                    dtcCodes.add(dtcCodeOBD);
                }
            }

            DTCSnapshot dtcSnapshot = new DTCSnapshot();
            dtcSnapshot.setDtcCodes(dtcCodes);
            vi.setDtcSnapshot(dtcSnapshot);
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "setVehicleInfo", false);
        }
        return vi;
    }

    /**
     * Checks if the received data ends the stream
     * <p>
     *
     * @param data received data
     * @return boolean
     */
    private boolean isEndOfStream(byte[] data) {
        boolean endOfStream = false;
        try {
            byte[] endOfStreamByte = new byte[4];
            System.arraycopy(data, data.length - 2, endOfStreamByte, 0, 2);

            int val = 0;
            for (int i = 0; i < 4; i++) {
                val += endOfStreamByte[i];
            }

            if (val == 0) {
                endOfStream = true;
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "isEndOfStream", false);
        }
        return endOfStream;
    }

    /**
     * Update PID Bitmap
     * <p>
     *
     * @param pid String PID
     * @return void
     */
    private void updatePIDBitmap(String pid) {
        daSettings daS = new daSettings();
        try {
            JSONObject deviceSelected = Registry.GetInstance().GetOBDSelectedDevice();
            beSetting settingDevices = daS.GetDeviceSetting("OBD_DEVICES");
            if (deviceSelected != null &&
                    !pid.equals("") && (!deviceSelected.has("DevicePID") || !deviceSelected.getString("DevicePID").equals(pid))) {
                JSONArray jsonDevices = new JSONArray(settingDevices.Value);
                for (int i = 0; i < jsonDevices.length(); i++) if (jsonDevices.getJSONObject(i).getString("DeviceID").equals(deviceSelected.getString("DeviceID"))) {
                    jsonDevices.getJSONObject(i).put("DevicePID", pid);
                    break;
                }
                settingDevices.Value = jsonDevices.toString();
                daS.SaveDeviceSetting(settingDevices);
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "setSerialData", false);

        }
    }

    @Override
    public void onVehicleChanged() {

    }
}
