package mpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import general.Registry;
import gps.Drive;
import routes.RouteMain;
import testsupport.Harness;
import tracking.solutions.ptdriver.R;

/** The passenger counter as the route screen hosts it (unit with HasMPC); its report goes out on the LocationService alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "gps.")
public class MPCInputTest {
    Drive drive;
    RouteMain screen;

    @Before
    public void setUp() throws Exception {
        drive = new Drive();
        Harness.startDevice();
        Harness.signInToMenu("driver1", "driver123");
        // Route 1 is joined without a schedule, as the route screen expects.
        Registry.GetInstance().SetAttribute("RouteID", 1); // as RouteSelector leaves a route joined without schedule
        Registry.GetInstance().SetAttribute("FixedSchedule", 0);
        screen = Robolectric.buildActivity(RouteMain.class).setup().get();
        // Marked after the screen is built, so rows() sees only what follows.
        drive.mark();
    }

    @After
    public void tearDown() {
        Harness.stopDevice();
    }

    void tap(int id, int times) {
        for (int i = 0; i < times; i++)
            screen.findViewById(id).performClick();
    }

    /** The MPC block of each MANUAL_PASSENGER_COUNTER row (event 35, code 186) since mark, with the rows' codes. */
    List<String> rows() throws Exception {
        List<String> rows = drive.rows();
        // r[0] is the EventID and r[20] the MPC block.
        for (String[] r : drive.records())
            if (r[0].equals("35"))
                rows.add(r[20]);
        return rows;
    }

    @Test
    public void tapsAreReportedWithTheirCountsOnTheCounterAlarm() throws Exception {
        tap(R.id.btnBoarding, 3);
        tap(R.id.btnAlighting, 1);
        // 3 boardings minus 1 alighting gives 2.
        assertEquals("2", ((TextView) screen.findViewById(R.id.txtCounterVal)).getText().toString());
        MPCInput counter = (MPCInput) screen.getSupportFragmentManager().findFragmentById(R.id.routemain_mpc);
        // Menu item 1 makes everyone alight, counting 2 more alightings.
        counter.onContextItemSelected(new RoboMenuItem(1)); // long press on the counter: all alight
        assertEquals("0", ((TextView) screen.findViewById(R.id.txtCounterVal)).getText().toString());
        // At 29 s nothing is reported yet; it comes at 30 s.
        drive.advance(29);
        assertEquals(Arrays.asList(), rows());
        // Passengers 0, boardings 3, alightings 1 + 2 = 3, cycle 0, route 1.
        drive.advance(1);
        // passengers; boardings; alightings; report cycle; route
        assertEquals(Arrays.asList("35:186", "MPC:0;3;3;0;1"), rows());
    }

    @Test
    public void movingOffLocksTheCounterAndSendsThePendingReportFirst() throws Exception {
        // the counter's view destroyed and made again, as when it comes back from the back stack
        MPCInput counter = (MPCInput) screen.getSupportFragmentManager().findFragmentById(R.id.routemain_mpc);
        // The counter's view is recreated; the taps and report below must still reach it.
        screen.getSupportFragmentManager().beginTransaction().detach(counter).commitNow();
        screen.getSupportFragmentManager().beginTransaction().attach(counter).commitNow();
        drive.step(0, -3000, 0); // standing: each fix reaches both of the service's listeners
        drive.advance(25);
        tap(R.id.btnBoarding, 2);
        drive.step(5, -2900, 13);
        // rows() adds MPC blocks after all the codes, so this order is not the send order. The
        // block reads 2 passengers, 2 boardings, 0 alightings.
        assertEquals(Arrays.asList("35:186", "7:08", "MPC:2;2;0;0;1"), rows());
        assertFalse(screen.findViewById(R.id.btnBoarding).isEnabled());
        assertFalse(screen.findViewById(R.id.btnAlighting).isEnabled());
        drive.advance(30);
        // 30 s later there is still one block: the report went out only once.
        assertEquals(Arrays.asList("35:186", "7:08", "MPC:2;2;0;0;1"), rows()); // reported once
    }
}
