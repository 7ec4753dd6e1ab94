/*
 * Lists the map apps the program can work with, each with an integer code and a display name. Each
 * entry maps to an Android package name, a class name and a processor class. Lookups by code or by
 * package name scan values() and fall back to UNDEFINED, which has empty package and class names.
 */
package general;

public enum enumMapPlugin {
	UNDEFINED(0, "Undefined"), 
	FLEET_3D(1, "Sygic Fleet 3D"), 
	TRUCK_3D(2, "Sygic Truck 3D"), 
	TAXI_3D(3, "Sygic Taxi 3D"), 
	DRIVE_2D(4, "Sygic 2D"),
	OSMAND_PLUS(5, "OsmAnd plus"), 
	OSMAND(6, "OsmAnd");
	
	public int value = -1;
	public String appName = "";
	
	private enumMapPlugin(int value, String appName){
		this.value = value;		
		this.appName = appName;
	}
	
	public int GetValue(){
		return  value;
	}

	public String GetAppName(){
		return  appName;
	}

	/**
	 * For example, 4 returns DRIVE_2D and 9 returns UNDEFINED.
	 */
	public static enumMapPlugin fromInteger(int val)
	{
		for (enumMapPlugin e : enumMapPlugin.values()) {
			if(e.value == val)
				return e;
		}		
		
		return enumMapPlugin.UNDEFINED;
	}

	/**
	 * Matching is exact and case-sensitive. A null argument never matches, because equals is
	 * called on the entry's package name, so it also yields UNDEFINED.
	 */
	public static enumMapPlugin fromPackageName(String packageName){
		for (enumMapPlugin e : enumMapPlugin.values()) {
			if(e.GetPackageName().equals(packageName))
				return e;
		}		
		
		return enumMapPlugin.UNDEFINED;
	}
	
	
	/**
	 * For OSMAND_PLUS and OSMAND, the class name is the same text as the package name.
	 */
	public String GetClassName(){
		String className = "";
		
		switch(this){
		case FLEET_3D:  className = "com.sygic.fleet.SygicService"; break;
		case TRUCK_3D:  className = "com.sygic.truck.SygicService"; break;
		case TAXI_3D:   className = "com.sygic.taxi.SygicService"; break;
		case DRIVE_2D:  className = "com.sygic.drive.SygicService"; break;
		
		case OSMAND_PLUS:   className = "net.osmand.plus"; break;
		case OSMAND:  className = "net.osmand"; break;
		}

		return className;
	}

	public String GetPackageName(){
		String pkgName = "";
		
		switch(this){
		case FLEET_3D:  pkgName = "com.sygic.fleet"; break;
		case TRUCK_3D:  pkgName = "com.sygic.truck"; break;
		case TAXI_3D:   pkgName = "com.sygic.taxi"; break;
		case DRIVE_2D:  pkgName = "com.sygic.drive"; break;
		
		case OSMAND_PLUS:   pkgName = "net.osmand.plus"; break;
		case OSMAND:  pkgName = "net.osmand"; break;
	}

		return pkgName;
	}

	/**
	 * The initial value is kept for OSMAND_PLUS and OSMAND, whose case only breaks. The three 3D
	 * entries share one processor, DRIVE_2D has its own, and UNDEFINED reaches default and gets an
	 * empty string.
	 */
	public String ProcessorClass(){
		String className = "osmand.OsmandMaps";
		
		switch(this){
		case FLEET_3D: 
		case TRUCK_3D: 
		case TAXI_3D:  
			className = "sygicmaps3d.SygicRemoteMaps"; 
			break;
		case DRIVE_2D: 
			className = "sygicmaps2d.SygicRemoteMaps"; 
			break;
		case OSMAND_PLUS:
		case OSMAND:
			break;
		default:
			className = "";
			break;
		}
		
		return className;
	}
	
	
}
