/*
 * Supplies the current time and converts between epoch milliseconds, Joda DateTime values,
 * formatted strings and readable durations. Current time comes from UTCDateNowLong, which uses a
 * server time stored in Registry plus the elapsed-realtime time since sync; without one it uses
 * the best location fix's time plus the fix's age, and otherwise the device clock. UTCDateNow,
 * LocalDateNow and every method that treats a null, empty or zero input as "now" build on that
 * value. The methods catch their exceptions, report them through ExceptionManager.Publish and
 * return a fallback such as 0, an empty string, null or a preset current time. Local conversions
 * use the Joda default zone; UTC ones set the UTC zone explicitly.
 */
package general;

import android.os.Build;
import android.os.SystemClock;

import exceptions.ExceptionManager;

import gps.LocationService;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import tracking.solutions.framework.R;

//********************************************************************
// Helper class to make DateTime function easier
//********************************************************************
public class DateManagement {

    /**
     * Pattern strings for Joda DateTimeFormat and SimpleDateFormat: HH is a 24-hour clock, hh with
     * aa a 12-hour clock with AM/PM, and LLL a short standalone month name. The fields are mutable
     * statics, so changing one changes it for every caller; DBFormat and Default hold the same
     * pattern.
     */
    public static class DateFormat {

        public static String TimeSecs = "hh:mm:ss aa";
        public static String Time = "hh:mm aa";
        public static String DateTime = "yyyy-MM-dd HH:mm";
        public static String Date = "yyyy-MM-dd";
        public static String DateOnly = "dd LLL yy";
        public static String ShortDate = "dd LLL hh:mm aa";
        public static String FullDateFormatted = "dd LLL yy, hh:mm aa";
        public static String DBFormat = "yyyy-MM-dd HH:mm:ss";
        public static String Default = "yyyy-MM-dd HH:mm:ss";
    }

    // *************************************************
    // Public Constants
    // *************************************************
    public static final int DAYS = 0;
    /**
     * With DAYS, these choose the unit that GetDateDiff divides by; any value outside 0..3 leaves
     * the difference in milliseconds.
     */
    public static final int HOURS = 1;
    public static final int MINUTES = 2;
    public static final int SECONDS = 3;


    /**
     * Returns the current UTC time in epoch milliseconds, or 0 if any step throws. A stored
     * ServerUnixTime of -1 means there is no server time. API levels below Jelly Bean MR1 also
     * skip the server path, because both the server path and the location path call
     * elapsedRealtimeNanos, which needs that level.
     */
    public static long UTCDateNowLong() {
        long intReturn = 0;
        try {

            // If there is no server unix time or not running Jelly Bean MR1 or higher
            if(Registry.GetInstance().GetAttributeAsLong("ServerUnixTime") == -1 || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                // If location based time available, use it
                if(LocationService.currentBestLocation != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Age of the fix: the difference between two elapsed-realtime nanosecond
                    // readings, divided by 1,000,000 to get milliseconds, then added to the fix's
                    // UTC time. The inner SDK check is needed because the outer OR also lets older
                    // devices that have a server time reach this branch.
                    Long DifResult = Math.abs((SystemClock.elapsedRealtimeNanos() - LocationService.currentBestLocation.getElapsedRealtimeNanos()) / 1000000);
                    intReturn = LocationService.currentBestLocation.getTime() + DifResult;
                }
                else {
                    // Return local clock time as fallback
                    intReturn =System.currentTimeMillis();
                }

            } else {
                // Time delta since we last synch'd with server
                Long DifResult = Math.abs((SystemClock.elapsedRealtimeNanos() - Registry.GetInstance().GetAttributeAsLong("LastSyncDateServerUnixTime")) / 1000000);

                // Server time plus the time elapsed since server sync
                intReturn = (((Registry.GetInstance().GetAttributeAsLong("ServerUnixTime")) * 1000) + DifResult);
            }



        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "UTCDateNowLong");
        }
        // In the server branch, LastSyncDateServerUnixTime is subtracted from
        // elapsedRealtimeNanos, so it holds a nanosecond elapsed-realtime reading. ServerUnixTime
        // is in seconds and is scaled by 1000: with 1,700 s and 3,000,000,000 ns since sync, the
        // result is 1,700,000 + 3,000 = 1,703,000 ms.
        return intReturn;
    }



    /**
     * A failed UTCDateNowLong gives 0, so this then returns the epoch, not null; null comes back
     * only if the construction itself throws.
     */
    public static DateTime UTCDateNow() {
        DateTime dateReturn = null;
        try {
            dateReturn = new DateTime(UTCDateNowLong(), DateTimeZone.UTC);
        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "UTCDateNow");
        }
        return dateReturn;
    }

    /**
     * Keeps the instant and only attaches the UTC zone used for reading fields and printing.
     */
    public static DateTime UTCDate(Long lngTime) {
        DateTime dateReturn = null;
        try {
            dateReturn = new DateTime(lngTime, DateTimeZone.UTC);
        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "UTCDate");
        }
        return dateReturn;
    }

    /**
     * Returns the epoch milliseconds of a "date time" or "dateTtime" string read as UTC wall-clock
     * time. Null gives 0, and an empty string gives the current time. Text without a time part or
     * a seconds field, or with non-numeric parts, throws inside the try and returns 0.
     */
    public static Long UTCDateLong(String strDate) {
        Long lngReturn = 0L;
        try {
            if (strDate != null) {
                DateTime DT = null;
                if (!strDate.equals("")) {
                    String[] dateAndTime;
                    // Any T selects the ISO-style separator. Otherwise the text is split on spaces
                    // and only the first two pieces are used.
                    if (strDate.contains("T")) {
                        dateAndTime = strDate.split("T");
                    } else {
                        dateAndTime = strDate.split(" ");
                    }
                    String[] date = dateAndTime[0].split("-");
                    String[] time = dateAndTime[1].split(":");
                    // Fractional seconds are cut, not rounded: "07.250" becomes "07", and the
                    // result has zero milliseconds.
                    if(time[2].split("\\.").length > 1) {
                        time[2] = time[2].split("\\.")[0];
                    }

                    // The UTC zone makes these fields mean UTC. LocalDate builds the same fields
                    // without a zone, so there they mean default-zone time.
                    DT = new DateTime(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]), Integer.parseInt(time[0]), Integer.parseInt(time[1]), Integer.parseInt(time[2]), DateTimeZone.UTC);
                } else {
                    DT = UTCDateNow();
                }

                lngReturn = DT.getMillis();
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "UTCDateLong");
        }
        return lngReturn;
    }

    /**
     * Uses the same pattern as DateFormat.DBFormat and returns an empty string if formatting
     * fails.
     */
    public static String UTCDateNowDB() {
        String strReturn = "";
        try {
            strReturn = ConverToString(UTCDateNow(), "yyyy-MM-dd HH:mm:ss");
        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "UTCDateNowDB");
        }
        return strReturn;
    }

    /**
     * Joda prints dateInput in its own zone. A null date means the current UTC time. A null or
     * empty format uses "MMM, dd hh:mm a", unlike the Default used by the methods below, and an
     * invalid pattern yields an empty string.
     */
    public static String ConverToString(DateTime dateInput, String strFormat) {
        String strReturn = "";
        try {
            if (dateInput == null) {
                dateInput = UTCDateNow();
            }

            if (strFormat == null || strFormat.equals("")) {
                DateTimeFormatter fmt = DateTimeFormat.forPattern("MMM, dd hh:mm a");
                strReturn = fmt.print(dateInput);
            } else {
                DateTimeFormatter fmt = DateTimeFormat.forPattern(strFormat);
                strReturn = fmt.print(dateInput);
            }

        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "ConverToString");
        }
        return strReturn;
    }

    public static DateTime ConverToUTC(DateTime dateInput) {
        // Preset so that a failure still returns the current UTC time. A null input becomes
        // LocalDateNow, the same instant, so the result equals that current UTC time.
        DateTime dateReturn = UTCDateNow();
        try {
            if(dateInput == null) {
                dateInput = LocalDateNow();
            }

            dateReturn = new DateTime(dateInput.getMillis(), DateTimeZone.UTC);
        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "ConverToStringUTC");
        }
        return dateReturn;
    }

    /**
     * A null or empty format takes DateFormat.Default.
     */
    public static String ConverToStringUTC(DateTime dateInput, String strFormat) {

        String strReturn = "";

        if(strFormat == null || strFormat.equals("")) {
            strFormat = DateFormat.Default;
        }

        try {
            if(dateInput == null) {
                dateInput = LocalDateNow();
            }

            TimeZone tz = TimeZone.getTimeZone("UTC");
            SimpleDateFormat simpleDate = new SimpleDateFormat(strFormat);
            simpleDate.setTimeZone(tz);//Setting the time zone as UTC

            // toDate keeps only the instant, so the formatter's zone alone decides the printed
            // fields: 14:00 in a zone two hours ahead prints as 12:00. A null input prints the
            // current UTC time.
            strReturn = simpleDate.format(dateInput.toDate()); // Returns the date format as defined in the simpleDate, with the set timezone

        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "ConverToStringUTC");
        }

        return strReturn;
    }


    /**
     * A 0 input means now; any other value is read as epoch milliseconds. The result goes to the
     * DateTime overload, which prints it in the default zone.
     */
    public static String ConvertToLocalSring(Long dateInput, String strFormat) {

        String strReturn = "";

        if(strFormat == null || strFormat.equals("")) {
            strFormat = DateFormat.Default;
        }

        try {
            strReturn = ConvertToLocalSring(dateInput == 0 ? DateManagement.UTCDateNow() : new DateTime(dateInput, DateTimeZone.UTC), strFormat);
        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "ConverToStringUTC");
        }

        return strReturn;
    }

    /**
     * Gives the instant in the Joda default zone; 0 gives LocalDateNow, and a failure returns
     * null.
     */
    public static DateTime ConvertToLocal(Long dateInput) {
        DateTime dateReturn = null;

        try {
            if(dateInput == 0) {
                dateReturn = LocalDateNow();
            }
            else {
                dateReturn = new DateTime(dateInput, DateTimeZone.getDefault());

            }

        }
        catch(Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "ConvertToLocal");
        }

        return dateReturn;
    }

    public static String ConvertToLocalSring(DateTime dateInput, String strFormat) {

        String strReturn = "";

        if(strFormat == null || strFormat.equals("")) {
            strFormat = DateFormat.Default;
        }

        try {
            if(dateInput == null) {
                dateInput = UTCDateNow();
            }

            // The Joda default zone ID is turned into a java.util.TimeZone for SimpleDateFormat;
            // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
            TimeZone tz = TimeZone.getTimeZone(DateTimeZone.getDefault().getID());
            SimpleDateFormat simpleDate = new SimpleDateFormat(strFormat);
            simpleDate.setTimeZone(tz);//Setting the time zone as the default local zone

            strReturn = simpleDate.format(dateInput.toDate()); // Returns the date format as defined in the simpleDate, with the set timezone

        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "ConverToStringUTC");
        }

        return strReturn;
    }


    /**
     * Same instant as UTCDateNow, with fields in the default zone. If UTCDateNow returns null, the
     * call throws here and null is returned.
     */
    public static DateTime LocalDateNow() {
        DateTime dateReturn = null;
        try {
            dateReturn = UTCDateNow().toDateTime(DateTimeZone.getDefault());
        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "LocalDateNow");
        }
        return dateReturn;
    }

    /**
     * A null string gives 0. When LocalDate returns null after a parse failure, getMillis throws
     * and the result also stays 0.
     */
    public static Long LocalDateLong(String strDate) {
        Long lngReturn = 0L;
        try {
            if (strDate != null) {
                lngReturn = LocalDate(strDate).getMillis();
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "UTCDateLong");
        }
        return lngReturn;
    }

    /**
     * Parses the same layouts as UTCDateLong but reads the fields in the default zone. An empty
     * string returns the current time in UTC, not in the local zone; null or unparsable text
     * returns null.
     */
    public static DateTime LocalDate(String strDate) {
        DateTime DT = null;
        try {
            if (strDate != null) {
                if (!strDate.equals("")) {
                    String[] dateAndTime;
                    if (strDate.contains("T")) {
                        dateAndTime = strDate.split("T");
                    } else {
                        dateAndTime = strDate.split(" ");
                    }
                    String[] date = dateAndTime[0].split("-");
                    String[] time = dateAndTime[1].split(":");
                    if(time[2].split("\\.").length > 1) {
                        time[2] = time[2].split("\\.")[0];
                    }

                    // A wall time that falls in a daylight-saving gap of the default zone makes
                    // Joda throw, which leaves DT null.
                    DT = new DateTime(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]), Integer.parseInt(time[0]), Integer.parseInt(time[1]), Integer.parseInt(time[2]));
                } else {
                    DT = UTCDateNow();
                }

            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "UTCDateLong");
        }
        return DT;
    }

    public static DateTime LocalConvertToDate(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minuteOfHour, int secondOfMinute, int millisOfSecond) {
        // Preset result that is kept when Joda rejects a field out of range, such as month 13 or
        // second 60.
        DateTime dateReturn = LocalDateNow();
        try {
            dateReturn = new DateTime(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour, secondOfMinute, millisOfSecond);
        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "LocalConvertToDate");
        }
        return dateReturn;
    }

    /**
     * Subtracts start from end and divides by the unit length, truncating toward zero. 5,400,000
     * ms gives 1 for HOURS, 90 for MINUTES and 0 for DAYS. An end before the start gives a
     * negative count.
     */
    public static long GetDateDiff(long dtStart, long dtEnd, int time_type) {

        long diff = dtEnd - dtStart;
        long elapsedDays = diff;
        try {
            switch (time_type) {
                case DAYS:
                    // The product is computed in int: 86,400,000 fits, then widens for the long
                    // division.
                    elapsedDays = diff / (24 * 60 * 60 * 1000);
                    break;
                case HOURS:
                    elapsedDays = diff / (60 * 60 * 1000);
                    break;
                case MINUTES:
                    elapsedDays = diff / (60 * 1000);
                    break;
                case SECONDS:
                    elapsedDays = diff / 1000;
                    break;
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "GetDateDiff");
        }

        return elapsedDays;
    }

    /**
     * 135 gives "2h 15m". A negative input keeps the sign in both parts, so -135 gives "-2h -15m".
     */
    public static String GetTimeFormat(int MinutesElapsed) {

        int Hours = 0;
        int Mins = 0;


        try {
            String h = "" + (MinutesElapsed / 60);
            Hours = Integer.parseInt(h);
            Mins = MinutesElapsed - (Hours * 60);
        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "GetTimeFormat");
        }
        return Hours + "h " + Mins + "m";
    }

    /**
     * Takes the absolute value, so -135 and 135 both give "2h 15m". Hours are not capped, so 1,500
     * gives "25h 0m".
     */
    public static String MinutesToTime(long minutesElapsed) {

        String strReturn = "";
        try {
            long posMinutes = Math.abs(minutesElapsed);
            long Hours = posMinutes / 60;
            long Mins = posMinutes - (Hours * 60);
            strReturn = Hours + "h " + Mins + "m";
        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "MinutesToTime");
        }
        return strReturn;
    }

    /**
     * Splits the absolute minute count into 1,440-minute days, hours and minutes, with labels read
     * through Registry: 1,530 gives 1 day, 1 hour, 30 minutes. The day part is dropped when it is
     * zero. Numbers and labels are joined directly, so any spacing must come from the resource
     * text.
     */
    public static String MinutesToTimeSpeech(long minutesElapsed) {

        String strReturn = "";
        try {
            Registry Reg = Registry.GetInstance();
            long posMinutes = Math.abs(minutesElapsed);
            long days = posMinutes / 1440;

            posMinutes = posMinutes - (days * 1440);

            long Hours = posMinutes / 60;
            long Mins = posMinutes - (Hours * 60);
            if (days > 0) {
                strReturn = days + Reg.getString(R.string.label_day) + Hours + Reg.getString(R.string.label_hour) + Mins + Reg.getString(R.string.label_minutes);
            } else {
                strReturn = Hours + Reg.getString(R.string.label_hour) + Mins + Reg.getString(R.string.label_minutes);
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "MinutesToTimeSpeech");
        }
        return strReturn;
    }

    //********************************************************************
    // Maps a time zone abbreviation to a time zone ID
    //********************************************************************
    public static String GetTimeZoneID(String strTimeZoneName, boolean boolIsDST) {

        // Matching is exact and case-sensitive, and unmatched names are returned unchanged. EST
        // and MST map only when boolIsDST is true, while AST maps for either flag. A null name
        // throws here and comes back as null.
        try {
            if (strTimeZoneName.equals("ACST")) {
                strTimeZoneName = "Australia/Darwin";
            } else if (strTimeZoneName.equals("AEST")) {
                strTimeZoneName = "Australia/Brisbane";
            } else if (strTimeZoneName.equals("AKST")) {
                strTimeZoneName = "US/Alaska";
            } else if (strTimeZoneName.equals("AST") && boolIsDST) {
                strTimeZoneName = "America/Halifax";
            } else if (strTimeZoneName.equals("AST") && boolIsDST == false) {
                strTimeZoneName = "Atlantic/Bermuda";
            } else if (strTimeZoneName.equals("AWST")) {
                strTimeZoneName = "Australia/Perth";
            } else if (strTimeZoneName.equals("BLQ")) {
                strTimeZoneName = "America/Bogota";
            } else if (strTimeZoneName.equals("BRT")) {
                strTimeZoneName = "America/Sao_Paulo";
            } else if (strTimeZoneName.equals("CET")) {
                strTimeZoneName = "Europe/Brussels";
            } else if (strTimeZoneName.equals("CST")) {
                strTimeZoneName = "CST6CDT";
            } else if (strTimeZoneName.equals("EAT")) {
                strTimeZoneName = "Africa/Nairobi";
            } else if (strTimeZoneName.equals("EET")) {
                strTimeZoneName = "EET";
            } else if (strTimeZoneName.equals("EST") && boolIsDST) {
                strTimeZoneName = "EST5EDT";
            } else if (strTimeZoneName.equals("GMT")) {
                strTimeZoneName = "GMT";
            } else if (strTimeZoneName.equals("HAST")) {
                strTimeZoneName = "Pacific/Honolulu";
            } else if (strTimeZoneName.equals("MST") && boolIsDST) {
                strTimeZoneName = "MST7MDT";
            } else if (strTimeZoneName.equals("MXC")) {
                strTimeZoneName = "Mexico/General";
            } else if (strTimeZoneName.equals("MXN")) {
                strTimeZoneName = "Mexico/BajaNorte";
            } else if (strTimeZoneName.equals("MXP")) {
                strTimeZoneName = "Mexico/BajaSur";
            } else if (strTimeZoneName.equals("NZST")) {
                strTimeZoneName = "Pacific/Auckland";
            } else if (strTimeZoneName.equals("PST")) {
                strTimeZoneName = "PST8PDT";
            } else if (strTimeZoneName.equals("SST")) {
                strTimeZoneName = "Asia/Singapore";
            } else if (strTimeZoneName.equals("VET")) {
                // In the Etc area the sign is inverted, so Etc/GMT+4 is four hours behind UTC.
                strTimeZoneName = "Etc/GMT+4";
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, "DateManagement", "GetTimeZoneID");
        }

        return strTimeZoneName;
    }


}
