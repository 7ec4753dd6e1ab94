/*
 * Lets the user pick a fixed schedule for one route, or join the route without a schedule, and
 * returns the choice to the calling activity as a result. onCreate sets the title and then calls
 * LoadControls. LoadControls reads the RouteID extra, loads the route and its fixed schedules
 * through brRoutes, fills the list and wires the click handlers. Both a list click and the Join
 * button finish with RESULT_OK and the extras RouteID, ScheduleID, ScheduleGUID and FixedSchedule.
 * Back navigation finishes with RESULT_CANCELED. Key releases are also forwarded to the MDVR
 * serial port processor when one is registered.
 */
package routes;

import adapters.GenericAdapter;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import android_serialport_api.SerialPortService;
import android_serialport_api.beSerialPort;
import android_serialport_api.processors.MDVRProcessor;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.util.ArrayList;
import java.util.UUID;

import tracking.solutions.ptdriver.R;

public class RouteSelector_Schedules extends ActivityBase {

    private ListView lvRouteSchedules;
    private TextView tbx_select_route_trip;
    private LinearLayout llyJoinRouteNotSchedule;
    private Button btnJoin;
    private TextView tbx_title_schedules;
    private GenericAdapter adapter;

    /**
     * Route chosen by the caller. It stays -1 until LoadControls reads a RouteID extra, and it is
     * echoed back in every OK result.
     */
    int routeID = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_route_selector_schedules);
        Registry registry = Registry.GetInstance();

        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            // The title shows the app's versionName and the DeviceID from the registry. A
            // PackageManager failure also skips LoadControls, since both calls share this try
            // block.
            SetTitle("- V " + info.versionName + " (" + registry.GetAttributeAsString("DeviceID") + ")", R.drawable.icon_back_white, true, true);

            LoadControls();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreate");
        }
    }

    private void LoadControls() {
        brRoutes caRoutes = new brRoutes();
        beRoute route = null;
        Bundle extras = getIntent().getExtras();

        // A missing extras bundle or a RouteID of -1 cancels the activity. finish() does not
        // return early, so the rest of this method still runs with route left null. If extras
        // exist without a RouteID key, nothing is cancelled and routeID stays -1.
        if (extras != null) {
            if (extras.containsKey("RouteID")) {
                routeID = extras.getInt("RouteID", -1);
                if (routeID != -1) {
                    route = caRoutes.GetRoute(routeID);
                } else {
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                }
            }
        } else {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }

        lvRouteSchedules = (ListView) findViewById(R.id.lv_routes_schedules);
        tbx_select_route_trip = (TextView) findViewById(R.id.tbx_select_route_trip);
        llyJoinRouteNotSchedule = (LinearLayout) findViewById(R.id.llyJoinRouteNotSchedule);
        btnJoin = (Button) findViewById(R.id.btnJoin);

        tbx_title_schedules = (TextView) findViewById(R.id.tbx_title_schedules);
        // The title gets the route name only when the route was found; otherwise the layout's own
        // text stays.
        if (route != null) {
            tbx_title_schedules.setText(getString(R.string.schedules_of) + " \"" + route.Name + "\"");
        }

        // The adapter starts with an empty list and is filled only when a route is found below.
        // Each row shows the schedule's TripShortname in the txtTitle view of list_item_simple.
        adapter = new GenericAdapter(this, R.layout.list_item_simple, new ArrayList(), 0) {
            @Override
            protected void LoadItemView(View pConvertView, Object pItem, int pPosition) {
                try {
                    super.LoadItemView(pConvertView, pItem, pPosition);

                    beSchedule currentItem = (beSchedule) pItem;

                    TextView txtTitle = (TextView) pConvertView.findViewById(R.id.txtTitle);
                    txtTitle.setText(currentItem.TripShortname);

                } catch (Exception ex) {
                    ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "adapter - LoadItemView");
                }
            }
        };

        lvRouteSchedules.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    // pos indexes the adapter's data, so it maps directly to the list returned by
                    // GetRouteSchedulesFixed.
                    beSchedule selectedItem = (beSchedule) adapter.getItem(pos);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("RouteID", routeID);
                    returnIntent.putExtra("ScheduleID", selectedItem.ID);
                    returnIntent.putExtra("ScheduleGUID", selectedItem.GUID);
                    // FixedSchedule 1 marks a stored schedule with its real ID and GUID, in
                    // contrast to the Join button's 0.
                    returnIntent.putExtra("FixedSchedule", 1);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } catch (Exception ex) {
                    ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onItemClick");
                }
            }
        });


        // List data, prompt text and the join panel are set up only for a found route. The
        // one-argument GetRouteSchedulesFixed passes driver ID -1 to the data layer.
        if (route != null) {
            ArrayList<beSchedule> schedules = caRoutes.GetRouteSchedulesFixed(route.ID);
            adapter.SetData(schedules);
            lvRouteSchedules.setAdapter(adapter);

            tbx_select_route_trip.setText(String.format(getString(R.string.select_route_schedule), route.Name));

            llyJoinRouteNotSchedule.setVisibility(View.VISIBLE);
        }

        btnJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("RouteID", routeID);
                // Joining without a schedule returns ScheduleID -1, a new random GUID on each
                // press and FixedSchedule 0.
                returnIntent.putExtra("ScheduleID", -1);
                returnIntent.putExtra("ScheduleGUID", UUID.randomUUID().toString());
                returnIntent.putExtra("FixedSchedule", 0);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's home icon takes the same path as the hardware back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();

            // Reports RESULT_CANCELED so the caller sees that no schedule was picked.
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onBackPressed");
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            // Each key release is passed as a raw key code to the MDVR port's KeyMapping when the
            // service, the port and its instance all exist. Any failure, including a processor of
            // another type failing the cast, is printed and ignored.
            SerialPortService serialPortService = SerialPortService.GetInstance();
            if (serialPortService != null) {
                beSerialPort mdvr = serialPortService.GetSerialPort("MDVR");
                if (mdvr != null && mdvr.Instance != null) {
                    ((MDVRProcessor) mdvr.Instance.coreSerialPort).KeyMapping(keyCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The key event always continues to the base class, whether or not the forwarding
        // succeeded.
        return super.onKeyUp(keyCode, event);
    }
}
