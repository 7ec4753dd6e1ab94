/*
 * Reads and writes inspection data in a local SQLite database: inspection definitions for a unit,
 * their checklist items grouped under headers, and completed unit inspections together with the
 * signature and file records attached to them. Each public method creates its own
 * ConnectionManager, opens it, runs one query or write, and closes it in a finally block. Errors
 * are passed to ExceptionManager.Publish rather than thrown, so callers get whatever was built
 * before the failure: a partial or empty list, a default object, null or false. GetUnitInspections
 * calls the two Binaries readers for every row, GetLastInspection takes the first row of
 * GetUnitInspections, and SaveUnitInspection hands attached binaries to daBinaries.
 */
package inspections;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import binaries.beBinary;
import binaries.daBinaries;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.Registry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless data-access class; every method builds its own connection, so instances hold no fields
 * and can be created per call.
 */
public class daInspections {


    public ArrayList<beInspection> GetInspections(int UnitID) {
        ArrayList<beInspection> oBEInspections = new ArrayList<>();
        ConnectionManager cm = null;
        try {
            cm = new ConnectionManager();
            cm.GetConnection();
            // Rows stored with UnitID -1 match for every unit, so a caller gets those shared
            // definitions plus the ones tied to its own unit, never rows flagged IsDeleted.
            String sQuery = "SELECT ID, Name, CompanyID, UserID, Periodic, Frequency, " +
                    "FrequencyTime, CreatedOn FROM Inspections " +
                    "WHERE (UnitID = ? OR UnitID = -1) AND IsDeleted = 0 ";
            Cursor oCursor = cm.sqliteDBInstance.rawQuery(sQuery, new String[]{String.valueOf(UnitID)});
            beInspection oBEInspection;
            // Each row becomes a new beInspection; CreatedOn is stored as text and turned into a
            // long by DateManagement.UTCDateLong.
            while (oCursor != null && oCursor.moveToNext()) {
                oBEInspection = new beInspection();
                oBEInspection.ID = oCursor.getInt(oCursor.getColumnIndex("ID"));
                oBEInspection.Name = oCursor.getString(oCursor.getColumnIndex("Name"));
                oBEInspection.CompanyID = oCursor.getInt(oCursor.getColumnIndex("CompanyID"));
                oBEInspection.UserID = oCursor.getInt(oCursor.getColumnIndex("UserID"));
                oBEInspection.Periodic = oCursor.getInt(oCursor.getColumnIndex("Periodic")) == 0;
                oBEInspection.Frequency = oCursor.getInt(oCursor.getColumnIndex("Frequency"));
                oBEInspection.FrequencyTime = oCursor.getInt(oCursor.getColumnIndex("FrequencyTime"));
                oBEInspection.CreatedOn = DateManagement.UTCDateLong(oCursor.getString(oCursor.getColumnIndex("CreatedOn")));
                oBEInspections.add(oBEInspection);
            }
            if (oCursor != null) {
                oCursor.close();
            }
        } catch (Exception e) {
            // On failure the rows read so far stay in the list and are still returned.
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetInspections");
        }
        finally {
            cm.CloseConnection();
        }
        return oBEInspections;
    }

    public ArrayList<beInspectionItem> GetInspectionItems(int InspectionID) {
        ArrayList<beInspectionItem> oBEItems = new ArrayList<>();
        beInspectionItem oBEItem;
        ConnectionManager cm = null;
        try {
            cm = new ConnectionManager();
            cm.GetConnection();
            // The first SELECT returns the real items of the inspection; the UNION adds one header
            // row per group that those items use, with ID, InspectionID, UserID and TypeID set to
            // -1 and an empty CreatedOn. Sorting by GroupID puts each header next to its items,
            // but the query does not fix their order inside one group. UNION also drops rows that
            // are identical in every column.
            String sQuery = "SELECT ID, Name, InspectionID, UserID, CreatedOn, GroupID, TypeID FROM InspectionsItems " +
                            "WHERE InspectionID = ? " +
                            "UNION " +
                            "SELECT -1 as ID, itmgr.NAME as Name, -1 as InspectionID, -1 as UserID, '' as CreatedOn, itmgr.ID as GroupID, -1 as TypeID " +
                            "FROM InspectionsItemsGroups itmgr " +
                            "WHERE itmgr.ID IN (SELECT GroupID FROM InspectionsItems WHERE  InspectionID = ? ) " +
                            "ORDER BY GroupID asc";

            // The InspectionID is bound twice because the query has two placeholders, one in each
            // half of the UNION.
            Cursor oCursor = cm.sqliteDBInstance.rawQuery(sQuery
                    , new String[]{String.valueOf(InspectionID),String.valueOf(InspectionID)});
            //Initial Default Group
            oBEItem = new beInspectionItem();
            // A synthetic "Default" header with GroupID 0 is always the first element, even when
            // the cursor returns no rows or the query fails.
            oBEItem.ID = -1;
            oBEItem.InspectionID = -1;
            oBEItem.Name = "Default";
            oBEItem.GroupID = 0;
            oBEItems.add(oBEItem);

            while (oCursor.moveToNext()) {
                oBEItem = new beInspectionItem();
                oBEItem.ID = oCursor.getInt(oCursor.getColumnIndex("ID"));
                oBEItem.InspectionID = oCursor.getInt(oCursor.getColumnIndex("InspectionID"));
                oBEItem.Name = oCursor.getString(oCursor.getColumnIndex("Name"));
                oBEItem.GroupID = oCursor.getInt(oCursor.getColumnIndex("GroupID"));
                oBEItem.TypeID = oCursor.getInt(oCursor.getColumnIndex("TypeID"));
                // Header rows carry an empty CreatedOn, so date parsing is done only for real
                // items, whose ID is not -1.
                if (oBEItem.ID != -1) {
                    oBEItem.CreatedOn = DateManagement.UTCDateLong(oCursor.getString(oCursor.getColumnIndex("CreatedOn")));
                }
                oBEItems.add(oBEItem);
            }
            if (oCursor != null) {
                oCursor.close();
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetIinspectionItems");
        }
        finally {
            cm.CloseConnection();
        }
        return oBEItems;
    }

    public ArrayList<beInspectionUnit> GetUnitInspections(String DateFrom, String DateTo, int UnitID)  {
        ArrayList<beInspectionUnit> oBEInspections = new ArrayList<>();
        beInspectionUnit oBEInspection ;
        ConnectionManager cm = null;
        try {
            cm = new ConnectionManager();
            cm.GetConnection();
            String sQuery = "SELECT ID, GUID, InspectionID, DeviceID, Name, Latitude, Longitude, Note, " +
                    "DriverSignature, InspectionType, ItemsDetails, EventDate, CreatedOn FROM InspectionsUnits ";
            String[] sArgs = null;

            // A null or empty DateFrom removes the date filter and returns every inspection of the
            // unit; otherwise both dates are bound as text for BETWEEN, and a null DateTo becomes
            // the string "null" through String.valueOf.
            if (DateFrom != null && ! DateFrom.equals("")) {
                // UnitID is an int concatenated into the SQL, so only the two dates are bound as
                // arguments.
                sQuery += " WHERE EventDate BETWEEN ? AND ? AND UnitID = " + UnitID;
                sArgs = new String[]{DateFrom, String.valueOf(DateTo)};
            }
            else {
                sQuery += " WHERE UnitID = " + UnitID;
            }

            // Newest first by CreatedOn; GetLastInspection depends on this order to pick element
            // 0.
            sQuery += " ORDER BY CreatedOn DESC";

            // sArgs stays null when there is no date filter, which matches a query with no
            // placeholders.
            Cursor oCursor = cm.sqliteDBInstance.rawQuery(sQuery, sArgs);

            while (oCursor != null && oCursor.moveToNext()) {
                oBEInspection = new beInspectionUnit();
                oBEInspection.ID = oCursor.getInt(oCursor.getColumnIndex("ID"));
                oBEInspection.GUID = oCursor.getString(oCursor.getColumnIndex("GUID"));
                oBEInspection.InspectionID = oCursor.getInt(oCursor.getColumnIndex("InspectionID"));
                oBEInspection.DeviceID = oCursor.getString(oCursor.getColumnIndex("DeviceID"));
                oBEInspection.Name = oCursor.getString(oCursor.getColumnIndex("Name"));
                oBEInspection.Latitude = oCursor.getDouble(oCursor.getColumnIndex("Latitude"));
                oBEInspection.Longitude = oCursor.getDouble(oCursor.getColumnIndex("Longitude"));
                oBEInspection.Note = oCursor.getString(oCursor.getColumnIndex("Note"));
                oBEInspection.InspectionType = brInspections.enumInspectionType.getEnumInspectionType(oCursor.getInt(oCursor.getColumnIndex("InspectionType")));
                oBEInspection.InspectionType = brInspections.enumInspectionType.getEnumInspectionType(oCursor.getInt(oCursor.getColumnIndex("InspectionType")));
                oBEInspection.ItemsDetails= oCursor.getString(oCursor.getColumnIndex("ItemsDetails"));
                // Parsing ItemsDetails has its own try block, so a bad JSON string is published
                // and the row is still added with Failed left as it was.
                try {
                    // ItemsDetails is a JSON array of objects with "type" and "val". The record is
                    // marked Failed at the first object whose type is not 2 and whose val is 2.
                    // Example: [{"type":1,"val":1},{"type":2,"val":2},{"type":1,"val":2}] skips
                    // the second object and sets Failed at the third, then stops.
                    if (oBEInspection.ItemsDetails != null && ! oBEInspection.ItemsDetails.equals("")) {
                         JSONArray items = new JSONArray(oBEInspection.ItemsDetails);
                        if (items.length() > 0) {
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item  = items.getJSONObject(i);
                                if(item.getInt("type") != 2) { //items of type 2 are skipped
                                    // A null val is checked first so getInt is not called on JSON
                                    // null.
                                    if (!item.isNull("val") && item.getInt("val") == 2) {
                                        oBEInspection.Failed = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetInspections.LoadFiled");
                }

                oBEInspection.EventDate = DateManagement.UTCDateLong(oCursor.getString(oCursor.getColumnIndex("EventDate")));
                // Each row triggers two more queries through their own ConnectionManager instances
                // while this cursor is still open; both look up Binaries rows by the record's
                // GUID.
                oBEInspection.Signatures = GetInspectionSignatures(oBEInspection.GUID);
                oBEInspection.Files = GetInspectionFiles(oBEInspection.GUID);
                oBEInspections.add(oBEInspection);
            }
            if (oCursor != null) {
                oCursor.close();
            }
        } catch (Exception e) {
            // On failure the list keeps the rows finished before the error.
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetUnitInspections");
        }
        finally {
            cm.CloseConnection();
        }
        return oBEInspections;
    }

    public ArrayList<beBinary> GetInspectionFiles(String EntityGUID)
    {
        ArrayList<beBinary>  oBEFiles = new ArrayList<>();
        beBinary oBEFile;
        ConnectionManager cm = null;
        try
        {
            cm = new ConnectionManager();
            cm.GetConnection();
            // Files and signatures come from the same Binaries rows with entity code 25 and are
            // split only by Ref1: rows labelled Driver, Reviewer or Repair are signatures, every
            // other Ref1 value is a file. Because the NOT IN test is false for a NULL Ref1 in SQL,
            // rows with no Ref1 appear in neither list.
            String sQuery = "SELECT GUID, CompanyID, LocalPath, TypeID, EntityGUID, " +
                    "Entity, Ref1, Latitude, Longitude, Accuracy, Provider, GpsDate" +
                    " FROM Binaries WHERE Entity = ? AND EntityGUID = ? AND ref1 NOT IN ('Driver','Reviewer','Repair')";
            Cursor oCursor = cm.sqliteDBInstance.rawQuery(sQuery, new String[]{String.valueOf(25),EntityGUID});
            while (oCursor.moveToNext()) {
                oBEFile = new beBinary();
                oBEFile.GUID = oCursor.getString(oCursor.getColumnIndex("GUID"));
                oBEFile.CompanyID = oCursor.getInt(oCursor.getColumnIndex("CompanyID"));
                oBEFile.LocalPath = oCursor.getString(oCursor.getColumnIndex("LocalPath"));
                oBEFile.TypeID = beBinary.enumBinaryType.fromInteger(oCursor.getInt(oCursor.getColumnIndex("TypeID")));
                oBEFile.EntityGUID = oCursor.getString(oCursor.getColumnIndex("EntityGUID"));
                oBEFile.Entity= oCursor.getInt(oCursor.getColumnIndex("Entity"));
                oBEFile.Ref1= oCursor.getString(oCursor.getColumnIndex("Ref1"));
                // The location fields are optional in the table; each is copied only when not
                // NULL, so absent values keep whatever default beBinary gives them.
                if (! oCursor.isNull(oCursor.getColumnIndex("Latitude"))) {
                    oBEFile.Latitude = oCursor.getDouble(oCursor.getColumnIndex("Latitude"));
                }
                if (! oCursor.isNull(oCursor.getColumnIndex("Longitude"))) {
                    oBEFile.Longitude = oCursor.getDouble(oCursor.getColumnIndex("Longitude"));
                }
                if (! oCursor.isNull(oCursor.getColumnIndex("Accuracy"))) {
                    oBEFile.Accuracy = oCursor.getDouble(oCursor.getColumnIndex("Accuracy"));
                }
                if (! oCursor.isNull(oCursor.getColumnIndex("Provider"))) {
                    oBEFile.Provider = oCursor.getString(oCursor.getColumnIndex("Provider"));
                }
                if (! oCursor.isNull(oCursor.getColumnIndex("GpsDate"))) {
                    oBEFile.GpsDate = oCursor.getLong(oCursor.getColumnIndex("GpsDate"));
                }
                oBEFiles.add(oBEFile);
            }
            if (oCursor != null) {
                oCursor.close();
            }
        }
        catch(Exception e)
        {
            // The list built so far is returned even after an error.
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetInspectionFiles");
        }
        finally
        {
            cm.CloseConnection();
        }
        return  oBEFiles;
    }

    public ArrayList<beBinary> GetInspectionSignatures(String EntityGUID)
    {
        ArrayList<beBinary>  oBEFiles = new ArrayList<>();
        beBinary oBEFile;
        ConnectionManager cm = null;
        try
        {
            cm = new ConnectionManager();
            cm.GetConnection();
            // Same columns and entity code as GetInspectionFiles, with the opposite Ref1 filter,
            // so together the two methods cover every row whose Ref1 is set.
            String sQuery = "SELECT GUID, CompanyID, LocalPath, TypeID, EntityGUID, " +
                    "Entity, Ref1, Latitude, Longitude, Accuracy, Provider, GpsDate" +
                    " FROM Binaries WHERE Entity = ? AND EntityGUID = ? AND ref1 IN ('Driver','Reviewer','Repair')";
            Cursor oCursor = cm.sqliteDBInstance.rawQuery(sQuery, new String[]{String.valueOf(25),EntityGUID});
            while (oCursor.moveToNext()) {
                oBEFile = new beBinary();
                oBEFile.GUID = oCursor.getString(oCursor.getColumnIndex("GUID"));
                oBEFile.CompanyID = oCursor.getInt(oCursor.getColumnIndex("CompanyID"));
                oBEFile.LocalPath = oCursor.getString(oCursor.getColumnIndex("LocalPath"));
                oBEFile.TypeID = beBinary.enumBinaryType.fromInteger(oCursor.getInt(oCursor.getColumnIndex("TypeID")));
                oBEFile.Entity= oCursor.getInt(oCursor.getColumnIndex("Entity"));
                oBEFile.EntityGUID = oCursor.getString(oCursor.getColumnIndex("EntityGUID"));
                oBEFile.Ref1= oCursor.getString(oCursor.getColumnIndex("Ref1"));
                // Optional columns are read only when present, as in GetInspectionFiles.
                if (! oCursor.isNull(oCursor.getColumnIndex("Latitude"))) {
                    oBEFile.Latitude = oCursor.getDouble(oCursor.getColumnIndex("Latitude"));
                }
                if (! oCursor.isNull(oCursor.getColumnIndex("Longitude"))) {
                    oBEFile.Longitude = oCursor.getDouble(oCursor.getColumnIndex("Longitude"));
                }
                if (! oCursor.isNull(oCursor.getColumnIndex("Accuracy"))) {
                    oBEFile.Accuracy = oCursor.getDouble(oCursor.getColumnIndex("Accuracy"));
                }
                if (! oCursor.isNull(oCursor.getColumnIndex("Provider"))) {
                    oBEFile.Provider = oCursor.getString(oCursor.getColumnIndex("Provider"));
                }
                if (! oCursor.isNull(oCursor.getColumnIndex("GpsDate"))) {
                    oBEFile.GpsDate = oCursor.getLong(oCursor.getColumnIndex("GpsDate"));
                }
                oBEFiles.add(oBEFile);
            }
            if (oCursor != null) {
                oCursor.close();
            }
        }
        catch(Exception e)
        {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetInspectionSignatures");
        }
        finally
        {
            cm.CloseConnection();
        }
        return  oBEFiles;
    }

    /**
     * Returns true only when the InspectionsUnits row was written and every attached binary was
     * written and saved without an exception.
     */
    public boolean SaveUnitInspection(beInspectionUnit oBE) {
        ConnectionManager cm = null;
        boolean bResult = false;
        try {
            cm = new ConnectionManager();
            cm.GetConnection();
            SQLiteDatabase DB = cm.sqliteDBInstance;
            ContentValues Fields = new ContentValues();
            Registry oRegistry = Registry.GetInstance();
            // A null GUID means a new record: a GUID is taken from the Registry and written back
            // into oBE, so the caller's object holds the key after the call.
            boolean bUpdate = (oBE.GUID != null);
            String sNow = DateManagement.UTCDateNowDB();
            oBE.GUID = bUpdate
                    ? oBE.GUID
                    : oRegistry.GetGUID();
            // These columns are set on both insert and update; UpdatedBy and UnitID come from the
            // Registry, not from oBE.
            Fields.put("GUID", oBE.GUID);
            Fields.put("Name", oBE.Name);
            Fields.put("Note", oBE.Note);
            Fields.put("InspectionType", oBE.InspectionType.getValue());
            Fields.put("ItemsDetails", oBE.ItemsDetails);
            Fields.put("UpdatedBy", oRegistry.GetAttributeAsInt("UserID"));
            Fields.put("UnitID", oRegistry.GetUnitID());
            Fields.put("UpdatedOn", sNow);
            // Uploaded is reset to 0 on every save, so an edited record is marked for upload
            // again.
            Fields.put("Uploaded", 0);
            // InspectionID, DeviceID, position, EventDate and CreatedOn are written only on
            // insert, so an update leaves the original creation data unchanged.
            if (!bUpdate) {
                Fields.put("InspectionID", oBE.InspectionID);
                Fields.put("DeviceID", oBE.DeviceID);
                Fields.put("Latitude", oBE.Latitude);
                Fields.put("Longitude", oBE.Longitude);
                Fields.put("EventDate", sNow);
                Fields.put("CreatedOn", sNow);
                // SQLiteDatabase.insert returns the new row id or -1 on error, so any positive id
                // counts as success.
                bResult = (DB.insert("InspectionsUnits", null, Fields) > 0);
            } else {
                // update returns the number of rows changed; a GUID that matches no row gives 0,
                // false, and no binaries saved.
                bResult = (DB.update("InspectionsUnits", Fields, "GUID = ?"
                        , new String[]{oBE.GUID}) > 0);
            }

            //Signatures and files
            if (bResult) {
                // Binaries are handled only after the row write succeeded. Each one is linked to
                // the record by EntityGUID before WriteBinaryFile and SaveBinary run, so the saved
                // Binaries row points to this inspection.
                if (oBE.Signatures != null && oBE.Signatures.size() > 0) {
                    beBinary oBinary;
                    for (int i = 0; i < oBE.Signatures.size(); i++) {
                        oBinary = new beBinary();
                        oBinary = oBE.Signatures.get(i);
                        oBinary.EntityGUID = oBE.GUID;
                        oBinary.WriteBinaryFile();
                        daBinaries oDABin = new daBinaries();
                        oDABin.SaveBinary(oBinary);
                    }
                }
                // Files go through the same steps as signatures; an exception in either loop makes
                // the method return false even though the inspection row and earlier binaries may
                // already be stored.
                if (oBE.Files != null && oBE.Files.size() > 0) {
                    beBinary oBinary;
                    for (int i = 0; i < oBE.Files.size(); i++) {
                        oBinary = new beBinary();
                        oBinary = oBE.Files.get(i);
                        oBinary.EntityGUID = oBE.GUID;
                        oBinary.WriteBinaryFile();
                        daBinaries oDABin = new daBinaries();
                        oDABin.SaveBinary(oBinary);
                    }
                }
            }
        } catch (Exception e) {
            // The failure result is forced here because bResult may already have been set to true
            // by the insert or update.
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "InsertUnitInspection");
            bResult = false;
        }
        finally {
            cm.CloseConnection();
        }
        return bResult;
    }

    /**
     * Returns the newest inspection of the unit in the date range, relying on the CreatedOn DESC
     * order of GetUnitInspections; null when there is none or on error.
     */
    public beInspectionUnit GetLastInspection(String DateFrom, String DateTo, int UnitID) {
        beInspectionUnit oBEReturn = null;
        try {
            ArrayList<beInspectionUnit> oBEList = new ArrayList<>();
            // The empty list created above is replaced by the result of GetUnitInspections, which
            // never returns null.
            oBEList = GetUnitInspections(DateFrom, DateTo, UnitID);
            if (oBEList.size() > 0) {
                oBEReturn = oBEList.get(0);
            }
        }
        catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetLastInspection");
        }
        return oBEReturn;
    }

    public beInspection GetInspectionById(int InspectionID) {
        ConnectionManager cm = null;
        // The object is created before the query, so a missing ID or a failed query yields a
        // beInspection with default field values, never null.
        beInspection oBeInspection = new beInspection();
        try {
            cm = new ConnectionManager();
            cm.GetConnection();
            String sQuery = "SELECT ID, Name, CompanyID, UserID, Periodic, Frequency, " +
                    "FrequencyTime, CreatedOn FROM Inspections " +
                    "WHERE ID = ?";
            Cursor oCursor = cm.sqliteDBInstance.rawQuery(sQuery, new String[]{String.valueOf(InspectionID)});
            // If several rows match, each one overwrites the fields, so the last row read is
            // returned.
            while (oCursor != null && oCursor.moveToNext()) {
                oBeInspection.ID = oCursor.getInt(oCursor.getColumnIndex("ID"));
                oBeInspection.Name = oCursor.getString(oCursor.getColumnIndex("Name"));
                oBeInspection.CompanyID = oCursor.getInt(oCursor.getColumnIndex("CompanyID"));
                oBeInspection.UserID = oCursor.getInt(oCursor.getColumnIndex("UserID"));
                oBeInspection.Periodic = oCursor.getInt(oCursor.getColumnIndex("Periodic")) == 0;
                oBeInspection.Frequency = oCursor.getInt(oCursor.getColumnIndex("Frequency"));
                oBeInspection.FrequencyTime = oCursor.getInt(oCursor.getColumnIndex("FrequencyTime"));
                oBeInspection.CreatedOn = DateManagement.UTCDateLong(oCursor.getString(oCursor.getColumnIndex("CreatedOn")));
            }
            if (oCursor != null) {
                oCursor.close();
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetInspectionById");
        }
        finally {
            cm.CloseConnection();
        }
        return oBeInspection;
    }

    /**
     * preTrip chooses between PRE_TRIP and POST_TRIP. The result is true if at least one matching
     * row exists in the CreatedOn range for a user recorded in UpdatedBy. Comparison with BETWEEN
     * is textual, so DateFrom and DateTo must use the same format as the stored dates.
     */
    public boolean HasInspections(boolean preTrip, int UserID, String DateFrom, String DateTo) {
        ConnectionManager cm = null;
        boolean bResult = false;
        try {
            cm = new ConnectionManager();
            cm.GetConnection();

            // The inspection type value and UserID are concatenated into the SQL as integers; only
            // the two date strings are bound.
            String sQuery = "SELECT GUID FROM InspectionsUnits " +
                    " WHERE CreatedOn BETWEEN ? AND ?" +
                    " AND InspectionType = " + (preTrip ? brInspections.enumInspectionType.PRE_TRIP.getValue() : brInspections.enumInspectionType.POST_TRIP.getValue()) +
                    " AND UpdatedBy = " + UserID;

            Cursor oCursor = cm.sqliteDBInstance.rawQuery(sQuery,
                    new String[]{String.valueOf(DateFrom), String.valueOf(DateTo)});
            // Only existence matters, so the loop stops at the first row found.
            while (oCursor != null && oCursor.moveToNext()) {
                bResult = true;
                break;
            }
            if (oCursor != null) {
                oCursor.close();
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "HasInspections");

        }
        finally {
            // bResult stays false when the query fails, so an error reads the same as no matching
            // inspection.
            cm.CloseConnection();
        }
        return bResult;
    }
}
