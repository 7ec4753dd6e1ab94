/*
 * Tracks how long the ignition has been on or off, and how far the vehicle has moved, since the
 * last ignition transition. The constructor takes a snapshot of the ignition state from
 * LocationService settings and of the odometer and engine-hour readings from
 * ECMService.currentVehicleInfo. Each getter runs UpdateAccumulators, which compares the live
 * readings with that snapshot. When the settings report a new ignition state or transition time,
 * the snapshot is taken again and the accumulator for the new state restarts at zero.
 */
package gps;

import ecm.ECMService;

import utilities.Utilities;

public class beIgnitionAccumulators {
	
	private boolean IgnitionStatusOn;
	private long IgnitionTransitionAt = 0;
	private long IgnitionTransitionSystemTime = 0;
	/**
	 * Odometer and engine-hour readings at the start of the period; 0 or less means not yet
	 * captured, and the next positive reading becomes the baseline.
	 */
	private double ECMOdometer = 0;
	private double ECMDerivedOdometer = 0;
	private double ECMGPSOdometer = 0;
	private double APPOdometer = 0;
	private double ECMEngineHours = 0;
	private double AccumOdometer = 0;
	private long AccumIgnitionON = 0;
	private long AccumIgnitionOFF = 0;
		
	public beIgnitionAccumulators() {
		try {
			InitializeValues();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Overwrites every baseline with the current readings; if a read throws, the fields not yet
	 * reached keep their old values.
	 */
	private void InitializeValues() {
		try {
            IgnitionStatusOn = LocationService.GetInstance().Settings.IgnitionStatusOn;
			IgnitionTransitionAt = LocationService.GetInstance().Settings.IgnitionTransitionAt;
			IgnitionTransitionSystemTime = LocationService.GetInstance().Settings.IgnitionTransitionSystemTime;
            ECMOdometer = ECMService.currentVehicleInfo.getOdometer();
			ECMDerivedOdometer = ECMService.currentVehicleInfo.getDerivedOdometer();
			ECMGPSOdometer = ECMService.currentVehicleInfo.getGpsOdometer();
			APPOdometer = ECMService.currentVehicleInfo.getAppOdometer();
			ECMEngineHours = ECMService.currentVehicleInfo.getEngineHours();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	public void UpdateAccumulators() {
		try {

			LocationService.GetInstance();



			// A transition time of 0 or less, such as the -1 default, is taken from the settings,
			// and the wall clock becomes its system time.
			if (IgnitionTransitionAt <= 0) {
				IgnitionTransitionAt = LocationService.Settings.IgnitionTransitionAt;
				IgnitionTransitionSystemTime = System.currentTimeMillis();
			}
			
			// With engine hours from the ECM, on-time is the engine-hour delta: a baseline of
			// 100.0 h and a reading of 100.5 h gives half an hour, converted to milliseconds by
			// convertHoursToMilliseconds.
			if (ECMService.currentVehicleInfo.getEngineHours() > 0) {
				//If no init values set it up for first time.
				if (ECMEngineHours <= 0) {
					ECMEngineHours = ECMService.currentVehicleInfo.getEngineHours();
					AccumIgnitionON = 0;
					AccumIgnitionOFF = 0;
				} else {
					if (IgnitionStatusOn) {
						AccumIgnitionON = Utilities.convertHoursToMilliseconds(ECMService.currentVehicleInfo.getEngineHours()) - Utilities.convertHoursToMilliseconds(ECMEngineHours);
					} else {
						AccumIgnitionOFF =  LocationService.Settings.IgnitionTransitionAt - IgnitionTransitionAt;
                        if (IgnitionStatusOn == LocationService.Settings.IgnitionStatusOn &&
								IgnitionTransitionAt != -1) {
                            AccumIgnitionOFF += System.currentTimeMillis() - IgnitionTransitionAt;
                        }
					}
				}
			} else {
				// Without engine hours, time comes from transition times: while the settings still
				// hold the baseline transition, offset is 0, and the result is the time elapsed
				// since IgnitionTransitionAt, for example 60000 if that was 60000 ms ago.
				long offset = LocationService.Settings.IgnitionTransitionAt - IgnitionTransitionAt;
				if (IgnitionStatusOn) {
					AccumIgnitionON = offset;
                    if (IgnitionStatusOn == LocationService.Settings.IgnitionStatusOn &&
							IgnitionTransitionAt != -1) {
                        AccumIgnitionON += System.currentTimeMillis() - IgnitionTransitionAt;
                    }
				} else {
					AccumIgnitionOFF = offset;
                    if (IgnitionStatusOn == LocationService.Settings.IgnitionStatusOn &&
							IgnitionTransitionAt != -1) {
                        AccumIgnitionOFF += System.currentTimeMillis() - IgnitionTransitionAt;
                    }
				}
				
			}
			
			// Odometer sources are tried in order (ECM, derived, GPS), each against its own
			// baseline, and the first positive one wins; the app odometer is used otherwise, even
			// when it reads 0.
			if (ECMService.currentVehicleInfo.getOdometer() > 0) {
				if (ECMOdometer <= 0.0) {
					ECMOdometer = ECMService.currentVehicleInfo.getOdometer();
					AccumOdometer = 0;
				} else {
					AccumOdometer = ECMService.currentVehicleInfo.getOdometer() - ECMOdometer;
				}
			} else if (ECMService.currentVehicleInfo.getDerivedOdometer() > 0) {
				if (ECMDerivedOdometer <= 0.0) {
					ECMDerivedOdometer = ECMService.currentVehicleInfo.getDerivedOdometer();
					AccumOdometer = 0;
				} else {
					AccumOdometer = ECMService.currentVehicleInfo.getDerivedOdometer() - ECMDerivedOdometer;
				}
			} else if (ECMService.currentVehicleInfo.getGpsOdometer() > 0) {
				if (ECMGPSOdometer <= 0.0) {
					ECMGPSOdometer = ECMService.currentVehicleInfo.getGpsOdometer();
					AccumOdometer = 0;
				} else {
					AccumOdometer = ECMService.currentVehicleInfo.getGpsOdometer() - ECMGPSOdometer;
				}
			} else {
				if (APPOdometer <= 0.0) {
					APPOdometer = ECMService.currentVehicleInfo.getAppOdometer();
					AccumOdometer = 0;
				} else {
					AccumOdometer = ECMService.currentVehicleInfo.getAppOdometer() - APPOdometer;
				}
			}
			

			// A new ignition state or transition time starts a new period: baselines are re-read,
			// and only the accumulator for the new state is reset.
			if (IgnitionStatusOn != LocationService.Settings.IgnitionStatusOn || 
				IgnitionTransitionAt != LocationService.GetInstance().Settings.IgnitionTransitionAt) {
				//We need to initialize values again.
				InitializeValues();
				
				if (IgnitionStatusOn) {
					AccumIgnitionON = 0;
				} else {
					AccumIgnitionOFF = 0;
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	
	public long GetAccumulatedIgnitionON() {
		UpdateAccumulators();
		return AccumIgnitionON;
	}

	public long GetAccumulatedIgnitionOFF() {
		UpdateAccumulators();
		return AccumIgnitionOFF;
	}
	
	public double GetAccumulatedOdometer() {
		UpdateAccumulators();
		return AccumOdometer;		
	}
	
	
}
