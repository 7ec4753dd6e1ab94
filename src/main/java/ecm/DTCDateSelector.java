/*
 * Lets the user choose a date range and opens DTCViewer with it. loadControls sets the range to
 * the current month, shows both ends as yyyy-MM-dd in two fields, and wires each field to open a
 * date-time picker. Each picker's listener stores the chosen value back into fromDate or toDate
 * and refreshes its field. The button sends both dates to the viewer as epoch-millisecond longs
 * under the keys fromDate and toDate.
 */
package ecm;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import customcontrols.slidedatetimepicker.SlideDateTimeListener;
import customcontrols.slidedatetimepicker.SlideDateTimePicker;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;
import general.Registry;

import org.joda.time.DateTime;

import tracking.solutions.framework.R;

public class DTCDateSelector extends ActivityBase {

    private Button btnShowDTC;
    private EditText et_export_from, et_export_to;
    /**
     * These hold the range sent to the viewer; loadControls sets them, and the picker listeners
     * replace them.
     */
    private DateTime fromDate, toDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.ecm_dtc_date_selector);
            // The result is unused; it is called only for its effect.
            Registry.GetInstance();
            SetTitle(getString(R.string.ecm_dtc_report_title), R.mipmap.icon_back_option, true, true);
            loadControls();

        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onCreate", false);
        }
    }

    public void loadControls(){
        try {
            btnShowDTC = (Button) findViewById(R.id.btnShowDTC);
            btnShowDTC.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // fromDate and toDate are read at click time, so the latest picker choices are
                    // the ones sent.
                    Intent intent = new Intent(DTCDateSelector.this, DTCViewer.class);
                    Bundle b = new Bundle();
                    b.putLong("fromDate", fromDate.getMillis());
                    b.putLong("toDate", toDate.getMillis());
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });

            et_export_from = (EditText) findViewById(R.id.et_export_from);
            et_export_to = (EditText) findViewById(R.id.et_export_to);
            fromDate = DateManagement.LocalDateNow();
            // Moves to day 1 of the current month while keeping the time of day.
            fromDate = fromDate.withDate(fromDate.getYear(), fromDate.getMonthOfYear(), 1);
            // Clears the time by subtracting each field's own value. For example, 14:37:05 becomes
            // 00:37:05, then 00:00:05, then 00:00:00.
            fromDate = fromDate.minusHours(fromDate.getHourOfDay());
            fromDate = fromDate.minusMinutes(fromDate.getMinuteOfHour());
            fromDate = fromDate.minusSeconds(fromDate.getSecondOfMinute());

            toDate = DateManagement.LocalDateNow();
            // Moves to the last day of the month but keeps the current time of day.
            // getMaximumValue gives this month's length, such as 30 for a thirty-day month.
            toDate = toDate.withDate(toDate.getYear(), toDate.getMonthOfYear(), toDate.dayOfMonth().getMaximumValue());

            et_export_from.setText(DateManagement.ConverToString(fromDate, "yyyy-MM-dd"));
            et_export_to.setText(DateManagement.ConverToString(toDate, "yyyy-MM-dd"));

            et_export_from.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SlideDateTimePicker.Builder(getSupportFragmentManager())
                            .setListener(listenerFrom)
                            .setInitialDate(fromDate)
                            .build()
                            .show();
                }
            });

            // Focus and click both open the picker: a tap that first gives the field focus may not
            // count as a click, while later taps on the focused field do.
            et_export_from.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        new SlideDateTimePicker.Builder(getSupportFragmentManager())
                                .setListener(listenerFrom)
                                .setInitialDate(fromDate)
                                .build()
                                .show();
                    }
                }
            });

            et_export_to.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        new SlideDateTimePicker.Builder(getSupportFragmentManager())
                                .setListener(listenerTo)
                                .setInitialDate(toDate)
                                .build()
                                .show();
                    }
                }
            });

            et_export_from.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SlideDateTimePicker.Builder(getSupportFragmentManager())
                            .setListener(listenerFrom)
                            .setInitialDate(fromDate)
                            .build()
                            .show();
                }
            });

            et_export_to.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SlideDateTimePicker.Builder(getSupportFragmentManager())
                            .setListener(listenerTo)
                            .setInitialDate(toDate)
                            .build()
                            .show();
                }
            });

        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onCreate", false);
        }
    }

    /**
     * Field initializers run before onCreate, so these listeners already exist when loadControls
     * passes them to the builders.
     */
    private SlideDateTimeListener listenerFrom = new SlideDateTimeListener() {

        @Override
        public void onDateTimeCancel()
        {
            // Nothing to do
        }

        @Override
        public void onDateTimeSet(DateTime dateTime) {
            try {
                // The picked value is stored whole, time of day included, though the field shows
                // only the date.
                fromDate = dateTime;
                et_export_from.setText(DateManagement.ConverToString(fromDate, "yyyy-MM-dd"));
            } catch (Exception exc) {
                ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onDateTimeSet", false);
            }
        }
    };

    private SlideDateTimeListener listenerTo = new SlideDateTimeListener() {

        @Override
        public void onDateTimeCancel()
        {
            // Nothing to do
        }

        @Override
        public void onDateTimeSet(DateTime dateTime) {
            try {
                toDate = dateTime;
                et_export_to.setText(DateManagement.ConverToString(toDate, "yyyy-MM-dd"));
            } catch (Exception exc) {
                ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onDateTimeSet", false);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onOptionsItemSelected");
        }
        return true;
    }
}
