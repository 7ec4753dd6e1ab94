package gps;

/**
 * A position and, when reverse geocoding succeeded, its street address.
 */
public class beAddress {
	/**
	 * A default instance has zero coordinates, an empty Provider and GpsTime 0.
	 */
	public double Latitude = 0;
	public double Longitude = 0;
	public double Altitude = 0;
	public float Accuracy = 0;
	public String Provider = "";
	/** Fix time, epoch ms. */
	public long GpsTime = 0;
	/** True once the address fields were filled by reverse geocoding. */
	public boolean ReverseGeocoding = false;
	public String Address1 = "";
	public String City = "";
	public String State = "";
	public String PostalCode = "";
	public String CountryCode = "";
}
