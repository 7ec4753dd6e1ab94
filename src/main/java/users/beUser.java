/*
 * Holds a user's identity, profile, token and preferred units, plus two enums that turn one-letter
 * codes into units. UserID starts at -1, which Login treats as no valid user.
 */
package users;

public class beUser {

    /**
     * The -1 default marks a user whose id was never filled in.
     */
    public int UserID = -1;
    public int CompanyID;
    public int DriverID;

    public String FirstName;
    public String LastName;

    public String Login;
    public String Email;
    public String Password;
    public boolean IsSuperAdmin;

    public enumTemperatureUnit TemperatureUnit;
    public enumDistanceUnit DistanceUnit;

    public String FullName;

    public String Token;

    public enum enumDistanceUnit
    {
        Miles("M"),
        Kms("K");

        String  value;
        private enumDistanceUnit(String value) {
            this.value = value;
        }

        public static enumDistanceUnit fromString(String value) {

            // The value is upper-cased, so "k" gives Kms. Anything else, such as "m" or "x", gives
            // Miles. A null value throws.
            String sEnumValue = value.toUpperCase();

            if(sEnumValue.equals("K"))
                return enumDistanceUnit.Kms;
            else
                return enumDistanceUnit.Miles;
        }
    }

    public enum enumTemperatureUnit
    {
        Fahrenheit("F"),
        Celsius("C"),
        Kelvin ("K");

        String  value;
        private enumTemperatureUnit(String value) {
            this.value = value;
        }

        public static enumTemperatureUnit fromString(String value) {

            // Matching ignores case, so "c" gives Celsius. Unknown codes fall back to Fahrenheit,
            // the same as "F". A null value throws.
            String sEnumValue = value.toUpperCase();

            if(sEnumValue.equals("F"))
                return enumTemperatureUnit.Fahrenheit;
            else if(sEnumValue.equals("C"))
                return enumTemperatureUnit.Celsius;
            else if(sEnumValue.equals("K"))
                return enumTemperatureUnit.Kelvin;
            else
                return enumTemperatureUnit.Fahrenheit;
        }
    }

}
