/*
 * Network calls run on background threads, and every view change is posted back with
 * runOnUiThread. onCreate starts RegisterDevice once. It creates the device id, calls
 * RegisterDevice and then GetUnits on the provisioning controller, and fills the list. A tap on a
 * unit runs LinkUnit with the deviceID and token that RegisterDevice left in fields. A failure at
 * any step stops the chain and goes through ShowError.
 */
package provisioning;

import adapters.JSONAdapter;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import synchronization.MobileSync;
import synchronization.beRestCallResult;
import synchronization.beRestParam;
import synchronization.beSyncResult;

import tracking.solutions.ptdriver.R;

/**
 * Opened by Login after the office accepted a provisioning login. Registers this device's id with
 * the office, lists the office's units and links the device to the one picked; then the unit data
 * are stored in the Registry and the screen returns to the login with RESULT_OK.
 */
public class ProvisioningActivity extends ActivityBase {

    ListView lvUnits;
    TextView txtDevice;
    TextView txtMessage;
    JSONAdapter adapter;

    /**
     * Filled by RegisterDevice and reused by LinkUnit; both are sent with the office calls.
     */
    String deviceID = "";
    String token = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.provisioning);

        try {
            SetTitle(getString(R.string.provisioning_title), R.drawable.icon_back_white, true, true);

            txtDevice = (TextView) findViewById(R.id.provisioning_txtDevice);
            txtMessage = (TextView) findViewById(R.id.provisioning_txtMessage);
            lvUnits = (ListView) findViewById(R.id.provisioning_lvUnits);

            // The list starts empty, so no unit can be tapped until GetUnits has filled it, and by
            // then deviceID is set.
            adapter = new JSONAdapter(this, android.R.layout.simple_list_item_1, new JSONArray()) {
                @Override
                protected void LoadItemView(View v, JSONObject item, int position) {
                    // Each row reads "Name (SerialNumber)", for example "Bus 12 (A1)". A missing
                    // serial gives "Bus 12 ()"; a missing Name throws, and the row is left
                    // unfilled.
                    try {
                        ((TextView) v.findViewById(android.R.id.text1)).setText(item.getString("Name") + " (" + item.optString("SerialNumber") + ")");
                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadItemView");
                    }
                }
            };
            lvUnits.setAdapter(adapter);

            lvUnits.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped item is the unit's JSON object as returned by GetUnits.
                    LinkUnit(adapter.getItem(position));
                }
            });

            // Registration is started from onCreate, so it runs again whenever the activity is
            // recreated.
            RegisterDevice();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
        }
    }

    /**
     * Sets the device id, registers it with the office and loads the office's units.
     */
    private void RegisterDevice() {
        final Registry registry = Registry.GetInstance();
        // The token is read on the UI thread before the worker starts and goes with every office
        // call.
        token = registry.GetAttributeAsString("ProvisioningToken");
        txtMessage.setText(R.string.provisioning_registering);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The id is created off the UI thread and stored both in the Registry and in
                    // the field LinkUnit sends later.
                    deviceID = registry.GetUniqueDID();
                    registry.SetDeviceID(deviceID);

                    ArrayList<beRestParam> params = new ArrayList<beRestParam>();
                    params.add(new beRestParam("DeviceID", deviceID));
                    params.add(new beRestParam("Token", token));
                    beRestCallResult registered = RestCall("RegisterDevice", params);

                    // A null result or any ErrorCode other than OK ends registration here, and
                    // units are never requested.
                    if (registered == null || registered.ErrorCode != beRestCallResult.enumErrorCode.OK) {
                        ShowError(registered);
                        return;
                    }

                    // A fresh parameter list, because GetUnits takes only the token.
                    params = new ArrayList<beRestParam>();
                    params.add(new beRestParam("Token", token));
                    beRestCallResult units = RestCall("GetUnits", params);

                    // Same check as for registration: no list is shown when the office refuses or
                    // the call fails.
                    if (units == null || units.ErrorCode != beRestCallResult.enumErrorCode.OK) {
                        ShowError(units);
                        return;
                    }

                    // Data must be a JSON array text. Anything else throws, and the catch shows
                    // the generic error.
                    final JSONArray unitList = new JSONArray(units.Data);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The device id is shown only once the units have loaded.
                            txtDevice.setText(String.format(getString(R.string.provisioning_device), deviceID));
                            txtMessage.setText(R.string.provisioning_select_unit);
                            adapter.SetData(unitList);
                        }
                    });
                } catch (Exception ex) {
                    // Every failure, parsing included, ends in the generic error message.
                    ExceptionManager.Publish(ex, getClass().getSimpleName(), "RegisterDevice");
                    ShowError(null);
                }
            }
        }).start();
    }

    /**
     * Links the device to the unit picked; once the office accepts, the unit is stored and the
     * screen returns to the login.
     */
    private void LinkUnit(final JSONObject unit) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<beRestParam> params = new ArrayList<beRestParam>();
                    params.add(new beRestParam("DeviceID", deviceID));
                    // UnitID is sent as decimal text. A unit without UnitID throws and ends in the
                    // generic error.
                    params.add(new beRestParam("UnitID", String.valueOf(unit.getInt("UnitID"))));
                    params.add(new beRestParam("Token", token));
                    beRestCallResult linked = RestCall("LinkUnit", params);

                    // linked only when the office's Result says OK; otherwise its message is shown
                    beSyncResult office = new MobileSync().ToSyncResult(linked);
                    // ToSyncResult reads the office's own verdict out of the REST reply, which can
                    // be delivered fine yet still refuse the link.
                    if (office.Result != beSyncResult.enumSyncResult.OK) {
                        // Copying ServerMessage into linked lets ShowError show the office's text
                        // through its usual path.
                        linked.Message = office.ServerMessage;
                        ShowError(linked);
                        return;
                    }

                    // The unit is stored before finishing so the login sees it. Missing text
                    // fields are stored as empty strings, and HasMPC is true only for the value 1.
                    Registry registry = Registry.GetInstance();
                    registry.SetUnitID(unit.getInt("UnitID"));
                    registry.SetUnitName(unit.optString("Name"));
                    registry.SetSerialNumber(unit.optString("SerialNumber"));
                    registry.SetHasMPC(unit.optInt("HasMPC", 0) == 1);
                    registry.SetStrUnitID(unit.optString("StrUnitID"));
                    registry.SetLoadNumber(unit.optString("LoadNumber"));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ShowToast(String.format(getString(R.string.provisioning_linked), unit.optString("Name")), ToastType.Succeed);
                            // RESULT_OK tells the login that a unit was linked. Leaving through
                            // Back returns without it.
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                } catch (Exception ex) {
                    ExceptionManager.Publish(ex, getClass().getSimpleName(), "LinkUnit");
                    ShowError(null);
                }
            }
        }).start();
    }

    private beRestCallResult RestCall(String method, ArrayList<beRestParam> params) {
        // Every call goes to ProvisioningController at the AppRestURL attribute, which is read
        // again for each call.
        return new MobileSync().RestCall(Registry.GetInstance().GetAttributeAsString("AppRestURL"), "ProvisioningController", method, params);
    }

    /**
     * Shows the office's message, or a generic one when there is none.
     */
    private void ShowError(final beRestCallResult result) {
        // Called from the worker threads, so the views are only touched on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = getString(R.string.provisioning_error);
                // The office's message replaces the generic text only when it is non-empty.
                if (result != null && result.Message != null && result.Message.length() > 0)
                    message = result.Message;
                // The message stays in the screen after the toast disappears.
                txtMessage.setText(message);
                ShowToast(message, ToastType.Error);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
