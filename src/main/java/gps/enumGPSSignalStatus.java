package gps;

/**
 * State of the GPS signal: no fix seen yet, fix, or fix lost.
 */
public enum enumGPSSignalStatus {
	UNDEFINED,
	GPS_FIX,
	/**
	 * Differs from UNDEFINED: a fix had been seen before it was lost.
	 */
	GPS_LOST
}
