package synchronization;

/**
 * Result of a call to the back office. Data holds the JSON the office sent back under "Data".
 */
public class beSyncResult {
	public enumSyncResult Result = enumSyncResult.UNDEFINED;
	public String ServerMessage = "";
	public String Data = "";

	public enum enumSyncResult {
		UNDEFINED, OK, FAILED, CONNECTIONERROR
	}
}
