/*
 * Authenticates users and looks them up. ValidateUser checks credentials against the remote
 * authentication service through MobileSync. On success it copies the returned profile into the
 * caller's beUser and reports the outcome in the returned beRestCallResult. Every other method
 * builds a fresh daUsers and passes its arguments straight through, so daUsers' exceptions reach
 * the caller.
 */
package users;

import general.Registry;

import java.util.ArrayList;

import org.json.JSONObject;

import synchronization.MobileSync;
import synchronization.beRestCallResult;
import synchronization.beRestParam;

public class brUsers {
    public brUsers() {
    }

    /**
     * Fills the passed user in place and returns the call result. Callers must check ErrorCode
     * before trusting the user fields, which are only set when the server reports Code 1.
     */
    public beRestCallResult ValidateUser(String login, String password, beUser user) {
        beRestCallResult callresult = null;

        try {
            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("login", login));
            params.add(new beRestParam("password", password));
            // The application ID and the service base URL used on the next call both come from the
            // shared Registry, and the language is fixed to English.
            params.add(new beRestParam("AppID", Registry.GetInstance().GetAttributeAsString("ApplicationID")));
            params.add(new beRestParam("lang", "en"));
            callresult = new MobileSync().RestCall(Registry.GetInstance().GetAttributeAsString("AppRestURL"), "AuthenticationController", "ValidateUser", params);
            // Codes other than OK are returned untouched, with the user left as given.
            if (callresult.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                JSONObject jobject = new JSONObject(callresult.Result);

                //Checking if the jObject contains the result object
                if (jobject.has("Result")) {
                    // Only the status (Code and Message) is read from this nested Result object;
                    // the profile fields below come from the top level of the response.
                    JSONObject resultObj = jobject.getJSONObject("Result");
                    //Checking the error code element
                    if (resultObj.getInt("Code") == 1) {
                        //A valid response object contains the user id in it
                        //So we fill the given user with those values.
                        user.UserID = jobject.getInt("UserID");
                        user.CompanyID = jobject.getInt("companyId");
                        user.Token = jobject.getString("token");
                        user.FullName = jobject.getString("FullName");
                        // Unit strings are mapped through each enum's fromString. A missing key
                        // throws and ends in RESPONSE_INVALID, leaving any fields already assigned
                        // with their new values.
                        user.TemperatureUnit = beUser.enumTemperatureUnit.fromString(jobject.getString("temperatureunit"));
                        user.DistanceUnit = beUser.enumDistanceUnit.fromString(jobject.getString("mileskms"));
                        user.IsSuperAdmin = jobject.getBoolean("issuperadmin");
                    } else {
                        callresult.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                        callresult.Result = resultObj.getString("Message");
                    }
                } else {
                    callresult.ErrorCode = beRestCallResult.enumErrorCode.SERVERMESSAGE;
                    callresult.Result = "The authentication process can not validate the credentials right now. Please try again later.";
                }

            }
        } catch (Exception ex) {
            // Only the error code is replaced here, so Result keeps whatever text it already held,
            // such as the raw response body.
            callresult.ErrorCode = beRestCallResult.enumErrorCode.RESPONSE_INVALID;
        }

        return callresult;
    }

    /**
     * This method and the ones below make no REST call here; each creates a new daUsers and
     * returns its answer as is.
     */
    public beUser ValidateUserLocally(MobileSync.enumAuthenticationMode authenticationmode, String login, String password, String token, String tagUID, boolean validatePassword) throws Exception {
        return new daUsers().Authenticate(authenticationmode, login, password, token, tagUID, validatePassword);
    }

    public beUser ValidateCoUserLocally(String login,  String password, boolean validatePassword) throws Exception {
        return new daUsers().AuthenticateCoUser(login, password, validatePassword);
    }

    public beUser ValidateUserLocallyByToken(String token) throws Exception {
        return new daUsers().AuthenticateByToken(token);
    }

    public boolean ExistsUser(String userid) {
        return new daUsers().ExistsUser(userid);
    }

    public boolean ExistsUsers() {
        return new daUsers().ExistsUsers();
    }

    public beUser GetAuthenticatedUser() throws Exception {
        return new daUsers().GetAuthenticatedUser();
    }

    public ArrayList<String> GetUsersLogins() {
        return new daUsers().GetUsersLogins();
    }

    public boolean UpdateUserForceOnline(int userid, String login, boolean value) throws Exception {
        return new daUsers().UpdateUserForceOnline(userid, login, value);
    }

    public beUser GetUserByID(int userid) {
        return new daUsers().GetUserByID(userid);
    }

}
