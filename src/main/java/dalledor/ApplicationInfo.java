/*
 * The constructor sets the application's core configuration. It stores the REST URL from resources
 * in Registry, sets the application id and the database and command-processor class names, and
 * fills in the tracking, server, sync and push defaults. It then calls ApplySettings.
 */
package dalledor;

import android.os.Build;

import general.CoreAppInfo;
import general.Registry;

import tracking.solutions.ptdriver.R;

public class ApplicationInfo  extends CoreAppInfo {
	
	public ApplicationInfo(){
		try {	
			Registry registry = Registry.GetInstance();	
			registry.SetAttribute("AppRestURL", registry.getApplicationContext().getString(R.string.app_restURL));		
			APPLICATIONID = 66;
			DATABASE_CLASS = "dataaccess.DataBaseHelper";
			// This names AppCommandProcessor as the class for app-level commands.
			APPLICATION_COMMAND_CLASS = "dalledor.AppCommandProcessor";
			DEFAULT_TRACKING_STARTED = true;
			DEFAULT_TRACKING_ONLOGOUT = false;
			DEFAULT_TRACKING_SAVE = true;
			
			DEFAULT_SERVERIP = "203.0.113.10";			
			DEFAULT_SERVERPORT =  10525;
			
			DEFAULT_SYNC_STARTED = true;
			
			DEFAULT_SYNC_FREQUENCY = 180000;
			
			ENABLED_PUSH_NOTIFICATIONS = true;
			
			// The serial-port processor is enabled only when the device manufacturer is one of
			// these two names.
			if (Build.MANUFACTURER.equals("Mitavik") ||
					Build.MANUFACTURER.equals("Freescale"))
			{
				ENABLED_SERIAL_PORT = true;
				SERIALPORT_CLASS = "serialport.SerialPortProcessor";
			}
			
			// ApplySettings runs last, so it sees every field assigned above.
			ApplySettings();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
