/*
 * Business layer whose query and save methods each build a fresh daInspections and return its
 * result for the same arguments, so no state is kept between calls. It also defines the inspection
 * type enumeration, mapping four types to numeric codes 1 to 4 and to localized display names.
 */
package inspections;

import android.content.Context;

import general.Registry;

import java.util.ArrayList;

import tsoinspections.solutions.tracking.tsoinspections.R;

public class brInspections
{
	public ArrayList<beInspection> GetInspections(int unitID)
	{
		return new daInspections().GetInspections(unitID);
	}
	
	public ArrayList<beInspectionItem> GetInspectionItems(int inspectionID)
	{
		return new daInspections().GetInspectionItems(inspectionID);
	}
	
	public ArrayList<beInspectionUnit> GetUnitInspections(String sDateStart,String sDateEnd,int unitID)
	{
		return new daInspections().GetUnitInspections(sDateStart, sDateEnd, unitID);
	}
	
	public boolean SaveUnitInspection(beInspectionUnit unitInspection)
	{
		daInspections daInspec = new daInspections();
		return daInspec.SaveUnitInspection(unitInspection);
	}
	
	/**
	 * Inspections calls this with null start and end dates; they reach daInspections as given.
	 */
	public beInspectionUnit GetLastInspection(String sDateStart, String sDateEnd, int unitID)
	{
		return new daInspections().GetLastInspection(sDateStart, sDateEnd, unitID);
	}
	
	public beInspection GetInspectionById(int id)
	{
		return new daInspections().GetInspectionById(id);
	}
	
	public boolean HasInspections(boolean preTrip, int userID,String sDateStart,String sDateEnd)
	{
		return new daInspections().HasInspections(preTrip, userID,sDateStart, sDateEnd);
	}

    /**
     * Each constant carries its numeric code, read back with getValue and turned into a constant
     * again by getEnumInspectionType.
     */
    public static enum enumInspectionType
    {
        PRE_TRIP(1),
        POST_TRIP(2),
        SAFETY(3),
        CHANGE_DRIVER(4);

        /**
         * Fixed by the constructor, so it only ever holds 1, 2, 3 or 4.
         */
        int value;

        public int getValue()
        {
            return value;
        }

        private enumInspectionType(int iValue)
        {
            value = iValue;
        }

        /**
         * Maps a numeric code to its constant by direct comparison, e.g. 3 gives SAFETY.
         */
        public static enumInspectionType getEnumInspectionType(int iValue)
        {
        	if(iValue == 1)
        	{
        		return PRE_TRIP;
        	}
        	else if(iValue == 2)
        	{
        		return POST_TRIP;
        	}
        	else if(iValue == 3)
        	{
        		return SAFETY;
        	}
        	else if(iValue == 4)
        	{
        		return CHANGE_DRIVER;
        	}
        	
        	// Any code outside 1 to 4, such as 0 or 7, falls back to PRE_TRIP rather than failing.
        	return PRE_TRIP;
        }

        /**
         * Looks up the label in the Context that Registry holds under "CurrentContext", so that
         * attribute must be set to a Context before calling; the switch covers all four codes.
         */
        public String Name()
        {
            String sName = "";
            Context context = (Context)Registry.GetInstance().GetAttribute("CurrentContext");
            switch (value)
            {
                case 1:
                    sName = context.getString(R.string.inspection_type_pre);
                    break;
                case 2:
                    sName = context.getString(R.string.inspection_type_post);
                    break;
                case 3:
                    sName = context.getString(R.string.inspection_type_safety);
                    break;
                case 4:
                    sName = context.getString(R.string.inspection_type_change_driver);
                    break;
            }
            return sName;
        }
    }
}
