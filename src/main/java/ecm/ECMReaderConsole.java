/*
 * Shows a live log console for the ECM reader held by ECMService. onCreate sets the layout and
 * looks up the views. It then fills in the reader's name, connection icon and command suggestions,
 * and colours the name by the vehicle's connectivity. While the screen is in front it keeps the
 * display on and listens for two broadcast actions: connectivity events recolour the name, and
 * vehicle data lines, stamped with the local time, are added to the list as the three checkboxes
 * allow. A menu item clears the list.
 */
package ecm;

import adapters.GenericAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateTimeFunctions;

import java.util.ArrayList;

import tracking.solutions.framework.R;

import utilities.Utilities;

public class ECMReaderConsole extends ActivityBase {

    //setup controls
    private TextView lblECMReaderName;
    private ImageView imgECMIcon;
    private ListView lvwData;
    private CheckBox chkTrace, chkDebug, chkFinal;
    private AutoCompleteTextView txtCommands;
    private Button btnSendCommand;

    //setup variables
    private Menu menu;
    private ArrayAdapter<String> autoCompleteAdapter;
    /**
     * Holds the time-stamped log lines as plain strings.
     */
    private GenericAdapter adapterData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //default implementation
        super.onCreate(savedInstanceState);

        SetTitle(getString(R.string.ecm_console), R.mipmap.icon_back_option, true, true);

        //main layout setup
        try {
            setContentView(R.layout.activity_ecm_reader_console);
            // Order matters: loadECMReaderData writes to views that loadControls looks up.
            loadControls();
            loadECMReaderData();

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        setMenu();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Clears the menu, then re-adds the single clear-screen item with ID 0, so repeated calls
     * never stack duplicates. It needs menu, which is only set once onCreateOptionsMenu has run.
     */
    private void setMenu() {
        menu.clear();
        menu.add(Menu.NONE, 0, 0, getString(R.string.ecm_console_clear_screen)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The clear item is matched by its title, not by its ID.
        if (item.getTitle().equals(getString(R.string.ecm_console_clear_screen))) {
            adapterData.clear();
        }
        if(item.getItemId() == android.R.id.home) {
            // Pressing home hands a cancelled result with an empty intent back to the screen that
            // started this one.
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }

        setMenu();
        return super.onOptionsItemSelected(item);
    }

    /**
     * These two actions are the only ones the receiver handles.
     */
    private IntentFilter getIntentFilters() {
        IntentFilter iFilters = new IntentFilter();
        iFilters.addAction("tso.ecm.connectivityevent");
        iFilters.addAction("tso.ecm.vehicledata");
        return iFilters;
    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Registered on every resume and unregistered on every pause, so log lines arrive only
            // while the screen is in front; the keep-screen-on flag follows the same span.
            registerReceiver(receiverECMEvents, getIntentFilters());
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onResume");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            unregisterReceiver(receiverECMEvents);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onPause");
        }
    }

    public void loadControls() {
        try {
            //setup controls
            lblECMReaderName = (TextView) findViewById(R.id.lblECMReaderName);
            imgECMIcon = (ImageView) findViewById(R.id.imgECMIcon);
            chkTrace = (CheckBox) findViewById(R.id.chkTrace);
            chkDebug = (CheckBox) findViewById(R.id.chkDebug);
            chkFinal = (CheckBox) findViewById(R.id.chkFinal);

            //setup adapter
            adapterData = new GenericAdapter(this, R.layout.bluetooth_item_paired, new ArrayList<>(), 0) {
                @Override
                protected void LoadItemView(View itemView, Object item, int position) {
                    try {
                        String data = item.toString();
                        TextView lblTitle = (TextView) itemView.findViewById(R.id.lblTitle);

                        if (lblTitle != null)
                            lblTitle.setText(data);
                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "adapterData.LoadItemView", false);
                    }
                }
            };
            adapterData.clear();
            adapterData.notifyDataSetChanged();
            lvwData = (ListView) findViewById(R.id.lvwECMData);
            lvwData.setAdapter(adapterData);

            txtCommands = (AutoCompleteTextView) findViewById(R.id.txtCommands);
            btnSendCommand = (Button) findViewById(R.id.btnSendCommand);

            btnSendCommand.setEnabled(false);
            btnSendCommand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendCommand();
                }
            });
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "loadControls");
            // Besides publishing the error, its message is shown to the user as a long toast.
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // Sending commands is not implemented; the send button stays disabled
    private void sendCommand() {
    }

    /**
     * Picks the icon from the reader type's connection kind: both Bluetooth kinds get the
     * Bluetooth icon, Wi-Fi Direct gets the Wi-Fi icon, and any other kind gets the unplugged
     * icon. With no service or no reader, the name reads not selected, the icon is unplugged, and
     * no command suggestions are loaded.
     */
    public void loadECMReaderData() {
        try {
            ECMService service = ECMService.GetInstance();
            if (service != null) {
                if (service.readerInfo != null) {
                    lblECMReaderName.setText(service.readerInfo.Name);
                    switch (service.readerInfo.ReaderType.GetConnectionType()) {
                        case BLUETOOTH_LE:
                        case BLUETOOTH_SOCKETS:
                            imgECMIcon.setImageDrawable(Utilities.GetDrawable(this, R.mipmap.icon_circle_bluetooth));
                            break;
                        case WIFI_DIRECT:
                            imgECMIcon.setImageDrawable(Utilities.GetDrawable(this, R.mipmap.icon_circle_wifi));
                            break;
                        default:
                            imgECMIcon.setImageDrawable(Utilities.GetDrawable(this, R.mipmap.icon_circle_unplugged));
                            break;
                    }

                    // The reader type supplies the commands that the input field suggests as the
                    // user types.
                    autoCompleteAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, service.readerInfo.ReaderType.GetCommonCommands());
                    txtCommands.setAdapter(autoCompleteAdapter);

                } else {
                    lblECMReaderName.setText(getString(R.string.ecm_console_not_selected));
                    imgECMIcon.setImageDrawable(Utilities.GetDrawable(this, R.mipmap.icon_circle_unplugged));
                }
            } else {
                lblECMReaderName.setText(getString(R.string.ecm_console_not_selected));
                imgECMIcon.setImageDrawable(Utilities.GetDrawable(this, R.mipmap.icon_circle_unplugged));
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "loadECMReaderData");
        }
        // Placed outside the try, so the name is recoloured even if loading the reader data threw.
        checkConnection();
    }

    /**
     * The name turns bold green only when a reader is known and the status in ECMService's static
     * currentVehicleInfo is UP. Every other case, including a missing service, resets it to normal
     * black. Errors here are only printed.
     */
    private void checkConnection() {
        try {
            ECMService service = ECMService.GetInstance();
            if (service != null) {
                if (service.readerInfo != null) {
                    if (ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP) {
                        lblECMReaderName.setTypeface(null, Typeface.BOLD);
                        lblECMReaderName.setTextColor(Color.GREEN);
                    } else {
                        lblECMReaderName.setTypeface(null, Typeface.NORMAL);
                        lblECMReaderName.setTextColor(Color.BLACK);
                    }
                } else {
                    lblECMReaderName.setTypeface(null, Typeface.NORMAL);
                    lblECMReaderName.setTextColor(Color.BLACK);
                }
            } else {
                lblECMReaderName.setTypeface(null, Typeface.NORMAL);
                lblECMReaderName.setTextColor(Color.BLACK);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A receiver registered with registerReceiver runs on the main thread by default, so it may
     * update the list and read the checkboxes directly.
     */
    public BroadcastReceiver receiverECMEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals("tso.ecm.connectivityevent")) {
                    checkConnection();
                } else if (action.equals("tso.ecm.vehicledata")) {
                    // A missing type extra reads as 0, and the data text is prefixed with the
                    // local time in TimeSecs form and a space.
                    int type = intent.getIntExtra("type", 0);
                    String data = DateTimeFunctions.GetLocalDateAsString(DateTimeFunctions.DateFormat.TimeSecs) + " " + intent.getStringExtra("data");

                    // CONNECTION_DATA lines always show, RAW_DATA lines only with chkDebug
                    // checked, and FORMATTED_DATA lines only with chkFinal checked. With chkTrace
                    // unchecked, each accepted line replaces the list, so only the newest stays;
                    // with it checked, lines accumulate. There is no default case, so any other
                    // type is ignored.
                    switch (enumECMLogType.fromInteger(type)) {
                        case CONNECTION_DATA: {
                            if (!chkTrace.isChecked())
                                adapterData.clear();

                            adapterData.add(data);
                            // Aims at the end of the list so the newest line scrolls into view.
                            lvwData.smoothScrollToPosition(adapterData.getCount());
                        }
                        break;
                        case RAW_DATA: {
                            if (chkDebug.isChecked()) {
                                if (!chkTrace.isChecked())
                                    adapterData.clear();

                                adapterData.add(data);
                                lvwData.smoothScrollToPosition(adapterData.getCount());
                            }
                        }
                        break;
                        case FORMATTED_DATA: {
                            if (chkFinal.isChecked()) {
                                if (!chkTrace.isChecked())
                                    adapterData.clear();

                                adapterData.add(data);
                                lvwData.smoothScrollToPosition(adapterData.getCount());
                            }
                        }
                        break;
                    }
                }

            } catch (Exception ex) {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onReceive");
            }
        }
    };
}
