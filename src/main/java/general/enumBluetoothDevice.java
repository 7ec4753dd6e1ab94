/*
 * Maps integer codes to Bluetooth device types and names the processor class that handles each
 * type.
 */
package general;

import java.io.Serializable;

public enum enumBluetoothDevice implements Serializable
{
	UNDEFINED(0), SINOCASTEL(1), GENX_6(2);
	
	public int value = -1;
	private enumBluetoothDevice(int value){
		this.value = value;		
	}
	
	public int GetValue(){
		return value;
	}
	
	/**
	 * Scans values() in order, so an unknown code such as 7 returns UNDEFINED rather than null.
	 */
	public static enumBluetoothDevice fromInteger(int val)
	{
		for (enumBluetoothDevice e : enumBluetoothDevice.values()) {
			if(e.value == val)
				return e;
		}		
		
		return enumBluetoothDevice.UNDEFINED;
	}

	/**
	 * UNDEFINED matches no case and gets an empty class name.
	 */
	public String ProcessorClass()
	{
		String sClassName = ""; 
		
		switch(this){
		case SINOCASTEL: sClassName = "sinocastel.BluetoothManager"; break;
		case GENX_6: sClassName = "genx6.BluetoothManager"; break;
		}
		return sClassName;
	}
	
	/**
	 * The returned text always equals the constant's own name, UNDEFINED included.
	 */
	public String toString() {
		switch (this) {
		case SINOCASTEL: return "SINOCASTEL";
		case GENX_6: return "GENX_6";
	}
		
	return "UNDEFINED";
}
}
