/*
 * Holds no data, only a nested enum of three states: STOPPED, STARTED and PAUSED.
 */
package synchronization;

public class beSyncInfo {
	public enum enumSyncStatus {
		STOPPED, STARTED, PAUSED
	}
}
