package gps;

import android.location.Location;

/**
 * Geofence point (row of table POIs): a circle of RadiusMts metres around an entity's position,
 * e.g. a route stop (Entity 19). Distance and ETAMaxSpeed hold the last calculation.
 */
public class bePOI {

	public enum enumPOIEvent {
		IN,
		OUT
	}

	public int ID = 0;
	public int Entity = 0;
	public int EntityID = 0;
	/** Degrees; -1 = entry from any direction. */
	public int Heading = -1;
	public double Latitude = 0;
	public double Longitude = 0;
	public double RadiusMts = 0;
	/** Metres from the last calculation: -1 not calculated, 0 inside. */
	public double Distance = -1;
	/** Earliest time (epoch ms) the fence can be reached at top speed, -1 not calculated. */
	public long ETAMaxSpeed = -1;
	/** Metres from the current location to the point. */
	public float RealDistance = -1;
	/** Event raised by the last calculation, null when none. */
	public enumPOIEvent Event = null;

	public bePOI() {
	}

	/**
	 * ID stays 0 and the calculation fields stay unset, -1 or null.
	 */
	public bePOI(int Entity, int EntityID, int Heading, double Latitude, double Longitude, double RadiusMts) {
		this.Entity = Entity;
		this.EntityID = EntityID;
		this.Heading = Heading;
		this.Latitude = Latitude;
		this.Longitude = Longitude;
		this.RadiusMts = RadiusMts;
	}

	/**
	 * Only the point is carried; the radius and the heading are not.
	 */
	public Location GetLocation() {
		Location location = new Location("POI");
		location.setLatitude(Latitude);
		location.setLongitude(Longitude);
		return location;
	}

	public bePOI Copy() {
		// The copy also takes the ID and the last calculation, which the constructor alone leaves
		// unset.
		bePOI poi = new bePOI(Entity, EntityID, Heading, Latitude, Longitude, RadiusMts);
		poi.ID = ID;
		poi.Distance = Distance;
		poi.ETAMaxSpeed = ETAMaxSpeed;
		poi.RealDistance = RealDistance;
		poi.Event = Event;
		return poi;
	}
}
