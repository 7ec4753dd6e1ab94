/*
 * Shows a passenger count, with boarding and alighting buttons and an "alight all" context menu.
 * The counts live in the LocationService singleton: each action updates the service and then reads
 * its passenger total back into the counter view. A receiver for the service's moving broadcast
 * disables the buttons and counter while the vehicle moves. It is registered in onCreateView and
 * unregistered in onDestroyView, using the context captured in onAttach. onResume enables the
 * controls again and reloads the count, and the view height measured after layout is kept for
 * getHeight. Errors are passed to ExceptionManager instead of being thrown.
 */
package mpc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import exceptions.ExceptionManager;

import gps.LocationService;

import tracking.solutions.ptdriver.R;

/**
 * A simple {@link Fragment} subclass. Use the {@link MPCInput#newInstance}
 * factory method to create an instance of this fragment.
 */
public class MPCInput extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    View rootView;
    private TextView txtTotalCounterVal;
    private Button btnBoardingAdd;
    private Button btnAlightingAdd;
    Context activityContext;
    private static final int timeAcceptMPCVals = 10000;
    /**
     * Stays 0 until the runnable posted in onCreateView runs after layout.
     */
    private int controlHeight = 0;

    public MPCInput() {
        // Required empty public constructor
    }

    public static MPCInput newInstance(String param1, String param2) {
        MPCInput fragment = new MPCInput();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mpcinput, container, false);
        try {
            // Both the counter and the passengers label are registered, so a long press on either
            // opens the alight-all menu.
            final TextView txtCounterValSchedule = (TextView) rootView.findViewById(R.id.txtCounterVal);
            registerForContextMenu(txtCounterValSchedule);
            final TextView txtMPCMoving = (TextView) rootView.findViewById(R.id.txtPassengers);
            registerForContextMenu(txtMPCMoving);

            // The click listeners below use txtTotalCounterVal, which is set only by LoadControls
            // further down; clicks come after onCreateView returns, so it is set by then.
            btnBoardingAdd = (Button) rootView.findViewById(R.id.btnBoarding);
            btnAlightingAdd = (Button) rootView.findViewById(R.id.btnAlighting);

            btnBoardingAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        Log.i("ADD", "ADD CLICK -- ");
                        LocationService ls = LocationService.GetInstance();
                        // With no running service the click changes nothing, and the count is not
                        // touched.
                        if( ls != null ) {
                                ls.IncreaseBoardings();

                            txtTotalCounterVal.setText(Integer.toString(ls.GetPassengers()));
                        }
                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, getClass().getSimpleName(),"btnBoardingAdd.onClick");
                    }
                }
            });

            btnAlightingAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        Log.i("ADD", "ADD CLICK ");

                        LocationService ls = LocationService.GetInstance();
                        if( ls != null ) {
                            ls.IncreaseAlightings();
                            txtTotalCounterVal.setText(Integer.toString(ls.GetPassengers()));
                        }
                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, getClass().getSimpleName(),"btnAlightingAdd.onClick");
                    }
                }
            });
            // Posting defers the read until the view is laid out, when getMeasuredHeight has a
            // real value.
            rootView.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            controlHeight = rootView.getMeasuredHeight();
                        }
                    }
            );
            LoadControls();

            // activityContext comes from onAttach, which runs before onCreateView; if it is null,
            // no receiver is registered.
            if( this.activityContext != null )
                this.activityContext.registerReceiver(broadcastReceiver, getIntentFilters());
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(),"onCreateView");
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try
        {
            // The receiver is registered in onCreateView and unregistered in onDestroyView, so a
            // view destroyed and recreated without re-attaching gets it again.
            this.activityContext = context;
            // If the attach context is null, the hosting activity is used instead.
            if( this.activityContext == null )
                this.activityContext = this.getActivity();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(),"onAttach");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            RefreshVehicleData();
            LoadLastPassengerData();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(),"onResume");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try
        {
            if( this.activityContext == null )
                this.activityContext = this.getActivity();

            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which the catch passes to ExceptionManager.
            if( this.activityContext != null ) this.activityContext.unregisterReceiver(broadcastReceiver);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(),"onDestroyView");
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        try
        {
            String menuTitle = getResources().getString(R.string.menu_mpc_title);
            String menuItemAlightAll = getResources().getString(R.string.menuitem_mpc_alightall);

            menu.setHeaderTitle(menuTitle);

            // Item id 1 is the id handled by the case 1 branch in onContextItemSelected.
            menu.add(Menu.NONE, 1, 0, menuItemAlightAll);
        }catch(Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreateContextMenu");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try
        {
            switch (item.getItemId()) {
                case 1:
                    LocationService ls = LocationService.GetInstance();
                    if( ls != null )
                    {
                        ls.AlightAll();
                        txtTotalCounterVal.setText(Integer.toString(ls.GetPassengers()));
                    }
                    break;
            }
        }catch(Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(),"onContextItemSelected");
        }
        // The superclass result is returned even after item 1 has been handled.
        return super.onContextItemSelected(item);
    }

    /**
     * Only the moving action is matched, so this is the only broadcast the receiver sees.
     */
    private IntentFilter getIntentFilters(){
        IntentFilter filter = new IntentFilter();
        try
        {
            filter.addAction(LocationService.BROADCAST_ACTION_MOVING);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(),"getIntentFilters");
        }

        return filter;
    }

    private void LoadLastPassengerData(){

        try
        {
            // Shows 0 when the service is not running.
            int passengers = 0;
            LocationService ls = LocationService.GetInstance();
            if( ls != null )
            {
                passengers = ls.GetPassengers();
            }
            txtTotalCounterVal.setText(Integer.toString(passengers));
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(),"LoadLastPassengerData");
        }
    }

    private void LoadControls() {
        try
        {
            btnBoardingAdd = (Button) rootView.findViewById(R.id.btnBoarding);
            btnAlightingAdd = (Button) rootView.findViewById(R.id.btnAlighting);
            txtTotalCounterVal = (TextView) rootView.findViewById(R.id.txtCounterVal);
        }catch(Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(),"LoadControls");
        }

    }

    /**
     * Created once with the fragment, so the same receiver object is registered and later
     * unregistered.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            try
            {
                RefreshVehicleData(intent);
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(),"broadcastReceiver");
            }
        }
    };

    private void RefreshVehicleData() {
        try{
            ProcessVehicleMoving(false);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(),"RefreshVehicleData()");
        }
    }

    private void RefreshVehicleData(Intent data) {
        try{
            // If the extra is missing, the default is false, which enables the controls.
            boolean vehicleIsMoving = data.getBooleanExtra("isMoving", false);
            ProcessVehicleMoving(vehicleIsMoving);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(),"RefreshVehicleData(broadCastIntentInfo)");
        }
    }

    /**
     * Controls are enabled exactly when the vehicle is not moving, so moving=true disables all
     * three.
     */
    private void ProcessVehicleMoving(boolean vehicleIsMoving) {
        try{
            btnAlightingAdd.setEnabled(!vehicleIsMoving);
            btnBoardingAdd.setEnabled(!vehicleIsMoving);
            txtTotalCounterVal.setEnabled(!vehicleIsMoving);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(),"ProcessVehicleMoving");
        }
    }

    /**
     * Returns 0 until the posted measurement has run.
     */
    public int getHeight(){
        return controlHeight;
    }
}
