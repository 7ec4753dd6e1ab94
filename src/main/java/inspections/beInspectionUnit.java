/*
 * Serializable record of one performed inspection for a unit; Inspections passes it to
 * NewInspection as the "UnitInspection" Intent extra.
 */
package inspections;

import binaries.beBinary;

import java.io.Serializable;
import java.util.ArrayList;

public class beInspectionUnit implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int ID;
	public String GUID="";
	public int InspectionID;
	public String Name;
	public int UnitID;
	public long EventDate;
	public String DeviceID;
	public String ItemsDetails;
	public String Note="";
	public double Latitude;
	public double Longitude;
	public ArrayList<beBinary> Files=new ArrayList<beBinary>();
	/**
	 * Inspections colours a non-failed row green when any signature has Ref1 equal to "Repair",
	 * otherwise black.
	 */
	public ArrayList<beBinary> Signatures=new ArrayList<beBinary>();
	/**
	 * When true, Inspections colours the row red whatever the signatures hold.
	 */
	public boolean Failed = false;
    public brInspections.enumInspectionType InspectionType;
}
