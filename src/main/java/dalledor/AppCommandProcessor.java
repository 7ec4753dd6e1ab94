/*
 * Handles app-specific server commands. ProcessCommand parses the command JSON, upper-cases its
 * "cmd" field and acts only on ASSIGNEDSCHEDULE. That command first updates the local
 * driver-to-schedule assignment through brRoutes. When the registered driver or the registered
 * schedule is affected, it clears the stored route selection and opens RouteSelector on the UI
 * thread. Registry supplies the current DriverID and ScheduleGUID and the activity stored under
 * "CurrentContext". The remaining overrides delegate to the base class, return a fixed value or do
 * nothing.
 */
package dalledor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.ActivityBase.ToastType;
import general.CoreCommandProcessor;
import general.DateManagement;
import general.ICoreCommandProcessor;
import general.Registry;
import general.beCommand;

import main.MainActivity;

import nfc.NfcTag;

import org.joda.time.DateTime;
import org.json.JSONObject;

import routes.RouteSelector;
import routes.brRoutes;

import tracking.solutions.ptdriver.R;

public class AppCommandProcessor  extends CoreCommandProcessor implements ICoreCommandProcessor  {
	
	@Override
	public boolean ProcessCommand(final beCommand bcCommand){
		
		// Any exception, such as a missing JSON field or a null CurrentContext, is published here
		// and skips the line that sets Processed, so the return value reflects only whether the
		// ASSIGNEDSCHEDULE path reached its end.
		try {
			final Registry registry = Registry.GetInstance();
			final JSONObject commandJson = new JSONObject(bcCommand.Command);
			// Upper-casing makes the match case-insensitive, so "assignedSchedule" also selects
			// the ASSIGNEDSCHEDULE case.
			bcCommand.AppCommand = commandJson.getString("cmd").toUpperCase();
			
			
			
			// Any other command falls through without setting Processed.
			switch(bcCommand.AppCommand)
			{									
				case "ASSIGNEDSCHEDULE":
					
					int isDeleted = commandJson.getInt("isDeleted");
					final int regDriverID = registry.GetAttributeAsInt("DriverID");
					String regScheduleGUID = registry.GetAttributeAsString("ScheduleGUID");
					brRoutes oRoute = new brRoutes();					
					int cmdDriverID = commandJson.getInt("driverID");
					String cmdScheduleGUID = commandJson.getString("scheduleGUID");
					
					// An isDeleted value of 1 unassigns cmdDriverID, and any other value assigns
					// it to cmdScheduleGUID. This local update runs before the driver checks,
					// whichever driver the command names.
					if (isDeleted == 1){
						oRoute.RemoveDriverID(cmdDriverID);
					}
					else{
						oRoute.SetAssignedNewDriverID(cmdScheduleGUID, cmdDriverID);
					}
					
					// There are three outcomes. The registered driver receiving a different
					// schedule may switch routes. Another driver taking the registered schedule
					// forces this device off it. Every other case ends after the local update.
					if (regDriverID == cmdDriverID)
					{
						// Current driver ID
						if (cmdScheduleGUID.equals(regScheduleGUID) == false)
						{
							// Schedule changed; skip it if a newer local change exists
							Boolean allowChanges = true;
							
							// If either timestamp fails to parse, the exception is swallowed and
							// allowChanges stays true, so the remote change wins.
							try {
								if( registry.GetAttributeAsString("LastLocalChangeRoute") != null && 
									registry.GetAttributeAsString("LastLocalChangeRoute").length() > 0)
								{
									DateTime LastLocalChange = DateManagement.UTCDate(DateManagement.UTCDateLong(registry.GetAttributeAsString("LastLocalChangeRoute")));
									DateTime RemoteChange = DateManagement.UTCDate(DateManagement.UTCDateLong(commandJson.getString("createdOn")));
									// For example, a local change at 10:05 against a remote
									// createdOn of 10:00 keeps the local route. Equal times still
									// allow the change.
									if (LastLocalChange.getMillis() > RemoteChange.getMillis())
									{
										allowChanges = false;
									}
								}
							} catch (Exception ex) {
								
							}
							
							if( allowChanges )
							{
								// startActivity, the toast and finish are posted with
								// runOnUiThread so that they run on the UI thread, whatever thread
								// ProcessCommand was called on.
								final ActivityBase activity = (ActivityBase) registry.GetAttribute("CurrentContext");
								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{										
										try {
											SharedPreferences sharedPrefs = registry.getSharedPreferences("TSOPTDriver", Context.MODE_PRIVATE);
											SharedPreferences.Editor editor = sharedPrefs.edit();
											
											// The four route keys are removed from both
											// SharedPreferences and Registry, so the old selection
											// remains in neither store.
											editor.remove("RouteID");
											editor.remove("ScheduleID");
											editor.remove("FixedSchedule");
											editor.remove("ScheduleGUID");
											
											editor.commit();
											
											registry.RemoveAttribute("RouteID");
											registry.RemoveAttribute("ScheduleID");
											registry.RemoveAttribute("FixedSchedule");
											registry.RemoveAttribute("ScheduleGUID");
											
											
											
											Intent intent = new Intent(activity, RouteSelector.class);
											intent.putExtra("IsChangeRoute", 1);
											// Only this branch passes the full command JSON as
											// ChangeInfo. The other two branches send just the
											// IsChangeRoute flag.
											intent.putExtra("ChangeInfo", commandJson.toString());
											activity.startActivity(intent);
								
											 
											activity.ShowToast(registry.getString(R.string.change_route_command_changed), ToastType.Succeed );
											
											// When the activity's local class name differs from
											// MainActivity's name, the activity is closed with
											// RESULT_CANCELED after RouteSelector is started.
											if (activity.getLocalClassName().equals( MainActivity.class.getName()) == false)
											{
												activity.setResult(Activity.RESULT_CANCELED);
								            	activity.finish();
											}
										} catch (Exception ex) {
											ex.printStackTrace();
										}										
									}
								});
							}						
							else{
								// A newer local change blocks a reassignment, but not a deletion.
								// With isDeleted set to 1, the registered driver is still
								// unassigned and sent back to route selection.
								if (isDeleted == 1)
								{
									final ActivityBase activity = (ActivityBase) registry.GetAttribute("CurrentContext");
									activity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											try {
												brRoutes oRoute = new brRoutes();
												// This unassigns regDriverID, which equals
												// cmdDriverID in this branch, so it repeats the
												// removal already made above.
												oRoute.RemoveDriverID(regDriverID);
												
												SharedPreferences sharedPrefs = registry.getSharedPreferences("TSOPTDriver", Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = sharedPrefs.edit();
												
												editor.remove("RouteID");
												editor.remove("ScheduleID");
												editor.remove("FixedSchedule");
												editor.remove("ScheduleGUID");
												
												editor.commit();
												
												registry.RemoveAttribute("RouteID");
												registry.RemoveAttribute("ScheduleID");
												registry.RemoveAttribute("FixedSchedule");
												registry.RemoveAttribute("ScheduleGUID");
												
												
												
												Intent intent = new Intent(activity, RouteSelector.class);
												intent.putExtra("IsChangeRoute", 1);
												activity.startActivity(intent);
									
												 
												activity.ShowToast(registry.getString(R.string.change_route_command_changed), ToastType.Succeed );
												
												if (activity.getLocalClassName().equals( MainActivity.class.getName()) == false)
												{
													activity.setResult(Activity.RESULT_CANCELED);
									            	activity.finish();
												}
											} catch (Exception ex) {
												ex.printStackTrace();
											}										
										}
									});
								}
							}
						}
					}
					else
					{
						// other driver ID
						if (cmdScheduleGUID.equals(regScheduleGUID))
						{
							// Another driver now holds the registered schedule, so this device
							// drops its selection and reopens RouteSelector.
							final ActivityBase activity = (ActivityBase) registry.GetAttribute("CurrentContext");
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									try {
										SharedPreferences sharedPrefs = registry.getSharedPreferences("TSOPTDriver", Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = sharedPrefs.edit();
										
										editor.remove("RouteID");
										editor.remove("ScheduleID");
										editor.remove("FixedSchedule");
										editor.remove("ScheduleGUID");
										
										editor.commit();
										
										registry.RemoveAttribute("RouteID");
										registry.RemoveAttribute("ScheduleID");
										registry.RemoveAttribute("FixedSchedule");
										registry.RemoveAttribute("ScheduleGUID");
										
										
										
										Intent intent = new Intent(activity, RouteSelector.class);
										intent.putExtra("IsChangeRoute", 1);
										activity.startActivity(intent);
							
										 
										activity.ShowToast(registry.getString(R.string.change_route_command_changed), ToastType.Succeed );
										
										if (activity.getLocalClassName().equals( MainActivity.class.getName()) == false)
										{
											activity.setResult(Activity.RESULT_CANCELED);
							            	activity.finish();
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}										
								}
							});
						}
					}
					
					// Processed is set before any posted Runnable has run, and it is also set when
					// no UI action was taken, because the local assignment update has already
					// happened.
					bcCommand.Processed = true;									
					break;
					
					
											
			}
		} catch (Exception ex) {
			ExceptionManager.Publish(ex,this.getClass().getName(),"ProcessCommand");
		}
		
		
		return bcCommand.Processed;
	}
	
	
	@Override
	public void AfterDownload_Settings(int p_appID, boolean p_helpEnabled)  {
		super.AfterDownload_Settings(p_appID, p_helpEnabled);
	
	}
	@Override
	public void AfterDownload_Settings(int p_appID, int p_crashReporter,  boolean p_helpEnabled)  {
		super.AfterDownload_Settings(p_appID, p_crashReporter,p_helpEnabled);
		
	}

	/**
	 * This returns true unconditionally and performs no checks before logout.
	 */
	@Override
	public boolean BeforeLogoutCommand (beCommand command)
	{
		return true;
	}

	/**
	 * NFC readings are not handled by this processor, which it reports by returning false.
	 */
	@Override
	public boolean ProcessNFCReading(NfcTag tag, NdefMessage[] messages) {
		return false;
	}	
	
	@Override
	public void onDateTimeStatusChanged(boolean isValidLocalTime) {
		
	}

	@Override
	public void onVehicleMotionChanged(boolean isVehicleInMotion, boolean previousState) {
	}
	
}
