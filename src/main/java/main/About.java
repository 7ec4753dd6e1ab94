package main;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import android_serialport_api.SerialPortService;
import android_serialport_api.beSerialPort;
import android_serialport_api.processors.MDVRProcessor;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.util.Calendar;
import java.util.GregorianCalendar;

import tracking.solutions.ptdriver.R;

public class About extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		Registry r = Registry.GetInstance();
		// Any failure here, such as a package lookup error or a missing view, is published to
		// ExceptionManager, and the screen stays open with whatever was already filled in.
		try 
		{
			SetTitle("- V " + this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionName + " (" + r.GetAttributeAsString("DeviceID") + ")",R.drawable.icon_back_white,true,true);
		
			TextView tvVersionCodeAbout = (TextView) findViewById(R.id.tvVersionCodeAbout);
			TextView tvCopyrightAbout = (TextView) findViewById(R.id.textView4);
			tvVersionCodeAbout.setText("Version " + this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionName);
			Calendar c = GregorianCalendar.getInstance(); 
			tvCopyrightAbout.setText(getString(R.string.Copyright_label) + " " + c.get(Calendar.YEAR) + " " +  getString(R.string.Copyright_tsomobile));
		}
		catch(Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreate");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) 
		{
		
		// The toolbar home icon is treated exactly like a hardware back press.
		case android.R.id.home:
			this.onBackPressed();
        	return true;

		default:
			return super.onOptionsItemSelected(item);

		}
	}

	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		// Every path ends in super.onKeyUp, so the base handling always runs. The MDVR processor
		// only gets the key code first when the service, the "MDVR" port and its Instance all
		// exist.
		try
    	{
			SerialPortService ss = SerialPortService.GetInstance();
			if(ss!=null)
			{
				beSerialPort ms = ss.GetSerialPort("MDVR");
				if(ms!=null)
				{
					if(ms.Instance != null)
					{
						// Any exception from this cast or from KeyMapping is caught below and
						// printed, and the key still reaches super.onKeyUp.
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
