/*
 * Numeric codes grouped by hundreds: the 1xx codes are alarms, the 2xx codes are sync, and the 3xx
 * codes cover ECM, unit linking and navigation. getValue returns the code.
 */
package utilities;

public enum enumRequestCode {
	ALARM_GPSTIMEOUT(100),
	ALARM_GPSWAKEUP(101),
	ALARM_TRAVELSTOP(102),
	ALARM_IDLING(103),
	ALARM_HEARTBEAT(104),
	ALARM_POISMONITOR(105),
	ALARM_PASSENGERCOUNTER(106),	
	SYNC_STOPSERVICE(200),
	SYNC_TIMER(201),
	SYNC_UDP(202),
	SYNC_BINARIES(203),
	ECM_RECONNECTTIMEOUT(300),
	ECM_DEBUG(301),
	ECM_RECONNECT(302),
	ECM_WRITECOMMAND(303),
	ECM_READERSETUP(304),
	ECM_CHECK_IGNITION(306),
	ECM_CHECK_MALFUNCTION(307),
	
	LINKTOUNIT(305),
	NAVIGATIONPLUGIN(308);
	
	/**
	 * The initial 1 is replaced by every constructor call, since each constant passes its own
	 * value.
	 */
	private int value = 1;
	
	enumRequestCode(int value){
		try {
			this.value = value;
		} catch (Exception ex) {
			this.value = 1;
		}
	}
	
	public int getValue() {
		return this.value;
	}
}
