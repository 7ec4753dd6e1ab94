/*
 * Turns a latitude and longitude into a beAddress by calling a JSON reverse-geocoding endpoint
 * over HttpURLConnection. The base URL comes from shared preferences, gets the coordinates
 * appended as the latlng query, and is passed through Encryption.GetGoogleURLKey before the
 * connection opens. Only the first result's address components are mapped onto the address fields.
 * Any failed step yields null, and exceptions are reported to ExceptionManager rather than thrown.
 */
package googleMaps;

import android.preference.PreferenceManager;

import exceptions.ExceptionManager;

import general.Registry;

import gps.beAddress;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.Encryption;
import utilities.Utilities;

public class GMapGeocoder {

	public static final String MODE_DRIVING = "driving";
	public static final String MODE_WALKING = "walking";

	private final int TIMEOUT_READ = 15000; // 15 seconds
	private final int TIMEOUT_CONNECTION = 20000; // 20 seconds

	// GEOCODING API
	public beAddress ReverseGeocoding(double latitude, double longitude) {

		HttpURLConnection con = null;

		try {
			// Pref "pref_geocodingURL" can point the Geocoding API at another host (runs use the local stand-in).
			String url = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).getString("pref_geocodingURL", "https://maps.googleapis.com/maps/api/geocode/json") + "?latlng=" + latitude + "," + longitude;

			// The returned string replaces the URL outright, so whatever this call produces is
			// exactly what the request opens.
			url = Encryption.GetGoogleURLKey(url);

			// Create the connection
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setReadTimeout(TIMEOUT_READ);
			con.setConnectTimeout(TIMEOUT_CONNECTION);

			// Any status other than 200 skips parsing and falls through to the null return below.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// Connection succeeded

				// Read the response
				String response = Utilities.convertInputStreamToString(new BufferedInputStream(con.getInputStream()));

				if (!response.equals("")) {
					// Reading succeeded. Convert to JSON
					JSONObject res = new JSONObject(response);

					// check the status value
					if (res.has("status") && (res.getString("status").equals("OK"))) {
						// status is OK, so get the array of results
						JSONArray results = res.getJSONArray("results");

						// An OK status with an empty results array still ends in null.
						if (results.length() > 0) {
							// The first value contains all the precise info
							JSONObject object = results.getJSONObject(0);
							JSONArray components = object.getJSONArray("address_components");

							beAddress address = new beAddress();

							// The coordinates are copied from the arguments, not read from the
							// response.
							address.Latitude = latitude;
							address.Longitude = longitude;

							// Get all fields of the address
							for (int i = 0; i < components.length(); i++) {
								object = components.getJSONObject(i);

								JSONArray types = object.getJSONArray("types");
								// Only the first entry of types picks the target field, and
								// components whose first type matches no branch are dropped.
								String kind = types.getString(0);

								// Pieces are appended in response order, so street_number "12"
								// then route "Main St" add "12 Main St " to Address1.
								if (kind.equals("street_number"))
									address.Address1 = address.Address1 + object.getString("long_name") + " ";
								else if (kind.equals("route"))
									address.Address1 = address.Address1 + object.getString("long_name") + " ";
								else if (kind.equals("sublocality_level_1"))
									address.Address1 = address.Address1 + object.getString("long_name");
								else if (kind.equals("sublocality_level_1"))
									address.Address1 = address.Address1 + object.getString("long_name");
								else if (kind.equals("locality"))
									address.City = address.City + object.getString("long_name");
								else if (kind.equals("administrative_area_level_1"))
									address.State = address.State + object.getString("long_name");
								else if (kind.equals("country"))
									address.CountryCode = address.CountryCode + object.getString("short_name");
								else if (kind.equals("postal_code"))
									address.PostalCode = address.PostalCode + object.getString("short_name");
							}

							return address;
						}
					}
				}
			}

			// Reached on every non-exception path that did not build an address.
			return null;
		} catch (Exception e) {
			// After publishing, control passes through finally and ends at the null return at the
			// bottom.
			ExceptionManager.Publish(e, getClass().getSimpleName(), "ReverseGeocoding");
		} finally {
			// con is still null if building the URL or opening the connection threw, and
			// disconnect errors are swallowed so they cannot replace the method's result.
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception e) {
				}
			}
		} // try
		
		return null;

	}
}
