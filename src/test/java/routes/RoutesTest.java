/*
 * Robolectric tests of choosing and following a route. pickFromMenu and select sign driver1 in,
 * open the menu's routes item, then go through RouteSelector, its routes list and schedules list.
 * Each finished screen's result is passed back by hand with passResult. setUp fixes Joda time at
 * 06:50 so the morning schedule still lies ahead, and tearDown restores the system clock. The
 * static menu field is shared by the helpers within one test. drive, setOff and arrive move the
 * bus with GPS fixes and the POI alarm, while office commands are queued through BackOffice and
 * brought in by firing SYNC_TIMER.
 */
package routes;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backoffice.BackOffice;
import dataaccess.ConnectionManager;
import general.Registry;
import main.MainActivity;
import mpc.MPCInput;
import testsupport.Harness;
import tracking.solutions.ptdriver.R;

/** Routes from the main menu: picking a route and schedule, RouteMain following the stops, the office's ASSIGNEDSCHEDULE. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
    /**
     * Schedule GUID of route 1's morning schedule, the one pick chooses first.
     */
    static final String MORNING = "5c1e1a4e-0001-4000-8000-000000000101";
    /**
     * Schedule GUID of route 2's midday schedule, which the office commands assign.
     */
    static final String MIDDAY = "5c1e1a4e-0002-4000-8000-000000000201";
    /**
     * Static so the static helpers and the tests share the menu from the last sign-in.
     */
    static MainActivity menu;

    @Before
    public void setUp() throws Exception {
        Harness.startDevice();
        // 06:50 local: before the first trip of the morning schedule (07:00).
        DateTimeUtils.setCurrentMillisFixed(new DateTime().withTime(6, 50, 0, 0).getMillis());
    }

    @After
    public void tearDown() {
        // Restores Joda's system clock so the fixed 06:50 does not leak into later tests.
        DateTimeUtils.setCurrentMillisSystem();
        Harness.stopDevice();
    }

    @Test
    public void driverPicksRouteAndScheduleAndFollowsTheStops() throws Exception {
        RouteMain main = pickFromMenu(false);
        // The office added Wacker and Adams to the trip later: its row now comes after State and Madison's.
        ConnectionManager db = new ConnectionManager();
        db.GetConnection();
        // Renumbering the trip row to ID 1009 puts it after the others by ID. The stop list must
        // still show Wacker and Adams second.
        db.sqliteDBInstance.execSQL("UPDATE ScheduleTrips SET ID = 1009 WHERE ID = 1002");

        // The first schedule assignment uploaded, for unit 101 and driver 1001.
        JSONObject assigned = BackOffice.Uploads.get("RoutesSchedules").get(0);
        assertEquals(MORNING, assigned.getString("GUID"));
        assertEquals("101", assigned.getString("UnitID"));
        assertEquals("1001", assigned.getString("DriverID"));
        // A MobileActions row with ActionID 4 must mention the morning GUID.
        assertTrue(BackOffice.Uploads.get("MobileActions").stream().anyMatch(a -> a.optString("ActionID").equals("4")
                && a.optString("JSONAction").contains(MORNING)));

        assertEquals("Route 1 - Downtown Loop - Morning 07:00", text(main, R.id.routemain_txtRoute));
        ListView stops = main.findViewById(R.id.routemain_lvStops);
        assertEquals("Union Station", ((beStop) stops.getAdapter().getItem(0)).Description);
        assertEquals("Wacker and Adams", ((beStop) stops.getAdapter().getItem(1)).Description);
        assertEquals("Next stop: Union Station 07:00", text(main, R.id.routemain_txtNextStop));
        // RouteMain hosts the MPCInput passenger counter in its routemain_mpc container.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.routemain_mpc) instanceof MPCInput);

        // The bus sets off west of the route and reaches Union Station, then Wacker and Adams.
        setOff();
        // Union Station's position. Its stop turns to status 1 (reached) while the next stays 0.
        arrive(41.87861, -87.64034);
        assertEquals(1, ((beStop) stops.getAdapter().getItem(0)).Status);
        assertEquals(0, ((beStop) stops.getAdapter().getItem(1)).Status);
        assertEquals("Next stop: Wacker and Adams 07:08", text(main, R.id.routemain_txtNextStop));

        arrive(41.87925, -87.63683);
        assertEquals(1, ((beStop) stops.getAdapter().getItem(1)).Status);
        assertEquals("Next stop: State and Madison 07:15", text(main, R.id.routemain_txtNextStop));

        main.findViewById(R.id.routemain_btnChangeRoute).performClick();
        Intent change = Harness.started(main, RouteSelector.class, 1000);
        assertEquals(1, change.getIntExtra("IsChangeRoute", 0));
        // With IsChangeRoute set, the selector opens its routes list again.
        assertNotNull(Harness.started(Robolectric.buildActivity(RouteSelector.class, change).setup().get(), RouteSelector_Routes.class, 1000));
    }

    @Test
    public void driverJoinsRouteWithoutSchedule() throws Exception {
        RouteMain main = pickFromMenu(true);

        JSONObject assigned = BackOffice.Uploads.get("RoutesSchedules").get(0);
        // Joining without a schedule uploads the GUID the app stored in ScheduleGUID, with
        // FixedSchedule 0.
        assertEquals(Registry.GetInstance().GetAttributeAsString("ScheduleGUID"), assigned.getString("GUID"));
        assertEquals("0", assigned.getString("FixedSchedule"));
        assertTrue(BackOffice.Uploads.get("MobileActions").stream().anyMatch(a -> a.optString("ActionID").equals("3")));
        assertEquals("Route 1 - Downtown Loop", text(main, R.id.routemain_txtRoute));
        ListView stops = main.findViewById(R.id.routemain_lvStops);
        // A joined route starts with an empty stop list, and each reached stop is appended.
        assertEquals(0, stops.getAdapter().getCount());

        setOff();
        arrive(41.87925, -87.63683);
        // Only the stop actually reached is listed, and the next stop is taken from the route.
        assertEquals(1, stops.getAdapter().getCount());
        assertEquals("Wacker and Adams", ((beStop) stops.getAdapter().getItem(0)).Description);
        assertTrue(text(main, R.id.routemain_txtNextStop).startsWith("Next stop: State and Madison"));
    }

    @Test
    public void officeAssignedScheduleOpensTheSelectorOnIt() throws Exception {
        menu = Harness.signInToMenu("driver1", "driver123");
        // A createdOn of 2030 is newer than any local change, so the command is expected to take
        // effect.
        officeAssignsMidday("2030-01-01 00:00:00");

        // The menu's sync brings in the command. The selector is awaited for up to 20 s.
        Intent opened = menuItem(menu, "sync", RouteSelector.class, 20000);
        assertNotNull("selector not opened", opened);
        assertEquals(1, opened.getIntExtra("IsChangeRoute", 0));
        RouteSelector selector = Robolectric.buildActivity(RouteSelector.class, opened).setup().get();
        Intent next = Harness.started(selector, RouteMain.class, 10000);
        assertNotNull(next);
        assertEquals(MIDDAY, Registry.GetInstance().GetAttributeAsString("ScheduleGUID"));
        // The driver's stored schedule row now holds driver 1001 with the midday GUID.
        assertEquals(1001, new brRoutes().GetRouteScheduleByDriver(1001).DriverID);
        assertEquals(MIDDAY, new brRoutes().GetRouteScheduleByDriver(1001).GUID);
        RouteMain main = Robolectric.buildActivity(RouteMain.class, next).setup().get();
        assertEquals("Route 2 - Lakeshore - Midday 11:00", text(main, R.id.routemain_txtRoute));
    }

    @Test
    public void localChangeNewerThanTheOfficeCommandKeepsTheRouteAfterARestart() throws Exception {
        pickFromMenu(false);
        // A restart loses the session's route; RouteSelector restores it from the driver's schedule and
        // the time of the local change from the preferences it wrote.
        Registry registry = Registry.GetInstance();
        // Removing these keys mimics what a restart loses. RouteSelector must restore them from
        // the stored schedule and preferences.
        for (String key : new String[] { "RouteID", "ScheduleID", "ScheduleGUID", "FixedSchedule", "LastLocalChangeRoute" })
            registry.RemoveAttribute(key);
        RouteSelector selector = Robolectric.buildActivity(RouteSelector.class, menuItem(menu, "routes", RouteSelector.class, 5000)).setup().get();
        RouteMain main = Robolectric.buildActivity(RouteMain.class, Harness.started(selector, RouteMain.class, 10000)).setup().get();
        assertEquals(MORNING, registry.GetAttributeAsString("ScheduleGUID"));

        // A command dated 2000 is older than the local change, so it must not move the driver.
        officeAssignsMidday("2000-01-01 00:00:00");
        // The count is taken before firing, so the wait below sees only this sync finish.
        int syncs = finishedSyncs();
        fire("SYNC_TIMER");
        assertTrue(Harness.waitFor(() -> finishedSyncs() > syncs, 10000));
        // No selector opens within 500 ms after the sync, and the morning schedule stays.
        assertNull(Harness.started(main, RouteSelector.class, 500));
        assertEquals(MORNING, registry.GetAttributeAsString("ScheduleGUID"));
    }

    @Test
    public void officeUnassigningAnotherDriverLeavesThisDriversSchedule() throws Exception {
        pickFromMenu(false);
        // This command removes driver 1002's midday schedule. Driver 1001's row must not be
        // touched.
        JSONObject cmd = new JSONObject().put("cmd", "ASSIGNEDSCHEDULE").put("isDeleted", 1).put("driverID", 1002)
                .put("scheduleGUID", MIDDAY).put("createdOn", "2030-01-01 00:00:00").put("scheduleID", 201).put("routeID", 2).put("fixedSchedule", 1);
        BackOffice.QueueCommand("*", 10, cmd.toString());
        fire("SYNC_TIMER");
        ConnectionManager db = new ConnectionManager();
        db.GetConnection();
        // Waits up to 20 s for the command (type 10) to reach the Commands table before checking
        // driver 1001's row.
        assertTrue(Harness.waitFor(() -> DatabaseUtils.queryNumEntries(db.sqliteDBInstance, "Commands", "CommandTypeID = 10") > 0, 20000));
        assertEquals(MORNING, new brRoutes().GetRouteScheduleByDriver(1001).GUID);
    }

    @Test
    public void scheduleTheDeviceFailsToStoreCancelsTheSelector() throws Exception {
        menu = Harness.signInToMenu("driver1", "driver123");
        ConnectionManager db = new ConnectionManager();
        db.GetConnection();
        // The device's storage refuses the new assignment row, as when it is full.
        db.sqliteDBInstance.execSQL("CREATE TRIGGER storage_full BEFORE INSERT ON RoutesSchedules BEGIN SELECT RAISE(ABORT, 'database or disk is full'); END");
        RouteSelector selector = select(true);

        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(selector).getResultCode());
        // After the selector cancels, idling the main looper lets the dialog close before it is
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A timeout of 0 checks only what has already been started.
        assertNull(Harness.started(selector, RouteMain.class, 0));
    }

    @Test
    public void selectorWithNoDriverClosesWithoutLookingForARoute() throws Exception {
        // Android brings the selector back after the app's process was ended: no driver is signed in.
        RouteSelector selector = Robolectric.buildActivity(RouteSelector.class).setup().get();
        assertTrue(selector.isFinishing());
        assertNull(Shadows.shadowOf(selector).getNextStartedActivity());
    }

    @Test
    public void missingRouteDataIsAskedForThreeTimesThenTheDriverMayChangeRoute() throws Exception {
        menu = Harness.signInToMenu("driver1", "driver123");
        ConnectionManager db = new ConnectionManager();
        db.GetConnection();
        // Deleting morning schedule 101's trips leaves the picked schedule without its trip data.
        db.sqliteDBInstance.delete("ScheduleTrips", "RouteScheduleID = ?", new String[] { "101" }); // not arrived yet
        int syncs = finishedSyncs();
        RouteSelector selector = select(false);

        String error = selector.getString(R.string.downloading_route_info_error);
        // The error message is awaited for up to 20 s. At least three syncs must have finished by
        // then.
        assertTrue(Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && error.equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 20000));
        assertTrue(finishedSyncs() >= syncs + 3);
        assertNull(Harness.started(selector, RouteMain.class, 0));
        // The neutral button lets the driver change route from the error dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // change route
        pick(selector, false); // the same route again: one receiver of sync's end is left, the new one
        // Exactly one RouteSelector inner receiver stays registered after the second pick.
        assertEquals(1, Shadows.shadowOf(Harness.app()).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver().getClass().getEnclosingClass() == RouteSelector.class).count());
    }

    /** The office moves driver 1001 to route 2's midday schedule: an APP_COMMAND (10) for the next sync. */
    static void officeAssignsMidday(String createdOn) throws Exception {
        JSONObject cmd = new JSONObject().put("cmd", "ASSIGNEDSCHEDULE").put("isDeleted", 0).put("driverID", 1001)
                .put("scheduleGUID", MIDDAY).put("createdOn", createdOn).put("scheduleID", 201).put("routeID", 2).put("fixedSchedule", 1);
        BackOffice.QueueCommand("*", 10, cmd.toString());
    }

    static int finishedSyncs() {
        // Counts every tso.sync.finish broadcast sent so far. Callers compare counts from before
        // and after an action.
        return (int) Shadows.shadowOf(Harness.app()).getBroadcastIntents().stream().filter(i -> "tso.sync.finish".equals(i.getAction())).count();
    }

    /** Menu, routes item, the first route and its first schedule (or join), back to RouteSelector and on to RouteMain. */
    static RouteMain pickFromMenu(boolean join) throws Exception {
        menu = Harness.signInToMenu("driver1", "driver123");
        RouteSelector selector = select(join);
        // RouteMain is awaited for up to 20 s, since the selector may wait for a sync first.
        Intent toMain = Harness.started(selector, RouteMain.class, 20000);
        assertNotNull("RouteMain not opened", toMain);
        // The RoutesSchedules upload is awaited for up to 10 s, so tests can read its first row.
        assertTrue(Harness.waitFor(() -> BackOffice.Uploads.containsKey("RoutesSchedules"), 10000));
        return Robolectric.buildActivity(RouteMain.class, toMain).setup().get();
    }

    /** From the menu's routes item to the choice handed back to RouteSelector. */
    static RouteSelector select(boolean join) throws Exception {
        RouteSelector selector = Robolectric.buildActivity(RouteSelector.class, menuItem(menu, "routes", RouteSelector.class, 5000)).setup().get();
        pick(selector, join);
        return selector;
    }

    /** The route list RouteSelector opened: the first route and its first schedule (or join), handed back to it. */
    static void pick(RouteSelector selector, boolean join) throws Exception {
        Intent toRoutes = Harness.started(selector, RouteSelector_Routes.class, 5000);
        assertNotNull("route list not opened", toRoutes);
        RouteSelector_Routes routes = Robolectric.buildActivity(RouteSelector_Routes.class, toRoutes).setup().get();
        ListView routeList = routes.findViewById(R.id.lv_routes);
        // The fixture has two routes and the first has two schedules; pick always takes the first
        // of each.
        assertEquals(2, routeList.getAdapter().getCount());
        routeList.performItemClick(null, 0, 0);

        Intent toSchedules = Harness.started(routes, RouteSelector_Schedules.class, 5000);
        RouteSelector_Schedules schedules = Robolectric.buildActivity(RouteSelector_Schedules.class, toSchedules).setup().get();
        ListView scheduleList = schedules.findViewById(R.id.lv_routes_schedules);
        assertEquals(2, scheduleList.getAdapter().getCount());
        if (join)
            schedules.findViewById(R.id.btnJoin).performClick();
        else
            scheduleList.performItemClick(null, 0, 0);

        // The schedules screen's result goes to the routes list first, then the routes list's
        // result to the selector, in the order they finish.
        passResult(schedules, routes, toSchedules);
        passResult(routes, selector, toRoutes);
    }

    static Intent menuItem(MainActivity menu, String key, Class<?> cls, long timeoutMs) throws Exception {
        GridView grid = menu.findViewById(R.id.gridviewMenu);
        // Clicks the grid item with this key, then waits up to timeoutMs for an activity of class
        // cls.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((JSONObject) grid.getAdapter().getItem(i)).getString("key").equals(key))
                grid.performItemClick(null, i, i);
        return Harness.started(menu, cls, timeoutMs);
    }

    static void passResult(Activity from, Activity to, Intent request) {
        // The sender must already be finishing before its result code and intent are handed over.
        assertTrue(from.isFinishing());
        Shadows.shadowOf(to).receiveResult(request, Shadows.shadowOf(from).getResultCode(), Shadows.shadowOf(from).getResultIntent());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A GPS fix heading east at 12 m/s, 31 s after the previous one (LocationService asks for one every 30 s). */
    static void drive(double lat, double lng) throws Exception {
        // Advancing the main looper 31 s lets any work LocationService scheduled within that time
        // run before the fix arrives.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setSpeed(12);
        l.setBearing(90);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // Wall-clock and elapsed-realtime times are both set to now, so the fix carries current
        // times on both clocks.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf((LocationManager) Harness.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // A condition that is never true makes waitFor simply let 200 ms pass for background work.
        Harness.waitFor(() -> false, 200);
    }

    /** The bus starts moving 400 m west of Union Station (two fixes: LocationService then reports motion). */
    static void setOff() throws Exception {
        // The same point twice: the second fix comes 31 s after the first.
        drive(41.87861, -87.64520);
        drive(41.87861, -87.64520);
    }

    /** A fix at a stop, then the POI monitoring alarm LocationService set comes due. */
    static void arrive(double lat, double lng) throws Exception {
        drive(lat, lng);
        // Firing the POI alarm after the fix is what runs the stop check.
        fire("POIs_MONITORING");
    }

    /** The app's alarm of the given Type comes due. */
    static void fire(String type) throws Exception {
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) Harness.app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (alarm.operation != null && type.equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getStringExtra("Type"))) {
                alarms.fireAlarm(alarm);
                Harness.waitFor(() -> false, 200);
                return;
            }
        // Unlike the inspections helper, a missing alarm fails the test.
        fail("no alarm " + type);
    }
}
