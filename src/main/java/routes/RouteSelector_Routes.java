/*
 * Lists the cached routes from brRoutes and, on a tap, opens RouteSelector_Schedules for that
 * route's ID. A RESULT_OK from the schedule screen is passed back unchanged as this activity's own
 * result, which RouteSelector then reads. Key-up events are forwarded to the MDVR serial processor
 * as in RouteSelector.
 */
package routes;

import adapters.GenericAdapter;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import android_serialport_api.SerialPortService;
import android_serialport_api.beSerialPort;
import android_serialport_api.processors.MDVRProcessor;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.util.ArrayList;

import tracking.solutions.ptdriver.R;

public class RouteSelector_Routes extends ActivityBase{

    private ListView lvRoutes;
    /**
     * Starts empty and is replaced by brRoutes.GetRoutes at the end of LoadControls.
     */
    private ArrayList<beRoute> routes;
    private GenericAdapter adapter;
    /**
     * Same value as RouteSelector's schedule request code; only this activity's onActivityResult
     * compares against it.
     */
    public static int ACTIVITY_ROUTESELECTOR_SCHEDULE = 3002;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_selector_routes);

        Registry registry = Registry.GetInstance();
        PackageInfo pInfo;

        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The title shows the app version name and the device ID, with a back icon.
            SetTitle("V "+ pInfo.versionName + " ("+ registry.GetAttributeAsString("DeviceID") +")", R.drawable.icon_back_white, true, true);

            // With no user (-1) the registry logs out, but LoadControls still runs afterwards.
            if(registry.GetAttributeAsInt("UserID") == -1)
                registry.Logout(null);

            this.LoadControls();
        }
        catch (Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
        }
    }

    /**
     * Load the controls at the activity and load the listview with the cached routes.
     */
    private void LoadControls()
    {
        try {
            lvRoutes = (ListView) findViewById(R.id.lv_routes);
            routes = new ArrayList<>();

            // Created with an empty list; the routes are set after the click listener, and each
            // row shows only the route name.
            adapter = new GenericAdapter(RouteSelector_Routes.this, R.layout.list_item_simple, new ArrayList(), 0){
                @Override
                protected void LoadItemView(View itemView, Object object, final int itemPosition) {
                    try{
                        super.LoadItemView(itemView, object, itemPosition);

                        beRoute route = (beRoute)object;

                        TextView txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                        txtTitle.setText(route.Name);
                    }
                    catch(Exception ex){
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadItemView");
                    }
                }
            };

            lvRoutes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try{
                        // The position indexes the data set through SetData, so the tapped row is
                        // the route whose ID is sent on.
                        beRoute route = (beRoute) adapter.getItem(position);

                        Intent intent = new Intent(RouteSelector_Routes.this, RouteSelector_Schedules.class);
                        intent.putExtra("RouteID", route.ID);

                        // The chosen schedule comes back in onActivityResult below.
                        startActivityForResult(intent, ACTIVITY_ROUTESELECTOR_SCHEDULE);
                    }
                    catch (Exception ex){
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "onItemClick");
                    }
            }
        });

            // The list is filled only after the adapter and listener exist, then attached to the
            // ListView.
            routes = new brRoutes().GetRoutes();
            adapter.SetData(routes);
            lvRoutes.setAdapter(adapter);
        }
        catch(Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadControls");
        }
    }

    // Handles the click on the back menu button.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The title bar's home button acts as back; other items keep the default handling.
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is forwarded, with the same Intent, so its RouteID, ScheduleID and other
        // extras reach RouteSelector. Any other result leaves this list open for another pick.
        if (requestCode == ACTIVITY_ROUTESELECTOR_SCHEDULE) {
            if(resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Forwards every key-up code to the MDVR processor when that port exists; failures are printed
     * and normal key handling still runs.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {

            SerialPortService serialPortService = SerialPortService.GetInstance();

            if (serialPortService != null) {
                beSerialPort serialPort = serialPortService.GetSerialPort("MDVR");

                if (serialPort != null && serialPort.Instance != null) {
                    MDVRProcessor serialPortProcessor = (MDVRProcessor) serialPort.Instance.coreSerialPort;
                    serialPortProcessor.KeyMapping(keyCode);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return super.onKeyUp(keyCode, event);
    }
}
