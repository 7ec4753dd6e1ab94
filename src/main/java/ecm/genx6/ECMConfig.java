/*
 * Reads the vehicle's derived odometer from the connected ECM over Bluetooth LE, shows it in miles
 * for editing and sends the edited value back as a configuration change. onCreate loads the
 * controls and calls getValues, which writes a diagnostic query and re-posts itself through
 * queryHandler every 6 seconds. The receiver hands type 1 replies to setValues, which fills the
 * field, enables Apply and cancels the polling. Apply calls setConfigData, which sends the
 * odometer, clears the device's DeviceConfigStatus in the stored OBD device list and closes the
 * screen; connectivity broadcasts enable or disable Apply and the warning in between.
 */
package ecm.genx6;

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

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

import tracking.solutions.framework.R;

import utilities.Utilities;

public class ECMConfig extends ActivityBase {

	private EditText txtOdometer;
	private Button btnApplyChange;
	private TextView txtWarningConfig;
	/**
	 * True once a reply has filled the odometer field; it gates the Apply button and stops later
	 * replies from overwriting the shown value.
	 */
	private boolean alreadyAssigned = false;
	private Runnable queryRunnable;
	private Handler queryHandler = new Handler();
	/**
	 * Limits the connection toast to one per disconnected spell; it is set again when a
	 * connectivity event reports UP.
	 */
	private boolean showConnectWarning = true;
	private String deviceId;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetTitle(getString(R.string.bt_service_config), R.mipmap.icon_back_option, true, true);
		try{
			setContentView(R.layout.ecm_genx_config);
			this.loadControls();
			this.getValues();
		}catch(Exception ex){
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		try {
			
			// Every menu item is reported as handled, but only the home button closes the screen.
			if(item.getItemId() == android.R.id.home){
				finish();
			}
			
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "onOptionsItemSelected");
		}
		return true;

	}
	
	private void loadControls(){
		try{
			// Polling task that getValues posts again after each run; onStop and setValues remove
			// it.
			queryRunnable = new Runnable() {
				  @Override 
				  public void run() {
					  getValues();
				  }
			};
			
			txtOdometer = (EditText)findViewById(R.id.txtDerivedOdometer);
			// Stays disabled until setValues has put a read value into it.
			txtOdometer.setEnabled(false);
			
			btnApplyChange = (Button)findViewById(R.id.btnApplyChange);
			btnApplyChange.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alreadyAssigned = false;
					setConfigData();
				}
			});

			txtWarningConfig = (TextView)findViewById(R.id.txtWarningConfig);
			
			// Apply starts locked when the link is not UP; a connectivity event reporting UP
			// unlocks the screen later.
			if ( ECMService.currentVehicleInfo.getConnectivityStatus() != VehicleInfo.enumConnectivityStatus.UP) {
				btnApplyChange.setEnabled(false);
				btnApplyChange.setTextColor(Color.LTGRAY);
				txtWarningConfig.setVisibility(View.VISIBLE);
			}
			
			Registry registry = Registry.GetInstance();
			JSONObject oDevice = registry.GetOBDSelectedDevice();
			deviceId = oDevice.getString("DeviceID");
			
			DismissKeyboard();
			
		}catch(Exception ex){
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(),  "loadControls", false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try{
			this.registerReceiver(this.receiverECMEvents,this.getIntentFilters());
		}catch(Exception ex){
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(),  "onStart", false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try{
			this.unregisterReceiver(this.receiverECMEvents);
			this.queryHandler.removeCallbacks(this.queryRunnable);
		}catch(Exception ex){
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(),  "onStop", false);
		}
	}
	
	public void getValues(){
		try{
			// Without an UP link nothing is written, but the poll is still rescheduled below, so
			// the query goes out once the link returns.
			if (ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP) {
				ECMService service = ECMService.GetInstance();
				BluetoothGattCharacteristic txCharacteristic;
				BluetoothGattService RxService = service.bluetoothGatt.getService(service.readerInfo.ECMProcessor.GetPreferedUUIDs().RX_Service);
				// A missing RX service skips the write for this round only; the button update and
				// the rescheduling below still run.
				if (RxService == null) {   } 
				else {
					txCharacteristic = RxService.getCharacteristic(service.readerInfo.ECMProcessor.GetPreferedUUIDs().TX_Characteristic);
					// The command is 25 bytes long, so 20 go out in this write and the remaining 5
					// are left in bufferCommand.
					service.bufferCommand ="AT!GXAPP DIAG PARAMS=513\r".getBytes();
					ByteArrayOutputStream  baos = new ByteArrayOutputStream();
					// only the first 20 bytes are written now, the rest stays in the command buffer
					int firstChunk = service.bufferCommand.length <= 20 ? service.bufferCommand.length : 20;
					baos.write(service.bufferCommand , 0, firstChunk);
					byte[] data = baos.toByteArray();
					
					baos = new ByteArrayOutputStream();
					baos.write(service.bufferCommand , firstChunk, service.bufferCommand.length - firstChunk );
					service.bufferCommand = baos.toByteArray();
					// The status is reset before the write is issued, so it is already in place
					// when a reply can arrive.
					service.COMMANDSTATUS = ECMService.enumCommandStatus.INITIAL_STATUS;
					txCharacteristic.setValue(data); 
					service.bluetoothGatt.writeCharacteristic(txCharacteristic);
				}
				
				// Apply waits until the odometer has been read into the field.
				btnApplyChange.setEnabled(alreadyAssigned);
				btnApplyChange.setTextColor(alreadyAssigned ? Color.BLACK : Color.LTGRAY);
				txtWarningConfig.setVisibility(View.GONE);
				
			}else{
				if(showConnectWarning){
					this.ShowToast(getString(R.string.bt_settings_ensure_is_connected), ToastType.Warning);
					this.showConnectWarning = false;
				}
			}
			
			// Runs on every call, connected or not, so polling continues every 6 seconds until
			// setValues or onStop removes the task.
			this.queryHandler.postDelayed(this.queryRunnable, 6000);
		}
		catch(Exception ex){
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(),  "getValues", false);
		}
		
	}
	
	public void setConfigData(){
		try{
			String odometerDerived = this.txtOdometer.getText().toString();
			JSONObject configuration = new JSONObject();
			// The field holds miles; the value is converted to kilometres and multiplied by 1000
			// before it is sent under "Odometer".
			configuration.put("Odometer", Utilities.convertMillesToKM( Utilities.tryParseDouble( odometerDerived)) * 1000);
			ECMService.GetInstance().onECMConfigurationChanged(configuration);
			
			this.ShowToast(getString(R.string.bt_setting_bluelink_sended), ToastType.Warning);
			
			// The finally closes the screen whether or not the stored device list could be
			// updated, but an exception before this block leaves the screen open.
			try {
				daSettings da = new daSettings();
				beSetting obe = da.GetDeviceSetting("OBD_DEVICES");
				String selectedDeviceID = Registry.GetInstance().GetOBDSelectedDevice().getString("DeviceID");
				// Only the first entry whose DeviceID matches is flagged, and the array is saved
				// back even when none matches.
				if (selectedDeviceID != null && obe != null && obe.Value.length() > 0) {
					JSONArray array = new JSONArray(obe.Value);
					for (int i=0; i< array.length(); i++) {
						if (array.getJSONObject(i).getString("DeviceID").equals(selectedDeviceID)) {
							array.getJSONObject(i).put("DeviceConfigStatus", false);
							break;
						}
					}
					
					obe.Value = array.toString();
					da.SaveDeviceSetting(obe);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				this.finish();
			}
			
			
		}catch(Exception ex){
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(),  "setConfigData", false);
		}
	}

	public void getConfigDataResponse(String result){
	}
	
	public void setValues(String result){
		try{
			// Line breaks become spaces and semicolons are dropped, then each run of spaces
			// becomes one separator: "513=12.5;\r\n" becomes "513=12.5@" and splits into the
			// single token "513=12.5".
			result = result.replace("\r", " ").replace("\n", " ").replace(";", "");
			result = result.replaceAll(" +", "@");
			String[] pids = result.split("@");
			for(int i =0; i < pids.length;i++){
				
				if(pids[i].contains("513="))
				{
					String[] params = pids[i].split("=");	
					// The reported value is multiplied by 1000 before the meters-to-miles
					// conversion, so "12.5" is passed in as 12500.
					double milles = Utilities.convertMetersToMiles(Utilities.tryParseDouble(params[1])*1000);
					this.txtOdometer.setText("" +Utilities.fixPrecision(milles));
					txtOdometer.setEnabled(true);
					btnApplyChange.setEnabled(true);
					btnApplyChange.setTextColor(Color.BLACK);
					this.alreadyAssigned = true;
					// Once a value is shown polling stops, and the break ignores any later 513
					// entries in the same reply.
					this.queryHandler.removeCallbacks(this.queryRunnable);
					break;
				}
				
			}
				
		}catch(Exception ex){
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(),  "setValues", false);
		}
	}
	
	
	public BroadcastReceiver receiverECMEvents = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context ctx, Intent i) {
			try{
				String action = i.getAction();
				if(action.equals("tso.ecm.genx")){
					int messageType =  i.getIntExtra("type", 0);
					
					String data =  i.getStringExtra("data");
					
					switch(messageType){
					case 1:
						// After the first value is assigned, further type 1 replies are ignored so
						// the user's edits are not replaced.
						if(!alreadyAssigned)
							setValues(data);
						break;
					case 2:
						getConfigDataResponse(data);
					case 3:
						
						break;
					default:
						break;
					}
					
				}
				else if(action.equals("tso.ecm.connectivityevent")){
					// Coming back UP restarts the query and re-arms the toast; the button stays
					// greyed until a value has been read.
					if ( ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP) {
						getValues();
						btnApplyChange.setEnabled(alreadyAssigned);
						btnApplyChange.setTextColor(alreadyAssigned ? Color.BLACK : Color.LTGRAY);
						txtWarningConfig.setVisibility(View.GONE);
						showConnectWarning = true;
					} else {
						btnApplyChange.setEnabled(false);
						btnApplyChange.setTextColor(Color.LTGRAY);
						txtWarningConfig.setVisibility(View.VISIBLE);
					}
						
				}
			}catch(Exception e){
				ExceptionManager.Publish(e, getClass().getSimpleName(), "onReceive");
			}
		}
	};
	
	/**
	 * The two actions match the two branches handled in receiverECMEvents.
	 */
	private IntentFilter getIntentFilters(){
		
		IntentFilter returnValue = new IntentFilter();
		returnValue.addAction("tso.ecm.genx");
		returnValue.addAction("tso.ecm.connectivityevent");
		return returnValue;
	}

}
