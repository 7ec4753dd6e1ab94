/*
 * Drives the main menu screen: DrawerItems builds seven JSON menu entries, an anonymous
 * JSONAdapter draws them in a grid, and each tap is routed by its "key" to another activity, a
 * threaded sync with a progress dialog, a copy-GPS-and-ping action, or logout. Logout goes through
 * the overridden finish. The first call only asks for confirmation, and the confirmed second call
 * clears the stored route and schedule preferences, logs out the registry and closes the screen. A
 * route selector result can ask for the selector to be reopened. Key releases are forwarded to the
 * MDVR serial-port processor before the normal handling.
 */
package main;

import adapters.JSONAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android_serialport_api.SerialPortService;
import android_serialport_api.beSerialPort;
import android_serialport_api.processors.MDVRProcessor;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import gps.LocationService;
import gps.enumGPSEvent;

import inspections.Inspections;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

import routes.RouteSelector;

import synchronization.ProgressDialogSync;
import synchronization.SyncAgent;

import tracking.solutions.ptdriver.R;

public class MainActivity extends ActivityBase 
{
	/**
	 * These are request codes for startActivityForResult; only ACTIVITY_ROUTE_SELECTOR is checked
	 * in onActivityResult.
	 */
	private static int ACTIVITY_INSPECTIONS=1001;
	private static int ACTIVITY_ABOUT=1002;
	private static int ACTIVITY_ROUTE_SELECTOR=1003;
	private static int ACTIVITY_SETTINGS=1009;
	
	GridView gridView;

	/**
	 * The dialog is kept in a field so that finish can dismiss a sync dialog that is still
	 * showing.
	 */
	ProgressDialogSync progressDialogSync;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		try
		{
			Registry r = Registry.GetInstance();
			SetTitle("V " + this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionName + " (" + r.GetAttributeAsString("DeviceID") + ")",true);

			gridView = (GridView) findViewById(R.id.gridviewMenu);

			// The screen stays on while the menu is open; the flag is cleared only in the
			// confirmed-logout branch of finish.
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
	        final JSONAdapter adapter = new JSONAdapter(this,R.layout.list_item_menu,DrawerItems())
			{
				@Override
				protected boolean ContainsString(JSONObject item, CharSequence constraint) {
					return false;
				}

				@Override
				protected void LoadItemView(View v, JSONObject item, int position) {
					try 
	            	{
	            		ImageView iconMenuItem = (ImageView) v.findViewById(R.id.imgIcon);
	            		TextView textMenuItem = (TextView) v.findViewById(R.id.tbxItem);
	  
						// The null checks let the binder tolerate a layout that lacks either view.
						// "icon" holds the int resource id that DrawerItems stored.
						if(iconMenuItem!=null) iconMenuItem.setImageResource(item.getInt("icon"));
						if(textMenuItem!=null) textMenuItem.setText(item.getString("text"));
	            		
	            	}
	            	catch (Exception e) 
	            	{
	            		ExceptionManager.Publish(e, this.getClass().getSimpleName(), "LoadItemView");
	            	}
				}
			};

	        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    	{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
				{
					// The item is read back from the adapter set on the grid at the end of
					// onCreate, so its "key" is one that DrawerItems wrote.
					JSONObject jsonItem = ((JSONAdapter)gridView.getAdapter()).getItem(position);
					
					try 
					{
						String key=jsonItem.getString("key");
						String text=jsonItem.getString("text");

						// The string switch needs an exact match on the lowercase keys from
						// DrawerItems; a key with no case does nothing.
						switch (key) 
						{
							case "inspections":
								Intent theInspections=new Intent(MainActivity.this, Inspections.class);
								startActivityForResult(theInspections, ACTIVITY_INSPECTIONS);

								break;

							case "about":
								Intent theAbout=new Intent(MainActivity.this, About.class);
								startActivityForResult(theAbout, ACTIVITY_ABOUT);
								break;

							case "routes":
								Intent theRoutes=new Intent(MainActivity.this, RouteSelector.class);
								startActivityForResult(theRoutes, ACTIVITY_ROUTE_SELECTOR);

								break;

							case "sync":
								// If show returns null, no sync starts. Otherwise the dialog is
								// registered as SyncAgent's progress callback before the sync
								// thread starts, so it receives progress from the beginning.
								progressDialogSync = ProgressDialogSync.show(MainActivity.this, getString(R.string.downloading_sync_info));
								if(progressDialogSync!=null)
								{
									SyncAgent.GetInstance().syncProgressCallback = progressDialogSync;
									SyncAgent.GetInstance().SyncNowInThread();
								}
								break;

							case "settings":
								Intent theSettings=new Intent(MainActivity.this,Settings.class);
								startActivityForResult(theSettings,ACTIVITY_SETTINGS);
								break;

							case "copylatlong":
								try
								{
									// currentBestLocation is a static field. If reading it throws,
									// the exception is caught below and only printed, so nothing
									// is shown, copied or pinged.
									double lat = LocationService.currentBestLocation.getLatitude();
									double lon = LocationService.currentBestLocation.getLongitude();

									System.out.println("LATLONG " + lat + " " + lon);

									// "#.000" always shows three decimals, e.g. 19.43261 becomes
									// "19.433" and 0.5 becomes ".500". This applies only to the
									// toast; the clipboard gets the full unformatted values.
									DecimalFormat df = new DecimalFormat("#.000");
									String latitud="" ;
									String longitud="";

									latitud =  df.format(lat);
									longitud = df.format(lon);
									// r is the Registry local from onCreate, which this listener
									// captures.
									String s = r.GetSerialNumber();

									Toast.makeText(MainActivity.this.getApplicationContext(),
							                "Latitude: "+ latitud + " Longitude: "  + longitud + "\nSerial: " + s, Toast.LENGTH_LONG).show();

									ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									ClipData clip = ClipData.newPlainText("", lat + "," +  lon);
									clipboard.setPrimaryClip(clip);

									LocationService lSer = LocationService.GetInstance();
									// After the copy, a PING_REQUESTED event is generated for the
									// service's CurrentPOI.
									lSer.GenerateEvent(enumGPSEvent.PING_REQUESTED,lSer.CurrentPOI);

								}
								catch (Exception e) {
									e.printStackTrace();
								}
								break;
							case "logout":
								// This calls the overridden finish, so logout asks for
								// confirmation before closing.
								MainActivity.this.finish();
								break;
						}
					}
					catch (Exception e) 
					{
						e.printStackTrace();
						// Missing JSON fields and failed activity starts both land here; each is
						// printed and also published.
						ExceptionManager.Publish(e, this.getClass().getSimpleName(), " gridView.setOnItemClickListener");
					}
				}
			});
			
			gridView.setAdapter(adapter);
		}
		catch(Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreate");
		}
	}

	/**
	 * Builds the menu entries in display order, each holding a key, an icon resource id and a
	 * text. If a put fails, the exception is published and the entries added so far are returned,
	 * so the grid can show fewer items.
	 */
	private JSONArray DrawerItems()
	{
		JSONArray result = new JSONArray();
		try 
		{			
			JSONObject jsonRoutesItem = new JSONObject();
			jsonRoutesItem.put("key", "routes");
			jsonRoutesItem.put("icon", R.mipmap.menu_routes);
			jsonRoutesItem.put("text", getString(R.string.drawer_routes));
			result.put(jsonRoutesItem);
		
			JSONObject jsonInspectionsItem = new JSONObject();
			jsonInspectionsItem.put("key", "inspections");
			jsonInspectionsItem.put("icon", R.mipmap.menu_inspections);
			jsonInspectionsItem.put("text", getString(R.string.drawer_inspections));
			result.put(jsonInspectionsItem);
			
			JSONObject jsonAboutItem = new JSONObject();
			jsonAboutItem.put("key", "about");
			jsonAboutItem.put("icon", R.mipmap.menu_about);
			jsonAboutItem.put("text", getString(R.string.drawer_about));
			result.put(jsonAboutItem);

			JSONObject jsonSyncItem = new JSONObject();
			jsonSyncItem.put("key", "sync");
			jsonSyncItem.put("icon", R.mipmap.menu_sync);
			jsonSyncItem.put("text", getString(R.string.drawer_sync));
			result.put(jsonSyncItem);
			
			JSONObject jsonSettingsItem = new JSONObject();
			jsonSettingsItem.put("key", "settings");
			jsonSettingsItem.put("icon", R.mipmap.menu_settings);
			jsonSettingsItem.put("text", getString(R.string.label_main_menu_settings));
			result.put(jsonSettingsItem);


			JSONObject jsonCopyLatLongItem = new JSONObject();
			jsonCopyLatLongItem.put("key", "copylatlong");
			jsonCopyLatLongItem.put("icon", R.mipmap.icon_menu_copygps);
			jsonCopyLatLongItem.put("text", getString(R.string.main_menu_latlong));
			result.put(jsonCopyLatLongItem);

			JSONObject jsonLogOffItem = new JSONObject();
			jsonLogOffItem.put("key", "logout");
			jsonLogOffItem.put("icon", R.mipmap.menu_logout);
			jsonLogOffItem.put("text", getString(R.string.drawer_logout));
			result.put(jsonLogOffItem);
		}
		catch (Exception e) 
		{
    		ExceptionManager.Publish(e, this.getClass().getSimpleName(), "DrawerItems");
		}
		return result;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // always call the superclass first
        super.onActivityResult(requestCode, resultCode, data);

        // reopen the route selector when it asks for a route change
        if(requestCode==ACTIVITY_ROUTE_SELECTOR && resultCode==Activity.RESULT_OK) {
        	Bundle extras = data.getExtras();
        	if(extras!=null)
        	{
        		if(extras.containsKey("IsChangeRoute"))
        		{
            		// The IsChangeRoute value is passed unchanged to a fresh RouteSelector under
            		// the same request code. Its result comes back here again, so route changes
            		// can repeat.
            		int IsChangeRoute = extras.getInt("IsChangeRoute",0);
            			Intent routeSelector = new Intent(MainActivity.this,RouteSelector.class);
            			routeSelector.putExtra("IsChangeRoute", IsChangeRoute);
            			startActivityForResult(routeSelector, ACTIVITY_ROUTE_SELECTOR);
        		}
        	}
        }
    } 
	
    /**
     * Only the dialog's Yes button sets this flag, and it decides which branch finish takes.
     */
    private boolean logoutConfirmed=false;
    
	@Override
	public void finish() {
		try
		{
			// The sync dialog is dismissed before either branch, so it is not left showing under
			// the confirmation dialog or after closing.
			if(progressDialogSync!=null)
				if(progressDialogSync.isShowing()) progressDialogSync.dismiss();
			

			// The first call only shows the dialog and returns without closing. Yes sets the flag
			// and calls finish again, which reaches the else branch. NO just cancels the dialog,
			// leaving the flag false, so the next finish asks again.
			if(!logoutConfirmed)
			{
				try
				{
					new AlertDialog.Builder(MainActivity.this).setTitle("Logout")
						.setMessage("Logout from app?")
						.setNegativeButton("NO", new DialogInterface.OnClickListener()
											{
									             public void onClick(DialogInterface dialog, int whichButton) {  
										  			dialog.cancel();
										  	}})
										  	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {	
											 	public void onClick(DialogInterface dialog, int whichButton) 
											 	{
											 		logoutConfirmed=true;
											 		finish();
											 	
											 	}}).show();
				}
				catch(Exception ex)
				{
					// If the dialog cannot be shown, the error is logged and printed, and the
					// activity stays open.
					Log.e("Error", "Este error debido a que se realizo un cierre pero no de tipo logout");
					ex.printStackTrace();
					
				}
			}
			else
			{
				Registry registry=Registry.GetInstance();
				// Removes the four route and schedule keys from the "TSOPTDriver" preferences;
				// commit writes them synchronously before the registry logout.
				SharedPreferences preferences = registry.getSharedPreferences("TSOPTDriver", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove("RouteID");
				editor.remove("ScheduleID");
				editor.remove("FixedSchedule");
				editor.remove("ScheduleGUID");
				editor.commit();
				registry.Logout(null);
				// The keep-screen-on flag is cleared before super.finish actually closes the
				// activity.
				MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				super.finish();;
			}
		}
		catch (Exception e) 
		{
    		ExceptionManager.Publish(e, this.getClass().getSimpleName(), "finish");
		}
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		try
		{
			// Every path still ends in super.onKeyUp. The key code is sent to the MDVR processor
			// first only when the service, the "MDVR" port and its Instance all exist; any
			// exception is printed and ignored.
			SerialPortService ss = SerialPortService.GetInstance();
			if(ss!=null)
			{
				beSerialPort ms = ss.GetSerialPort("MDVR");
				if(ms!=null)
				{
					if(ms.Instance != null)
					{
						MDVRProcessor mdvrProcessor = (MDVRProcessor)ms.Instance.coreSerialPort;
						mdvrProcessor.KeyMapping(keyCode);

					}
					else
					{
						return super.onKeyUp(keyCode, event);
					}
				}
				else
				{
					return super.onKeyUp(keyCode, event);
				}
				return super.onKeyUp(keyCode, event);
			}
			else
			{
				return super.onKeyUp(keyCode, event);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return super.onKeyUp(keyCode, event);
	}

}
