package inspections;

import java.io.Serializable;
import java.util.ArrayList;

//Entidad usada para almacenar los datos del listado de inspecciones
public class beInspection implements Serializable
{
	/**
	 * Serializable so a whole inspection, including its item list, can be passed as an Intent
	 * extra.
	 */
	private static final long serialVersionUID = 1L;

	public int ID;
	public int CompanyID;
	public String Name;
	public int UnitID;
	public Long CreatedOn;
	public int UserID;
	public boolean Periodic = false;
	public int Frequency = 0;
	public int FrequencyTime = 0;
	/**
	 * Starts empty rather than null, so callers can iterate it before any items are loaded.
	 */
	public ArrayList<beInspectionItem> Items = new ArrayList<beInspectionItem>();
}
