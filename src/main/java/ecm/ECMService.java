package ecm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import binaries.beBinary;
import binaries.daBinaries;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.MainReceiver;
import general.Registry;
import general.beMobileAction;
import general.daMobileActions;

import gps.LocationService;
import gps.beAddress;
import gps.enumGPSEvent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import log.LogPublisher;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

import synchronization.SyncAgent;

import tracking.solutions.framework.R;

import tts.SpeakerServices;

import utilities.Utilities;
import utilities.enumRequestCode;

public class ECMService extends Service {

    public static final String BROADCAST_ACTION_VEHICLEDATA    = "tso.ecm.vehicledata";
    public static final String BROADCAST_ACTION_CONNECTIVITY   = "tso.ecm.connectivityevent";
    public static final String BROADCAST_ACTION_INGNITION      = "tso.ecm.ignition";
    public static final String ECM_READER_STATUS_CHANGE         = "ecm.ECM_READER_STATUS_CHANGE";
    public final UUID NOTIFY_UUID                              = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final UUID INDICATION_UUID                          = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    public final UUID BLUETOOTH_UUID_SOCKET                    = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public OutputStream             outputs;
    public InputStream              inputs;
    public ECMReaderInfo            readerInfo;
    public enumServiceStatus        SERVICESTATUS                    = enumServiceStatus.STOPPED;
    public BluetoothGatt            bluetoothGatt;
    public BluetoothSocket          bluetoothSocket                  = null;
    public byte[]                   buffer                           = null;   //Datoss recibidos
    public enumCommandStatus        COMMANDSTATUS                    = enumCommandStatus.INITIAL_STATUS;
    public boolean                  readingInProccess                = true;
    public PreferedUUIDs            preferedUUIDs                    = null; //Solo para BT
    public Handler                  socketHandler                    = new Handler();
    public int                      reconnectionAttempts             = 0;
    public boolean                  isWifiSocketConnected            = false;
    public static VehicleInfo       currentVehicleInfo               = new VehicleInfo();
    public ECMMotionSettings        motionSettings                   = new ECMMotionSettings();
    public ECMMalfunctionDiagnosticsUtil ecmMalfunctionDiagnosisUtil = new ECMMalfunctionDiagnosticsUtil();
    public String                   lastECMIDConnected               = "";
    public enumWIFIDirectStatus     wifiDirectStatus;
    private Intent                  broadcastIntentVehicleData;       //BroadcastMessage
    private Intent                  broadcastIntentConnectivity;      //Broadcast Message
    private Intent                  broadcastIntentIgnition;          //Broadcast Message
    private BluetoothGattCallback   btGattCallback;
    private volatile Thread         stopThread;                       //The last StopService's work, which a following StartService waits for
    private WifiP2pManager.Channel  p2pChannel;
    private WifiP2pManager          p2pManager;
    private WifiP2pManager.ActionListener wifiP2pConnectListener;
    private WifiP2pManager.ActionListener wifiP2pDisconnectListener;
    private PendingIntent           pi_ConnectionTimeOut, pi_WriteCommand, pi_Reconnect, pi_logTimer;
    public byte[]                   bufferCommand   = null;
    private static ECMService       ecmAgent;
    public static final String      filterOdometerMalfunction = "malfunctiondiagnostic.odometer.checkcompliance";
    public static double            odometerMalfunctionValue = 5;
    private static boolean ENABLED_LOGS = false;
    public static ECMService GetInstance() { return ecmAgent; }
    private boolean                 ecmConnectionActive              = false;
    private boolean isLastConnectionStatusOn    = true;


    /** TIME VARIABLES **/
    private int c_ConnectionTimeoutMS = 60000;
    private int c_minimunQueryDTCTime = 3600000; // 1 hour in milliseconds
    private long lastDTCReading = 0;
    private int stopEcmMotionCount = 4;
    private int currentStopEcmMotionCount = 0;
    private boolean ecmMotionStopEnable = false;

    public ECMService() {
        try {
            PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ECMService");
        }
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            ecmAgent = this;
            broadcastIntentConnectivity  = new Intent(BROADCAST_ACTION_CONNECTIVITY);
            broadcastIntentVehicleData   = new Intent(BROADCAST_ACTION_VEHICLEDATA);
            broadcastIntentIgnition      = new Intent(BROADCAST_ACTION_INGNITION);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreate");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            try{
                IntentFilter statusFilter = new IntentFilter();
                statusFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                statusFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                statusFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                statusFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
                statusFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
                registerReceiver(receiver_BT_WIFI_Status, statusFilter);
            }catch (Exception ex){
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onStartCommand.receiver_BT_WIFI_Status");
            }

            StartService();

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onStartCommand");
        }

        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        try {
            StopService();

            if (receiver_BT_WIFI_Status != null) {
                unregisterReceiver(receiver_BT_WIFI_Status);
            }
            EnableLogs(false);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onDestroy");
        } finally {
            super.onDestroy();
        }

    }

    public void StartService() {
        try {
            new Thread() {
                @Override
                public void run()
                {
                    try {
                        // A StopService just before (a link drop) finishes first, so it cannot close this start's connection
                        if (stopThread != null) stopThread.join();
                        JSONObject mobileSetting = Registry.GetInstance().GetOBDSelectedDevice();
                        reconnectionAttempts = 0;

                        if (mobileSetting == null || !mobileSetting.has("DeviceTypeID")) {
                            readerInfo = new ECMReaderInfo();
                        } else{
                            readerInfo = new ECMReaderInfo(mobileSetting);
                            if(readerInfo != null){
                                readerInfo.ECMProcessor.resetProperties(0);
                                try {
                                    switch (readerInfo.ReaderType.GetConnectionType()) {
                                        case BLUETOOTH_LE:
                                        case BLUETOOTH_SOCKETS:
                                            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                            if(!bluetoothAdapter.isEnabled()){
                                                bluetoothAdapter.enable();
                                            }
                                            break;
                                        case WIFI:
                                        case WIFI_DIRECT:
                                            WifiManager wifiManager = (WifiManager) Registry.GetInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                            wifiManager.setWifiEnabled(true);
                                            break;
                                    }
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }

                            }

                            if(checkCommunicationServices(readerInfo.ReaderType)) {
                                SERVICESTATUS = enumServiceStatus.STARTED;
                                ConnectToDevice();
                            }
                        }
                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "StartService.Thread");
                    }
                }
            }.start();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "StartService");
        }
    }

    private boolean checkCommunicationServices(enumReaderType readerType){
        boolean result = false;
        try {
            switch (readerType.GetConnectionType()) {
                case BLUETOOTH_LE:
                case BLUETOOTH_SOCKETS:
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if(bluetoothAdapter != null) {
                        if (bluetoothAdapter.isEnabled()) {
                            result = true;
                        } else {
                            result = bluetoothAdapter.enable();
                        }
                    }
                    break;
                case WIFI:
                case WIFI_DIRECT:
                    WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if(wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED || wifi.getWifiState() == WifiManager.WIFI_STATE_UNKNOWN){
                        result = wifi.setWifiEnabled(true);
                    }else if(wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
                        result = true;
                    }
                    break;
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "checkCommunicationServices", false);
        }

        return result;
    }

    public void StopService() {
        try {
            SERVICESTATUS = enumServiceStatus.STOPPED;
            final ECMReaderInfo readerInfo = this.readerInfo; // the reader being stopped, not one a following StartService sets

            stopThread = new Thread() {
                @Override
                public void run()
                {
                    try {
                        StopTimer_Reconnect();
                        StopTimer_ConnectionTimeOut();
                        StopTimer_WriteCommands();
                        onConnectionStatusChanged(false,true);

                        // Pendientes, Dis. Perifericos
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                switch (readerInfo.ReaderType.GetConnectionType()) {
                                    case BLUETOOTH_LE:
                                        if (bluetoothGatt != null) {
                                            bluetoothGatt.disconnect();
                                            bluetoothGatt.close();
                                        }
                                        break;
                                    case WIFI:
                                        isWifiSocketConnected = false;
                                        break;
                                    case BLUETOOTH_SOCKETS:
                                        if (bluetoothSocket != null){
                                            try {
                                                inputs.close();
                                                outputs.close();
                                                bluetoothSocket.close();
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                        break;
                                    case WIFI_DIRECT:
                                        if(p2pManager != null) {
                                            p2pManager.cancelConnect(p2pChannel, wifiP2pDisconnectListener);
                                            p2pManager.removeGroup(p2pChannel, wifiP2pDisconnectListener);
                                        }
                                        break;
                                }

                                readerInfo.ReaderType = enumReaderType.UNDEFINED;
                            }
                        } catch (Exception ex) {
                            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "StopService.RemoveObjects");
                        }
                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "StopService.Thread");
                    }
                }
            };
            stopThread.start();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "StopService");
        }
    }

    //BLUETOOTH
    public boolean StartListener_Bluetooth() {
        boolean result = false;

        try {
            WriteLog("StartListener_Bluetooth", "Trying to connect ...", enumECMLogType.CONNECTION_DATA);

            Registry r = Registry.GetInstance();
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if(!bluetoothAdapter.isEnabled()){
                return result;
            }

            // true lets ConnectToDevice start the connection timeout
            result = true;

            //Si ya hay alguna conexion
            BluetoothManager bluetoothManager = (BluetoothManager) r.getBaseContext().getSystemService(Context.BLUETOOTH_SERVICE);

            //Se verifica si hay dispositivos conectados
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                List<BluetoothDevice> devicesConnected = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);

                if (devicesConnected != null) {
                    boolean alreadyConnected = false;

                    for(BluetoothDevice device : devicesConnected){
                        if(device.getAddress().toUpperCase().equals(readerInfo.DeviceID)){
                            alreadyConnected = true;
                            break;
                        }
                    }

                    //Si ya esta conectado, no se crea otra instancia
                    if(!alreadyConnected){
                        BluetoothDevice mDevice = bluetoothManager.getAdapter().getRemoteDevice(readerInfo.DeviceID);

                        if(readerInfo.ReaderType.GetConnectionType() == enumConnectionType.BLUETOOTH_LE) {

                            if (btGattCallback == null) {
                                InitializeBLECallback();
                            }

                            if (bluetoothGatt != null){
                                try {
                                    bluetoothGatt.disconnect();
                                    bluetoothGatt.close();
                                } catch (Exception ex) {    }
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                bluetoothGatt = mDevice.connectGatt(this, false, btGattCallback);
                            }

                            result = true;
                        }else if(readerInfo.ReaderType.GetConnectionType() == enumConnectionType.BLUETOOTH_SOCKETS){

                            if(bluetoothSocket != null)
                                bluetoothSocket.close();

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                                bluetoothSocket = mDevice.createInsecureRfcommSocketToServiceRecord(BLUETOOTH_UUID_SOCKET);
                            } else {
                                bluetoothSocket = mDevice.createRfcommSocketToServiceRecord(BLUETOOTH_UUID_SOCKET);
                            }

                            try {
                                bluetoothSocket.connect();

                                if (bluetoothSocket.isConnected()) {
                                    readerInfo.ECMProcessor.onSocketConnectionChange(1);
                                    onConnectionStatusChanged(true);
                                    inputs = bluetoothSocket.getInputStream();
                                    outputs = bluetoothSocket.getOutputStream();
                                    readBluetoothSocket();

                                    try {
                                        if(readerInfo.ReaderType.GetWriteCommandTimerMs() > 0) {
                                            WriteCommand();
                                        }

                                        WriteLog("onConnectionStateChange", "Connected", enumECMLogType.CONNECTION_DATA);
                                        // Already connected, no timeout is needed
                                        result = false;

                                    }catch (Exception ex){
                                        ex.printStackTrace();
                                        result = false;
                                    }
                                }

                            }catch (Exception ex){
                                ex.printStackTrace();
                            }

                        }
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "StartListener_Bluetooth");
        }
        return result;
    }

    private void InitializeBLECallback() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                btGattCallback = new BluetoothGattCallback() {
                    @Override
                    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

                        try {
                            readerInfo.ECMProcessor.onDescriptorWrite(gatt, descriptor, status);
                        }catch (Exception ex){
                            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onServicesDiscovered", false);
                        }
                    }

                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        try {
                            if (newState == BluetoothProfile.STATE_CONNECTED && status != 133) {
                                gatt.discoverServices();
                                WriteLog("onConnectionStateChange", "Connected: status=" + status + " newState=" + newState, enumECMLogType.CONNECTION_DATA);
                                WriteLog("onConnectionStateChange", "Connected: status=" + status + " newState=" + newState, enumECMLogType.RAW_DATA);
                                onConnectionStatusChanged(true);
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status == 133) {
                                try{
                                    gatt.disconnect();
                                    gatt.close();
                                } catch (Exception ex) {
                                };

                                WriteLog("onConnectionStateChange", "Disconnected: status=" + status + " newState=" + newState, enumECMLogType.CONNECTION_DATA);
                                WriteLog("onConnectionStateChange", "Disconnected: status=" + status + " newState=" + newState, enumECMLogType.RAW_DATA);
                                onConnectionStatusChanged(false);
                            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                                WriteLog("onConnectionStateChange", "Connecting ...: status=" + status + " newState=" + newState, enumECMLogType.CONNECTION_DATA);
                                WriteLog("onConnectionStateChange", "Connecting ...: status=" + status + " newState=" + newState, enumECMLogType.RAW_DATA);
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                                WriteLog("onConnectionStateChange", "Disconnecting ...: status=" + status + " newState=" + newState, enumECMLogType.CONNECTION_DATA);
                                WriteLog("onConnectionStateChange", "Disconnecting ...: status=" + status + " newState=" + newState, enumECMLogType.RAW_DATA);
                            }
                            readerInfo.ECMProcessor.onConnectionStateChange(gatt, status, newState);
                        } catch (Exception ex) {
                            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onConnectionStateChange", false);
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                        try {
                            readerInfo.ECMProcessor.onServicesDiscovered(gatt, status);
                        } catch (Exception ex) {
                            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onServicesDiscovered", false);
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

                        try {
                            byte[] value = characteristic.getValue();
                            WriteLog(characteristic.getUuid().toString() + " onCharacteristicChanged ASCII", new String(value, StandardCharsets.UTF_8), enumECMLogType.RAW_DATA);
                            WriteLog(characteristic.getUuid().toString() + "onCharacteristicChanged HEX  ", Utilities.byteArrayToHexString(value), enumECMLogType.RAW_DATA);
                            readerInfo.ECMProcessor.onCharacteristicChanged(characteristic.getUuid().toString(), value);
                        } catch (Exception ex) {
                            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCharacteristicChanged", false);
                        }
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

                        try {
                            byte[] value = characteristic.getValue();
                            WriteLog(characteristic.getUuid().toString() + " onCharacteristicWrite", new String(value, StandardCharsets.UTF_8), enumECMLogType.RAW_DATA);
                            readerInfo.ECMProcessor.onCharacteristicWrite(characteristic.getUuid().toString(), value);
                        } catch (Exception ex) {
                            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCharacteristicWrite", false);
                        }
                    }

                    @Override
                    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

                        try {
                            byte[] value = characteristic.getValue();
                            WriteLog(characteristic.getUuid().toString() + " onCharacteristicRead - " + COMMANDSTATUS.toString(), new String(value, StandardCharsets.UTF_8), enumECMLogType.RAW_DATA);
                            readerInfo.ECMProcessor.onCharacteristicRead(characteristic.getUuid().toString(), value);
                        } catch (Exception ex) {
                            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCharacteristicRead", false);
                        }
                    }
                };
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "InitializeBLECallback");
        }
    }

    public void readNull() {
        try {
            BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(preferedUUIDs.RX_Service).getCharacteristic(preferedUUIDs.TX_Characteristic);
            WriteLog(characteristic.getUuid().toString() + " readNull", "Read Action TX (readNull)", enumECMLogType.RAW_DATA);
            bluetoothGatt.readCharacteristic(characteristic);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "readNull", false);
        }
    }

    public void readData() {
        try {
            BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(preferedUUIDs.RX_Service).getCharacteristic(preferedUUIDs.RX_Characteristic);
            WriteLog(characteristic.getUuid().toString() + " readData", "Read Action RX (ReadData)", enumECMLogType.RAW_DATA);
            bluetoothGatt.readCharacteristic(characteristic);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "readData", false);
        }
    }

    public void sendNull() {
        try{
            BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(preferedUUIDs.RX_Service).getCharacteristic(preferedUUIDs.RX_Characteristic);
            WriteLog(characteristic.getUuid().toString() + " SendNull", "SendNull <00>", enumECMLogType.RAW_DATA);
            characteristic.setValue("\u0000".getBytes());
            bluetoothGatt.writeCharacteristic(characteristic);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "sendNull", false);
        }
    }

    private void readBluetoothSocket(){

        try{
            new Thread() {
                @Override
                public void run()
                {
                    int read;
                    byte[] byteData;

                    try {
                        byteData = new byte[5 * 1024];

                        while(bluetoothSocket != null & bluetoothSocket.isConnected()) {
                            read = inputs.read(byteData);
                            byte[] newData = new byte[read];
                            System.arraycopy(byteData, 0, newData, 0, read);
                            readerInfo.ECMProcessor.onCharacteristicChanged(null, newData);
                        }

                        if(bluetoothSocket != null & !bluetoothSocket.isConnected()) {
                            WriteLog("onConnectionStateChange", "Disconnected", enumECMLogType.CONNECTION_DATA);
                            readerInfo.ECMProcessor.onSocketConnectionChange(2);
                            onConnectionStatusChanged(false);
                        }

                    } catch (Exception ex) {
                        WriteLog("onConnectionStateChange", "Disconnected", enumECMLogType.CONNECTION_DATA);
                        readerInfo.ECMProcessor.onSocketConnectionChange(2);
                        onConnectionStatusChanged(false);
                    }
                }
            }.start();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "readBluetoothSocket.Thread", false);
        }
    }

    //WiFi Direct
    public boolean StartListener_WiFiDirect() {
        wifiDirectStatus = enumWIFIDirectStatus.INITIAL_PROCESS;
        boolean isRuning = false;

        //Create the Wi-Fi P2P manager and channel, if necessary
        try {
            if(p2pManager == null){
                p2pManager = (WifiP2pManager) Registry.GetInstance().getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
            }

            if(p2pChannel == null) {
                p2pChannel = p2pManager.initialize(Registry.GetInstance().getApplicationContext(), Registry.GetInstance().getApplicationContext().getMainLooper(), null);
            }

            if( wifiP2pConnectListener == null){
                wifiP2pConnectListener = new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.i("digi", "Success Connect");
                    }

                    @Override
                    public void onFailure(int reason) {
                        Log.i("digi", "Failure Connect");
                    }
                };
            }

            if( wifiP2pDisconnectListener == null) {
                wifiP2pDisconnectListener = new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.i("digi", "Success Disconnect");
                    }

                    @Override
                    public void onFailure(int reason) {
                        Log.i("digi", "Failure Disconnect");
                    }
                };
            }

            p2pManager.discoverPeers(p2pChannel, wifiP2pConnectListener);
            wifiDirectStatus = enumWIFIDirectStatus.CREATING_WIFI_DIRECT_CONNECTION;
            isRuning = true;
        }catch (Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "StartListener_WiFiDirect");
        }

        return isRuning;
    }

    private WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {
        @Override
        public void onPeersAvailable(WifiP2pDeviceList peerList) {

            try {
                if(wifiDirectStatus == enumWIFIDirectStatus.DISCOVERING_WIFI_DIRECT_PEERS){

                    wifiDirectStatus = enumWIFIDirectStatus.WIFI_DIRECT_PEERS_DISCOVERED;
                    WifiP2pConfig config = new WifiP2pConfig();
                    config.wps.setup = WpsInfo.KEYPAD;
                    config.wps.pin = readerInfo.Passphrase;

                    String deviceId = "";

                    for(WifiP2pDevice device : peerList.getDeviceList()){

                        if(device.deviceAddress.toLowerCase().equals(readerInfo.DeviceID.toLowerCase())){
                            deviceId = device.deviceAddress;
                            break;
                        }
                    }

                    config.deviceAddress = deviceId;

                    if(!deviceId.equals("")){
                        p2pManager.connect(p2pChannel, config, new WifiP2pManager.ActionListener() {

                            @Override
                            public void onSuccess() {
                                if(wifiDirectStatus == enumWIFIDirectStatus.WIFI_DIRECT_PEERS_DISCOVERED) {
                                    wifiDirectStatus = enumWIFIDirectStatus.WIFI_DIRECT_CONNECTION_PROCESS_FINISH;

                                    switch (readerInfo.ReaderType) {
                                        case WVA_DIGI:
                                            readerInfo.ECMProcessor.onDiscoveredPeers(peerList);
                                            break;
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int reason) {
                                wifiDirectStatus = enumWIFIDirectStatus.INITIAL_PROCESS;
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onPeersAvailable", false);
            }
        }
    };

    //WiFi
    public boolean StartListener_WiFi() {
        boolean isRunning = false;
        try {
            WifiManager wifiMgr = (WifiManager) Registry.GetInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            wifiMgr.setWifiEnabled(true);
            List<WifiConfiguration> list = wifiMgr.getConfiguredNetworks();
            //Es necesario utilizar la forma conInfo?
            WifiInfo conInfo = wifiMgr.getConnectionInfo();
            WifiConfiguration conf = null;

            for (WifiConfiguration i : list) {
                if (i.SSID.replace("\"","").equals(readerInfo.Name)) {
                    conf = i;
                    break;
                }
            }

            if (conf == null) {

                WifiConfiguration mywificonfiguration = new WifiConfiguration();
                mywificonfiguration.SSID = convertToQuotedString(readerInfo.Name);
                mywificonfiguration.preSharedKey = convertToQuotedString(readerInfo.Passphrase);
                mywificonfiguration.status = WifiConfiguration.Status.CURRENT;
                mywificonfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                mywificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                mywificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                mywificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                mywificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                mywificonfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                mywificonfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                mywificonfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                mywificonfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

                wifiMgr.addNetwork(mywificonfiguration);
                list = wifiMgr.getConfiguredNetworks();

                boolean networkFound = false;

                for (WifiConfiguration i : list) {
                    if (i.SSID != null && i.SSID.equals("\"" + readerInfo.Name + "\"")) {
                        if (conInfo != null && !conInfo.getSSID().replace("\"", "").equals(i.SSID.replace("\"", ""))) {
                            //Desconectando de otra red
                            wifiMgr.disableNetwork(conInfo.getNetworkId());
                            wifiMgr.removeNetwork(conInfo.getNetworkId());
                        }
                        wifiMgr.updateNetwork(i);
                        wifiMgr.enableNetwork(i.networkId, true);
                        wifiMgr.reconnect();
                        isWifiSocketConnected = true;
                        networkFound = true;
                        break;
                    }
                }

                // The added network was not stored, so no socket is opened
                if (!networkFound) {
                    return true;
                }
            }else{
                if (conInfo != null && !conInfo.getSSID().replace("\"", "").equals(conf.SSID.replace("\"", ""))) {
                   //Desconectando de otra red
                    wifiMgr.disableNetwork(conInfo.getNetworkId());
                    wifiMgr.removeNetwork(conInfo.getNetworkId());
                }
                wifiMgr.addNetwork(conf);
                wifiMgr.enableNetwork(conf.networkId, true);
                wifiMgr.reconnect();
                isWifiSocketConnected = true;
            }

            socketHandler.postDelayed(new Runnable() {
                @Override
                public void run () {
                    createWIFISocket();
                }
            }, 1000);

            isRunning = true;

        } catch (Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "StartListener_WiFi", false);
        }
        return isRunning;
    }

    private void createWIFISocket(){
        try {
            new Thread() {
                @Override
                public void run() {

                    try {
                        Socket MyClient = new Socket("192.168.4.1", 23);
                        MyClient.setSoTimeout(10000);
                        String processResponse = "";
                        BufferedReader in = new BufferedReader(new InputStreamReader(MyClient.getInputStream()));

                        if (MyClient.isConnected())
                            onConnectionStatusChanged(true);

                        while (MyClient.isConnected() && isWifiSocketConnected) {
                            processResponse = in.readLine();
                            readerInfo.ECMProcessor.ProcessBuffer(processResponse.getBytes());
                        }

                        MyClient.close();
                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "run", false);
                    } finally {
                        isWifiSocketConnected = false;
                        onConnectionStatusChanged(false);
                    }
                }
            }.start();
        }catch (Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "createWIFISocket.Thread", false);
        }
    }

    private String convertToQuotedString(String string) {

        try {
            if (TextUtils.isEmpty(string)) {
                return "";
            }

            int lastPos = string.length() - 1;
            if (lastPos > 0 && (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) {
                return string;
            }
            return "\"" + string + "\"";
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return "\"" + string + "\"";
    }

    public BroadcastReceiver receiver_BT_WIFI_Status = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                if(readerInfo == null){
                    return;
                }

                String action = intent.getAction();
                int flag = -1;

                switch (action){
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        flag = 0;
                        break;
                    case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                        flag = 1;
                        break;
                    case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                        flag = 2;
                        break;
                    case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                        flag = 3;
                        break;
                }

                switch (flag){
                    case 0:
                        //Bluetooth
                        if(readerInfo.ReaderType.GetConnectionType() == enumConnectionType.BLUETOOTH_LE || readerInfo.ReaderType.GetConnectionType() == enumConnectionType.BLUETOOTH_SOCKETS) {
                            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)){
                                case BluetoothAdapter.STATE_OFF:
                                case BluetoothAdapter.STATE_DISCONNECTED:
                                    if (SERVICESTATUS == enumServiceStatus.STARTED) {
                                        StopService();
                                        StartService();
                                    }
                                    break;
                                case BluetoothAdapter.STATE_ON:
                                case BluetoothAdapter.STATE_CONNECTED:
                                    if (SERVICESTATUS == enumServiceStatus.STOPPED || SERVICESTATUS == enumServiceStatus.PAUSED) {
                                        StartService();
                                    }
                                    break;
                            }
                        }
                        break;
                    case 1:
                        //Wifi
                        if(readerInfo.ReaderType.GetConnectionType() == enumConnectionType.WIFI || readerInfo.ReaderType.GetConnectionType() == enumConnectionType.WIFI_DIRECT) {
                            NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                            if (netInfo.isConnected()) {
                                if (SERVICESTATUS == enumServiceStatus.STOPPED || SERVICESTATUS == enumServiceStatus.PAUSED) {
                                    StartService();
                                }
                            } else {
                                if (SERVICESTATUS == enumServiceStatus.STARTED) {
                                    StopService();
                                    StartService();
                                }
                            }
                        }

                        break;
                    case 2:
                        //Wifi Direct (peers)
                        if(readerInfo.ReaderType.GetConnectionType() == enumConnectionType.WIFI_DIRECT) {
                            if (p2pManager != null && wifiDirectStatus == enumWIFIDirectStatus.CREATING_WIFI_DIRECT_CONNECTION) {
                                wifiDirectStatus = enumWIFIDirectStatus.DISCOVERING_WIFI_DIRECT_PEERS;
                                p2pManager.requestPeers(p2pChannel, peerListListener);
                            }
                        }
                        break;
                    case 3:
                        //Detecta cambio de estado cuando se conecta a un dispositivo Wifi Direct
                        if(readerInfo.ReaderType.GetConnectionType() == enumConnectionType.WIFI_DIRECT) {

                            if(wifiDirectStatus == enumWIFIDirectStatus.WIFI_CONNECTION_SUCCESFULLY) {
                                WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

                                if (networkInfo.getState() != NetworkInfo.State.CONNECTED) {
                                    p2pManager.cancelConnect(p2pChannel, wifiP2pDisconnectListener);
                                    p2pManager.removeGroup(p2pChannel, wifiP2pDisconnectListener);
                                    wifiDirectStatus = enumWIFIDirectStatus.INITIAL_PROCESS;
                                    onConnectionStatusChanged(false);
                                }
                            }
                        }
                        break;
                }
            }catch (Exception ex){
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onReceive");
            }
        }
    };

    public void onConnectionStatusChanged(boolean isConnected, boolean avoidReconnect){

        try {
            Bundle bundle = new Bundle();
            Registry registry = Registry.GetInstance();

            if (!isConnected) {
                currentVehicleInfo.setConnectivityStatus(VehicleInfo.enumConnectivityStatus.DOWN);

                StopTimer_WriteCommands();
                StopTimer_ConnectionTimeOut();

                if(ecmConnectionActive) {
                    if (LogPublisher.showToast) {
                        SpeakerServices.TextToSpeech(getString(R.string.ecm_disconnected), false);
                    }
                    ecmConnectionActive = false;
                }

                if(!avoidReconnect) {
                    StartTimer_Reconnect();
                }

                Log.d(ECMService.class.getSimpleName(), "disconnected");

                if (currentStopEcmMotionCount >= stopEcmMotionCount && !ecmMotionStopEnable && registry.GetECMMotionValue()) {
                    motionSettings.generateStopped();
                    currentVehicleInfo.setSpeed(0);
                    ecmMotionStopEnable = true;
                }else {
                    currentStopEcmMotionCount++;
                }

            } else {
                StopTimer_ConnectionTimeOut();
                StopTimer_Reconnect();

                currentVehicleInfo.setConnectivityStatus(VehicleInfo.enumConnectivityStatus.UP);

                if(!ecmConnectionActive) {
                    if (LogPublisher.showToast) {
                        SpeakerServices.TextToSpeech(getString(R.string.ecm_connected), false);
                    }
                    ecmConnectionActive = true;
                }

                reconnectionAttempts = 0;
                Log.d(ECMService.class.getSimpleName(), "connected");

                currentStopEcmMotionCount = 0;
                ecmMotionStopEnable = false;

            }

            bundle.putBoolean("connected", isConnected);
            broadcastIntentConnectivity.putExtras(bundle);
            sendBroadcast(broadcastIntentConnectivity);

            if (isLastConnectionStatusOn != isConnected) {
                isLastConnectionStatusOn = isConnected;
                LocationService gps = LocationService.GetInstance();
                if (isConnected) {
                    gps.GenerateEvent(enumGPSEvent.ECM_READER_CONNECTED, gps.CurrentPOI);

                } else {
                    gps.GenerateEvent(enumGPSEvent.ECM_READER_DISCONNECTED, gps.CurrentPOI);
                }
            }

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onConnectionStatusChanged");
        }
    }

    public void onConnectionStatusChanged(boolean isConnected){
        this.onConnectionStatusChanged(isConnected, false);
    }

    /** Value Changed Events **/
    public void onVehicleChanged(){

        try {
            if (readerInfo != null)
                readerInfo.ECMProcessor.onVehicleChanged();
        }catch (Exception ex){
        }
    }

    public void onVehicleInfoChanged(){

        try {
            ecmMalfunctionDiagnosisUtil.ecmReceivedData = true;
            currentVehicleInfo.setLastReadTime(System.currentTimeMillis());
            sendBroadcast(broadcastIntentVehicleData);

            WriteLog("onVehicleInfoChanged", currentVehicleInfo.toStringCSVHeaders(), enumECMLogType.FORMATTED_DATA, true);
            WriteLog("onVehicleInfoChanged", currentVehicleInfo.toStringCSV(), enumECMLogType.FORMATTED_DATA, false);
        }catch (Exception ex){
        }
    }

    public void onECMConfigurationChanged(JSONObject ecmConfiguration){
        try {
            if(ecmConfiguration.has("Odometer")){
                double ecmOdometer = ecmConfiguration.getDouble("Odometer");
                LocationService.odometerGPS = ecmOdometer;

                Registry registry = Registry.GetInstance();
                daMobileActions daMobileAction = new daMobileActions();
                beMobileAction mobileAction = new beMobileAction();

                int userID = registry.GetAttributeAsInt("UserID");
                int companyID = registry.GetAttributeAsInt("CompanyID");
                int driverID = registry.GetAttributeAsInt("DriverID");
                int unitId = registry.GetUnitID();
                JSONObject jsonInfo = new JSONObject();

                jsonInfo.put("userID", userID);
                jsonInfo.put("driverID", driverID);
                jsonInfo.put("unitID", unitId);
                jsonInfo.put("DeviceTypeID", readerInfo.ReaderType.readerID);
                jsonInfo.put("ecmReaderAddress", readerInfo.DeviceID);
                jsonInfo.put("odometer", ecmOdometer);

                mobileAction.GUID = UUID.randomUUID().toString();
                mobileAction.AppID = registry.coreAppInfo.GetApplicationID();
                mobileAction.CompanyID = companyID;
                mobileAction.UserID = userID;
                mobileAction.ActionID = 9;
                mobileAction.JSONAction = jsonInfo.toString();
                mobileAction.DeviceID = registry.GetDeviceID();
                daMobileAction.CreateMobileAction(mobileAction);
                SyncAgent.GetInstance().SyncNowInThread();
            }

        }catch (Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onECMConfigurationChanged", false);
        }
    }

    public void onIgnitionStatusChange(boolean isOn){
        broadcastIntentIgnition.putExtra("ignitionOn", isOn);
        sendBroadcast(broadcastIntentIgnition);
    }

    public void onConnectionTimeOut(){
        try {
            new Thread() {
                @Override
                public void run() {

                    try {
                        ECMService.GetInstance().WriteLog("onConnectionTimeOut:", "Connection Timeout ... Starting Again", enumECMLogType.CONNECTION_DATA);

                        switch (readerInfo.ReaderType) {
                            case WVA_DIGI:
                                if(p2pManager != null) {
                                    p2pManager.cancelConnect(p2pChannel, wifiP2pDisconnectListener);
                                    p2pManager.removeGroup(p2pChannel, wifiP2pDisconnectListener);
                                }
                                break;
                        }

                        ConnectToDevice();

                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onConnectionTimeOut.Thread.run", false);
                    }
                }
            }.start();

        }catch (Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onConnectionTimeOut", false);
        }
    }

    /** TIMER CONTROLS **/
    private void StartTimer_Reconnect(){

        try {
            int milisecondsToReconnect = 20000;

            switch (reconnectionAttempts){
                case 0:
                    milisecondsToReconnect = 2000;
                    break;
                case 1:
                    milisecondsToReconnect = 5000;
                    break;
                case 2:
                    milisecondsToReconnect = 8000;
                    break;
                case 3:
                    milisecondsToReconnect = 15000;
                    break;
                default:

                    break;
            }

            reconnectionAttempts++;

            WriteLog("StartTimer_Reconnect", "Connection will be tried in " + String.valueOf(milisecondsToReconnect) + " ms", enumECMLogType.CONNECTION_DATA);

            AlarmManager am = (AlarmManager) getSystemService(ECMService.this.ALARM_SERVICE);

            if (pi_Reconnect != null) {
                am.cancel(pi_Reconnect);
                pi_Reconnect = null;
            }

            Intent intent = new Intent(this, MainReceiver.class);
            intent.putExtra("Type", "ECM_COMM_RECONNECT");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pi_Reconnect = PendingIntent.getBroadcast(this, enumRequestCode.ECM_RECONNECT.getValue(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pi_Reconnect = PendingIntent.getBroadcast(this, enumRequestCode.ECM_RECONNECT.getValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milisecondsToReconnect, pi_Reconnect);

        }catch (Exception ex){
        }
    }
    private void StopTimer_Reconnect(){

        try {
            if (pi_Reconnect != null) {

                AlarmManager am = (AlarmManager) getSystemService(ECMService.this.ALARM_SERVICE);
                am.cancel(pi_Reconnect);
                pi_Reconnect = null;
            }

        }catch (Exception ex){
        }
    }

    private void StartTimer_ConnectionTimeOut(){

        try {
            WriteLog("StartTimer_ConnectionTimeOut", "A response for connection request will be checked in " + String.valueOf(c_ConnectionTimeoutMS) + " ms", enumECMLogType.CONNECTION_DATA);

            AlarmManager am = (AlarmManager) getSystemService(ECMService.this.ALARM_SERVICE);

            if (pi_ConnectionTimeOut != null) {
                am.cancel(pi_ConnectionTimeOut);
                pi_ConnectionTimeOut = null;
            }

            Intent intent = new Intent(this, MainReceiver.class);
            intent.putExtra("Type", "ECM_COMM_RECONNECTTIMEOUT");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pi_ConnectionTimeOut = PendingIntent.getBroadcast(this, enumRequestCode.ECM_RECONNECTTIMEOUT.getValue(), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pi_ConnectionTimeOut = PendingIntent.getBroadcast(this, enumRequestCode.ECM_RECONNECTTIMEOUT.getValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + c_ConnectionTimeoutMS, pi_ConnectionTimeOut);

        }catch (Exception ex){
        }
    }
    private void StopTimer_ConnectionTimeOut(){

        try {
            if (pi_ConnectionTimeOut != null) {

                AlarmManager am = (AlarmManager) getSystemService(ECMService.this.ALARM_SERVICE);
                am.cancel(pi_ConnectionTimeOut);
                pi_ConnectionTimeOut = null;
            }

        }catch (Exception ex){
        }
    }

    private void StartTimer_WriteCommands(){

        try {
            AlarmManager am = (AlarmManager) getSystemService(ECMService.this.ALARM_SERVICE);

            if (pi_WriteCommand != null) {
                am.cancel(pi_WriteCommand);
                pi_WriteCommand = null;
            }

            int milisecondsToRead;

            if(readerInfo.ECMProcessor.ProcessorReady()){
                milisecondsToRead = readerInfo.ReaderType.GetAltWriteCommandTimerMs();
            }else{
                milisecondsToRead = readerInfo.ReaderType.GetWriteCommandTimerMs();
            }

            if (milisecondsToRead > 0) {
                Intent intent = new Intent(this, MainReceiver.class);
                intent.putExtra("Type", "ECM_PROTOCOL_WRITECOMMAND");


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pi_WriteCommand = PendingIntent.getBroadcast(this, enumRequestCode.ECM_WRITECOMMAND.getValue(), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pi_WriteCommand = PendingIntent.getBroadcast(this, enumRequestCode.ECM_WRITECOMMAND.getValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                WriteLog("StartTimer_WriteCommands", "A command will be sent in " + String.valueOf(milisecondsToRead) + " ms", enumECMLogType.RAW_DATA);
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milisecondsToRead, pi_WriteCommand);
            }

        }catch (Exception ex){
        }
    }
    private void StopTimer_WriteCommands(){

        try {
            if (pi_WriteCommand != null) {

                AlarmManager am = (AlarmManager) getSystemService(ECMService.this.ALARM_SERVICE);
                am.cancel(pi_WriteCommand);
                pi_WriteCommand = null;
            }

        }catch (Exception ex){
        }
    }

    public void StartTimer_Log(long milisecondsToAdd){

        try {
            EnableLogs(true);

            AlarmManager am = (AlarmManager) getSystemService(ECMService.this.ALARM_SERVICE);

            if (pi_logTimer != null) {
                am.cancel(pi_logTimer);
                pi_logTimer = null;
            }

            Intent intent = new Intent(this, MainReceiver.class);
            intent.putExtra("Type", "ECM_LOG_DEBUG");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pi_logTimer = PendingIntent.getBroadcast(this, enumRequestCode.ECM_DEBUG.getValue(), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pi_logTimer = PendingIntent.getBroadcast(this, enumRequestCode.ECM_DEBUG.getValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milisecondsToAdd, pi_logTimer);

        }catch (Exception ex){
        }
    }
    private void StopTimer_Log(){

        try {
            if (pi_logTimer != null) {

                AlarmManager am = (AlarmManager) getSystemService(ECMService.this.ALARM_SERVICE);
                am.cancel(pi_logTimer);
                pi_logTimer = null;
            }

        }catch (Exception ex){
        }
    }

    public void EndLogDebug(){

        try {
            new Thread() {
                @Override
                public void run() {

                    try {
                        EnableLogs(false);
                        StopTimer_Log();
                        File file = new File(Registry.LOGS_FOLDER);
                        Registry r = Registry.GetInstance();
                        File[] files = file.listFiles();
                        for (int i = 0; i < files.length; i++) {

                            try {
                                File filename = files[i];
                                String guidName = UUID.randomUUID().toString();
                                String nameFile = filename.getName();
                                String extension = nameFile.substring(nameFile.lastIndexOf(".") + 1, nameFile.length());
                                nameFile = guidName + "." + extension;
                                File newName = new File(Registry.BINARIES_FOLDER + nameFile);

                                filename.renameTo(newName);

                                daBinaries binaries = new daBinaries();
                                beBinary binary = new beBinary();
                                beAddress address = LocationService.GetInstance().GetAddress(false);
                                binary.GUID = guidName;
                                binary.LocalPath = Registry.BINARIES_FOLDER + nameFile;
                                binary.CompanyID = r.GetAttributeAsInt("CompanyID");
                                binary.TypeID = beBinary.enumBinaryType.FILE;
                                binary.FileName = nameFile;
                                binary.Extension = extension;
                                binary.Entity = 38;
                                binary.EntityGUID = guidName;
                                binary.Ref1 = filename.getName();
                                //No viene la direccion del reader.

                                if (address != null) {
                                    binary.Longitude = address.Longitude;
                                    binary.Latitude = address.Latitude;
                                    binary.Accuracy = address.Accuracy;
                                    binary.Provider = address.Provider;
                                    binary.GpsDate = address.GpsTime;
                                }

                                binaries.SaveBinary(binary);

                                filename.delete();
                            }catch (Exception ex){
                                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreate");
                            }
                        }

                        SyncAgent.GetInstance().SyncBinariesInThread();
                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "EndLogDebug.Thread.run", false);
                    }
                }
            }.start();

        }catch (Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "EndLogDebug", false);
        }
    }

    public void onMotionStatusChanged(double accumulatedSpeed){
        motionSettings.checkMotion(accumulatedSpeed);
    }

    /** CONNECTION **/
    public void ConnectToDevice(){

        try {
            new Thread() {
                @Override
                public void run()
                {
                    try {
                        if(SERVICESTATUS != enumServiceStatus.STOPPED && SERVICESTATUS != enumServiceStatus.PAUSED) {
                            boolean isRuning = false;
                            switch (readerInfo.ReaderType.GetConnectionType()){
                                case BLUETOOTH_LE:
                                case BLUETOOTH_SOCKETS:
                                    isRuning = StartListener_Bluetooth();
                                    break;
                                case WIFI_DIRECT:
                                    isRuning = StartListener_WiFiDirect();
                                    break;
                                case WIFI:
                                    isRuning = StartListener_WiFi();
                                    break;
                            }

                            if (isRuning) {
                                currentVehicleInfo.setLastAttemptOfConnection(System.currentTimeMillis());
                                StartTimer_ConnectionTimeOut();
                            }
                        }
                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ConnectToDevice.Thread.run", false);
                    }
                }
            }.start();
        }catch (Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ConnectToDevice", false);
        }
    }

    public void WriteCommand(){
        WriteCommand("");
    }

    public void WriteCommand(final String directCommand) {
        try {
            new Thread() {
                @Override
                public void run()
                {
                    try {
                        StartTimer_WriteCommands();
                        byte[] command = null;
                        switch (readerInfo.ReaderType.GetConnectionType()){
                            case BLUETOOTH_LE:
                                if (bluetoothGatt != null && preferedUUIDs != null) {
                                    if(directCommand.equals("")){
                                        command = readerInfo.ECMProcessor.GetCommandToSend();
                                    }else{
                                        command = directCommand.getBytes();
                                    }

                                    if (command != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                        BluetoothGattService mService = bluetoothGatt.getService(preferedUUIDs.RX_Service);

                                        if (mService != null) {
                                            if (readerInfo.ReaderType == enumReaderType.BLUE_LINK) { //Comunicacion especial para MobidBlue
                                                //Se lee el valor para desencadenar el evento onCharateristicRead
                                                BluetoothGattCharacteristic mCharacteristic = mService.getCharacteristic(preferedUUIDs.RX_Characteristic);
                                                WriteLog(mCharacteristic.getUuid().toString() + " WriteCommand", "Se inicia Envio de comando ..." + new String(command, StandardCharsets.UTF_8), enumECMLogType.RAW_DATA);
                                                bluetoothGatt.readCharacteristic(mCharacteristic);
                                            } else {
                                                BluetoothGattCharacteristic mCharacteristic = mService.getCharacteristic(preferedUUIDs.TX_Characteristic);

                                                if (mCharacteristic != null) {
                                                    bufferCommand = command;
                                                    byte[] subCommand;
                                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                    int count = (bufferCommand.length <= 20) ? bufferCommand.length : 20;
                                                    stream.write(bufferCommand,0, count);
                                                    subCommand = stream.toByteArray();

                                                    ByteArrayOutputStream streamSubCommand = new ByteArrayOutputStream();
                                                    streamSubCommand.write(bufferCommand,count,bufferCommand.length - count);
                                                    bufferCommand = streamSubCommand.toByteArray();

                                                    COMMANDSTATUS = enumCommandStatus.INITIAL_STATUS;
                                                    WriteLog(mCharacteristic.getUuid().toString() + " WriteCommand", "Se inicia Envio de comando ..." + new String(command, StandardCharsets.UTF_8), enumECMLogType.RAW_DATA);
                                                    mCharacteristic.setValue(subCommand);
                                                    bluetoothGatt.writeCharacteristic(mCharacteristic);
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            case BLUETOOTH_SOCKETS:
                                byte[] cmd = null;
                                if(directCommand.equals("")){
                                    cmd = readerInfo.ECMProcessor.GetCommandToSend();
                                }else{
                                    cmd = directCommand.getBytes();
                                }

                                if (bluetoothSocket != null && bluetoothSocket.isConnected() && cmd != null) {
                                    if(cmd != null)
                                        outputs.write(cmd);
                                }
                                break;
                            case WIFI_DIRECT:
                                readerInfo.ECMProcessor.ExecuteCommands();
                                break;
                        }

                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "WriteCommand.Thread.run", false);
                    }
                }
            }.start();
        }catch (Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "WriteCommand", false);
        }
    }

    /** ECM VALUES **/
    public void setFirmwareData(String firmwareData){
        daSettings daSetting = new daSettings();

        try{
            Registry registry = Registry.GetInstance();
            JSONObject mobileSetting = registry.GetOBDSelectedDevice();
            beSetting setting = daSetting.GetDeviceSetting("OBD_DEVICES");
            boolean hasChanged = false;

            if (mobileSetting != null) {
                if(mobileSetting.has("DeviceFirmware")) {
                    if(!firmwareData.equals(mobileSetting.getString("DeviceFirmware"))){
                        hasChanged = true;
                    }
                }else{
                    if(!firmwareData.equals("")){
                        hasChanged = true;
                    }
                }

                if (setting != null && setting.Value.length() > 0 && hasChanged) {
                    JSONArray settingValue = new JSONArray(setting.Value);

                    for (int i = 0; i < settingValue.length(); i++) {
                        JSONObject device = settingValue.getJSONObject(i);

                        if (device.getString("DeviceID").equals(mobileSetting.getString("DeviceID"))) {
                            settingValue.getJSONObject(i).put("DeviceFirmware", firmwareData);
                            break;
                        }
                    }

                    setting.Value = settingValue.toString();
                    daSetting.SaveDeviceSetting(setting);
                }
            }
        }catch (Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "setFirmwareData", false);
        }
    }

    public void setSerialData(String serialData){
        daSettings daSetting = new daSettings();

        try{
            Registry registry = Registry.GetInstance();
            JSONObject mobileSetting = registry.GetOBDSelectedDevice();
            beSetting setting = daSetting.GetDeviceSetting("OBD_DEVICES");

            if (mobileSetting != null && (!mobileSetting.has("DeviceSerial") && !serialData.equals(""))) {
                JSONArray settingValue = new JSONArray(setting.Value);

                for (int i = 0; i < settingValue.length(); i++) {
                    JSONObject device = settingValue.getJSONObject(i);

                    if(device.getString("DeviceID").equals(mobileSetting.getString("DeviceID"))) {
                        settingValue.getJSONObject(i).put("DeviceSerial", serialData);
                        break;
                    }
                }

                setting.Value = settingValue.toString();
                daSetting.SaveDeviceSetting(setting);
            }
        }catch (Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "setSerialData", false);
        }
    }

    public static void EnableLogs(boolean enabledLogs){
        try{
            if(ENABLED_LOGS != enabledLogs) {
                ENABLED_LOGS = enabledLogs;
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
                SharedPreferences.Editor spe = sp.edit();
                spe.putBoolean("pref_enableEcmLog", enabledLogs);
                spe.apply();
            }
        }catch (Exception ex){}
    }

    public static boolean isLogEnabled(){
        return ENABLED_LOGS;
    }

    public void WriteLog(String tag, String message, enumECMLogType messageType, boolean isHeader){

        try {
            Log.i(ECMService.class.getSimpleName(), tag + " - " + message);

            if (ENABLED_LOGS) {
                switch (messageType){
                    case RAW_DATA:
                        writeFile(tag + " - " + message + "\r\n", "ECMService_raw.txt",false,false);
                        break;
                    case CONNECTION_DATA:
                        writeFile(tag + " - " + message + "\r\n", "ECMService_connection.txt",false,false);
                        break;
                    case FORMATTED_DATA:
                        writeFile(message + "\r\n", "ECMService_formatted.csv",true,isHeader);
                        break;
                }
            }

            Bundle bundle = new Bundle();
            bundle.putString("data", message);
            bundle.putInt("type", messageType.logID);
            sendBroadcast(new Intent(BROADCAST_ACTION_VEHICLEDATA).putExtras(bundle)); // each line its own intent, so onVehicleInfoChanged repeats no old line

        }catch (Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "WriteLog");
        }
    }

    public void WriteLog(String tag, String message, enumECMLogType messageType){
        WriteLog(tag, message, messageType, false);
    }

    public synchronized void writeFile(String data, String fileName, boolean isCsvFile, boolean includeHeaders) {
        FileWriter writer = null;

        try {
            Calendar cal = Calendar.getInstance();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            DateFormat dateFormatFile = new SimpleDateFormat("yyyy-MM-dd");
            String date = dateFormat.format(cal.getTime());
            String actualDate = dateFormatFile.format(cal.getTime());
            String fileNameFull = Registry.GetInstance().GetDeviceID() + "_" + actualDate + "_" + fileName;
            File file = new File(Registry.LOGS_FOLDER + fileNameFull);
            Boolean isNewFile = false;

            if (!file.exists()) {
                isNewFile = true;
                file.createNewFile();
            }

            writer = new FileWriter(file, true);

            if(isCsvFile) {
                if(isNewFile && includeHeaders)
                    writer.append(data);
                else if(!includeHeaders)
                    writer.append(data);
            }else{
                writer.append(date + " - " + data + "\r\n");
            }

            writer.flush();

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void setDTCCode(DTCSnapshot dtcSnapshot){
        try {
            if((DateManagement.UTCDateNowLong() - lastDTCReading) > c_minimunQueryDTCTime) {
                this.lastDTCReading = DateManagement.UTCDateNowLong();

                ConnectionManager connectionManager = new ConnectionManager();
                connectionManager.GetConnection();

                SQLiteDatabase sqliteDBInstance = connectionManager.sqliteDBInstance;

                for (DTCCode dtcCode : dtcSnapshot.getDtcCodes()) {
                    String dtcCodeName = "";

                    switch (dtcCode.protocol) {
                        case J1939:
                            dtcCodeName = dtcCode.spn + "" + dtcCode.fmi;
                            break;
                        case J1708:
                            dtcCodeName = dtcCode.mid + "" + dtcCode.pid + "" + dtcCode.pidData.replace(" ", "");
                            break;
                        case OBDII:
                            dtcCodeName = dtcCode.faultCode.trim();
                            break;
                    }

                    Boolean codeExists = false;
                    String whereClause = " [DTCCode] = ?";
                    String[] whereArgs = new String[]{ dtcCodeName };
                    Cursor cursor = sqliteDBInstance.rawQuery("SELECT COUNT(*) FROM [DTCHistory] WHERE " + whereClause, whereArgs);

                    if (cursor != null && cursor.moveToNext() && cursor.getInt(0) > 0) {
                        codeExists = true;
                    }
                    if (cursor != null) cursor.close();

                    int userID = Registry.GetInstance().GetAttributeAsInt("UserID");
                    ContentValues values = new ContentValues();
                    values.put("UpdatedBy", userID);
                    values.put("UpdatedOn", DateManagement.UTCDateNowDB());
                    values.put("Uploaded", 0);
                    values.put("IsDeleted", 0);
                    values.put("Occurrences", dtcCode.oc);

                    if (codeExists) {
                        sqliteDBInstance.update("DTCHistory", values, whereClause, whereArgs);
                    } else {
                        String guidNew = UUID.randomUUID().toString();
                        values.put("Protocol", dtcCode.protocol.getID());

                        switch (dtcCode.protocol) {
                            case J1939:
                                values.put("SPN", dtcCode.spn);
                                values.put("FMI", dtcCode.fmi);
                                break;
                            case J1708:
                                values.put("MID", dtcCode.mid);
                                values.put("PID", dtcCode.pid);
                                values.put("PIDData", dtcCode.pidData);
                                break;
                        }

                        values.put("GUID", guidNew);
                        values.put("DTCCode", dtcCodeName);

                        if (readerInfo != null && readerInfo.DeviceID != null) {
                            values.put("ECMAddress", readerInfo.DeviceID);
                        }

                        int unitID = Registry.GetInstance().GetUnitID();

                        if (unitID != -1) {
                            values.put("UnitID", unitID);
                        } else {
                            values.putNull("UnitID");
                        }

                        sqliteDBInstance.insert("DTCHistory", null, values);
                    }
                }
            }
        }catch (Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "setDTCCode", false);
        }
    }

    public enum  enumServiceStatus{
        STOPPED, STARTED, PAUSED, EXECUTING
    }

    public enum enumCommandStatus{
        INITIAL_STATUS, COMMAND_SENT, COMMAND_SENT_PARTIALLY, GETTING_DATA, CLEANING_STREAM
    }

}
