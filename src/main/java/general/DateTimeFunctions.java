package general;

import exceptions.ExceptionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * This class contains static methods which interact with the Android date and time class objects
 */

public class DateTimeFunctions {

    /**
     * Default date time format.
     */
    static final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Wrapper for GetUTCDateTimeAsString, to return current UTC date time as a Date object
     *
     * @return Current UTC date/time as a Date object
     */
    public static Date GetUTCDateTimeAsDate() {
        // Goes through a string, so milliseconds are dropped. The returned Date holds the UTC
        // wall-clock fields read in the default zone, so it differs from the true instant by the
        // zone offset.
        return StringDateToDate(GetUTCDateTimeAsString());
    }

    /**
     * Get the current UTC date time as a string
     *
     * @return UTC date time as a string
     */
    public static String GetUTCDateTimeAsString() {
        // Locale.ROOT keeps the digits ASCII whatever the device locale is.
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat(DATEFORMAT, Locale.ROOT);
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormatGmt.format(new Date());
    }

    /**
     * * Get the current local time as a string
     *
     * @return Current Local date time as string
     */
    public static String GetLocalDateAsString(String DateFormat) {
        // An invalid pattern is swallowed silently and gives "".
        String strReturn = "";
        try {

            SimpleDateFormat dateFormatLocal = new SimpleDateFormat(DateFormat, Locale.getDefault());
            strReturn = dateFormatLocal.format(new Date());
        } catch (Exception e) {

        }
        return strReturn;
    }

    /**
     * Convert a string representation of a UTC date time to a Date object. Uses the default date format
     *
     * @param strDateIn: A string representation of a UTC date time
     * @return: A Date object for the strDateIn parameter, or null
     */
    public static Date StringDateToDate(String strDateIn) {
        Date dateReturn = null;
        try {

            if (!strDateIn.contains("1900-01-01")) {
                SimpleDateFormat formatter = new SimpleDateFormat(DATEFORMAT, Locale.ROOT);
                dateReturn = formatter.parse(strDateIn);

            }

        } catch (ParseException e) {

        }


        return dateReturn;
    }

    /**
     * Convert a string representation of a UTC date time to a Date object.
     *
     * @param strDateIn:   A string representation of a UTC date time
     * @param DateTimeFormat: The date time format to apply to the Date, eg.. "hh:mm aa"
     * @return: A Date object for the strDateIn parameter, or null
     */
    public static Date StringDateToDate(String strDateIn, String DateTimeFormat) {
        Date dateReturn = null;
        try {

            if (!strDateIn.contains("1900-01-01")) {
                SimpleDateFormat formatter = new SimpleDateFormat(DateTimeFormat, Locale.ROOT);
                dateReturn = formatter.parse(strDateIn);
            }

        } catch (ParseException e) {

        }
        return dateReturn;
    }

    /**
     * Convert a string representation of a UTC date time to a local date time.
     *
     * @param strDateIn: A string representation of a UTC date time, assumes simple date format (not an object)
     * @return the strdateIn parameter to a local time.
     */
    public static Date StringUTCDateToLocalDate(String strDateIn) {
        Date dateReturn = null;

        try {
            SimpleDateFormat dateFormatGmt = new SimpleDateFormat(DATEFORMAT, Locale.getDefault());
            dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateReturn = dateFormatGmt.parse(strDateIn);
        } catch (ParseException e) {
            ExceptionManager.Publish(e, "DateTimeFunctions", "StringDateToLocalDate");
        }

        return dateReturn;
    }

    /**
     * Convert a UTC date time in milliseconds to a local date time string.
     *
     * @param dateInMillis: The UTC date time in milliseconds
     * @param dateFormat: The date time format to apply to the Date, eg.. "hh:mm aa"
     * @return the dateInMillis parameter as a local time string.
     */
    public static String UTCDateToLocalDate(long dateInMillis, String dateFormat) {
        String strReturn = "";

        try {
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.ROOT);
            strReturn = formatter.format(new Date(dateInMillis));

        } catch(Exception e) {
            ExceptionManager.Publish(e, "DateTimeFunctions", "StringUTCDateToLocalDate");
        }

        return strReturn;
    }

    /**
     * Convert a local string date to a UTC string date
     *
     * @param dateIn: the datetime you want to convert
     * @return a string representation of the corresponding UTC time
     */
    public static String LocalDateToUTCString(Date dateIn) {
        String strReturn = "";

        try {

            SimpleDateFormat dateFormatGmt = new SimpleDateFormat(DATEFORMAT, Locale.ROOT);
            dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            strReturn = dateFormatGmt.format(dateIn != null ? dateIn : new Date());

        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateTimeFunctions", "LocalDateToUTCString");
        }

        return strReturn;
    }


    /**
     * Convert a Java.Date object to a string
     *
     * @param dateIn: The date you want to convert
     * @param strDateFormat: The format you want the date to be in
     * @return A string representation of the dateIn parameter
     */
    public static String DateToString(Date dateIn, String strDateFormat) {
        String strReturn = "";

        try {

            SimpleDateFormat formatter = new SimpleDateFormat(strDateFormat, Locale.getDefault());
            strReturn = formatter.format(dateIn);

        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateTimeFunctions", "DateToString");
        }

        return strReturn;
    }

    /**
     * Convert a Java.Date object to a string
     *
     * @param dateIn: The date you want to convert
     * @param strDateFormat: The format you want the date to be in
     * @param strCatch: The default string if dateIn is null
     * @return a string representation of the dateIn parameter
     */

        public static String DateToString(Date dateIn, String strDateFormat, String strCatch) {
            String strReturn = strCatch;

            if (dateIn == null) {
                return strReturn;
            }

            try {
                SimpleDateFormat formatter = new SimpleDateFormat(strDateFormat, Locale.getDefault());
                strReturn = formatter.format(dateIn);

            } catch (Exception e) {
                ExceptionManager.Publish(e, "DateTimeFunctions", "DateToString");
                strReturn = "";
            }

        return strReturn;
    }

    /**
     * Exactly 60 prints "60 mins". For example, 125 gives "2 hrs 5 mins".
     */
    public static String MinutesToString(int mins) {

        String strReturn = "";

        try {
            if (mins > 60) {
                int hrs = mins / 60;

                int left = mins - hrs * 60;
                strReturn = String.valueOf(hrs) + " hrs " + String.valueOf(left) + " mins";

            } else {
                strReturn = String.valueOf(mins) + " mins";
            }
        }  catch (Exception e) {
            ExceptionManager.Publish(e, "DateTimeFunctions", "DateToString");
        }

        return strReturn;
    }

    public static String GetDateAsString(long DateTime) {

        String strReturn = "";

        try
        {
            // The result has no zone applied to the formatter, so it prints default-zone wall time
            // in the UTC-style layout.
            SimpleDateFormat dateFormatLocal = new SimpleDateFormat(DATEFORMAT, Locale.ROOT);
            strReturn = dateFormatLocal.format(new Date(DateTime));
        }
        catch(Exception e) {
            ExceptionManager.Publish(e, "DateTimeFunctions", "GetDateAsString");
        }

        return strReturn;
    }

    public static String GetDateAsString(long DateTime, String dateFormat) {

        String strReturn = "";

        try
        {
            SimpleDateFormat dateFormatLocal = new SimpleDateFormat(dateFormat, Locale.ROOT);
            strReturn = dateFormatLocal.format(new Date(DateTime));
        }
        catch(Exception e) {
            ExceptionManager.Publish(e, "DateTimeFunctions", "GetDateAsString");
        }
        return strReturn;
    }

    public static class DateFormat {

        public static String TimeSecs = "hh:mm:ss aa";
        public static String Time = "hh:mm aa";
        public static String DateTime = "yyyy-MM-dd HH:mm";
        public static String Date = "yyyy-MM-dd";
        public static String DateOnly = "dd LLL yy";
        public static String ShortDate = "dd LLL hh:mm aa";
        public static String FullDateFormatted = "dd LLL yy, hh:mm aa";
        public static String Default = "yyyy-MM-dd HH:mm:ss";

    }


    /**
     * Generates a UID from the current date and time.
     * The result depends on the device's internal clock.
     *
     * @return the UID as a string.
     */
    public static String UIDFromDate() {
        String strReturn = "";
        try {
            SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
            dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            String strGMTDate = dateFormatGmt.format(new Date());

            Registry Reg = Registry.GetInstance();
            strReturn = Reg.GetAttributeAsString("UserID") + strGMTDate;
        } catch(Exception e) {
            ExceptionManager.Publish(e, "DateTimeFunctions", "UIDFromDate");
        }

        return strReturn;
    }

    /**
     * Returns whole seconds truncated toward zero, and -1 if either date is null, which is
     * indistinguishable from a real -1.
     */
    public static long DateDiff(Date dateStart, Date dateEnd) {
        long lngReturn = -1;
        try {
            long diff = dateEnd.getTime() - dateStart.getTime();

            lngReturn = TimeUnit.MILLISECONDS.toSeconds(diff);

        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateTimeFunctions", "DateDiff");
        }
        return lngReturn;
    }


    /**
     * Formats seconds to a full string
     *
     * @param timeInSeconds: The number of seconds that should be formatted
     * @param type: The Formatting type
     * @return a formatted second string
     */
    public static String SecondsFormatter(long timeInSeconds, int type)
    {
        long hours, minutes, seconds, days;
        String formattedTime = "";
        try {
            days = timeInSeconds / 86400;
            timeInSeconds = timeInSeconds - (days * 86400);
            hours = timeInSeconds / 3600;
            timeInSeconds = timeInSeconds - (hours * 3600);
            minutes = timeInSeconds / 60;
            timeInSeconds = timeInSeconds - (minutes * 60);
            seconds = timeInSeconds;

            switch (type) {

                case 1:
                    formattedTime = (String.valueOf((days * 24) + hours) + "h:" + String.valueOf(minutes) + "m:" + String.valueOf(seconds) + "s");
                    break;
                case 2:
                    formattedTime = (String.valueOf((days * 24) + hours) + "h:" + String.valueOf(minutes) + "m");
                    break;
                default:
                    formattedTime = (String.valueOf((days * 24) + hours) + "h:" + String.valueOf(minutes) + "m");

            }
        } catch (Exception e) {

        }
        return formattedTime;
    }

}
