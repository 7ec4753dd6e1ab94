package gps;

import java.util.ArrayList;

/**
 * Business layer over daGPS (geofences in table POIs).
 */
public class brGPS {

	/**
	 * Each call opens a new daGPS, and its exceptions reach the caller.
	 */
	public boolean CreatePOIs(ArrayList<bePOI> pPOIs) throws Exception {
		daGPS da = new daGPS();
		return da.CreatePOIs(pPOIs);
	}

	public boolean DeleteAllPOIs() throws Exception {
		daGPS da = new daGPS();
		return da.DeleteAllPOIs();
	}

	/**
	 * Adds to pPOIs the geofences entered, left or inside at the current location and returns
	 * the milliseconds until the nearest one could be reached (-1 when there are none).
	 */
	public long GetPOIsToCalculate(boolean pForceCalculate, ArrayList<bePOI> pPOIs) throws Exception {
		daGPS da = new daGPS();
		return da.GetPOIsToCalculate(pForceCalculate, pPOIs);
	}
}
