/*
 * Holds one unit's position, status and event data in public fields that callers set directly, and
 * can be serialized as a whole; only the two-argument constructor fills anything, setting the ID
 * and short name.
 */
package entities;

import java.io.Serializable;

public class Units implements Serializable {
    public String ID;

    public String ShortName;

    public String Speed;

    public String Direction;

    public String Address;

    public String Landmark;

    public String Temperature;

    public Double Latitude;

    public Double Longitude;

    public String EventDate;

    public String EventName;

    public String EventCode;

    public String LicensePlate;

    public Boolean Selected = false;

    public String DriverName = "";

    public Boolean Suspended = false;

    public Boolean Sleep = false;

    public Boolean HasVideo = false;

    public int DistanceDrivenToday = 0;

    public Units() {
    }

    public Units(String id, String name) {
        ID = id;
        ShortName = name;
    }

    @Override
    public String toString() {
        // Returns ShortName, which stays null after the no-argument constructor until it is set.
        return ShortName;
    }
}
