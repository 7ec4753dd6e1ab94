package synchronization;

/**
 * One row of the SyncObjects table: which local table goes to or comes from the back office.
 * Direction: 1 upload, 2 download, 3 both.
 */
public class beSyncObject {
	public int ID;
	public String EntityName = "";
	public String TableName = "";
	public int Direction = 3;
	public String FilterToApply = "";
	public String MappedColumns = "";
	public String AfterDownloadClass = "";
	public int Sequence = 0;
}
