/*
 * Screen for reading and editing the odometer stored on a Bluetooth LE device's configuration
 * characteristic. getValues starts a read and re-posts itself every 6 seconds. When a payload
 * arrives through the broadcast receiver, setValues decodes bytes 13 to 16 into the text field,
 * enables the apply button and stops the polling. setConfigData encodes the edited value back into
 * that same payload and writes it. It also flags the selected device's configuration status in
 * settings and finishes the screen. Connectivity broadcasts toggle the button and warning text,
 * and restart reading when the link comes up.
 */
package ecm.bluelink;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ecm.ECMService;
import ecm.VehicleInfo;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

import tracking.solutions.framework.R;

import utilities.Utilities;

public class ECMConfig extends ActivityBase {
    private Button btnApplyChange;
    private EditText txtOdometer;
    /**
     * Last payload received from the device; setConfigData patches bytes 13 to 16 of this array
     * and writes the whole array back, so it must hold at least 17 bytes first.
     */
    private byte[] currentData;
    private Handler queryHandler = new Handler();
    private Runnable queryRunnable;
    /**
     * Limits the "ensure connected" toast to one per disconnected period; it is reset when a
     * connectivity event reports the link UP again.
     */
    private boolean showConnectWarning = true;
    private TextView txtWarningConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SetTitle(getString(R.string.bt_service_config), R.mipmap.icon_back_option, true, true);

        try{
            setContentView(R.layout.ecm_bluelink_config);
            loadControls();
            getValues();
        }catch (Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(),"onCreate");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try{
            if(item.getItemId() == android.R.id.home){
                finish();
            }
        }catch (Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(),"onOptionsItemSelected");
        }
        return true;
    }

    /**
     * Called from the receiver with the decoded hex payload; payloads shorter than 17 bytes are
     * stored but leave the field untouched and the button state unchanged.
     */
    public void setValues(byte[] data){
        try {
            currentData = data;

            if(data.length >=17){
                btnApplyChange.setEnabled(true);
                byte[] buffer = new byte[4];
                System.arraycopy(data, 13, buffer, 0, 4);
                // All four bytes set to ff means no odometer value, so the field keeps its current
                // text.
                if(!Utilities.byteArrayToHexString(buffer).equals("ffffffff")) {
                    // Little-endian odometer value in 5 m units
                    long value = 0L;
                    for (int i = 0; i < 4; i++) {
                        value += (long) ((buffer[i] & 0xff) << i * 8);
                    }
                    // Example: bytes 10 27 00 00 give 0x2710 = 10000 units, and 10000 * 0.005 *
                    // 1000 = 50000 meters before the miles conversion.
                    double odometer = value * 0.005 * 1000;
                    odometer = Utilities.convertMetersToMiles(odometer);
                    txtOdometer.setText("" + Utilities.fixPrecision(odometer));
                }
            }
            // A reply has arrived, so the pending 6 second retry from getValues is cancelled.
            queryHandler.removeCallbacks(queryRunnable);
        }catch (Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(),"getResponse", false);
        }
    }

    private void loadControls() {
        try {
            // Re-runs getValues, which posts this runnable again, forming the polling loop.
            queryRunnable = new Runnable() {
                @Override
                public void run() {
                    getValues();
                }
            };

            txtOdometer = (EditText) findViewById(R.id.txtOBDOdometer);

            btnApplyChange = (Button) findViewById(R.id.btnApplyChange);
            btnApplyChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setConfigData();
                }
            });

            txtWarningConfig = (TextView) findViewById(R.id.txtWarningConfig);
            btnApplyChange.setEnabled(false); // until setValues has read the odometer's payload
            if (ECMService.currentVehicleInfo.getConnectivityStatus() != VehicleInfo.enumConnectivityStatus.UP) {
                btnApplyChange.setEnabled(false);
                btnApplyChange.setTextColor(Color.LTGRAY);
                txtWarningConfig.setVisibility(View.VISIBLE);
            }

            DismissKeyboard();
        }catch (Exception ex){
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"loadControls",false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {

            // Registered here and unregistered in onStop, so payload and connectivity updates only
            // reach the screen while it is visible.
            registerReceiver(receiverECMEvents, getIntentFilters());

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onStart", false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            unregisterReceiver(receiverECMEvents);
            // Stops the polling loop so no reads are issued after the screen is hidden.
            queryHandler.removeCallbacks(queryRunnable);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onStop", false);
        }
    }

    /**
     * Requests a read of the configuration characteristic only while the link is UP. It schedules
     * another attempt 6 seconds later in every case, so polling continues while disconnected until
     * setValues or onStop removes the callback.
     */
    public void getValues() {
        try{
            ECMService ecmService = ECMService.GetInstance();
            if (ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP) {
                BluetoothGattService rxService = ecmService.bluetoothGatt.getService(ECMProcessor.RX_SERVICE_BLUE_CONFIG_UUID);
                BluetoothGattCharacteristic rxChar = rxService.getCharacteristic(ECMProcessor.RX_CHAR_BLUE_CONFIG_UUID);
                ecmService.bluetoothGatt.readCharacteristic(rxChar);
            } else {
                if (showConnectWarning) {
                    ShowToast(getString(R.string.bt_settings_ensure_is_connected), ToastType.Warning);
                    showConnectWarning = false;
                }
            }
            queryHandler.postDelayed(queryRunnable, 6000);
        }catch (Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(),"getValues", false);
        }
    }

    /**
     * Runs from the apply button, which is only enabled after a payload of at least 17 bytes has
     * been stored.
     */
    public void setConfigData() {
        try{
            ECMService ecmService = ECMService.GetInstance();
            BluetoothGattService rxService = ecmService.bluetoothGatt.getService(ECMProcessor.RX_SERVICE_BLUE_CONFIG_UUID);
            BluetoothGattCharacteristic rxChar = rxService.getCharacteristic(ECMProcessor.RX_CHAR_BLUE_CONFIG_UUID);

            // The field shows miles, so it is converted to kilometers and then to 5 m units.
            // Example: 10 miles is 16.09344 km, and 16.09344 / 0.005 = 3218.688, truncated to
            // 3218.
            double odometer = Utilities.tryParseDouble(txtOdometer.getText().toString()) * 1.609344;
            long value = (long)(odometer / 0.005);
            // ByteBuffer writes big-endian. 3218 becomes 00 00 0C 92, and the reversed copy below
            // stores 92 0C 00 00, the little-endian order setValues reads.
            byte[] buffer = ByteBuffer.allocate(4).putInt((int) value).array();
            currentData[13] = buffer[3];
            currentData[14] = buffer[2];
            currentData[15] = buffer[1];
            currentData[16] = buffer[0];
            rxChar.setValue(currentData);
            ecmService.bluetoothGatt.writeCharacteristic(rxChar);

            // Failures while updating the stored device list are only printed, so the write, the
            // notification and finish still happen.
            try {

                daSettings da = new daSettings();
                beSetting oSetting = da.GetDeviceSetting("OBD_DEVICES");

                String deviceIDSelected = Registry.GetInstance().GetOBDSelectedDevice().getString("DeviceID");
                if (deviceIDSelected != null && oSetting != null && oSetting.Value.length() > 0) {
                    JSONArray arrDevices = new JSONArray(oSetting.Value);

                    // Only the first entry whose DeviceID matches the selected device is changed;
                    // if none matches, the array is saved back unchanged.
                    for (int index = 0; index < arrDevices.length(); index++) {
                        if (arrDevices.getJSONObject(index).getString("DeviceID").equals(deviceIDSelected)) {
                            arrDevices.getJSONObject(index).put("DeviceConfigStatus", false);
                            break;
                        }
                    }

                    oSetting.Value = arrDevices.toString();
                    da.SaveDeviceSetting(oSetting);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            JSONObject odometerObject = new JSONObject();
            // The odometer value is in kilometers here, so multiplying by 1000 reports meters.
            odometerObject.put("Odometer", odometer * 1000); //Odometer in meters

            ECMService.GetInstance().onECMConfigurationChanged(odometerObject);

            ShowToast(getString(R.string.bt_setting_bluelink_sended), ToastType.Warning);

            finish();
        }catch (Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(),"setConfigData", false);
        }
    }

    public BroadcastReceiver receiverECMEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals("tso.ecm.bluelink")) {
                    String data = intent.getStringExtra("data");
                    setValues(Utilities.hexStringToByteArray(data));
                }else if (action.equals("tso.ecm.connectivityevent")) {
                    if(ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP){
                        getValues();
                        // Re-enables applying only if a full payload was already received;
                        // otherwise setValues enables it once the read issued just above answers.
                        btnApplyChange.setEnabled(currentData != null && currentData.length >= 17);
                        btnApplyChange.setTextColor(Color.BLACK);
                        txtWarningConfig.setVisibility(View.GONE);
                        showConnectWarning = true;
                    }else {
                        btnApplyChange.setEnabled(false);
                        btnApplyChange.setTextColor(Color.LTGRAY);
                        txtWarningConfig.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onReceive");
            }
        }
    };

    private IntentFilter getIntentFilters() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("tso.ecm.bluelink");
        filter.addAction("tso.ecm.connectivityevent");
        return filter;
    }
}
