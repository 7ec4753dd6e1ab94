/*
 * Non-group entry of the inspection list hierarchy; isGroup returns false, which separates it from
 * beInspectionItemGroup.
 */
package inspections;

public class beInspectionItem extends beInspectionListItem
{
	private static final long serialVersionUID = 1L;

	public int ID;
	public int InspectionID;
	public String Name;
	public int GroupID;
	public Long CreatedOn;
	public int UserID;
	public int TypeID;
	
	@Override
	public boolean isGroup() {
		return false;
	}
}
