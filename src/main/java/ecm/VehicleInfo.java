/*
 * Holds the latest vehicle readings from the engine interface and GPS in one mutable object. Its
 * setters stamp read times, and some of them notify ECMService or LocationService. The constructor
 * restores the VINs, the three odometers and engine hours from the default SharedPreferences, and
 * only the two VIN setters write back there. getVINNumber chooses between the ECM VIN and the link
 * unit VIN, and getBestOdometer walks a fixed priority of odometer sources. The fields are
 * exported as text, CSV and JSON and read back from JSON by toObject, all through localized string
 * resources, so every one of these needs Registry's application context.
 */
package ecm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.Registry;

import gps.LocationService;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tracking.solutions.framework.R;

import utilities.Utilities;

/**
 * getBestOdometer and enumBusStatus.toString read the shared ECMService.currentVehicleInfo, so
 * their results depend on that instance and not only on the object they are called on.
 */
@SuppressWarnings("WeakerAccess")
public class VehicleInfo implements Serializable {

    /**
     * "NA" marks an ECM VIN never set: setECMVINNumber uses it to tell the first VIN from a change
     * of vehicle, and getVINNumber treats it as no VIN.
     */
    private String vinNumber = "NA";
    /**
     * VIN reported by the link unit; getVINNumber returns it only when the ECM VIN counts as
     * missing.
     */
    private String linkUnitVinNumber = "NA";
    private long lastReadTime = 0;
    /**
     * First source in getBestOdometer's priority order.
     */
    private double odometer = 0;
    /**
     * Second source in getBestOdometer's priority order.
     */
    private double derivedOdometer = 0;
    /**
     * Third source in getBestOdometer's priority order; the LocationService total is used only
     * after this one.
     */
    private double gpsOdometer = 0;
    private long lastDerivedOdometerReadTime = 0;
    private long lastGpsOdometerReadTime = 0;
    /**
     * Stamped by setOdometer only; the derived and GPS odometers have their own read times.
     */
    private long lastOdometerReadTime = 0;
    private long lastAppOdometerReadTime = 0;
    private double appOdometer;
    private double engineHours = 0;
    private long lastEngineHoursReadTime = 0;
    /**
     * Time of the last ignition transition, either the caller's changedAt or the current UTC time.
     */
    private long ignitionAt = 0;
    private double totalFuel = 0;
    private double fuelUsed = 0;
    private double engineCapacity = 0;
    private String fuelType = "";
    private long lastVehicleInfoTime = 0;
    private double engineHoursSinceEngineStart = 0;
    private double distanceSinceEngineStart = 0;
    private String fuelSystemStatus = "";
    private double calculatedEngineLoad = 0;
    private double engineCoolantTemp = 0;
    private double intakeMAP = 0;
    private double rpm = 0;
    private long lastRPMReadTime = 0;
    private double speed = 0;
    private long lastSpeedReadTime = 0;
    private double intakeAirTemp = 0;
    private double throttlePosition = 0;
    private String diagnosisProtocol = "00";
    private double batteryVolts = 0;
    private String mil = "";
    private String vehicleEvent = "";
    /**
     * -1 means no ignition state yet. setIgnitionStatus accepts only 0 (off) and 1 (on), so the
     * first valid value always counts as a change and fires the notifications.
     */
    private int engineStatus = -1;
    private String pidNumber = "0";
    private double fuelLevel = 0;
    /**
     * Changed only through setConnectivityStatus, which also stamps lastStatusConnectionChange;
     * enumBusStatus.toString reads this field on the shared current instance.
     */
    private enumConnectivityStatus connectivityStatus = enumConnectivityStatus.UNDEFINED;
    private enumBusStatus busStatus = enumBusStatus.UNDEFINED;
    /**
     * Time of the last real connectivity change; repeated identical statuses do not move it.
     */
    private long lastStatusConnectionChange = 0;
    private long lastAttemptOfConnection = 0;
    private double latitudePosition = 0.0;
    private double longitudePosition = 0.0;
    private double altitude = 0;
    private double gpsSpeed = 0.0;
    private double gpsHeading = 0.0;
    private long gpsTimeOfFix = 0;
    private String pidCode = "";
    private boolean isMoving = false;
    /**
     * Null until setDtcSnapshot is called.
     */
    private DTCSnapshot dtcSnapshot;
    private String firmwareVersion = "";
    private String serial;
    private String pidBitmap = "";
    /**
     * Written by getVINNumber and setLinkUnitVINNumber, so it reflects the VIN source most
     * recently chosen or set, not a fixed property of the vehicle.
     */
    private boolean vinFromECM = false;

    /**
     * Starts from the field defaults and overlays the values saved in the default
     * SharedPreferences. Odometers and engine hours are stored as floats, so a double keeps only
     * float precision: 123456.78 comes back as 123456.78125. An exception is swallowed, and every
     * field not yet read keeps its default.
     */
    public VehicleInfo() {
        try {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());

            this.vinNumber = p.getString("VINNumber", vinNumber);
            // Unlike the ECM VIN, a missing link unit VIN loads as "" and not "NA". getVINNumber
            // treats both as absent.
            this.linkUnitVinNumber = p.getString("LinkUnitVINNumber", "");
            this.odometer = p.getFloat("ECMOdometer", (float) this.odometer);
            this.derivedOdometer = p.getFloat("ECMDerivedOdometer", (float) this.derivedOdometer);
            this.gpsOdometer = p.getFloat("ECMGpsOdometer", (float) this.gpsOdometer);
            this.engineHours = p.getFloat("ECMEngineHours", (float) this.engineHours);
        } catch (Exception e) {

        }
    }

    /**
     * Prefers the ECM VIN and falls back to the link unit VIN, recording the choice in vinFromECM.
     */
    public String getVINNumber() {
        try {
            // The trim is written back to the field, so later comparisons in setECMVINNumber and
            // the exports see the trimmed VIN.
            vinNumber = vinNumber.trim();
            // The ECM VIN counts as missing when it is empty, "NA" or "*". Example: vinNumber "NA"
            // and linkUnitVinNumber "ABC" returns "ABC" and sets vinFromECM false.
            if (vinNumber == null || vinNumber.equals("") || vinNumber.equals("NA") || vinNumber.equals("*")) {
                if (this.linkUnitVinNumber != null && !this.linkUnitVinNumber.equals("") && !this.linkUnitVinNumber.equals("NA")) {
                    vinFromECM = false;
                    return this.linkUnitVinNumber;
                }
            } else {
                vinFromECM = true;
                return vinNumber;
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "getVINNumber", false);
        }

        // Reached when both sources are missing or an exception occurs. vinFromECM then keeps its
        // previous value.
        return "";
    }

    /**
     * Cleans a VIN reported by the ECM and stores and persists it only when it is non-empty and
     * differs from the current VIN. Re-sending the same VIN changes nothing and fires no callback.
     */
    public void setECMVINNumber(String vinNumber) {
        try {
            String trimmedVin = vinNumber.trim();
            // Removing "*" and the literal "NOVIN" turns a placeholder reply into "", which the
            // check below then ignores.
            String cleanedVin = trimmedVin.replace("*", "");
            cleanedVin = cleanedVin.replace("NOVIN", "");
            // The comparison below runs on this filtered value, so two raw inputs that filter to
            // the same string count as the same VIN.
            String newVinValue = Utilities.filterNoAlphanumericChars(cleanedVin);

            if (!this.vinNumber.equals(newVinValue) && !newVinValue.equals("") && !newVinValue.equals("*")) {
                // A VIN counts as a vehicle change only when it replaces an earlier real VIN. The
                // constructor restores the saved VIN, so after a restart a different VIN also
                // counts. The callback runs before the field is updated, so code reacting to it
                // still sees the old VIN here.
                if (!this.vinNumber.equals("NA")) //Not the first time.
                    ECMService.GetInstance().onVehicleChanged();

                this.vinNumber = newVinValue;
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
                SharedPreferences.Editor e = p.edit();
                e.putString("VINNumber", newVinValue);
                // apply() writes to disk asynchronously, but the in-memory field is already
                // updated, so readers of this object see the new VIN at once.
                e.apply();
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "setECMVINNumber", false);
        }
    }

    /**
     * Stores the link unit VIN as given, without the cleaning used for ECM VINs, when it is
     * non-empty and different. A null argument throws inside the try and is published, leaving
     * state unchanged.
     */
    public void setLinkUnitVINNumber(String vinNumber) {
        try {
            if (!this.linkUnitVinNumber.equals(vinNumber) && !vinNumber.equals("")) {
                this.linkUnitVinNumber = vinNumber;
                // Clears the flag even when a valid ECM VIN exists. The next getVINNumber call
                // sets it again from whichever source it returns.
                vinFromECM = false;
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
                SharedPreferences.Editor e = p.edit();
                e.putString("LinkUnitVINNumber", vinNumber);
                e.apply();
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "setLinkUnitVINNumber", false);
        }
    }

    /**
     * Returns {value, sourceTag}. The ECM odometer is tagged 1, the derived odometer 2, the GPS
     * odometer field 6, and the LocationService total 3. Example: odometer 0, derivedOdometer 0,
     * gpsOdometer 5210.4 gives {5210.4, 6}. If an exception is published, the array is returned as
     * {0, 0}.
     */
    public double[] getBestOdometer() {
        double[] odometer = new double[2];

        try {
            // The null check is on the shared current instance, not this object. When that
            // instance is null, all three stored odometers are skipped and only the
            // LocationService total is used.
            if (ECMService.currentVehicleInfo != null) {
                // Only values above zero count as present, so a reading of exactly 0 falls through
                // to the next source.
                if (getOdometer() > 0) {
                    odometer[0] = getOdometer();
                    odometer[1] = 1;
                } else if (getDerivedOdometer() > 0) {
                    odometer[0] = getDerivedOdometer();
                    odometer[1] = 2;
                } else if (getGpsOdometer() > 0) {
                    odometer[0] = getGpsOdometer();
                    odometer[1] = 6;
                } else {
                    // The LocationService total is in meters and is converted before returning.
                    // The tag 3 lets callers tell it from the stored odometers.
                    odometer[0] = Utilities.convertMetersToMiles(LocationService.odometerGPS);
                    odometer[1] = 3;
                }
            } else {
                odometer[0] = Utilities.convertMetersToMiles(LocationService.odometerGPS);
                odometer[1] = 3;
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "getBestOdometer", false);
        }
        return odometer;
    }

    public double getOdometer() {
        return odometer;
    }

    /**
     * Besides the value, stamps lastOdometerReadTime with the current UTC time. Exceptions from
     * the clock are published, not thrown.
     */
    public void setOdometer(double odometer) {
        try {
            this.odometer = odometer;
            this.setLastOdometerReadTime(DateManagement.UTCDateNowLong());
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "setOdometer", false);
        }
    }

    public double getDerivedOdometer() {
        return derivedOdometer;
    }

    /**
     * Stamps lastDerivedOdometerReadTime, which is separate from the ECM odometer's read time.
     */
    public void setDerivedOdometer(double derivedOdometer) {
        this.derivedOdometer = derivedOdometer;
        this.lastDerivedOdometerReadTime = DateManagement.UTCDateNowLong();
    }

    public double getGpsOdometer() {
        return gpsOdometer;
    }

    /**
     * Stamps lastGpsOdometerReadTime. This field is independent of LocationService.odometerGPS,
     * which getAppOdometer and getBestOdometer read directly.
     */
    public void setGpsOdometer(double gpsOdometer) {
        this.gpsOdometer = gpsOdometer;
        this.lastGpsOdometerReadTime = DateManagement.UTCDateNowLong();
    }

    public double getAppOdometer() {
        // GPS odometer in meters converted to miles
        double odometerGPS = LocationService.odometerGPS;
        // Example: 1609.34 m × 0.000621371 ≈ 1.0 mile. The value is computed live on each call and
        // never stored.
        double trueOdometerInMiles = odometerGPS * 0.000621371;

        return trueOdometerInMiles;
    }

    public long getLastOdometerReadTime() {
        return lastOdometerReadTime;
    }

    public void setLastOdometerReadTime(long lastOdometerReadTime) {
        this.lastOdometerReadTime = lastOdometerReadTime;
    }

    public long getLastDerivedOdometerReadTime() {
        return lastDerivedOdometerReadTime;
    }

    public long getLastGpsOdometerReadTime() {
        return lastGpsOdometerReadTime;
    }

    public long getLastAppOdometerReadTime() {
        return lastAppOdometerReadTime;
    }

    public void setLastAppOdometerReadTime(long lastAppOdometerReadTime) {
        this.lastAppOdometerReadTime = lastAppOdometerReadTime;
    }

    public double getEngineHours() {
        return engineHours;
    }

    /**
     * Stamps lastEngineHoursReadTime, so consumers can check how fresh the engine hours are.
     */
    public void setEngineHours(double engineHours) {
        this.engineHours = engineHours;
        this.lastEngineHoursReadTime = DateManagement.UTCDateNowLong();
    }

    public long getIgnitionAt() {
        return ignitionAt;
    }

    public void setIgnitionAt(long ignitionAt) {
        this.ignitionAt = ignitionAt;
    }

    public double getTotalFuel() {
        return this.totalFuel;
    }

    public void setTotalFuel(double totalFuel) {
        this.totalFuel = totalFuel;
    }

    public double getFuelUsed() {
        return this.fuelUsed;
    }

    public void setFuelUsed(double fuelUsed) {
        this.fuelUsed = fuelUsed;
    }

    public double getEngineCapacity() {
        return this.engineCapacity;
    }

    public void setEngineCapacity(double engineCapacity) {
        this.engineCapacity = engineCapacity;
    }

    public String getFuelType() {
        return this.fuelType;
    }

    public void setFuelType(String fuelType) {
        this.fuelType = fuelType;
    }

    public String getFuelSystemStatus() {
        return fuelSystemStatus;
    }

    public void setFuelSystemStatus(String fuelSystemStatus) {
        this.fuelSystemStatus = fuelSystemStatus;
    }

    public double getCalculatedEngineLoad() {
        return calculatedEngineLoad;
    }

    public void setCalculatedEngineLoad(double calculatedEngineLoad) {
        this.calculatedEngineLoad = calculatedEngineLoad;
    }

    public double getEngineCoolantTemp() {
        return engineCoolantTemp;
    }

    public void setEngineCoolantTemp(double engineCoolantTemp) {
        this.engineCoolantTemp = engineCoolantTemp;
    }

    public double getIntakeMAP() {
        return intakeMAP;
    }

    public void setIntakeMAP(double intakeMAP) {
        this.intakeMAP = intakeMAP;
    }

    public double getRpm() {
        return rpm;
    }

    /**
     * Stamps lastRPMReadTime on every call, even when the RPM value is unchanged.
     */
    public void setRpm(double rpm) {
        this.rpm = rpm;
        this.lastRPMReadTime = DateManagement.UTCDateNowLong();
    }

    public double getSpeed() {
        return speed;
    }

    /**
     * Notifies ECMService on every call, even when the speed is unchanged, so repeated readings
     * trigger repeated motion checks. isMoving is not touched here.
     */
    public void setSpeed(double speed) {
        try {
            this.speed = speed;
            // The read time is stamped before ECMService is notified, so the callback already sees
            // the new speed and read time.
            this.setLastSpeedReadTime(DateManagement.UTCDateNowLong());
            ECMService.GetInstance().onMotionStatusChanged(speed);
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "setSpeed", false);
        }
    }

    public double getIntakeAirTemp() {
        return intakeAirTemp;
    }

    public void setIntakeAirTemp(double intakeAirTemp) {
        this.intakeAirTemp = intakeAirTemp;
    }

    public double getThrottlePosition() {
        return throttlePosition;
    }

    public void setThrottlePosition(double throttlePosition) {
        this.throttlePosition = throttlePosition;
    }

    public String getDiagnosisProtocol() {
        return diagnosisProtocol;
    }

    public void setDiagnosisProtocol(String diagnosisProtocol) {
        this.diagnosisProtocol = diagnosisProtocol;
    }

    public String getPidNumber() {
        return pidNumber;
    }

    public void setPidNumber(String pidNumber) {
        this.pidNumber = pidNumber;
    }

    public double getBatteryVolts() {
        return batteryVolts;
    }

    public void setBatteryVolts(double batteryVolts) {
        this.batteryVolts = batteryVolts;
    }

    public String getMIL() {
        return mil;
    }

    public void setMIL(String mil) {
        this.mil = mil;
    }

    public String getVehicleEvent() {
        return vehicleEvent;
    }

    public void setVehicleEvent(String vehicleEvent) {
        this.vehicleEvent = vehicleEvent;
    }

    public double getEngineHoursSinceEngineStart() {
        return engineHoursSinceEngineStart;
    }

    public void setEngineHoursSinceEngineStart(double engineHoursSinceEngineStart) {
        this.engineHoursSinceEngineStart = engineHoursSinceEngineStart;
    }

    public double getDistanceSinceEngineStart() {
        return distanceSinceEngineStart;
    }

    public void setDistanceSinceEngineStart(double distanceSinceEngineStart) {
        this.distanceSinceEngineStart = distanceSinceEngineStart;
    }

    public long getLastVehicleInfoTime() {
        return lastVehicleInfoTime;
    }

    public void setLastVehicleInfoTime(long lastVehicleInfoTime) {
        this.lastVehicleInfoTime = lastVehicleInfoTime;
    }

    public int getIgnitionStatus() {
        return engineStatus;
    }

    /**
     * Passing 0 selects the branch that stamps the current UTC time and calls the one-argument
     * onIgnitionChanged.
     */
    public void setIgnitionStatus(int status) {
        setIgnitionStatus(status, 0L);
    }

    /**
     * Records an ignition transition and notifies LocationService and then ECMService; changedAt >
     * 0 is used as the time of the change.
     */
    public void setIgnitionStatus(int status, long changedAt) {
        try {
            // Values outside 0..1 are ignored, so the initial -1 can never be restored through
            // this method.
            if (status < 0 || status > 1) //ignore invalid values
                return;


            // A repeated identical status is ignored, so the listeners fire only on real
            // transitions such as 0 → 1.
            if (status != this.engineStatus) {
                this.engineStatus = status;

                // A positive changedAt is stored as ignitionAt and passed to LocationService's
                // two-argument overload. Any other value stamps the current UTC time.
                if (changedAt > 0L) {
                    this.setIgnitionAt(changedAt);
                    LocationService.GetInstance().onIgnitionChanged(this.engineStatus == 1, changedAt);
                } else {
                    this.setIgnitionAt(DateManagement.UTCDateNowLong());
                    LocationService.GetInstance().onIgnitionChanged(this.engineStatus == 1);
                }

                // ECMService is told last, after ignitionAt and LocationService are updated, so it
                // can read the new ignition time.
                ECMService.GetInstance().onIgnitionStatusChange(this.engineStatus == 1);
            }
        } catch (Exception e) {
            // Listener exceptions are only printed, not published as in the other setters.
            // engineStatus stays changed even if a listener failed.
            e.printStackTrace();
        }
    }

    public long getLastEngineHoursReadTime() {
        return lastEngineHoursReadTime;
    }

    public long getLastRPMReadTime() {
        return lastRPMReadTime;
    }

    public long getLastSpeedReadTime() {
        return lastSpeedReadTime;
    }

    public void setLastSpeedReadTime(long lastSpeedReadTime) {
        this.lastSpeedReadTime = lastSpeedReadTime;
    }

    public enumConnectivityStatus getConnectivityStatus() {
        return connectivityStatus;
    }

    /**
     * The timestamp moves only on a real change, so the gap from lastStatusConnectionChange to now
     * is how long the current status has held.
     */
    public void setConnectivityStatus(enumConnectivityStatus connectivityStatus) {
        if (this.connectivityStatus != connectivityStatus) {
            this.connectivityStatus = connectivityStatus;
            this.lastStatusConnectionChange = DateManagement.UTCDateNowLong();
        }
    }

    public enumBusStatus getBusStatus() {
        return busStatus;
    }

    /**
     * No timestamp or notification: bus status is a plain value, shown through
     * enumBusStatus.toString.
     */
    public void setBusStatus(enumBusStatus busStatus) {
        this.busStatus = busStatus;
    }

    public long getLastStatusConnectionChange() {
        return lastStatusConnectionChange;
    }

    public double getFuelLevel() {
        return fuelLevel;
    }

    public void setFuelLevel(double fuelLevel) {
        this.fuelLevel = fuelLevel;
    }

    public long getLastAttemptOfConnection() {
        return lastAttemptOfConnection;
    }

    public void setLastAttemptOfConnection(long lastAttemptOfConnection) {
        this.lastAttemptOfConnection = lastAttemptOfConnection;
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public String getPidCode() {
        return pidCode;
    }

    public void setPidCode(String pidCode) {
        this.pidCode = pidCode;
    }

    public double getLatitudePosition() {
        return latitudePosition;
    }

    public void setLatitudePosition(double latitude) {
        this.latitudePosition = latitude;
    }

    public double getLongitudePosition() {
        return longitudePosition;
    }

    public void setLongitudePosition(double longitude) {
        this.longitudePosition = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getGpsSpeed() {
        return gpsSpeed;
    }

    public void setGpsSpeed(double gpsSpeed) {
        this.gpsSpeed = gpsSpeed;
    }

    public double getGpsHeading() {
        return gpsHeading;
    }

    public void setGpsHeading(double gpsHeading) {
        this.gpsHeading = gpsHeading;
    }

    public long getGpsTimeOfFix() {
        return gpsTimeOfFix;
    }

    public void setGpsTimeOfFix(long gpsTimeOfFix) {
        this.gpsTimeOfFix = gpsTimeOfFix;
    }

    public DTCSnapshot getDtcSnapshot() {
        return dtcSnapshot;
    }

    public void setDtcSnapshot(DTCSnapshot dtcSnapshot) {
        // Assigned before the try, so the snapshot is kept even if the later steps throw.
        this.dtcSnapshot = dtcSnapshot;

        try {
            // Overwrites any date the snapshot already carried with the current UTC time.
            dtcSnapshot.setDtcSnapshotDate(DateManagement.UTCDateNowLong());

            JSONObject jsonDTC = new JSONObject();
            jsonDTC.put("snapshotDate", this.dtcSnapshot.getDtcSnapshotDate());

            JSONArray dtcListJSON = new JSONArray();
            for (DTCCode dtcElement : this.dtcSnapshot.getDtcCodes()) {
                JSONObject jsonCode = new JSONObject();
                // Each code carries the fields of its protocol: SPN/FMI/occurrences for J1939,
                // MID/PID/PID data for J1708, and a single fault code for OBDII. Any other
                // protocol yields an empty JSON object.
                switch (dtcElement.protocol) {
                    case J1939:
                        jsonCode.put("suspectParam", dtcElement.spn);
                        jsonCode.put("failureId", dtcElement.fmi);
                        jsonCode.put("ocurrences", dtcElement.oc);
                        jsonCode.put("protocol", dtcElement.protocol.getID());
                        break;
                    case J1708:
                        /*
                        MID = Message Id
                        PID = Parameter id
                        PID Data = Data always in HEX.
                         */
                        jsonCode.put("messageId", dtcElement.mid);
                        jsonCode.put("parameterId", dtcElement.pid);
                        jsonCode.put("PIDData", dtcElement.pidData);
                        jsonCode.put("protocol", dtcElement.protocol.getID());
                        break;
                    case OBDII:
                        jsonCode.put("faultCode", dtcElement.faultCode);
                        jsonCode.put("protocol", dtcElement.protocol.getID());
                        break;
                    default:
                        break;
                }
                dtcListJSON.put(jsonCode);
            }
            jsonDTC.put("dtcList", dtcListJSON);

            // Runs only if the stamping and the loop above finished without throwing. Otherwise
            // the exception is published and ECMService never receives this snapshot.
            ECMService.GetInstance().setDTCCode(dtcSnapshot);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "setDtcSnapshot");
        }
    }

    public boolean isMoving() {
        return isMoving;
    }

    public void setMoving(boolean moving) {
        isMoving = moving;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getPidBitmap() {
        return pidBitmap;
    }

    public void setPidBitmap(String pidBitmap) {
        this.pidBitmap = pidBitmap;
    }

    public boolean vinFromECM() {
        return vinFromECM;
    }

    /**
     * Multi-line dump with one localized "label: value" line per field. An empty VIN prints as
     * "Not Available", while "NA" prints as it is.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_vinnumber) + ": ").append(this.vinNumber.equals("") ? "Not Available" : this.vinNumber).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_odometer) + ": ").append(this.odometer).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_derived_odometer) + ": ").append(this.derivedOdometer).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_gps_odometer) + ": ").append(this.gpsOdometer).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_hours) + ": ").append(this.engineHours).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_fuel_consumption) + ": ").append(this.fuelUsed).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_fuel_type) + ": ").append(this.fuelType).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_capacity) + ": ").append(this.engineCapacity).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_ignition_at) + ": ").append(this.ignitionAt).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_fuel_system_status) + ": ").append(this.fuelSystemStatus).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_calculated_engine_load) + ": ").append(this.calculatedEngineLoad).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_coolant_temp) + ": ").append(this.engineCoolantTemp).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_intake_map) + ": ").append(this.intakeMAP).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_rpm) + ": ").append(this.rpm).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_vehicle_speed) + ": ").append(this.speed).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_intake_air_pressure) + ": ").append(this.intakeAirTemp).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_throttle_position) + ": ").append(this.throttlePosition).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_malfunction_indicator_lamp) + ": ").append(this.mil).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_battery_voltage) + ": ").append(this.batteryVolts).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_vehicle_event) + ": ").append(this.vehicleEvent).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_fuel_level) + ": ").append(this.fuelLevel).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_hours_start) + ": ").append(this.engineHoursSinceEngineStart).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_distance_start) + ": ").append(this.distanceSinceEngineStart).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_status) + ": ").append(this.engineStatus).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_latitude) + ": ").append(this.latitudePosition).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_longitude) + ": ").append(this.longitudePosition).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_gps_speed) + ": ").append(this.gpsSpeed).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_gps_heading) + ": ").append(this.gpsHeading).append("\n");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_gps_time_fix) + ": ").append(this.gpsTimeOfFix).append("\n");

        return buffer.toString();
    }

    /**
     * One row in the same column order as toStringCSVHeaders, so the two must be edited together.
     * Values are not quoted, so a comma inside text fields such as fuelType or mil shifts later
     * columns. pidCode is exported by toJson but not here.
     */
    public String toStringCSV() {
        StringBuilder buffer = new StringBuilder();

        Context context = Registry.GetInstance().getApplicationContext();

        // Unlike toString, the empty-VIN text here comes from the bt_not_available resource.
        buffer.append(this.vinNumber.equals("") ? context.getString(R.string.bt_not_available) : this.vinNumber).append(",");
        buffer.append(this.odometer).append(",");
        buffer.append(this.derivedOdometer).append(",");
        buffer.append(this.gpsOdometer).append(",");
        buffer.append(this.engineHours).append(",");
        buffer.append(this.fuelUsed).append(",");
        buffer.append(this.fuelType).append(",");
        buffer.append(this.engineCapacity).append(",");
        buffer.append(this.ignitionAt).append(",");
        buffer.append(this.fuelSystemStatus).append(",");
        buffer.append(this.calculatedEngineLoad).append(",");
        buffer.append(this.engineCoolantTemp).append(",");
        buffer.append(this.intakeMAP).append(",");
        buffer.append(this.rpm).append(",");
        buffer.append(this.speed).append(",");
        buffer.append(this.intakeAirTemp).append(",");
        buffer.append(this.throttlePosition).append(",");
        buffer.append(this.mil).append(",");
        buffer.append(this.batteryVolts).append(",");
        buffer.append(this.vehicleEvent).append(",");
        buffer.append(this.fuelLevel).append(",");
        buffer.append(this.engineHoursSinceEngineStart).append(",");
        buffer.append(this.distanceSinceEngineStart).append(",");
        buffer.append(this.engineStatus).append(",");
        buffer.append(this.latitudePosition).append(",");
        buffer.append(this.longitudePosition).append(",");
        buffer.append(this.gpsSpeed).append(",");
        buffer.append(this.gpsHeading).append(",");
        buffer.append(this.gpsTimeOfFix);

        return buffer.toString();
    }

    /**
     * Header row matching toStringCSV column for column. The labels are the same resources
     * toString uses, and the last column has no trailing comma.
     */
    public String toStringCSVHeaders() {
        StringBuilder buffer = new StringBuilder();

        Context context = Registry.GetInstance().getApplicationContext();

        buffer.append(context.getString(R.string.bt_vinnumber)).append(",");
        buffer.append(context.getString(R.string.bt_odometer)).append(",");
        buffer.append(context.getString(R.string.bt_derived_odometer)).append(",");
        buffer.append(context.getString(R.string.bt_gps_odometer)).append(",");
        buffer.append(context.getString(R.string.bt_engine_hours)).append(",");
        buffer.append(context.getString(R.string.bt_fuel_consumption)).append(",");
        buffer.append(context.getString(R.string.bt_fuel_type)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_capacity)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_ignition_at)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_fuel_system_status)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_calculated_engine_load)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_coolant_temp)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_intake_map)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_rpm)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_vehicle_speed)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_intake_air_pressure)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_throttle_position)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_malfunction_indicator_lamp)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_battery_voltage)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_vehicle_event)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_fuel_level)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_hours_start)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_distance_start)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_status)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_latitude)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_longitude)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_gps_speed)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_gps_heading)).append(",");
        buffer.append(Registry.GetInstance().getApplicationContext().getString(R.string.bt_gps_time_fix));

        return buffer.toString();
    }

    /**
     * Keys are localized resource strings, so the result can be read back by toObject only where
     * the same strings resolve. A JSONException skips the fields still unwritten and returns the
     * partly filled object.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();

        try {
            final Context context = Registry.GetInstance().getApplicationContext();
            object.put(context.getString(R.string.bt_vinnumber), this.vinNumber);
            object.put(context.getString(R.string.bt_odometer), this.odometer);
            object.put(context.getString(R.string.bt_derived_odometer), this.derivedOdometer);
            object.put(context.getString(R.string.bt_gps_odometer), this.gpsOdometer);
            object.put(context.getString(R.string.bt_engine_hours), this.engineHours);
            object.put(context.getString(R.string.bt_fuel_consumption), this.fuelUsed);
            object.put(context.getString(R.string.bt_fuel_type), this.fuelType);
            object.put(context.getString(R.string.bt_engine_capacity), this.engineCapacity);
            object.put(context.getString(R.string.bt_ignition_at), this.ignitionAt);
            object.put(context.getString(R.string.bt_fuel_system_status), this.fuelSystemStatus);
            object.put(context.getString(R.string.bt_calculated_engine_load), this.calculatedEngineLoad);
            object.put(context.getString(R.string.bt_engine_coolant_temp), this.engineCoolantTemp);
            object.put(context.getString(R.string.bt_intake_map), this.intakeMAP);
            object.put(context.getString(R.string.bt_engine_rpm), this.rpm);
            object.put(context.getString(R.string.bt_vehicle_speed), this.speed);
            object.put(context.getString(R.string.bt_intake_air_pressure), this.intakeAirTemp);
            object.put(context.getString(R.string.bt_throttle_position), this.throttlePosition);
            object.put(context.getString(R.string.bt_malfunction_indicator_lamp), this.mil);
            object.put(context.getString(R.string.bt_battery_voltage), this.batteryVolts);
            object.put(context.getString(R.string.bt_vehicle_event), this.vehicleEvent);
            object.put(context.getString(R.string.bt_fuel_level), this.fuelLevel);
            object.put(context.getString(R.string.bt_engine_hours_start), this.engineHoursSinceEngineStart);
            object.put(context.getString(R.string.bt_distance_start), this.distanceSinceEngineStart);
            object.put(context.getString(R.string.bt_engine_status), this.engineStatus);
            // pidCode appears here and in toObject but not in toString or the CSV forms.
            object.put(context.getString(R.string.bt_pid_code), this.pidCode);
            object.put(context.getString(R.string.bt_latitude), this.latitudePosition);
            object.put(context.getString(R.string.bt_longitude), this.longitudePosition);
            object.put(context.getString(R.string.bt_gps_speed), this.gpsSpeed);
            object.put(context.getString(R.string.bt_gps_heading), this.gpsHeading);
            object.put(context.getString(R.string.bt_gps_time_fix), this.gpsTimeOfFix);
        } catch (JSONException e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "toJson");
        }

        return object;
    }

    /**
     * Assigns fields directly and skips the setters. No timestamps, persistence, vinFromECM update
     * or ECMService/LocationService callbacks happen. A missing or mistyped key throws a
     * JSONException: fields read before it keep their new values and the rest stay as they were.
     */
    public void toObject(String jsonString) {
        try {
            JSONObject object = new JSONObject(jsonString);

            final Context context = Registry.GetInstance().getApplicationContext();
            // The VIN is taken as written, without setECMVINNumber's cleaning, and it replaces
            // only the ECM VIN, never the link unit VIN.
            this.vinNumber = object.getString(context.getString(R.string.bt_vinnumber));
            this.odometer = object.getDouble(context.getString(R.string.bt_odometer));
            this.derivedOdometer = object.getDouble(context.getString(R.string.bt_derived_odometer));
            this.gpsOdometer = object.getDouble(context.getString(R.string.bt_gps_odometer));
            this.engineHours = object.getDouble(context.getString(R.string.bt_engine_hours));
            this.fuelUsed = object.getDouble(context.getString(R.string.bt_fuel_consumption));
            this.fuelType = object.getString(context.getString(R.string.bt_fuel_type));
            this.engineCapacity = object.getDouble(context.getString(R.string.bt_engine_capacity));
            this.ignitionAt = object.getLong(context.getString(R.string.bt_ignition_at));
            this.fuelSystemStatus = object.getString(context.getString(R.string.bt_fuel_system_status));
            this.calculatedEngineLoad = object.getDouble(context.getString(R.string.bt_calculated_engine_load));
            this.engineCoolantTemp = object.getDouble(context.getString(R.string.bt_engine_coolant_temp));
            this.intakeMAP = object.getDouble(context.getString(R.string.bt_intake_map));
            this.rpm = object.getDouble(context.getString(R.string.bt_engine_rpm));
            this.speed = object.getDouble(context.getString(R.string.bt_vehicle_speed));
            this.intakeAirTemp = object.getDouble(context.getString(R.string.bt_intake_air_pressure));
            this.throttlePosition = object.getDouble(context.getString(R.string.bt_throttle_position));
            this.mil = object.getString(context.getString(R.string.bt_malfunction_indicator_lamp));
            this.batteryVolts = object.getDouble(context.getString(R.string.bt_battery_voltage));
            this.vehicleEvent = object.getString(context.getString(R.string.bt_vehicle_event));
            this.fuelLevel = object.getDouble(context.getString(R.string.bt_fuel_level));
            this.engineHoursSinceEngineStart = object.getDouble(context.getString(R.string.bt_engine_hours_start));
            this.distanceSinceEngineStart = object.getDouble(context.getString(R.string.bt_distance_start));
            // Bypasses setIgnitionStatus, so any integer, including -1, is accepted and no
            // listener is told.
            this.engineStatus = object.getInt(context.getString(R.string.bt_engine_status));
            this.pidCode = object.getString(context.getString(R.string.bt_pid_code));
            this.latitudePosition = object.getDouble(context.getString(R.string.bt_latitude));
            this.longitudePosition = object.getDouble(context.getString(R.string.bt_longitude));
            this.gpsSpeed = object.getDouble(context.getString(R.string.bt_gps_speed));
            this.gpsHeading = object.getDouble(context.getString(R.string.bt_gps_heading));
            this.gpsTimeOfFix = object.getLong(context.getString(R.string.bt_gps_time_fix));

        } catch (JSONException e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "toObject");
        }
    }

    /**
     * Only UP lets enumBusStatus.toString report a bus state; every other value makes it return
     * "NA".
     */
    public enum enumConnectivityStatus {
        UNDEFINED,
        UP,
        DOWN,
        CONNECTING,
        ERROR
    }

    /**
     * Bus state text depends on the connectivity status of the shared current instance, not on any
     * particular VehicleInfo.
     */
    public enum enumBusStatus {
        UNDEFINED,
        CONNECTED,
        DISCONNECTED;

        /**
         * Requires ECMService.currentVehicleInfo to be non-null. Example: CONNECTED while
         * connectivity is DOWN prints "NA", and UNDEFINED always prints "NA".
         */
        @Override
        public String toString() {
            if (ECMService.currentVehicleInfo.connectivityStatus == enumConnectivityStatus.UP) {
                switch (this) {
                    case CONNECTED:
                        return "Interface Up";
                    case DISCONNECTED:
                        return "Interface Down";
                    default:
                        return "NA";
                }
            } else
                return "NA";
        }
    }
}
