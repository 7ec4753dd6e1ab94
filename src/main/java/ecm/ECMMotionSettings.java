package ecm;

import exceptions.ExceptionManager;

import general.Registry;

import gps.LocationService;
import gps.enumGPSEvent;

/**
 * Moving/stopped detection from the speed the ECM reader reports, when the ecmMotionEnabled
 * attribute is on. The vehicle counts as moving once its speed has been above 0 for the reader's
 * GetMaxMotionTime, and as stopped once it has been 0 for GetMinStopTime; each change is recorded
 * as a MOVING or STOPPED GPS event.
 */
public class ECMMotionSettings {

    /**
     * Start of the current run of samples with speed above 0; 0 means none has started.
     */
    private long motionFrom = 0;
    /**
     * Start of the current run of zero-speed samples while moving; 0 means none has started.
     */
    private long stopFrom = 0;

    public void checkMotion(double speed) {
        try {
            ECMService service = ECMService.GetInstance();
            // While disabled nothing is updated, and both timers keep their old values.
            if (service == null || service.readerInfo == null || !Registry.GetInstance().GetECMMotionValue()) {
                return;
            }

            enumReaderType readerType = service.readerInfo.ReaderType;
            long now = System.currentTimeMillis();

            if (speed > 0) {
                // Any moving sample restarts the stop timing, so a brief zero reading does not
                // count toward a stop.
                stopFrom = 0;
                if (!ECMService.currentVehicleInfo.isMoving()) {
                    // The first sample only starts the timer. With a GetMaxMotionTime of 5000 ms
                    // and one sample a second, samples at 0 s through 5 s fire the event at the
                    // sixth.
                    if (motionFrom == 0) {
                        motionFrom = now;
                    } else if (now - motionFrom >= readerType.GetMaxMotionTime()) {
                        generateMotion();
                    }
                }
            } else {
                motionFrom = 0;
                if (ECMService.currentVehicleInfo.isMoving()) {
                    if (stopFrom == 0) {
                        stopFrom = now;
                    } else if (now - stopFrom >= readerType.GetMinStopTime()) {
                        generateStopped();
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "checkMotion", false);
        }
    }

    private void generateMotion() {
        // Both timers are cleared so the next change is timed from scratch.
        motionFrom = 0;
        stopFrom = 0;
        ECMService.currentVehicleInfo.setMoving(true);
        LocationService gps = LocationService.GetInstance();
        gps.GenerateEvent(enumGPSEvent.MOVING, gps.CurrentPOI);
    }

    /** Records the stop of a vehicle that was moving (also used when the reader is lost). */
    public void generateStopped() {
        try {
            motionFrom = 0;
            stopFrom = 0;
            // Only a vehicle marked as moving gets a STOPPED event; calling it when already
            // stopped just clears the timers.
            if (ECMService.currentVehicleInfo.isMoving()) {
                ECMService.currentVehicleInfo.setMoving(false);
                LocationService gps = LocationService.GetInstance();
                gps.GenerateEvent(enumGPSEvent.STOPPED, gps.CurrentPOI);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "generateStopped", false);
        }
    }
}
