/*
 * Reads and writes the local SQLite Users table for offline login and user lookup. Each public
 * method opens its own ConnectionManager, runs one query or update on its sqliteDBInstance, copies
 * the first matching row into a beUser, and closes the connection in a finally block, so no
 * connection or cursor state carries over between calls. The simple checks report errors through
 * ExceptionManager.Publish and fall back to false, an empty string, a possibly partial list or
 * null. The authentication and update methods use PublishThrow and declare throws Exception. A
 * successful Authenticate or AuthenticateCoUser also writes a mobile action through
 * daMobileActions, stamped with the device and application IDs from the Registry singleton.
 */
package users;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateTimeFunctions;
import general.Registry;
import general.beMobileAction;
import general.daMobileActions;

import java.util.ArrayList;

import synchronization.MobileSync;

/**
 * Holds no fields, so every method stands alone and one instance can serve any number of calls.
 */
public class daUsers {

    public daUsers() { }

    /**
     * Counts rows whose Login equals UserName with plain =, which in SQLite's default text
     * comparison is case-sensitive, and which are not soft-deleted. Active and ForceOnlineLogin
     * are not checked, so an inactive user still counts as existing here but would be rejected by
     * Authenticate.
     */
    public boolean ExistsUser(String UserName) {

        // Declared before the try so the finally block can reach it and close the connection.
        ConnectionManager dbConn = null;
        boolean moExists = false;

        try {

            dbConn = new ConnectionManager();
            dbConn.GetConnection();

            String msQuery = "SELECT Count(1) Qtty " +
                             "FROM Users " +
                             "WHERE Login = ? AND IsDeleted <> 1";

            // String.valueOf turns a null UserName into the four-letter text "null", so a null
            // argument is matched against that literal login rather than bound as SQL NULL.
            Cursor loCursor = dbConn.sqliteDBInstance.rawQuery(msQuery, new String[] { String.valueOf(UserName) });

            if(loCursor != null) {

                // An aggregate COUNT with no GROUP BY always yields exactly one row, so a single
                // moveToNext is enough. For example, two matching rows give Qtty 2 and the method
                // returns true.
                if(loCursor.moveToNext()) {

                    int iRecords = loCursor.getInt(loCursor.getColumnIndex("Qtty"));
                    if(iRecords > 0) {
                        moExists = true;
                    }

                }

            }

            loCursor.close();

        } catch(Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ExistsUsers");
        } finally {
            dbConn.CloseConnection();
        }

        return moExists;

    }

    /**
     * Reports whether the table holds any row at all. There is no WHERE clause, so inactive,
     * soft-deleted and force-online users all count.
     */
    public boolean ExistsUsers() {

        ConnectionManager dbConn = null;
        boolean moExists = false;

        try {

            dbConn = new ConnectionManager();
            dbConn.GetConnection();

            String msQuery = "SELECT Count(1) Qtty FROM Users";

            Cursor loCursor = dbConn.sqliteDBInstance.rawQuery(msQuery, null);

            if(loCursor != null) {

                if(loCursor.moveToNext()) {

                    int iRecords = loCursor.getInt(loCursor.getColumnIndex("Qtty"));
                    if(iRecords > 0) {
                        moExists = true;
                    }

                }

            }

            loCursor.close();

        } catch(Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ExistsUsers");
        } finally {
            dbConn.CloseConnection();
        }

        return moExists;

    }

    /**
     * Loads the user whose ID equals the UserID attribute stored in the Registry and returns null
     * when no row matches. Unlike the authentication queries, Active, IsDeleted and
     * ForceOnlineLogin are not filtered, so a deactivated user is still returned.
     */
    public beUser GetAuthenticatedUser() throws Exception {

        ConnectionManager dbConn = null;
        beUser moUser = null;

        try {

            dbConn = new ConnectionManager();
            dbConn.GetConnection();

            Registry loRegistry = Registry.GetInstance();
            String msUserID = loRegistry.GetAttributeAsString("UserID");

            // If several rows share the ID, ORDER BY UpdatedOn desc combined with reading only the
            // first row makes the most recently updated copy win.
            String msQuery = "SELECT ID, CompanyID, FirstName, LastName, Email, Login, Token, DistanceUnit, DriverID " +
                             "FROM Users " +
                             "WHERE ID = ? " +
                             "ORDER BY UpdatedOn desc";

            Cursor loCursor = dbConn.sqliteDBInstance.rawQuery(msQuery,  new String[] { msUserID });

            if(loCursor != null) {

                if(loCursor.moveToFirst()) {

                    moUser = new beUser();

                    moUser.UserID = loCursor.getInt(loCursor.getColumnIndex("ID"));
                    moUser.CompanyID = loCursor.getInt(loCursor.getColumnIndex("CompanyID"));
                    moUser.FirstName = loCursor.getString(loCursor.getColumnIndex("FirstName"));
                    moUser.LastName = loCursor.getString(loCursor.getColumnIndex("LastName"));
                    moUser.Email = loCursor.getString(loCursor.getColumnIndex("Email"));
                    moUser.Login = loCursor.getString(loCursor.getColumnIndex("Login"));
                    moUser.Token = loCursor.getString(loCursor.getColumnIndex("Token"));
                    moUser.DriverID = loCursor.getInt(loCursor.getColumnIndex("DriverID"));

                    String lsDistanceUnit = loCursor.getString(loCursor.getColumnIndex("DistanceUnit"));
                    // The stored DistanceUnit text is converted to beUser's enum by its fromString
                    // method. The same mapping appears in every method that builds a beUser.
                    moUser.DistanceUnit = beUser.enumDistanceUnit.fromString(lsDistanceUnit);

                }

            }

            loCursor.close();

        } catch (Exception ex) {
            ExceptionManager.PublishThrow(ex, getClass().getSimpleName(), "GetAuthenticatedUser");
        } finally {
            dbConn.CloseConnection();
        }

        return moUser;

    }

    /**
     * Returns true only when a row with this ID has Active = 1 and IsDeleted not equal to 1. A row
     * whose IsDeleted is NULL fails the <> 1 test, because that comparison yields NULL, so such a
     * user counts as inactive.
     */
    public boolean IsActiveUser(int UserID) {

        ConnectionManager dbConn = null;
        boolean moActive = false;

        try {

            dbConn = new ConnectionManager();
            dbConn.GetConnection();

            // The integer is written into the SQL as a quoted literal. For example, UserID 42
            // gives WHERE ID = '42'.
            String msQuery = "SELECT Count(1) Qtty " +
                             "FROM Users " +
                             "WHERE ID = '" + UserID + "' AND Active = 1 AND IsDeleted <> 1";

            Cursor loCursor = dbConn.sqliteDBInstance.rawQuery(msQuery, null);

            if(loCursor != null) {

                if(loCursor.moveToNext()) {

                    int iRecords = loCursor.getInt(loCursor.getColumnIndex("Qtty"));
                    if(iRecords > 0) {
                        moActive = true;
                    }

                }

            }

            loCursor.close();

        } catch(Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "IsActiveUser");
        } finally {
            dbConn.CloseConnection();
        }

        return moActive;

    }

    /**
     * Returns the Password column of the first row with this exact Login and ignores Active and
     * IsDeleted. When no row matches or the query fails, the initial empty string is returned, so
     * callers cannot tell a missing user from an empty password.
     */
    public String GetUserPassword(String Login) {

        ConnectionManager dbConn = null;
        Cursor loCursor = null;
        String msPassword = "";

        try {

            dbConn = new ConnectionManager();
            dbConn.GetConnection();

            String msQuery = "SELECT Password FROM Users WHERE Login = ?";

            loCursor = dbConn.sqliteDBInstance.rawQuery(msQuery, new String[] { String.valueOf(Login) });

            if(loCursor != null) {

                if(loCursor.moveToNext()) {
                    msPassword = loCursor.getString(loCursor.getColumnIndex("Password"));
                }

            }

            loCursor.close();

        } catch(Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetUserPassword");
        } finally {
            dbConn.CloseConnection();
        }

        return msPassword;

    }

    /**
     * Starts from a base query that admits only active, non-deleted users not flagged for
     * online-only login, then appends one condition chosen by AuthenticationMode. The login, token
     * and tag comparisons wrap both sides in lower(), which in SQLite folds only ASCII letters.
     * For example, "JDoe" matches a stored "jdoe". The first matching row becomes the returned
     * beUser and triggers a mobile action with ActionID 1. When nothing matches, null is returned
     * and no action is written.
     */
    public beUser Authenticate(MobileSync.enumAuthenticationMode AuthenticationMode, String UserName, String Password, String Token, String TagUID, boolean ValidatePassword) throws Exception {

        ConnectionManager dbConn = null;
        beUser moUser = null;

        try {

            dbConn = new ConnectionManager();
            dbConn.GetConnection();

            SQLiteDatabase db = dbConn.sqliteDBInstance;

            // Password is upper-cased before the mode is examined, so it must be non-null even for
            // the token and tag modes.
            String msPassword = Password.toUpperCase();
            // The base clause ends in a space so that each appended "AND ..." joins cleanly.
            String msQuery = "SELECT ID, CompanyID, FirstName, LastName, Email, Login, Token, DistanceUnit, DriverID " +
                             "FROM Users " +
                             "WHERE ForceOnlineLogin = 0 AND Active = 1 AND IsDeleted <> 1 ";
            String[] msArgs = null;

            // Each case sets msArgs to hold exactly one value per ? placeholder it has appended.
            switch (AuthenticationMode) {

                case USER_CREDENTIALS:

                    msQuery += "AND lower(Login) = lower(?)";
                    msArgs = new String[] { String.valueOf(UserName) };
                    // The password test compares upper(Password) with the upper-cased input, so it
                    // ignores case. For example, "secret" and "SECRET" both match a stored
                    // "Secret".
                    if(ValidatePassword) {
                        msQuery += " AND upper(Password) = ? ";
                        // The array is rebuilt in placeholder order: login first, then password.
                        msArgs = new String[] { String.valueOf(UserName), msPassword };
                    }
                    break;

                case USER_TOKEN:
                    msQuery += "AND lower(Token) = lower(?)";
                    msArgs = new String[] { String.valueOf(Token) };
                    break;

                case RFID_TAG:
                    msQuery += "AND lower(TagUID) = lower(?)";
                    msArgs = new String[] { String.valueOf(TagUID) };
                    break;

            }

            Cursor loCursor = db.rawQuery(msQuery, msArgs);

            if (loCursor != null) {

                // Only the first row is read. The query has no ORDER BY, so if several rows match,
                // SQLite decides which one is first.
                if (loCursor.moveToFirst()) {

                    moUser = new beUser();

                    moUser.UserID = loCursor.getInt(loCursor.getColumnIndex("ID"));
                    moUser.CompanyID = loCursor.getInt(loCursor.getColumnIndex("CompanyID"));
                    moUser.FirstName = loCursor.getString(loCursor.getColumnIndex("FirstName"));
                    moUser.LastName = loCursor.getString(loCursor.getColumnIndex("LastName"));
                    moUser.Email = loCursor.getString(loCursor.getColumnIndex("Email"));
                    moUser.Login = loCursor.getString(loCursor.getColumnIndex("Login"));
                    moUser.Token = loCursor.getString(loCursor.getColumnIndex("Token"));
                    moUser.DriverID = loCursor.getInt(loCursor.getColumnIndex("DriverID"));

                    String lsDistanceUnit = loCursor.getString(loCursor.getColumnIndex("DistanceUnit"));
                    moUser.DistanceUnit = beUser.enumDistanceUnit.fromString(lsDistanceUnit);

                }

            }

            loCursor.close();

            // The action is written only after the cursor is closed and a user was found. It runs
            // inside the same try, so a failure while writing it goes to PublishThrow instead of
            // returning the user.
            if (moUser != null) {

                daMobileActions loMobileActions = new daMobileActions();
                beMobileAction loMobileAction = new beMobileAction();

                Registry loRegistry = Registry.GetInstance();
                String msDeviceID = loRegistry.GetAttributeAsString("DeviceID");

                loMobileAction.GUID = loRegistry.GetGUID();
                loMobileAction.AppID = loRegistry.coreAppInfo.GetApplicationID();
                loMobileAction.CompanyID = moUser.CompanyID;
                loMobileAction.UserID = moUser.UserID;
                // ActionID 1 identifies this login path. AuthenticateCoUser writes the same
                // payload with ActionID 5.
                loMobileAction.ActionID = 1;
                // Builds the JSON payload by concatenation. For example, user 7 with driver 3 and
                // login jdoe gives { "userID": 7, "driverID": 3, "login": "jdoe" }.
                loMobileAction.JSONAction = "{ \"userID\": " + String.valueOf(moUser.UserID) + ", \"driverID\": " + String.valueOf(moUser.DriverID) + ", \"login\": \"" + moUser.Login + "\" }";
                loMobileAction.DeviceID = msDeviceID;
                loMobileActions.CreateMobileAction(loMobileAction);

            }

        } catch (Exception ex) {
            ExceptionManager.PublishThrow(ex, getClass().getSimpleName(), "Authenticate");
        } finally {
            dbConn.CloseConnection();
        }

        return moUser;

    }

    /**
     * Applies the same filters as Authenticate's USER_CREDENTIALS mode, with the case-insensitive
     * login condition built into the base query. It records a mobile action with ActionID 5
     * instead of 1. Password must be non-null because it is upper-cased before bValidatePassword
     * is checked.
     */
    public beUser AuthenticateCoUser(String UserName, String Password, boolean bValidatePassword) throws Exception {

        ConnectionManager dbConn = null;
        beUser moUser = null;

        try {

            dbConn = new ConnectionManager();
            dbConn.GetConnection();

            SQLiteDatabase db = dbConn.sqliteDBInstance;

            String msPassword = Password.toUpperCase();
            String msQuery = "SELECT ID, CompanyID, FirstName, LastName, Email, Login, Token, DistanceUnit, DriverID FROM Users WHERE lower(Login) = lower(?) AND ForceOnlineLogin = 0 AND Active = 1 AND IsDeleted <> 1";
            String[] msArgs = new String[] { String.valueOf(UserName) };
            if(bValidatePassword ) {
                msQuery += " AND upper(Password) = ? ";
                // Replacing the array keeps one argument per placeholder: the login first, then
                // the upper-cased password.
                msArgs = new String[] { String.valueOf(UserName), msPassword };
            }

            Cursor loCursor = db.rawQuery(msQuery, msArgs);

            if(loCursor != null) {

                if(loCursor.moveToFirst()) {

                    moUser = new beUser();

                    moUser.UserID = loCursor.getInt(loCursor.getColumnIndex("ID"));
                    moUser.CompanyID = loCursor.getInt(loCursor.getColumnIndex("CompanyID"));
                    moUser.FirstName = loCursor.getString(loCursor.getColumnIndex("FirstName"));
                    moUser.LastName = loCursor.getString(loCursor.getColumnIndex("LastName"));
                    moUser.Email = loCursor.getString(loCursor.getColumnIndex("Email"));
                    moUser.Login = loCursor.getString(loCursor.getColumnIndex("Login"));
                    moUser.Token = loCursor.getString(loCursor.getColumnIndex("Token"));
                    moUser.DriverID = loCursor.getInt(loCursor.getColumnIndex("DriverID"));

                    String lsDistanceUnit = loCursor.getString(loCursor.getColumnIndex("DistanceUnit"));
                    moUser.DistanceUnit = beUser.enumDistanceUnit.fromString(lsDistanceUnit);

                }

            }

            loCursor.close();

            if(moUser != null) {

                daMobileActions loMobileActions = new daMobileActions();
                beMobileAction loMobileAction = new beMobileAction();

                Registry loRegistry = Registry.GetInstance();
                String msDeviceID = loRegistry.GetAttributeAsString("DeviceID");

                loMobileAction.GUID = loRegistry.GetGUID();
                loMobileAction.AppID = loRegistry.coreAppInfo.GetApplicationID();
                loMobileAction.CompanyID = moUser.CompanyID;
                loMobileAction.UserID = moUser.UserID;
                loMobileAction.ActionID = 5;
                loMobileAction.JSONAction = "{ \"userID\": " + String.valueOf(moUser.UserID) + ", \"driverID\": " + String.valueOf(moUser.DriverID) + ", \"login\": \"" + moUser.Login + "\" }";
                loMobileAction.DeviceID = msDeviceID;
                loMobileActions.CreateMobileAction(loMobileAction);

            }

        } catch (Exception ex) {
            ExceptionManager.PublishThrow(ex, getClass().getSimpleName(), "AuthenticateCoUser");
        } finally {
            dbConn.CloseConnection();
        }

        return moUser;

    }

    /**
     * Sets the ForceOnlineLogin flag. Authenticate, AuthenticateCoUser, AuthenticateByToken and
     * GetUserByID all require this flag to be 0, so setting it true hides the matched users from
     * offline login. When an identifier is given, rows matching either the ID or the Login are
     * changed. For example, UserID 5 with Login "jdoe" updates user 5 and any row whose login is
     * jdoe.
     */
    public boolean UpdateUserForceOnline(int UserID, String Login, boolean ForceOnlineLogin) throws Exception {

        ConnectionManager dbConn = null;
        boolean mbSuccess = false;

        try {

            dbConn = new ConnectionManager();
            dbConn.GetConnection();

            SQLiteDatabase db = dbConn.sqliteDBInstance;

            ContentValues ContentVal = new ContentValues();
            ContentVal.put("ForceOnlineLogin", (ForceOnlineLogin ? 1 : 0));

            int iNumOfUpdates;
            // Without a user ID or login the flag is set for every user
            if(UserID == -1 && "".equals(Login)) {
                iNumOfUpdates = db.update("Users", ContentVal, null, null);
            } else {

                // Both values are bound as strings. With UserID -1 and a real login, the ID
                // condition rarely matches, so the login alone selects the rows.
                iNumOfUpdates = db.update("Users",
                        ContentVal,
                        "ID = ? or Login = ? ",
                        new String[] { String.valueOf(UserID), Login});

            }

            // SQLiteDatabase.update returns the count of changed rows, so zero matches is not -1
            // and still reports success.
            if (iNumOfUpdates != -1) {
                mbSuccess = true;
            }

        } catch(Exception ex) {
            ExceptionManager.PublishThrow(ex, getClass().getSimpleName(), "UpdateUserForceOnline");
        } finally {
            dbConn.CloseConnection();
        }

        return mbSuccess;

    }

    /**
     * Writes the user's ID, company and names back to the row with the same ID and resets Uploaded
     * to 0. It stamps UpdatedOn with the current UTC time and UpdatedBy with the Registry's
     * UserID. Email, Login, Token and other columns keep their stored values because only the keys
     * put into ContentVal are changed.
     */
    public boolean UpdateUser(beUser User) throws Exception {

        ConnectionManager dbConn = null;
        boolean mbSuccess = false;

        try {

            dbConn = new ConnectionManager();
            dbConn.GetConnection();

            SQLiteDatabase db = dbConn.sqliteDBInstance;

            Registry loRegistry = Registry.GetInstance();
            int miUserID = loRegistry.GetAttributeAsInt("UserID");

            String msUpdatedOn = DateTimeFunctions.GetUTCDateTimeAsString();

            ContentValues ContentVal = new ContentValues();

            // ID is set to the same value the WHERE clause matches, so the row's key does not
            // change.
            ContentVal.put("ID", User.UserID);
            ContentVal.put("CompanyID", User.CompanyID);
            ContentVal.put("FirstName", User.FirstName);
            ContentVal.put("LastName", User.LastName);
            ContentVal.put("Uploaded", 0);

            ContentVal.put("UpdatedOn", msUpdatedOn);
            ContentVal.put("UpdatedBy", miUserID);

            int iNumOfUpdates = db.update("Users",
                    ContentVal,
                    "ID = '" + String.valueOf(User.UserID) + "'",
                    null);

            // As in UpdateUserForceOnline, the method returns true even when no row has this ID,
            // because only -1 counts as failure.
            if(iNumOfUpdates != -1) {
                mbSuccess = true;
            }

        } catch(Exception ex) {
            ExceptionManager.PublishThrow(ex, getClass().getSimpleName(), "UpdateUser");
        } finally {
            dbConn.CloseConnection();
        }

        return mbSuccess;

    }

    /**
     * Matches Token with plain =, so unlike Authenticate's USER_TOKEN mode the comparison is
     * case-sensitive. The activity and online-login filters still apply. No mobile action is
     * recorded, and errors are published under the name "Authenticate".
     */
    public beUser AuthenticateByToken(String Token) throws Exception {

        ConnectionManager dbConn = null;
        beUser moUser = null;

        try {

            dbConn = new ConnectionManager();
            dbConn.GetConnection();

            SQLiteDatabase db = dbConn.sqliteDBInstance;

            String msQuery = "SELECT ID, CompanyID, FirstName, LastName, Email, Login, Token, DistanceUnit, DriverID FROM Users WHERE Token = ? AND ForceOnlineLogin = 0 AND Active = 1 AND IsDeleted <> 1";

            Cursor loCursor = db.rawQuery(msQuery, new String[] { String.valueOf(Token) });

            if(loCursor != null) {

                if(loCursor.moveToFirst()) {

                    moUser = new beUser();

                    moUser.UserID = loCursor.getInt(loCursor.getColumnIndex("ID"));
                    moUser.CompanyID = loCursor.getInt(loCursor.getColumnIndex("CompanyID"));
                    moUser.FirstName = loCursor.getString(loCursor.getColumnIndex("FirstName"));
                    moUser.LastName = loCursor.getString(loCursor.getColumnIndex("LastName"));
                    moUser.Email = loCursor.getString(loCursor.getColumnIndex("Email"));
                    moUser.Login = loCursor.getString(loCursor.getColumnIndex("Login"));
                    moUser.Token = loCursor.getString(loCursor.getColumnIndex("Token"));
                    moUser.DriverID = loCursor.getInt(loCursor.getColumnIndex("DriverID"));

                    String lsDistanceUnit = loCursor.getString(loCursor.getColumnIndex("DistanceUnit"));
                    moUser.DistanceUnit = beUser.enumDistanceUnit.fromString(lsDistanceUnit);

                }

            }

            loCursor.close();

        } catch (Exception ex) {
            ExceptionManager.PublishThrow(ex, getClass().getSimpleName(), "Authenticate");
        } finally {
            dbConn.CloseConnection();
        }

        return moUser;

    }

    /**
     * Collects the Login of every row in the order SQLite returns them, including inactive and
     * soft-deleted users. If reading fails partway, the logins gathered so far are returned.
     */
    public ArrayList<String> GetUsersLogins() {

        ConnectionManager dbConn = null;
        Cursor loCursor = null;

        ArrayList<String> loLogins = new ArrayList<>();

        try {

            dbConn = new ConnectionManager();
            dbConn.GetConnection();

            String msQuery = "SELECT Login FROM Users";

            loCursor = dbConn.sqliteDBInstance.rawQuery(msQuery, null);

            if(loCursor != null) {

                // moveToNext on a fresh cursor starts at the first row, so the loop visits every
                // row and simply adds nothing for an empty table.
                while(loCursor.moveToNext()) {
                    String myLoginName = loCursor.getString(loCursor.getColumnIndex("Login"));
                    loLogins.add(myLoginName);
                }

            }

            if(loCursor != null) {
                loCursor.close();
            }

        } catch(Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ExistsUsers");
        } finally {
            dbConn.CloseConnection();
        }

        return loLogins;

    }

    /**
     * Returns the user with this ID only if it is active, not soft-deleted and not flagged for
     * online login, otherwise null. Unlike GetAuthenticatedUser, the ID comes from the argument
     * rather than the Registry, and these flags are checked.
     */
    public beUser GetUserByID(int UserID) {

        ConnectionManager dbConn = null;
        beUser moUser = null;
        Cursor loCursor = null;

        try {

            Registry.GetInstance();

            dbConn = new ConnectionManager();
            dbConn.GetConnection();

            // The integer is concatenated unquoted. For example, UserID 12 gives WHERE ID = 12.
            String msQuery = "SELECT ID, CompanyID, FirstName, LastName, Email, Login, Token, DistanceUnit, DriverID FROM Users WHERE ID = " + UserID + " AND ForceOnlineLogin = 0 AND Active = 1 AND IsDeleted <> 1";

            loCursor = dbConn.sqliteDBInstance.rawQuery(msQuery, null);

            if(loCursor != null) {

                if(loCursor.moveToFirst()) {

                    moUser = new beUser();

                    moUser.UserID = loCursor.getInt(loCursor.getColumnIndex("ID"));
                    moUser.CompanyID = loCursor.getInt(loCursor.getColumnIndex("CompanyID"));
                    moUser.FirstName = loCursor.getString(loCursor.getColumnIndex("FirstName"));
                    moUser.LastName = loCursor.getString(loCursor.getColumnIndex("LastName"));
                    moUser.Email = loCursor.getString(loCursor.getColumnIndex("Email"));
                    moUser.Login = loCursor.getString(loCursor.getColumnIndex("Login"));
                    moUser.Token = loCursor.getString(loCursor.getColumnIndex("Token"));
                    moUser.DriverID = loCursor.getInt(loCursor.getColumnIndex("DriverID"));

                    String lsDistanceUnit = loCursor.getString(loCursor.getColumnIndex("DistanceUnit"));
                    moUser.DistanceUnit = beUser.enumDistanceUnit.fromString(lsDistanceUnit);

                }

            }

        } catch(Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetUserByID");
        } finally {

            // The cursor is closed in finally, so it is released even when copying a column
            // throws.
            if(loCursor != null) {
                loCursor.close();
            }

            dbConn.CloseConnection();

        }

        return moUser;

    }

}
