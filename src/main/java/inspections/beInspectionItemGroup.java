/*
 * Group entry of the list hierarchy, marked by isGroup returning true.
 */
package inspections;

public class beInspectionItemGroup extends beInspectionListItem
{
	private static final long serialVersionUID = 1L;

	public int ID;
	public String Name;

	@Override
	public boolean isGroup() {
		return true;
	}
	
}
