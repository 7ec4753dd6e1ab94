/*
 * Drives LocationOnDemand from the signed-in menu screen and records what its callback reports. In
 * the first test a GPS fix is delivered once the request has registered its listener, and the
 * callback returns OK with an address from reverse geocoding, which LocationService can also
 * produce for its own fix. In the second test a request with no fix times out, and a request with
 * location turned off reports NOTGPS.
 */
package gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import testsupport.Harness;

/** One-shot location and reverse geocoding; the geocoding URL (pref_geocodingURL) points at the back-office stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "gps.")
public class LocationOnDemandTest {
    Drive drive;
    Activity menu;
    /**
     * Holds the callback's values: result at index 0, location at 1, address at 2.
     */
    final Object[] got = new Object[3];

    @Before
    public void setUp() throws Exception {
        // Drive must be built before startDevice, so the simulated device starts with its
        // accelerometer and the test clock already set.
        drive = new Drive();
        Harness.startDevice();
        menu = Harness.signInToMenu("driver1", "driver123");
    }

    @After
    public void tearDown() {
        Harness.stopDevice();
    }

    void request(int timeout, boolean geocode) {
        new LocationOnDemand().GetLocation(menu, timeout, geocode, (result, location, address) -> {
            got[1] = location;
            got[2] = address;
            // The result is written last, so once a wait on got[0] succeeds, the location and
            // address are already in place.
            got[0] = result;
        });
    }

    @Test
    public void aFixComesBackWithItsStreetAddress() throws Exception {
        // Counts existing GPS listeners first, so the wait below detects the one this request
        // adds.
        int listeners = Shadows.shadowOf(Drive.locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
        request(15000, true);
        // The fix is delivered only after the listener is registered; a fix sent earlier would
        // reach no one.
        assertTrue(Harness.waitFor(() -> Shadows.shadowOf(Drive.locationManager()).getLocationUpdateListeners(
                LocationManager.GPS_PROVIDER).size() > listeners, 10000));
        drive.deliver(Drive.fix(0, 0, 90)); // at Union Station
        assertTrue(Harness.waitFor(() -> got[0] != null, 15000));
        assertEquals(LocationOnDemand.enumLocationOnDemandResult.OK, got[0]);
        beAddress a = (beAddress) got[2];
        assertEquals(Drive.LAT, a.Latitude, 1e-6);
        assertEquals("225 South Canal Street |Chicago|Illinois|60606|US|true",
                a.Address1 + "|" + a.City + "|" + a.State + "|" + a.PostalCode + "|" + a.CountryCode + "|" + a.ReverseGeocoding);

        a = LocationService.GetInstance().GetAddress(true); // the service's own fix
        assertEquals("225 South Canal Street |Chicago|true", a.Address1 + "|" + a.City + "|" + a.ReverseGeocoding);
    }

    @Test
    public void withoutAFixItTimesOutAndWithLocationOffItSaysSo() throws Exception {
        // A 300 ms timeout with no fix delivered produces TIMEOUT, and no location is returned.
        request(300, false);
        assertTrue(Harness.waitFor(() -> got[0] != null, 10000));
        assertEquals(LocationOnDemand.enumLocationOnDemandResult.TIMEOUT, got[0]);
        assertNull(got[1]);

        // Clears the result so the next wait sees the second callback rather than the first.
        got[0] = null;
        // With location disabled on the device, the request reports NOTGPS instead of waiting for
        // a fix.
        Shadows.shadowOf(Drive.locationManager()).setLocationEnabled(false);
        request(15000, false);
        assertTrue(Harness.waitFor(() -> got[0] != null, 10000));
        assertEquals(LocationOnDemand.enumLocationOnDemandResult.NOTGPS, got[0]);
    }
}
