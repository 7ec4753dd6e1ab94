/*
 * Lets the user read and overwrite the vehicle odometer held by the device over the ECMService
 * Bluetooth link. On create, and on each connectivity broadcast that reports UP, getValues writes
 * a PARAM? 2560 query for the odometer slot. The reply comes back as a RAW_DATA vehicledata
 * broadcast, and setValues parses it into miles for the text field and enables Apply. Apply calls
 * setConfigData, which converts the edited miles, writes a PARAM 2560 set command and closes the
 * screen. The slot comes from ECMProcessor.initialParams, so both directions rely on that
 * processor's earlier query sequence.
 */
package ecm.calamp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ecm.ECMService;
import ecm.VehicleInfo;
import ecm.enumECMLogType;

import exceptions.ExceptionManager;

import general.ActivityBase;

import java.util.HashMap;

import tracking.solutions.framework.R;

import utilities.Utilities;

public class ECMConfig extends ActivityBase {
    private EditText txtOdometer;
    private Button btnApplyChange;
    private TextView txtWarningConfig;
    /**
     * Set once the first 2560 reply has been shown, after which setValues ignores further 2560
     * replies until getValues clears it for a new query.
     */
    private boolean commandSuccessfully = false;

    private android.os.Handler queryHandler = new android.os.Handler();
    private Runnable queryRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SetTitle(getString(R.string.bt_service_config), R.mipmap.icon_back_option, true, true);
        try {
            setContentView(R.layout.ecm_calamp_config);
            // Controls are bound first. getValues only writes the query, and its reply can reach
            // setValues only after onStart registers the receiver.
            loadControls();
            getValues();
        } catch (Exception exp) {
            ExceptionManager.Publish(exp, getClass().getSimpleName(), "onCreate");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                // Respond to the action bar's Up/Home button
                case android.R.id.home:
                    this.finish();
                    break;
            }
        } catch (Exception exp) {
            ExceptionManager.Publish(exp, getClass().getSimpleName(), "onOptionsItemSelected");
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }

    private void loadControls() {
        try {
            queryRunnable = new Runnable() {
                @Override
                public void run() {
                    getValues();
                }
            };

            this.txtOdometer = (EditText) this.findViewById(R.id.txtOBDOdometer);
            this.btnApplyChange = (Button) this.findViewById(R.id.btnApplyChange);
            this.btnApplyChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setConfigData();
                }
            });
            txtWarningConfig = (TextView) findViewById(R.id.txtWarningConfig);
            this.btnApplyChange.setEnabled(false); // until setValues has put the odometer in the field
            // Apply stays disabled until the device reports UP. The connectivity broadcast
            // re-enables it once the odometer is read.
            if(ECMService.currentVehicleInfo.getConnectivityStatus() != VehicleInfo.enumConnectivityStatus.UP) {
                this.btnApplyChange.setEnabled(false);
                this.btnApplyChange.setTextColor(Color.LTGRAY);
                this.txtWarningConfig.setVisibility(LinearLayout.VISIBLE);
            }
            DismissKeyboard();
        } catch (Exception exp) {
            ExceptionManager.Publish(exp, getClass().getSimpleName(), "loadControls", false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Paired with the unregister in onStop, so broadcasts reach setValues and the button
            // logic only while the screen is started.
            registerReceiver(receiverECMEvents, getIntentFilters());
        } catch (Exception exp) {
            ExceptionManager.Publish(exp, getClass().getSimpleName(), "onStart", false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            unregisterReceiver(receiverECMEvents);
            // Drops any queued run of queryRunnable so getValues cannot fire after the receiver is
            // gone.
            queryHandler.removeCallbacks(queryRunnable);
        } catch (Exception exp) {
            ExceptionManager.Publish(exp, getClass().getSimpleName(), "onStop", false);
        }
    }

    /**
     * Sends the edited odometer using the same slot lookup as getValues. Example: with
     * initialParams {5:3}, GetSlot(3) is 5, and if the miles-to-km conversion of the field gives
     * 160.9344, odometerM is 160934 and the line sent is AT$APP PARAM 2560,5,160934 followed by CR
     * LF. The int cast truncates the fraction, and doubles beyond int range clamp to
     * Integer.MAX_VALUE or MIN_VALUE.
     */
    public void setConfigData() {
        try {
            ECMService service = ECMService.GetInstance();
            String command = "";
            ECMProcessor processor = (ECMProcessor) ECMService.GetInstance().readerInfo.ECMProcessor;
            int indexOdometer = processor.GetSlot(3);
            // A slot of 0 (also: no slot holds code 3, the odometer) falls back to 7, the same
            // rule getValues uses.
            indexOdometer = indexOdometer == 0 ? 7 : indexOdometer;
            int odometerM = (int) (Utilities.convertMillesToKM(Utilities.tryParseDouble(this.txtOdometer.getText().toString())) * 1000);

            command = "AT$APP PARAM 2560," + indexOdometer + "," + odometerM + "\r\n";
            // With no connected socket nothing is written, yet the toast and finish below still
            // run.
            if (service.bluetoothSocket != null && service.bluetoothSocket.isConnected())
                service.outputs.write(command.getBytes());

            ShowToast(getString(R.string.bt_setting_bluelink_sended), ActivityBase.ToastType.Warning);
            finish();
        } catch (Exception exp) {
            ExceptionManager.Publish(exp, getClass().getSimpleName(), "setConfigData", false);
        }
    }

    /**
     * Clears commandSuccessfully so the next 2560 reply is accepted, then queries only the
     * odometer slot. Example: with slot 7 the line is AT$APP PARAM? 2560,7 plus CR LF. The reply
     * is not read here; it arrives later through receiverECMEvents and goes to setValues.
     */
    public void getValues() {
        try {
            commandSuccessfully = false;
            String command = "";
            if(ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP) {
                ECMService service = ECMService.GetInstance();
                ECMProcessor processor = (ECMProcessor) ECMService.GetInstance().readerInfo.ECMProcessor;
                int indexOdometer = processor.GetSlot(3);
                indexOdometer = indexOdometer == 0 ? 7 : indexOdometer;
                command = "AT$APP PARAM? 2560," + indexOdometer + "\r\n";
                if (service.bluetoothSocket != null && service.bluetoothSocket.isConnected())
                    service.outputs.write(command.getBytes());
            } else {
                ShowToast(getString(R.string.bt_settings_ensure_is_connected), ActivityBase.ToastType.Warning);
            }
        } catch (Exception exp) {
            ExceptionManager.Publish(exp, getClass().getSimpleName(), "getValues", false);
        }
    }

    /**
     * Collapsing CR, LF and runs of spaces turns each reply row into one space-delimited token for
     * parseResult. Only a reply that GetCommand classifies as 2560 is used. Example: a token
     * 2560,7,160934 with slot 7 mapped to code 3 gives result {3:"160934"}, which is converted to
     * miles and formatted by fixPrecision for the field.
     */
    public void setValues(String data) {
        try {
            if(!commandSuccessfully) {
                String rawData = data.replace("\n", " ").replace("\r", " ").replaceAll(" +", " ");
                ECMProcessor processor = (ECMProcessor) ECMService.GetInstance().readerInfo.ECMProcessor;
                int command = processor.GetCommand(rawData);
                if(command == 2560) {
                    commandSuccessfully = true;
                    HashMap<Integer, String> result = processor.parseResult(rawData);
                    String value = "0.0";

                    // Key 0 appears for a slot whose code GetInitialParams left at 0. With neither
                    // key present the field shows 0.0.
                    if (result.containsKey(3))
                        value = Utilities.fixPrecision(Utilities.convertMetersToMiles(Utilities.tryParseDouble(result.get(3))));
                    else if (result.containsKey(0))
                        value = Utilities.fixPrecision(Utilities.convertMetersToMiles(Utilities.tryParseDouble(result.get(0))));

                    this.txtOdometer.setText(value);
                    this.btnApplyChange.setEnabled(true);
                }
            }
        } catch (Exception exp) {
            ExceptionManager.Publish(exp, getClass().getSimpleName(), "getResponse", false);
        }
    }

    /**
     * Other actions never reach onReceive, so these strings must match what the sender broadcasts.
     */
    private IntentFilter getIntentFilters() {
        IntentFilter intentFilters = new IntentFilter();

        intentFilters.addAction("tso.ecm.vehicledata");
        intentFilters.addAction("tso.ecm.connectivityevent");

        return intentFilters;
    }

    /**
     * Registered through registerReceiver without a handler, so onReceive runs on the main thread
     * and may touch the views directly.
     */
    public BroadcastReceiver receiverECMEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                String action = intent.getAction();
                if (action.equals("tso.ecm.vehicledata")) {
                    int type = intent.getIntExtra("type", 0);
                    enumECMLogType logType = enumECMLogType.fromInteger(type);
                    switch (logType) {
                        // Only RAW_DATA entries carry device text; other log types fall through
                        // the switch unchanged.
                        case RAW_DATA:
                            String data = intent.getStringExtra("data");
                            setValues(data);
                            break;
                    }
                } else if (action.equals("tso.ecm.connectivityevent")) {
                    if(ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP) {
                        // getValues has just set commandSuccessfully to false, so this line leaves
                        // Apply disabled until setValues handles the reply and enables it.
                        getValues();
                        btnApplyChange.setEnabled(commandSuccessfully);
                        btnApplyChange.setTextColor(Color.BLACK);
                        txtWarningConfig.setVisibility(LinearLayout.GONE);
                    } else {
                        // Any status other than UP disables Apply and shows the warning again.
                        btnApplyChange.setEnabled(false);
                        btnApplyChange.setTextColor(Color.LTGRAY);
                        txtWarningConfig.setVisibility(LinearLayout.VISIBLE);
                    }
                }

            } catch (Exception exp) {
                ExceptionManager.Publish(exp, getClass().getSimpleName(), "onReceive");
            }
        }
    };

}
