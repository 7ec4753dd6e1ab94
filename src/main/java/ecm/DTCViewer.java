/*
 * Shows diagnostic trouble codes fetched from the sync server for a chosen date range. onCreate
 * closes at once when ECMService has no instance. Otherwise loadControls builds the spinner and
 * the list adapter, and checkConnection either shows the no-internet panel or calls getDTCData.
 * getDTCData turns the spinner choice, or a range passed in the launching intent, into two
 * yyyyMMdd strings and hands them to a fresh DTCTask. That task queries in the background and
 * passes the parsed array to loadData on the UI thread, which fills the adapter and sets the count
 * label and panels.
 */
package ecm;

import adapters.JSONAdapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;
import general.Registry;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import synchronization.MobileSync;
import synchronization.SyncAgent;
import synchronization.beSyncResult;

import tracking.solutions.framework.R;

public class DTCViewer extends ActivityBase {

    private Spinner spnLastDays;
    private ListView listDTC;
    private TextView lblDTCCount;
    private LinearLayout lyEmpty, lyContent, lyNoInternet;
    /**
     * Filled from the ecm_dtc_filter array resource; getDTCData reads only the selected position
     * from it, and maps 0 to 3 to a day count.
     */
    private ArrayAdapter<CharSequence> adapterLastDays;
    private ProgressBar prbQuerying;

    /**
     * The instance built here is never executed: getDTCData cancels it and executes a new one, so
     * the field always points at the latest query.
     */
    private DTCTask task = new DTCTask();
    /**
     * Backs listDTC; loadData swaps in each result's JSONArray and the overridden LoadItemView
     * draws each row by protocol.
     */
    private JSONAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Without a running ECMService the screen closes before any layout is set, so no view
            // field is assigned and no query starts.
            if (ECMService.GetInstance() == null) {
                finish();
                ShowToast(getString(R.string.bt_ecm_services_stopped), ToastType.Warning);
                return;
            }

            // The layout must be set before loadControls looks up views, and loadControls must run
            // before checkConnection, which writes to those views and reads the spinner position.
            setContentView(R.layout.ecm_dtc_viewer);
            Registry.GetInstance();

            SetTitle(getString(R.string.ecm_dtc_report_title), R.mipmap.icon_back_option, true, true);

            loadControls();
            checkConnection();

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
        }
    }

    /**
     * Reads the connection flag of the SyncAgent singleton. When connected it shows the content
     * and starts a query, and getDTCData then hides the list again until loadData runs. When not
     * connected, only the no-internet panel is shown and no query is made.
     */
    public void checkConnection() {
        SyncAgent sync = SyncAgent.GetInstance();
        if (sync.isConnected) {
            listDTC.setVisibility(View.VISIBLE);
            lyContent.setVisibility(View.VISIBLE);
            lyEmpty.setVisibility(View.GONE);
            lyNoInternet.setVisibility(View.GONE);
            getDTCData();
        } else {
            listDTC.setVisibility(View.GONE);
            lyContent.setVisibility(View.GONE);
            lyEmpty.setVisibility(View.GONE);
            lyNoInternet.setVisibility(View.VISIBLE);
        }
    }

    public void loadControls() {
        try {
            // Spinners
            spnLastDays = (Spinner) this.findViewById(R.id.spnLastDays);
            adapterLastDays = ArrayAdapter.createFromResource(this, R.array.ecm_dtc_filter, android.R.layout.simple_spinner_item);
            adapterLastDays.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnLastDays.setAdapter(adapterLastDays);

            // Android fires onItemSelected once when the adapter is first attached, so with a
            // connection onCreate can start two queries back to back. Each query replaces the task
            // field and cancels the one before, so only the last result reaches loadData.
            spnLastDays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Every selection rechecks the connection, so a new range either starts a
                    // fresh query or shows the no-internet panel.
                    checkConnection();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            listDTC = (ListView) findViewById(R.id.lstDTC);
            lyEmpty = (LinearLayout) findViewById(R.id.lyEmpty);
            lyContent = (LinearLayout) findViewById(R.id.lyContent);
            lyNoInternet = (LinearLayout) findViewById(R.id.lyNoInternet);
            lblDTCCount = (TextView) findViewById(R.id.lblDTCCount);
            prbQuerying = (ProgressBar) findViewById(R.id.prbQuerying);

            // Starts with an empty array; rows appear only once loadData hands it a result.
            adapter = new JSONAdapter(this, R.layout.ecm_dtc_item, new JSONArray()) {
                @Override
                protected void LoadItemView(View itemView, JSONObject itemData, int position) {
                    try {
                        // Default behavior
                        super.LoadItemView(itemView, itemData, position);

                        // Reading Controls
                        LinearLayout lySPLayout, lyFMILayout, lyMIDLayout, lyPIDLayout, lyFCDLayout;
                        TextView lblProtocolType, lblSPNCode, lblFMICode, lblMIDCode, lblPIDCode, lblErrorCode, lblDescription, lblExtraName, lblExtraValue, lblDate;

                        lySPLayout = (LinearLayout) itemView.findViewById(R.id.lySPN);
                        lyFMILayout = (LinearLayout) itemView.findViewById(R.id.lyFMI);
                        lyMIDLayout = (LinearLayout) itemView.findViewById(R.id.lyMID);
                        lyPIDLayout = (LinearLayout) itemView.findViewById(R.id.lyPID);
                        lyFCDLayout = (LinearLayout) itemView.findViewById(R.id.lyFCD);

                        lblProtocolType = (TextView) itemView.findViewById(R.id.lblProtocol);
                        lblSPNCode = (TextView) itemView.findViewById(R.id.lblSPNCodeValue);
                        lblFMICode = (TextView) itemView.findViewById(R.id.lblFMICodeValue);
                        lblMIDCode = (TextView) itemView.findViewById(R.id.lblMIDCodeValue);
                        lblPIDCode = (TextView) itemView.findViewById(R.id.lblPIDCodeValue);
                        lblErrorCode = (TextView) itemView.findViewById(R.id.lblFaultCodeValue);
                        lblDescription = (TextView) itemView.findViewById(R.id.lblDTCDescription);
                        lblExtraName = (TextView) itemView.findViewById(R.id.lblDTCExtraName);
                        lblExtraValue = (TextView) itemView.findViewById(R.id.lblDTCExtra);
                        lblDate = (TextView) itemView.findViewById(R.id.lblDTCDate);

                        // Only the three known protocol IDs fill in code fields; any other ID goes
                        // straight to the date and shows only what the base binding set.
                        int protocolID = itemData.getInt("ProtocolID");
                        if (protocolID == enumProtocol.J1939.getID()) {
                            //J1939
                            lySPLayout.setVisibility(View.VISIBLE);
                            lyFMILayout.setVisibility(View.VISIBLE);

                            lblProtocolType.setText("J1939");
                            int spnCode = itemData.getInt("SPN");
                            int fmiCode = itemData.getInt("FMI");
                            int occurrences = itemData.getInt("Occurrences");
                            String dataDescription = itemData.getString("Description");

                            lblExtraName.setVisibility(View.VISIBLE);
                            lblExtraValue.setVisibility(View.VISIBLE);

                            lblSPNCode.setText(spnCode + "");
                            lblFMICode.setText(fmiCode + "");
                            lblDescription.setText(dataDescription);

                            // The shared extra label pair holds the occurrence count here, so the
                            // row reads the occurrences label, a colon, then the number, e.g. 3.
                            lblExtraName.setText(getString(R.string.ecm_dtc_occurrences) + ": ");
                            lblExtraValue.setText(occurrences + "");

                        } else if (protocolID == enumProtocol.J1708.getID()) {
                            //J1708
                            lyMIDLayout.setVisibility(View.VISIBLE);
                            lyPIDLayout.setVisibility(View.VISIBLE);
                            lblProtocolType.setText("J1708");
                            int midCode = itemData.getInt("MID");
                            int pidCode = itemData.getInt("PID");
                            String pidData = itemData.getString("PIDData");
                            String dataDescription = itemData.getString("Description");
                            lblExtraName.setVisibility(View.VISIBLE);
                            lblExtraValue.setVisibility(View.VISIBLE);
                            lblMIDCode.setText(midCode + "");
                            lblPIDCode.setText(pidCode + "");
                            lblDescription.setText(dataDescription);
                            // J1708 reuses the same extra label pair for the PIDData text instead
                            // of a count.
                            lblExtraName.setText(getString(R.string.ecm_dtc_pid_data) + ": ");
                            lblExtraValue.setText(pidData + "");

                        } else if (protocolID == enumProtocol.OBDII.getID()) {
                            lyFCDLayout.setVisibility(View.VISIBLE);
                            lblProtocolType.setText("OBDII");
                            String description = itemData.getString("Description");

                            // A Description that reads as the text null is replaced by the
                            // localized no-further-information message.
                            if (description.equals("null"))
                                description = getString(R.string.ecm_dtc_no_further_info);

                            // The fault code is upper-cased for display, so p0301 shows as P0301.
                            lblErrorCode.setText(itemData.getString("DTCCode").toUpperCase());
                            lblDescription.setText(description);
                        }

                        //Date Time Format
                        try {
                            String updatedOnSource = itemData.getString("UpdatedOn");
                            // UpdatedOn comes in the /Date(millis)/ form; stripping the wrapper
                            // leaves epoch milliseconds, so /Date(86400000)/ becomes 86400000, one
                            // day after the epoch. That is shown in the device time zone in
                            // 12-hour form with AM or PM.
                            updatedOnSource = updatedOnSource.replace("/Date(", "").replace(")/", "");
                            Calendar calendar = Calendar.getInstance();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");

                            // Any text left besides the digits makes parseLong throw. The inner
                            // catch only prints it, so a bad date leaves the label unchanged while
                            // the rest of the row stays filled.
                            long value = Long.parseLong(updatedOnSource);
                            calendar.setTimeInMillis(value);
                            lblDate.setText(sdf.format(calendar.getTime()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadItemView", false);
                    }
                }
            };
            listDTC.setAdapter(adapter);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "loadControls", false);
        }
    }

    /**
     * Builds a range ending now. Position 0 goes back 30 days, 1 goes back 60, 2 goes back 90 and
     * 3 goes back 180, and any other position falls back to 30. With position 2, for instance, the
     * range runs from 90 days ago to today.
     */
    public void getDTCData() {
        try {
            DateTime toDate = DateManagement.LocalDateNow();
            DateTime fromDate;
            int selectedPosition = spnLastDays.getSelectedItemPosition();
            switch (selectedPosition) {
                case 0:
                    fromDate = toDate.minusDays(30);
                    break;
                case 1:
                    fromDate = toDate.minusDays(60);
                    break;
                case 2:
                    fromDate = toDate.minusDays(90);
                    break;
                case 3:
                    fromDate = toDate.minusDays(180);
                    break;
                default:
                    fromDate = toDate.minusDays(30);
                    break;
            }
            // The range chosen in DTCDateSelector, when opened from there, replaces the spinner's.
            if (getIntent().hasExtra("fromDate")) {
                // Both extras are read as epoch milliseconds.
                fromDate = new DateTime(getIntent().getLongExtra("fromDate", 0));
                toDate = new DateTime(getIntent().getLongExtra("toDate", 0));
            }

            // Only year, month and day are sent, so the time of day on both ends is dropped.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            JSONObject param = new JSONObject();
            String startDate = sdf.format(fromDate.toDate());
            String endDate = sdf.format(toDate.toDate());

            param.put("fromDate", startDate);
            param.put("toDate", endDate);

            // The progress bar stays up and the list hidden until onPostExecute calls loadData,
            // which reverses both.
            prbQuerying.setVisibility(View.VISIBLE);
            listDTC.setVisibility(View.GONE);

            // An AsyncTask can only be executed once, so every query needs a new instance. The
            // query it replaces is cancelled, so its late result cannot overwrite this one's.
            task.cancel(false);
            task = new DTCTask();
            task.execute(param);

        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "getDTCData", false);
        }
    }

    /**
     * Runs the server query off the UI thread. Its input is the parameter object from getDTCData;
     * its output is the report rows, or null on any failure.
     */
    private class DTCTask extends AsyncTask<JSONObject, Integer, JSONArray> {

        @Override
        protected JSONArray doInBackground(JSONObject... params) {
            JSONArray result;
            try {
                // Only the first parameter is read; getDTCData always passes exactly one.
                JSONObject param = params[0];
                Registry reg = Registry.GetInstance();
                MobileSync sync = new MobileSync();
                // Requests the DTC_MobileReport module with the application and device IDs and the
                // Token attribute from Registry, the two yyyyMMdd dates, and en as language.
                beSyncResult syncResult = sync.GetModuleInfo(reg.GetApplicationID(), reg.GetDeviceID(),
                        reg.GetAttributeAsString("Token"), "DTC_MobileReport", -1,
                        param.getString("fromDate"), param.getString("toDate"), "", "en");
                // The response's Data text must parse as a JSON array; anything else throws here
                // and the method returns null.
                result = new JSONArray(syncResult.Data);

            } catch (Exception ex) {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "doInBackground", false);
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONArray data) {
            loadData(data);
        }
    }

    /**
     * Null, which DTCTask returns on failure, and an empty array both end in the empty panel with
     * a count of 0. A non-empty array replaces the adapter's rows and the count is its length, so
     * 12 rows show 12 before the count label. The no-internet panel is hidden in each branch.
     */
    public void loadData(JSONArray list) {
        try {
            int count;
            if (list != null) {
                if (list.length() > 0) {
                    // An empty or failed result empties the adapter too, so no previous rows stay.
                    adapter.SetData(list);
                    adapter.notifyDataSetChanged();
                    count = list.length();

                    listDTC.setVisibility(View.VISIBLE);
                    lyEmpty.setVisibility(View.GONE);
                    lyNoInternet.setVisibility(View.GONE);
                } else {
                    adapter.SetData(list);
                    listDTC.setVisibility(View.GONE);
                    lyEmpty.setVisibility(View.VISIBLE);
                    lyNoInternet.setVisibility(View.GONE);
                    count = 0;
                }
            } else {
                adapter.SetData(new JSONArray());
                listDTC.setVisibility(View.GONE);
                lyEmpty.setVisibility(View.VISIBLE);
                lyNoInternet.setVisibility(View.GONE);
                count = 0;
            }

            // Set on every successful pass, so the label shows the current query's count, not an
            // earlier one.
            lblDTCCount.setText(count + " " + getString(R.string.ecm_dtc_count));
            prbQuerying.setVisibility(View.GONE);
            // The list shows only when it has rows; the empty panel stands alone otherwise.
            listDTC.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "loadData", false);
            listDTC.setVisibility(View.GONE);
            lyEmpty.setVisibility(View.VISIBLE);
            lyNoInternet.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == android.R.id.home)
                finish();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onOptionsItemSelected");
        }
        return true;
    }
}
