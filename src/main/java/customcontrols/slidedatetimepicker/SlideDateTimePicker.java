/*
 * Shows a dialog fragment holding a DatePicker over a TimePicker and reports the user's choice as
 * a Joda DateTime. The Builder fills in the listener and initial date on one SlideDateTimePicker.
 * show passes the date to a new DateTimeDialogFragment as epoch milliseconds in its arguments, and
 * the listener as a field. The fragment then builds both pickers from those milliseconds in
 * onCreateDialog.
 */
package customcontrols.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import exceptions.ExceptionManager;

import org.joda.time.DateTime;

/**
 * Date and time picker dialog: a date picker and a time picker with OK and Cancel.
 * Built with new SlideDateTimePicker.Builder(fragmentManager).setListener(l).setInitialDate(d).build().show().
 */
public class SlideDateTimePicker {

    private static final String TAG = "SlideDateTimePicker";

    private final FragmentManager fragmentManager;
    private SlideDateTimeListener listener;
    private DateTime initialDate;

    private SlideDateTimePicker(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void show() {
        DateTimeDialogFragment dialog = new DateTimeDialogFragment();
        Bundle args = new Bundle();
        // Without an initial date the dialog opens at the current moment. The value travels as
        // epoch milliseconds, so the fragment can rebuild a DateTime in the default time zone.
        args.putLong("initialDate", (initialDate != null ? initialDate : DateTime.now()).getMillis());
        dialog.setArguments(args);
        dialog.listener = listener;
        dialog.show(fragmentManager, TAG);
    }

    public static class Builder {
        private final SlideDateTimePicker picker;

        public Builder(FragmentManager fragmentManager) {
            picker = new SlideDateTimePicker(fragmentManager);
        }

        public Builder setListener(SlideDateTimeListener listener) {
            picker.listener = listener;
            return this;
        }

        public Builder setInitialDate(DateTime initialDate) {
            picker.initialDate = initialDate;
            return this;
        }

        public SlideDateTimePicker build() {
            // Returns the same instance the setters changed, so every call to build gives the same
            // picker and later setter calls still affect it.
            return picker;
        }
    }

    public static class DateTimeDialogFragment extends DialogFragment {

        /**
         * Set by show and not stored in the arguments bundle; both buttons check it for null
         * before calling it.
         */
        SlideDateTimeListener listener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DateTime initial = new DateTime(getArguments().getLong("initialDate"));

            final DatePicker datePicker = new DatePicker(getActivity());
            // DatePicker months run 0 to 11 and Joda months 1 to 12, hence the minus one here and
            // the plus one on OK. For example, March is 3 in Joda and 2 in the picker.
            datePicker.updateDate(initial.getYear(), initial.getMonthOfYear() - 1, initial.getDayOfMonth());

            final TimePicker timePicker = new TimePicker(getActivity());
            // The time picker shows a 24-hour or AM/PM face to match the device's system time
            // format.
            timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
            timePicker.setHour(initial.getHourOfDay());
            timePicker.setMinute(initial.getMinuteOfHour());

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(datePicker);
            layout.addView(timePicker);
            // The ScrollView keeps both stacked pickers reachable when the dialog is shorter than
            // their combined height.
            ScrollView scrollView = new ScrollView(getActivity());
            scrollView.addView(layout);

            return new AlertDialog.Builder(getActivity())
                    .setView(scrollView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (listener != null) {
                                    listener.onDateTimeSet(new DateTime(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(),
                                            timePicker.getHour(), timePicker.getMinute()));
                                }
                            } catch (Exception ex) {
                                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onDateTimeSet", false);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                listener.onDateTimeCancel();
                            }
                        }
                    })
                    .create();
        }
    }
}
