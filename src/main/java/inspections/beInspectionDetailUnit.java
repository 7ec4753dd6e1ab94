/*
 * Serializable record of one item's outcome in a unit inspection: GUID links, item and group IDs,
 * an integer value, and an Edited flag starting false.
 */
package inspections;

import java.io.Serializable;
import java.util.Calendar;

public class beInspectionDetailUnit implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String GUID;
	public String InspectionsUnitGUID;
	public int InspectionItemID;
	public String Name;
	public int GroupID;
	public int Value;
	public Calendar CreatedOn;
	public boolean Edited = false;
}
