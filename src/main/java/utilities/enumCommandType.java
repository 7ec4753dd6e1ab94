/*
 * Maps numeric command-type ids to named constants. The ids are not contiguous: 13 is unused, and
 * DELETE_DATABASE is 100.
 */
package utilities;

public enum enumCommandType{
	
	UNDEFINED(-1),
	DB_SCRIPT(0),
	PUSH_NOTIFICATION(1),
	LOGOUT(2),
	UPDATE_APP(3),
	SHOW_TOAST(4),
	SERVER_IP(5),
	SERVER_PORT(6),
	TRACKING_ON(7),
	ACCELEROMETER(8),
	TEST(9),
	APP_COMMAND(10),
	ENABLE_ECM_READER(11),
	LOGOUTCODRIVER(12),
	EXPORT_LOGS(14),
	EXPORT_DATABASE(15),
	FORCE_SYNC(16),
	START_DEBUG_ECM_READER(17),
	DIAG(18),	
	UNLINK_UNIT(19),
	VINNUMBER_LINKEDUNIT(20),
	ENABLE_ECM_MOTION(21),	
	SET_ECM_MALFUNCTION_DIAGNOSTICS_LIMITS(22),
	RESTART_ECM(23),
	BINARIES_LOG(24),
	DELETE_DATABASE(100),
	IGNITIONFROMBATERYCONNECTION(25);

    public int commandID = -1;

    enumCommandType(int commandID){
        this.commandID = commandID;
    }

    public int getCommandID(){
        return this.commandID;
    }

	/**
	 * This is a linear scan over values(). For example, fromInteger(13) finds no constant and
	 * returns UNDEFINED, and fromInteger(-1) returns UNDEFINED by an actual match.
	 */
	public static enumCommandType fromInteger(int pvID)
	{
		enumCommandType[] cols = values();
		for (int i=0;i<cols.length;i++)
		{
			if (cols[i].commandID == pvID)
			{
				return cols[i];
			}
		}
		return UNDEFINED;
	}
}
