/*
 * Gives access to board-level inputs, outputs, analog readings and power settings that the kernel
 * exposes as sysfs attribute files. Reads start a `cat` process on the attribute and parse the
 * first line of its output as an integer, with -1 for any failure. Writes open the attribute
 * directly and write ASCII text; on failure they return false or simply return. The lazily created
 * shared instance has no fields, so every call goes back to the files and reflects the hardware at
 * that moment. The class also holds constant tables for pin indices, audio routing parameter
 * strings and setting keys.
 */
package mitavik.hardware;

import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class MitavikHardware {
	public static final String TAG = "MitavikHardware";
	

	/**
	 * Created on the first getInstance call and returned unchanged by every later call.
	 */
	private static MitavikHardware _instance = null;
	
	public static MitavikHardware getInstance() {
		
		if( _instance == null )
			_instance = new MitavikHardware();
		
		return _instance;
	}
	
	// inputs
	public static final int TYPE_INPUT1 = 0;
	public static final int TYPE_INPUT2 = 1;
	public static final int TYPE_INPUT3 = 2;
	public static final int TYPE_INPUT4 = 3;
	public static final int TYPE_INPUT5 = 4;
	public static final int TYPE_INPUT6 = 5;
	public static final int TYPE_INPUT7 = 6;
	/**
	 * These named aliases reuse indices of the numbered inputs: cradle equals TYPE_INPUT3, power
	 * cable equals TYPE_INPUT4 and ignition equals TYPE_INPUT1, so they read the same pin files.
	 */
	public static final int TYPE_CRADLE = 2;
	public static final int TYPE_PWR_CABLE_CON = 3;
	public static final int TYPE_IGNITION= 0;
	public static final int TYPE_INPUT8 = 7;
	public static final int TYPE_INPUT9 = 8;
	public static final int TYPE_INPUT10 = 9;
	public static final int TYPE_INPUT11 = 10;
	public static final int TYPE_SENSOR_AUTOMOTIVE = 14;
	public static final int AUTOMOTIVE_IN_SENSOR_ID = 14;
	
	//outputs
	public static final int TYPE_OUTPUT1 = 0;		//out0
	public static final int TYPE_OUTPUT2 = 1;		//out1
	public static final int TYPE_OUTPUT3 = 2;		//out2
	public static final int TYPE_OUTPUT4 = 3;		//out3
	public static final int TYPE_OUTPUT5 = 4;		//out4
	public static final int TYPE_OUTPUT6 = 5;		//out5
	public static final int TYPE_OUTPUT7 = 6;		//out6

	
	//RTC power up modes
	public static final int RTC_POWER_UP = 0x00000004;

	
	//analog inputs
	public static final int TYPE_ANALOG_INPUT1 = 1;
	/**
	 * Analog indices start at 1, unlike pin indices; getAnalogInput maps 1 to one converter file
	 * and 2 to 4 onto in0 to in2 of another device.
	 */
	public static final int TYPE_ANALOG_INPUT2 = 2;
	public static final int TYPE_ANALOG_INPUT3 = 3;
	public static final int TYPE_ANALOG_INPUT4 = 4;
	
	private static final int CURRENT_MH_API_VERSION = 0x0010;														
	
	/**
	 * Returns the parsed first line of the signature file, or -1 if the file cannot be read or its
	 * first line is missing or not a number.
	 */
	public int getSignatureMode() {
		// The attribute is read through a spawned cat process, and only the first line of its
		// stdout is used.
		String strCmd = "cat /sys/devices/platform/omap2_mcspi.1/spi1.0/signature";
		Process process = null;
		int res = -1;
		try {
			process = Runtime.getRuntime().exec(strCmd);
		} catch (IOException e1) {
			e1.printStackTrace();		
		}
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()), strCmd.length());
	         String lineOut = reader.readLine(); 
	         // A missing line or non-numeric text makes parseInt throw; the catch leaves res at
	         // -1.
	         res = Integer.parseInt(lineOut);
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		
		return res;
	}
	
	public void setSignatureMode(boolean isOn) {
		String strCmd = "/sys/devices/platform/omap2_mcspi.1/spi1.0/signature";
		
		// A missing attribute means the board has no such control, so the call returns without
		// writing.
		if( !(new File(strCmd)).exists() )
		{
			
			//mitavik.hardware does nothing in that case
			return;
		}
		
		try 
		{
			FileOutputStream f = new FileOutputStream(strCmd);	
			byte[] cmdBuff = new byte[2];
			// Writes ASCII '1' or '0' followed by a newline, two bytes in all.
			cmdBuff[0] = (isOn) ? (byte)'1' : (byte)'0';
			cmdBuff[1] = '\n';
			f.write(cmdBuff);
			f.close();
			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			
		}	
	}
	
	/**
	 * Accepts indices 0 through 9 only, so type 3 reads the in3_debounce_time attribute.
	 */
	public int getInputDebouncetime( int type ) {
		
		//check if input id is out of range - return -1 cause we failed..
		if( type < TYPE_INPUT1 || TYPE_INPUT10 < type )
			return (-1);
		
		//get the name
		String strCmd = "cat sys/devices/virtual/input/input1/in" + type + "_debounce_time";
		String lineOut = null;
		int res = -1;
		Process process = null;
		
		try 
		{
			process = Runtime.getRuntime().exec(strCmd);
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();		
		}
		
		try	{
			
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()), strCmd.length());
	         lineOut = reader.readLine(); 

	         // A line containing "NO" means the driver has no value, so -1 is returned before
	         // parsing; a null line throws here and the catch leaves -1.
	         if( lineOut.contains("NO") )
	        	 return (-1);
	         
	         res = Integer.parseInt( lineOut);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return res;
	}	

	/**
	 * Returns true only when the range check passes, the file exists and the write completes.
	 */
	public boolean setInputDebouncetime( int type, int val ) {
		
		//check if input id is out of range - return false cause we failed..
		if( type < TYPE_INPUT1 || TYPE_INPUT10 < type )
			return (false);

		String strCmd = "sys/devices/virtual/input/input1/in" + type + "_debounce_time";
		
		if( !(new File(strCmd)).exists() )
		{
			//mitavik.hardware does nothing in that case
			return (false);
		}
		
		try 
		{
			FileOutputStream f = new FileOutputStream(strCmd);	
			// The value goes out as decimal text plus a newline, for example 50 becomes "50\n".
			String cmdStr = val + "\n";
			f.write(cmdStr.getBytes());
			f.close();
			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return(false);
			
		}	
		
		return (true);
	}	
	
	/**
	 * Capitalised alias that forwards to getInputState.
	 */
	public int GetInputState(int type) {
		return getInputState(type);
	}
	
	public int getInputState(int type) {
		return getPinState( type, true);
	}	
	
	public int getOutState(int type) {
		return getPinState(type, false);
	}	
	
	/**
	 * Inputs accept indices 0 through 10 and outputs 0 through 6; the flag picks an inN_input or
	 * an outN_output attribute.
	 */
	private int getPinState(int type, boolean in) 
	{
		//check if input id is out of range - return -1 cause we failed..
		if(in)
		{
			if( type < TYPE_INPUT1 || TYPE_INPUT11 < type )
				return (-1);
		}
		else
		{
			if( type < TYPE_OUTPUT1 || TYPE_OUTPUT7 < type )
				return (-1);
		}
		
		
		//get the name
		String strCmd;
		if(in)
		{
			strCmd = "cat sys/devices/virtual/input/input1/in" + type + "_input";
		}
		else
		{
			strCmd = "cat sys/devices/virtual/input/input1/out" + type + "_output";
		}
		
		
		
		String lineOut = null;
		int res = -1;
		Process process = null;
		
		try 
		{
			process = Runtime.getRuntime().exec(strCmd);
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();		
		}
		
		try	{
			
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()), strCmd.length());
	         lineOut = reader.readLine(); 

	         // Every read logs the raw line at error level, including null or "NO".
	         Log.e(TAG, "getPinState(" + type + "): got - " + lineOut);
	         
	         if( lineOut.contains("NO") )
	        	 return (-1);

	         res = Integer.parseInt( lineOut);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			process = Runtime.getRuntime().exec("cat /sys/module/device/parameters/product");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()), strCmd.length());
			// the product model is read but does not affect the result
			reader.readLine().contains("A-317");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return res;
	}

	public int GetAnalogInput() {
		return getAnalogInput(TYPE_ANALOG_INPUT1 );
	}
	
	/**
	 * Unknown indices return -1 before any process is started.
	 */
	public int getAnalogInput(int index) 
	{

		//get the name
		String strCmd ="";
		switch(index)
		{
		case TYPE_ANALOG_INPUT1:
			strCmd = "cat /sys/devices/platform/omap/omap_i2c.1/i2c-1/1-004a/twl4030_madc/adcin0_analog_in_mv";
			break;
		case TYPE_ANALOG_INPUT2:
		case TYPE_ANALOG_INPUT3:
		case TYPE_ANALOG_INPUT4:
		{
			// Subtracting 2 maps indices 2, 3 and 4 to in0, in1 and in2, so index 3 reads
			// in1_input.
			strCmd = "cat /sys/devices/platform/omap/omap_i2c.3/i2c-3/3-0049/in" + (index - 2) + "_input";
		}break;
		default:
		{
			//bad index
			return (-1);
		}
		}
		
		String lineOut = null;
		int res = -1;
		Process process = null;
		
		try 
		{
			process = Runtime.getRuntime().exec(strCmd);
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();		
		}
		
		try	{
			
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()), strCmd.length());
	         lineOut = reader.readLine(); 
	         res = Integer.parseInt( lineOut);
	         
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return res;
	}		 

	public void SetOutputState(int mReq, int mTurnOn) {
		
		// Only 0 and 1 are accepted; any other value is logged and ignored.
		if( (mTurnOn != 0) && (mTurnOn != 1)  )
		{
			Log.e(TAG, "SetOutputState Bad value:"+mTurnOn);
			return;
		}		
		
		//output id out of range - do nothing
		if( mReq < TYPE_OUTPUT1 || TYPE_OUTPUT7 < mReq )
			return;
		
		//get the name
		String strCmd = "sys/devices/virtual/input/input1/out" + mReq + "_output";
		
		
		if( !(new File(strCmd)).exists() )
		{
			//mitavik.hardware not found st doing nothing
			Log.e(TAG, "File not found"+strCmd);
			return;
		}
		
		try 
		{
			FileOutputStream f = new FileOutputStream(strCmd);
			// Adds 0x30 to get one ASCII digit byte, so 1 writes '1' and 0 writes '0'.
			f.write(mTurnOn + 0x30);
			f.close();
			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.e(TAG, "Failed to set automotive output file:" + strCmd, e);
			
		}	
		
	}	

	/**
	 * Timeouts below 7 are ignored without a message, and there is no return value to report it.
	 */
	public void SetDelayedPowerDownTime(int ignitionOffPowerDownTimeout) {
		
		//check range - cannot be less then 7 seconds
		if( 7 > ignitionOffPowerDownTimeout )
		{
			return;
		}
		
		String strCmd = "/sys/module/twl_core/parameters/hold_down_time";
		String valToWrite =  String.valueOf(ignitionOffPowerDownTimeout);
		
		if( !(new File(strCmd)).exists() )
		{
			//mitavik.hardware not found st doing nothing
			return;
		}
		
		
		try 
		{
			FileOutputStream f = new FileOutputStream(strCmd);
			// Written as decimal digits with no newline, so 30 becomes the two bytes "30"; the
			// length equals the byte count because the digits are ASCII.
			f.write(valToWrite.getBytes(), 0, valToWrite.length() );
			f.close();
			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			
		}
		
		
	}

	/**
	 * Returns -1 if the file cannot be read or its first line is missing or not a number.
	 */
	public int GetDelayedPowerDownTime() {
		String strCmd = "cat /sys/module/twl_core/parameters/hold_down_time";
		Process process = null;
		int res = -1;
		try {
			process = Runtime.getRuntime().exec(strCmd);
		} catch (IOException e1) {
			e1.printStackTrace();		
		}
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()), strCmd.length());
	         String lineOut = reader.readLine(); 
	         res = Integer.parseInt(lineOut);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * The method is looked up on PowerManager at runtime; if it does not exist,
	 * NoSuchMethodException reaches the caller.
	 */
	public void setKeyboardBacklight(PowerManager powerManager, int val) throws ReflectiveOperationException
	{
		//call manager to set backlight
		PowerManager.class.getMethod("setKeyboardBacklight", int.class).invoke(powerManager, val);
	}	
	
	/**
	 * The reflective result is cast to Integer and unboxed on return.
	 */
	public int getKeyboardBacklight(PowerManager powerManager) throws ReflectiveOperationException {
		//call manager to get backlight
		return (Integer) PowerManager.class.getMethod("getKeyboardBacklight").invoke(powerManager);
	}

	/**
	 * Reads the power-up source. A line containing "NO", a missing line or one that is not an
	 * integer gives -1.
	 */
	public int getPowerUpIgnitionState() {
		
		String strCmd = "cat /sys/module/device/parameters/powerupsrc";
		String lineOut = null;
		int res = -1;
		Process process = null;
		
		try 
		{
			process = Runtime.getRuntime().exec(strCmd);
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();		
		}
		
		try	{
			
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()), strCmd.length());
	         
	         lineOut = reader.readLine(); 
	         
	         Log.e(TAG, "getPowerUpIgnitionState: got - " + lineOut);
	 	        
	         if( lineOut.contains("NO") )
	        	 return (-1);
	       
	         res = Integer.parseInt( lineOut);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return res;
	}
	
	//***********************************************************************************************
	//	Misc
	//***********************************************************************************************
	public int getVersion()
	{
		// Returns a fixed constant; nothing is read from the device.
		return ( CURRENT_MH_API_VERSION );
	}	
	
	/**
	 * Holds only string constants in semicolon-separated key=value form; the microphone entries
	 * set an input source and a routing value together.
	 */
	public final class AudioRouting
	{
	
		public static final String KEY_MDT_AUDIO_FROM_INT_MIC = "input_source=1;routing=262144";		
		public static final String KEY_MDT_AUDIO_FROM_EXT_MIC = "input_source=1;routing=524288";		
		
		public static final String KEY_MDT_AUDIO_TO_INT_SPKR = "routing=2";		
		public static final String KEY_MDT_AUDIO_TO_EXT_SPKR = "routing=16777216";				
		
		public static final String KEY_CRADLE_AUDIO_FROM_MDT = "routing=67108864";		
		public static final String KEY_CRADLE_AUDIO_FROM_AUX = "routing=33554432";
	}
	
	public static final String SHUTDOWN_DEVICE = "shutdown";

	
	public static final String KEYGUARD_SCREEN_OFF_TIMEOUT = "keyguard_screen_off_timeout";
	
	public static final String SHUTDOWN_KEYPAD_ENABLE = "shutdown_keypad_enable";
	public static final String SUSPEND_KEYPAD_ENABLE = "suspend_keypad_enable";
	
	public static final String ENABLE_CALAMP = "enable_calamp";
	public static final String ENABLE_IGNITION = "enable_ignition";
	public static final String IGNITION_TIMEOUT = "ignition_timeout";	
	public static final String IGNITION_ON_TIMEOUT = "ignition_on_timeout";
	public static final String IGNITION_OFF_POWER_DOWN_TIMEOUT = "ignition_off_power_down_timeout";	

	public static final String CALAMP_DEVICE = "calamp_device";
	
}
