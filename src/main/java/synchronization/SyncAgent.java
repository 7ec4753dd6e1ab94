/*
 * Runs as a sticky Android service that schedules its work through AlarmManager and does it on
 * background threads. onStartCommand settles DeviceID and UserID and sets the alarms. SyncNow and
 * ProcessRawDataRequestInThread run under one lock, and Download records a LastSync time for each
 * entity in the default shared preferences. syncRunning and syncPending let a sync requested
 * during another one run once more afterwards. FinishSync ends every locked run by closing the
 * progress dialog, broadcasting, and rescheduling the binaries timer.
 */
package synchronization;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import exceptions.ExceptionManager;

import general.ICoreModule;
import general.ICoreSync;
import general.MainReceiver;
import general.Registry;
import general.beCommand;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

import users.beUser;
import users.brUsers;

import utilities.CommandProcessor;
import utilities.enumRequestCode;

/**
 * The sync service. Alarms sent to general.MainReceiver (extra Type) drive it: SYNC_TIMER every
 * Frequency_Sync runs SyncNow, SYNCUDP_TIMER sends the Tracker rows over UDP, SYNCBINARIES_TIMER
 * uploads and downloads files, SYNC_STOPSERVICE stops it. A sync uploads the rows of every upload
 * sync object, downloads the office's tables (the SyncObjects list first), runs the after-download
 * classes, hands the downloaded commands to CommandProcessor and broadcasts "tso.sync.finish".
 */
public class SyncAgent extends Service {
	/**
	 * Set in onCreate and cleared in onDestroy, so GetInstance returns null while the service is
	 * not running.
	 */
	private static SyncAgent instance = null;
	/**
	 * Shared by SyncNow and ProcessRawDataRequestInThread, so only one of them downloads at a
	 * time.
	 */
	private static final Object syncLock = new Object();
	private static final int FREQUENCY_SYNCUDP = 60000;
	private static final int DELAY_SYNCBINARIES = 5000;
	/**
	 * Five minutes; after this an upload pass starts again even if BINARIES_PROCESSING still shows
	 * the previous one as busy.
	 */
	private static final long BINARIES_PASS_TIMEOUT = 300000;
	/**
	 * Source value set on commands that arrive through a download.
	 */
	private static final int COMMAND_SOURCE_SYNC = 1;

	/**
	 * Milliseconds between SYNC_TIMER alarms, three minutes; it is read when StartService_Data
	 * schedules, so a change takes effect at the next start.
	 */
	public static int Frequency_Sync = 180000;

	public boolean isConnected = false;
	public beSyncInfo.enumSyncStatus SYNCSTATUS = beSyncInfo.enumSyncStatus.STOPPED;
	public String DeviceID = "";
	public int UserID = -1;
	public ProgressDialogSync syncProgressCallback = null;

	public int TotalMessagesSent = 0;
	public int TotalMessagesFailed = 0;
	public int SyncFails = 0;
	public int TotalUDPMessagesSent = 0;
	public int TotalUDPMessagesFailed = 0;
	public int SyncUDPFails = 0;

	/**
	 * syncRunning is true while a locked run is active; syncPending records a SyncNowInThread call
	 * made meanwhile, so SyncNow starts one more run after releasing the lock.
	 */
	private volatile boolean syncRunning = false;
	private volatile boolean syncPending = false;
	private final brSync binariesSync = new brSync();
	/**
	 * Wall-clock time at which the last upload pass started; it is only touched inside
	 * synchronized(binariesSync).
	 */
	private long binariesPassStarted = 0;

	public static SyncAgent GetInstance() {
		return instance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			Registry registry = Registry.GetInstance();
			// A null intent, which Android passes when it restarts a sticky service, counts as
			// SyncStarted true and LoggedIn false.
			boolean syncStarted = intent == null || intent.getBooleanExtra("SyncStarted", true);
			boolean loggedIn = intent != null && intent.getBooleanExtra("LoggedIn", false);

			// A device gets its ID the first time the agent starts.
			DeviceID = registry.GetDeviceID();
			// GetUniqueDID is stored only when no device ID exists yet and the unique one is
			// non-empty.
			if (DeviceID.equals("")) {
				String uniqueDID = registry.GetUniqueDID();
				if (uniqueDID != null && !uniqueDID.equals(""))
					registry.SetDeviceID(uniqueDID);
			}
			// UserID is -1 when the start does not come from a login, and CompanyID treats -1 as
			// no user.
			UserID = loggedIn ? registry.GetAttributeAsInt("UserID") : -1;
			Connected();

			if (syncStarted)
				StartService(loggedIn);
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onStartCommand");
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		CancelAlarms();
		SYNCSTATUS = beSyncInfo.enumSyncStatus.STOPPED;
		instance = null;
		super.onDestroy();
	}

	public boolean Connected() {
		isConnected = NetworkAvailable(this);
		return isConnected;
	}

	public static boolean NetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// ********************************************************************
	public void StartService(boolean loggedIn) {
		try {
			if (loggedIn)
				UserID = Registry.GetInstance().GetAttributeAsInt("UserID");
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(AlarmIntent("SYNC_STOPSERVICE", enumRequestCode.SYNC_STOPSERVICE, false));
			StartService_Data();
			StartService_UDP();
			StartTimer_SyncBinaries();
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "StartService");
		}
	}

	public void StartService_Data() {
		SYNCSTATUS = beSyncInfo.enumSyncStatus.STARTED;
		// setRepeating first fires one interval from now, not at once.
		SetAlarm("SYNC_TIMER", enumRequestCode.SYNC_TIMER, Frequency_Sync, true, false);
	}

	public void StartService_UDP() {
		SetAlarm("SYNCUDP_TIMER", enumRequestCode.SYNC_UDP, FREQUENCY_SYNCUDP, true, false);
	}

	public void StartTimer_SyncBinaries() {
		// A one-shot alarm; FinishSync sets it again after each locked run, so a binaries pass
		// follows every data sync after five seconds.
		SetAlarm("SYNCBINARIES_TIMER", enumRequestCode.SYNC_BINARIES, DELAY_SYNCBINARIES, false, false);
	}

	public void PauseService() {
		CancelAlarms();
		SYNCSTATUS = beSyncInfo.enumSyncStatus.PAUSED;
	}

	/**
	 * With a delay the stop is scheduled (SYNC_STOPSERVICE). In sleep mode only the timers stop;
	 * otherwise the service ends.
	 */
	public void StopService(long delayMs, boolean sleepMode) {
		try {
			if (delayMs > 0) {
				// sleepMode travels as the SleepMode extra of the alarm intent.
				SetAlarm("SYNC_STOPSERVICE", enumRequestCode.SYNC_STOPSERVICE, delayMs, false, sleepMode);
				return;
			}
			// CancelAlarms leaves a scheduled SYNC_STOPSERVICE in place; StartService is what
			// cancels it.
			CancelAlarms();
			SYNCSTATUS = beSyncInfo.enumSyncStatus.STOPPED;
			if (!sleepMode)
				stopSelf();
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "StopService");
		}
	}

	public void ClearProgress() {
		syncProgressCallback = null;
	}

	// ********************************************************************
	public void SyncNowInThread() {
		// A request made while a sync runs is folded into a single follow-up run, not queued.
		if (syncRunning) {
			syncPending = true;
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				SyncNow(false);
			}
		}).start();
	}

	public void SyncUDPInThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// SOCKET_SENDING skips this tick while an earlier UDP send is still busy; only
					// the first Tracker sync object is passed, or null when there is none.
					if (!brSync.SOCKET_SENDING && Connected()) {
						brSync sync = new brSync();
						ArrayList<beSyncObject> objects = sync.GetSyncObjects("Tracker");
						sync.SendTrackingByUDP(DeviceID, UserID, objects.size() > 0 ? objects.get(0) : null);
					}
				} catch (Exception ex) {
					ExceptionManager.Publish(ex, SyncAgent.this.getClass().getSimpleName(), "SyncUDPInThread");
				}
			}
		}).start();
	}

	/**
	 * A new upload pass starts only when the previous batch has finished (BINARIES_PROCESSING) or
	 * has been running for too long.
	 */
	public void SyncBinariesInThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Holding binariesSync keeps overlapping alarm ticks from running passes together;
				// a later thread waits for the current one.
				synchronized (binariesSync) {
					try {
						if (!Connected())
							return;
						// Example: with BINARIES_PROCESSING at 2 and a pass started 200 s ago, the
						// upload is skipped; at 301 s a new pass starts anyway. Downloads run on
						// every tick.
						if (binariesSync.BINARIES_PROCESSING <= 0 || System.currentTimeMillis() - binariesPassStarted > BINARIES_PASS_TIMEOUT) {
							binariesPassStarted = System.currentTimeMillis();
							binariesSync.UploadBinaries(DeviceID, Registry.GetInstance().GetAttributeAsInt("DriverID"));
						}
						binariesSync.DownloadBinaries();
					} catch (Exception ex) {
						ExceptionManager.Publish(ex, SyncAgent.this.getClass().getSimpleName(), "SyncBinariesInThread");
					}
				}
			}
		}).start();
	}

	/**
	 * Downloads one entity ("" = all) with the given read timeout, without uploading.
	 */
	public void ProcessRawDataRequestInThread(final String entityName, final int timeoutMs) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (syncLock) {
					// Sets syncRunning so that a SyncNowInThread call during this run only marks
					// syncPending.
					syncRunning = true;
					try {
						if (Connected())
							Download(entityName, false, timeoutMs);
					} catch (Exception ex) {
						ExceptionManager.Publish(ex, SyncAgent.this.getClass().getSimpleName(), "ProcessRawDataRequestInThread");
					} finally {
						syncRunning = false;
						FinishSync();
					}
				}
			}
		}).start();
	}

	/**
	 * firstSync downloads every table whole; otherwise only the rows changed since the last sync
	 * of each entity come.
	 */
	public beSyncResult SyncNow(boolean firstSync) {
		beSyncResult result = new beSyncResult();
		synchronized (syncLock) {
			syncRunning = true;
			// Cleared on entry, so a request made while this thread waited for the lock is served
			// by this run.
			syncPending = false;
			try {
				if (!Connected()) {
					result.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
				} else {
					brSync sync = new brSync();
					int companyID = CompanyID();
					ArrayList<beSyncObject> uploads = sync.GetSyncObjectsUpload();
					// Uploads go on past FAILED results; only a connection error stops them, and
					// then the download is skipped as well.
					for (int i = 0; i < uploads.size(); i++) {
						Progress(i + 1, uploads.size());
						beSyncResult upload = sync.SendNewDataToServer(companyID, DeviceID, UserID, uploads.get(i));
						if (upload.Result == beSyncResult.enumSyncResult.CONNECTIONERROR) {
							result = upload;
							break;
						}
					}
					if (result.Result != beSyncResult.enumSyncResult.CONNECTIONERROR)
						result = Download("", firstSync, new MobileSync().ReadTimeout);
				}
			} catch (Exception ex) {
				ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "SyncNow");
				result.Result = beSyncResult.enumSyncResult.FAILED;
			} finally {
				syncRunning = false;
				FinishSync();
			}
		}
		// Checked after the lock is released, when syncRunning is already false, so
		// SyncNowInThread starts a thread instead of only setting the flag again.
		if (syncPending)
			SyncNowInThread();
		return result;
	}

	private beSyncResult Download(String entityName, boolean firstSync, int readTimeout) throws Exception {
		Registry registry = Registry.GetInstance();
		brSync sync = new brSync();
		MobileSync mobileSync = new MobileSync();
		mobileSync.ReadTimeout = readTimeout;
		int companyID = CompanyID();
		Hashtable<String, Integer> downloaded = new Hashtable<String, Integer>();

		// The list of sync objects comes first: a new device has none.
		beSyncObject config = new beSyncObject();
		config.EntityName = "SyncObjects";
		config.TableName = "SyncObjects";
		// A failure here ends the run before any other entity is requested.
		beSyncResult result = DownloadEntity(mobileSync, config, firstSync, companyID, downloaded);
		if (result.Result != beSyncResult.enumSyncResult.OK)
			return result;

		// An empty entityName means every download object; otherwise only the objects of that
		// entity.
		ArrayList<beSyncObject> objects = entityName.equals("") ? sync.GetSyncObjectsDownload() : sync.GetSyncObjects(entityName);
		for (int i = 0; i < objects.size(); i++) {
			Progress(i + 1, objects.size());
			beSyncResult entity = DownloadEntity(mobileSync, objects.get(i), firstSync, companyID, downloaded);
			// result keeps the last failing entity's result, or the SyncObjects result when all
			// succeed; only a connection error stops the loop.
			if (entity.Result != beSyncResult.enumSyncResult.OK)
				result = entity;
			if (entity.Result == beSyncResult.enumSyncResult.CONNECTIONERROR)
				break;
		}

		// After-download classes run only for entities that received rows in this run, and a
		// module that is not an ICoreSync is skipped.
		for (beSyncObject o : sync.GetSyncObjectsWithAfterDownload()) {
			Integer rows = downloaded.get(o.EntityName);
			if (rows != null && rows > 0) {
				ICoreModule module = registry.GetModule(o.AfterDownloadClass);
				if (module instanceof ICoreSync)
					((ICoreSync) module).AfterDownload(rows, o.ID, true);
			}
		}

		sync.Maintenance();
		return result;
	}

	/** The first sync of a login runs before Registry.LoggedIn stores the company: the user's own then. */
	private int CompanyID() {
		// Example: CompanyID attribute -1 and UserID 12 give the CompanyID of user 12 from
		// brUsers; if that user is not found, -1 stays.
		int companyID = Registry.GetInstance().GetAttributeAsInt("CompanyID");
		beUser user = companyID == -1 && UserID != -1 ? new brUsers().GetUserByID(UserID) : null;
		return user != null ? user.CompanyID : companyID;
	}

	private beSyncResult DownloadEntity(MobileSync mobileSync, beSyncObject o, boolean firstSync, int companyID, Hashtable<String, Integer> downloaded) throws Exception {
		Registry registry = Registry.GetInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(registry);
		// Each entity has its own key in the default shared preferences, e.g. LastSync_Orders.
		String key = "LastSync_" + o.EntityName;

		beSyncResult result = mobileSync.DownloadData(companyID, DeviceID, UserID, o.EntityName, firstSync ? "" : prefs.getString(key, ""));
		if (result.Result == beSyncResult.enumSyncResult.OK) {
			JSONObject data = new JSONObject(result.Data);
			JSONArray rows = data.getJSONArray("Rows");
			// Commands rows are executed, not stored; other tables are written only when rows
			// arrived.
			if (o.TableName.equalsIgnoreCase("Commands"))
				ProcessCommands(rows);
			else if (rows.length() > 0)
				new daSync().SaveDownloadedRows(o.TableName, rows);
			downloaded.put(o.EntityName, rows.length());
			// The office's ServerTime, not the device clock, becomes the next LastSync value for
			// this entity.
			prefs.edit().putString(key, data.getString("ServerTime")).apply();

			registry.SetAttribute("ServerUnixTime", data.getLong("ServerUnixTime"));
			// Pairs ServerUnixTime with the monotonic clock reading taken when it was received.
			registry.SetAttribute("LastSyncDateServerUnixTime", SystemClock.elapsedRealtimeNanos());
			registry.SetAttribute("TimeZone", data.optString("TimeZone", ""));
		}
		return result;
	}

	private void ProcessCommands(JSONArray rows) {
		for (int i = 0; i < rows.length(); i++) {
			// Each row has its own try, so one bad command does not stop the rest; CommandTypeID
			// is required, and the other fields default to empty.
			try {
				JSONObject row = rows.getJSONObject(i);
				beCommand command = new beCommand();
				command.CommandGUID = row.optString("CommandGUID", "");
				command.CommandTypeID = row.getInt("CommandTypeID");
				command.Command = row.optString("Command", "");
				command.Source = COMMAND_SOURCE_SYNC;
				new CommandProcessor().ProcessCommand(command);
			} catch (Exception ex) {
				ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ProcessCommands");
			}
		}
	}

	/**
	 * The progress dialog is closed before the broadcast, so a listener may show it again.
	 */
	private void FinishSync() {
		try {
			ProgressDialogSync callback = syncProgressCallback;
			syncProgressCallback = null;
			if (callback != null)
				callback.dismiss();
			sendBroadcast(new Intent("tso.sync.finish"));
			// Reschedules the one-shot binaries alarm after every locked run, whether or not it
			// was connected.
			StartTimer_SyncBinaries();
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "FinishSync");
		}
	}

	private void Progress(int step, int total) {
		// Copied to a local so that a concurrent ClearProgress cannot null it between the check
		// and the call.
		ProgressDialogSync callback = syncProgressCallback;
		if (callback != null)
			callback.SetProgress(step, total);
	}

	// ********************************************************************
	private void SetAlarm(String type, enumRequestCode requestCode, long delayMs, boolean repeating, boolean sleepMode) {
		try {
			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			PendingIntent pendingIntent = AlarmIntent(type, requestCode, sleepMode);
			// RTC_WAKEUP uses wall-clock time and wakes the device; for a repeating alarm the
			// delay is also the interval.
			long triggerAt = System.currentTimeMillis() + delayMs;
			if (repeating)
				alarm.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, delayMs, pendingIntent);
			else
				alarm.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "SetAlarm");
		}
	}

	/**
	 * PendingIntents are matched by request code and intent but not extras, so a cancel built with
	 * sleepMode false still finds a stop alarm set with true, and FLAG_UPDATE_CURRENT replaces the
	 * extras when it is set again.
	 */
	private PendingIntent AlarmIntent(String type, enumRequestCode requestCode, boolean sleepMode) {
		Intent intent = new Intent(this, MainReceiver.class);
		intent.putExtra("Type", type);
		if (type.equals("SYNC_STOPSERVICE"))
			intent.putExtra("SleepMode", sleepMode);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// FLAG_IMMUTABLE exists from API level M; later Android versions reject a PendingIntent
		// without a mutability flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			flags |= PendingIntent.FLAG_IMMUTABLE;
		return PendingIntent.getBroadcast(this, requestCode.getValue(), intent, flags);
	}

	/**
	 * Cancels only the three sync timers; a pending SYNC_STOPSERVICE alarm stays.
	 */
	private void CancelAlarms() {
		try {
			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(AlarmIntent("SYNC_TIMER", enumRequestCode.SYNC_TIMER, false));
			alarm.cancel(AlarmIntent("SYNCUDP_TIMER", enumRequestCode.SYNC_UDP, false));
			alarm.cancel(AlarmIntent("SYNCBINARIES_TIMER", enumRequestCode.SYNC_BINARIES, false));
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "CancelAlarms");
		}
	}
}
