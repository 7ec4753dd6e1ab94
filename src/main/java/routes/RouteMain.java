/*
 * LoadControls reads the route, schedule and flag from the Registry once. It then builds the list
 * and header and registers a receiver for LocationService broadcasts, which onDestroy unregisters.
 * With FixedSchedule 1, the fields trip and lastStopSequence track progress through a trip:
 * ShowTrip reloads the stops and header, and OnTrackingEvent greys the reached stop and shows the
 * next one or moves on to trip + 1. Otherwise reached stops are appended one by one, and the next
 * stop comes from NextStopID. Key releases are passed on to the MDVR serial processor.
 */
package routes;

import adapters.GenericAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import android_serialport_api.SerialPortService;
import android_serialport_api.beSerialPort;
import android_serialport_api.processors.MDVRProcessor;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import gps.LocationService;
import gps.enumGPSEvent;

import java.util.ArrayList;

import mpc.MPCInput;

import org.joda.time.DateTime;
import org.json.JSONObject;

import tracking.solutions.ptdriver.R;

/**
 * Driving screen of the route held in the Registry (RouteID, ScheduleID, ScheduleGUID,
 * FixedSchedule). For a fixed schedule it lists the stops of the current trip with their times;
 * each stop the vehicle reaches (a POI IN event of entity 19 from LocationService) is marked and
 * the next stop is shown. A route joined without schedule lists the stops as they are reached.
 */
public class RouteMain extends ActivityBase {

    /**
     * The value of POI_Entity that marks a route-stop geofence; broadcasts for other entities are
     * ignored.
     */
    private static final int POI_ENTITY_STOP = 19;

    ListView lvStops;
    TextView txtRoute;
    TextView txtTrip;
    TextView txtNextStop;
    GenericAdapter adapter;
    BroadcastReceiver trackingEventReceiver;

    /**
     * Stay -1 until LoadControls reads the Registry. A fixedSchedule of 1 selects the scheduled
     * path, and any other value the unscheduled one.
     */
    int routeID = -1;
    int scheduleID = -1;
    int fixedSchedule = 0;
    /**
     * Rows for every trip of the schedule. ShowTrip searches them for a trip's first stop, so the
     * list stays empty without a fixed schedule.
     */
    ArrayList<beScheduleTrip> scheduleTrips = new ArrayList<>();
    /**
     * Trip shown and StopSequence of the last stop passed in it (-1: none yet).
     */
    int trip = -1;
    int lastStopSequence = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_main);

        try {
            SetTitle(getString(R.string.routemain_title), R.drawable.icon_back_white, true, true);
            LoadControls();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
        }
    }

    private void LoadControls() {
        try {
            Registry registry = Registry.GetInstance();
            brRoutes _brRoutes = new brRoutes();

            // Read only once. A different route needs a new screen, which is why ChangeRoute
            // finishes this one.
            routeID = registry.GetAttributeAsInt("RouteID");
            scheduleID = registry.GetAttributeAsInt("ScheduleID");
            fixedSchedule = registry.GetAttributeAsInt("FixedSchedule");

            txtRoute = (TextView) findViewById(R.id.routemain_txtRoute);
            txtTrip = (TextView) findViewById(R.id.routemain_txtTrip);
            txtNextStop = (TextView) findViewById(R.id.routemain_txtNextStop);
            lvStops = (ListView) findViewById(R.id.routemain_lvStops);

            beRoute route = _brRoutes.GetRoute(routeID);
            beSchedule schedule = _brRoutes.GetRouteSchedule(registry.GetAttributeAsString("ScheduleGUID"));
            // For example, route "North" with trip short name "A" gives "North - A". Without a
            // short name it is just "North", and with no route the text starts empty.
            String routeText = route != null ? route.Name : "";
            if (schedule != null && schedule.TripShortname != null && schedule.TripShortname.length() > 0)
                routeText += " - " + schedule.TripShortname;
            txtRoute.setText(routeText);

            adapter = new GenericAdapter(this, R.layout.route_main_row, new ArrayList<Object>(), 0) {
                @Override
                protected void LoadItemView(View pConvertView, Object pItem, int pPosition) {
                    try {
                        beStop stop = (beStop) pItem;
                        TextView txtTime = (TextView) pConvertView.findViewById(R.id.routemain_row_txtTime);
                        TextView txtStop = (TextView) pConvertView.findViewById(R.id.routemain_row_txtStop);
                        txtTime.setText(stop.ArrivalTime != null ? stop.ArrivalTime : "");
                        txtStop.setText(stop.Description);
                        // Reached stops are greyed out.
                        txtStop.setTextColor(stop.Status == 1 ? Color.GRAY : Color.BLACK);
                        txtTime.setTextColor(stop.Status == 1 ? Color.GRAY : Color.BLACK);
                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "adapter - LoadItemView");
                    }
                }
            };
            lvStops.setAdapter(adapter);

            // This has to come after the adapter is created, because ShowTrip loads the stops into
            // it.
            if (fixedSchedule == 1)
                LoadCurrentTrip();
            else
                txtTrip.setText(R.string.routemain_no_schedule);

            // Passenger counter for units that have one.
            if (registry.GetHasMPC()) {
                findViewById(R.id.routemain_mpc).setVisibility(View.VISIBLE);
                // The passenger-counter fragment replaces whatever is in its container, which
                // stays hidden for units without one.
                getSupportFragmentManager().beginTransaction().replace(R.id.routemain_mpc, new MPCInput()).commit();
            }

            findViewById(R.id.routemain_btnChangeRoute).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChangeRoute();
                }
            });

            trackingEventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    OnTrackingEvent(intent);
                }
            };
            // Registered last, so events only arrive once the adapter and trip are set up.
            // NOT_EXPORTED lets only this app's own broadcasts in.
            ContextCompat.registerReceiver(this, trackingEventReceiver, new IntentFilter(LocationService.BROADCAST_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadControls");
        }
    }

    /**
     * The current trip is the one of the last stop whose arrival time has passed; before the
     * schedule starts it is the trip of the schedule's earliest stop.
     */
    private void LoadCurrentTrip() {
        brRoutes _brRoutes = new brRoutes();
        scheduleTrips = _brRoutes.GetScheduleTrips(scheduleID);

        // The current time is passed as text, for example "14:05:30".
        beScheduleTrip current = _brRoutes.GetCurrentTrip(scheduleID, DateTime.now().toString("HH:mm:ss"));
        if (current != null) {
            // The trip's last passed stop becomes lastStopSequence, so the stop shown as next is
            // the one after it.
            ShowTrip(current.Trip, current.StopSequence);
        } else {
            for (beScheduleTrip scheduleTrip : scheduleTrips) {
                // Keeps the row whose ArrivalTime compares lowest, that is, the schedule's
                // earliest stop.
                if (current == null || scheduleTrip.ArrivalTime.compareTo(current.ArrivalTime) < 0)
                    current = scheduleTrip;
            }
            // With no schedule rows at all, no trip is shown and trip stays -1.
            if (current != null)
                ShowTrip(current.Trip, -1);
        }
    }

    private void ShowTrip(int pTrip, int pLastStopSequence) {
        trip = pTrip;
        lastStopSequence = pLastStopSequence;

        // Replaces the list with the stops of this trip only.
        adapter.SetData(new brRoutes().GetRouteStops(routeID, scheduleID, trip));

        // Header: the trip and where and when it starts.
        beScheduleTrip first = null;
        for (beScheduleTrip scheduleTrip : scheduleTrips) {
            // The trip's start is the row with the smallest StopSequence. For example, trip 2 with
            // rows at sequences 3, 1 and 2 gives the row at 1.
            if (scheduleTrip.Trip == trip && (first == null || scheduleTrip.StopSequence < first.StopSequence))
                first = scheduleTrip;
        }
        // If the trip has no rows, the header keeps its previous text.
        if (first != null)
            txtTrip.setText(String.format(getString(R.string.routemain_trip), trip, first.StopName, first.ArrivalTime));

        ShowNextStop(new daRoutes().GetNextStop(scheduleID, trip, lastStopSequence));
    }

    private void ShowNextStop(beStop next) {
        // A null stop means nothing follows, so the trip-finished text is shown.
        if (next != null)
            txtNextStop.setText(String.format(getString(R.string.routemain_next_stop), next.Description, next.ArrivalTime != null ? next.ArrivalTime : ""));
        else
            txtNextStop.setText(R.string.routemain_trip_finished);
    }

    /**
     * LocationService broadcast: on POI IN at a route stop the stop is marked reached and the next
     * one shown.
     */
    private void OnTrackingEvent(Intent intent) {
        try {
            // Parsing failures go to the catch below, and the event is dropped.
            JSONObject params = new JSONObject(intent.getStringExtra("JSONParams"));

            // The default of -1 keeps an event without POI_Entity from matching stop entity 19.
            if (params.optInt("EventID") != enumGPSEvent.POI_IN.getEventID() || params.optInt("POI_Entity", -1) != POI_ENTITY_STOP)
                return;

            int stopID = params.getInt("POI_EntityID");
            brRoutes _brRoutes = new brRoutes();

            if (fixedSchedule == 1) {
                // The stop is looked up within the trip being shown; a stop from another trip
                // returns null and is ignored.
                beStop reached = _brRoutes.GetTripStop(stopID, trip);
                if (reached == null)
                    return;

                for (Object item : adapter.getAllItems()) {
                    beStop stop = (beStop) item;
                    // Both ID and Sequence are matched, so when a stop occurs more than once in a
                    // trip, only the occurrence at the reached sequence is greyed.
                    if (stop.ID == stopID && stop.Sequence == reached.Sequence)
                        stop.Status = 1;
                }
                // Redraws the list so the greyed row shows.
                adapter.notifyDataSetChanged();
                // Set before GetNextStop, so the lookup starts after the stop just reached.
                lastStopSequence = reached.Sequence;

                // Only trip + 1 is tried. For example, reaching the last stop of trip 3 loads trip
                // 4 if it has stops; otherwise, or when the numbering skips, the trip-finished
                // text appears.
                beStop next = new daRoutes().GetNextStop(scheduleID, trip, lastStopSequence);
                // Last stop of the trip: go on with the following trip when there is one.
                if (next == null && !_brRoutes.GetRouteStops(routeID, scheduleID, trip + 1).isEmpty())
                    ShowTrip(trip + 1, -1);
                else
                    ShowNextStop(next);
            } else {
                beStop reached = _brRoutes.GetStop(stopID);
                if (reached == null)
                    return;

                // Status 1 makes the appended row show as reached.
                reached.Status = 1;
                // Stops are appended in the order they are reached.
                adapter.AddData(reached);
                // A NextStopID of 0 means there is no next stop, which shows the trip-finished
                // text.
                ShowNextStop(reached.NextStopID != 0 ? _brRoutes.GetStop(reached.NextStopID) : null);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "OnTrackingEvent");
        }
    }

    /**
     * Opens the route selector on its route list, as a route change.
     */
    private void ChangeRoute() {
        try {
            Intent intent = new Intent(RouteMain.this, RouteSelector.class);
            // IsChangeRoute 1 tells RouteSelector this is a change of route. finish removes this
            // screen so it does not stay under the selector.
            intent.putExtra("IsChangeRoute", 1);
            startActivity(intent);
            finish();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "ChangeRoute");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        try {
            // The receiver is null if LoadControls failed before registering it.
            if (trackingEventReceiver != null)
                unregisterReceiver(trackingEventReceiver);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onDestroy");
        } finally {
            // Runs in finally, so the base cleanup happens even when unregistering throws.
            super.onDestroy();
        }
    }

    /**
     * Every key release is forwarded to the MDVR serial processor when that port is running.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            // No service instance means no serial ports are running, and the key is only passed
            // on.
            SerialPortService serialPortService = SerialPortService.GetInstance();
            if (serialPortService != null) {
                beSerialPort mdvr = serialPortService.GetSerialPort("MDVR");
                // Forwarded only when the MDVR port is open. The cast expects that port's
                // processor to be an MDVRProcessor; any other type throws and is caught below.
                if (mdvr != null && mdvr.Instance != null) {
                    ((MDVRProcessor) mdvr.Instance.coreSerialPort).KeyMapping(keyCode);
                }
            }
        } catch (Exception e) {
            // A failure here is only printed, so key handling carries on.
            e.printStackTrace();
        }

        // The key still goes to the base class, so forwarding never consumes it.
        return super.onKeyUp(keyCode, event);
    }
}
