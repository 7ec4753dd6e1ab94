/*
 * Reports caught exceptions by storing a row in the local ExceptionsLog table, passing the message
 * to LogPublisher and printing the stack trace. The PublishThrow variants then rethrow the
 * original exception, while the Publish variants swallow it. A failure while reporting is only
 * printed, so it never replaces the caller's exception. In the overloads that take a threaded
 * flag, the flag decides whether the database row is written.
 */
package exceptions;

import android.content.ContentValues;

import dataaccess.ConnectionManager;

import general.DateManagement;
import general.Registry;

import log.LogPublisher;

import utilities.Utilities;

public class ExceptionManager {

    public static void PublishThrow(Exception ex, String className, String methodName) throws Exception {
        try {
            SaveExceptionLog(methodName, className, ex);

            LogPublisher.Publish(className, methodName, "Exception: " + ex.getMessage());

            ex.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }

        // The rethrow sits after the try, so the caller still gets the original exception even
        // when logging failed.
        throw ex;
    }

    public static void PublishThrow(Exception ex, String className, String methodName, boolean threaded) throws Exception {
        try {
            // With threaded false, only the log message and the stack trace are produced, and no
            // database row is written.
            if(threaded) {
                SaveExceptionLog(methodName, className, ex);
            }

            LogPublisher.Publish(className, methodName, "Exception: " + ex.getMessage());

            ex.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }

        throw ex;
    }

    public static void Publish(Exception ex, String className, String methodName) {
        try {
            SaveExceptionLog(methodName, className, ex);

            LogPublisher.Publish(className, methodName, "Exception: " + ex.getMessage());

            ex.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void Publish(Exception ex, String className, String methodName, boolean threaded) {

        try {
            // Exceptions from a method named ExecuteScript are ignored entirely, with no row, log
            // message or trace.
            if(!methodName.equals("ExecuteScript")) {
                if (ex != null) {
                    if (threaded) {
                        SaveExceptionLog(methodName, className, ex);
                    }

                    LogPublisher.Publish(className, methodName, "Exception: " + ex.getMessage());
                }

                ex.printStackTrace();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // Stores the exception as an ExceptionsLog row, which the sync uploads; false when it can't be stored
    public static boolean SaveExceptionLog(String methodName, String className, Exception ex){
        ConnectionManager conMgr = null;

        try{

            Registry registry = Registry.GetInstance();

            conMgr = new ConnectionManager();
            conMgr.GetConnection();

            ContentValues values = new ContentValues();
            values.put("GUID", Utilities.GetGUID());
            values.put("DeviceID", registry.GetDeviceID());
            values.put("Method", methodName);
            values.put("ClassName", className);
            values.put("Message", ex.getMessage());
            values.put("Uploaded", 0);
            values.put("UpdatedBy", registry.GetAttributeAsInt("UserID"));
            values.put("UpdatedOn", DateManagement.UTCDateNowDB());

            // insert returns -1 on failure, so the result is true only when the row was written.
            return conMgr.sqliteDBInstance.insert("ExceptionsLog", null, values) != -1;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }finally {
            // conMgr is null when ConnectionManager construction failed; otherwise the connection
            // is closed on every path, including both returns.
            if(conMgr != null){
                conMgr.CloseConnection();
            }
        }
    }
}
