/*
 * Serializable base; subclasses answer isGroup to tell groups from items.
 */
package inspections;

import java.io.Serializable;

public abstract class beInspectionListItem implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public abstract boolean isGroup();

}
