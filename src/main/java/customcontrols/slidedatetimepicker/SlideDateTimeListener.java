package customcontrols.slidedatetimepicker;

import org.joda.time.DateTime;

/**
 * Receives the result of a SlideDateTimePicker.
 */
public abstract class SlideDateTimeListener {

    /** The user pressed OK; dateTime holds the chosen date and time. */
    public abstract void onDateTimeSet(DateTime dateTime);

    /** The user cancelled the dialog. */
    public void onDateTimeCancel() {
    }
}
