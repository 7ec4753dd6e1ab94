/*
 * Execute runs each time it is called and decides from two SharedPreferences entries whether an
 * update is pending. When it is, a background thread fetches the APK if needed and opens the
 * platform installer on it. UPDATER_STATUS moves from DOWNLOAD to INSTALL after a good download
 * and back to NONE once the installed version code reaches the target. The status read on the
 * calling thread is captured by the thread. With INSTALL and the file still on disk, the thread
 * skips the download and relaunches the installer.
 */
package synchronization;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import binaries.beBinary;

import exceptions.ExceptionManager;

import general.Registry;

import java.io.File;

import org.json.JSONObject;

import tracking.solutions.framework.R;

/**
 * Self-update. The UPDATER command leaves UPDATER_STATUS = DOWNLOAD and UPDATER_JSON =
 * {"FileName":"<apk>","VersionCode":n}; Execute fetches that APK from the office (the
 * resource_remote_path with [ENTITY] = APK) into the app's folder and hands it to the package
 * installer. Once the installed version reaches VersionCode the status goes back to NONE.
 */
public class Updater {

	/**
	 * The int values, not the names, are what Execute stores in and compares against the
	 * UPDATER_STATUS preference.
	 */
	public enum enumUpdaterStatus {
		NONE(0), DOWNLOAD(1), INSTALL(2);

		private int value;

		enumUpdaterStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public void Execute() {
		try {
			final Registry registry = Registry.GetInstance();
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(registry);
			// A missing UPDATER_STATUS reads as NONE, so no pending update means an immediate
			// return.
			final int status = prefs.getInt("UPDATER_STATUS", enumUpdaterStatus.NONE.getValue());
			if (status == enumUpdaterStatus.NONE.getValue())
				return;

			// Without UPDATER_JSON the default "{}" has no FileName, so getString throws and the
			// error is published by the outer catch.
			JSONObject json = new JSONObject(prefs.getString("UPDATER_JSON", "{}"));
			final String fileName = json.getString("FileName");
			int installed = registry.getPackageManager().getPackageInfo(registry.getPackageName(), 0).versionCode;
			// Example: installed 41, target 42 goes on to download; installed 42 or more clears
			// the request.
			if (installed >= json.getInt("VersionCode")) {
				prefs.edit().putInt("UPDATER_STATUS", enumUpdaterStatus.NONE.getValue()).apply();
				return;
			}

			// The download and the installer launch run off the calling thread; status and
			// fileName are final locals so the thread can read them.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// TEMP_FOLDER's path: Login runs the Updater before InitializeApp sets TEMP_FOLDER
						File folder = new File(Environment.getExternalStorageDirectory(), registry.getString(R.string.application_dir));
						folder.mkdirs();
						File apk = new File(folder, fileName);
						// Downloads only for a fresh request or when the file from an earlier
						// INSTALL pass is gone.
						if (status == enumUpdaterStatus.DOWNLOAD.getValue() || !apk.exists()) {
							beBinary b = new beBinary();
							b.FileName = fileName;
							b.LocalPath = apk.getPath();
							String remotePath = registry.getString(R.string.resource_remote_path).replace("[ENTITY]", "APK").replace("[ENTITYID]", fileName);
							// On failure the status stays DOWNLOAD, so the next Execute retries
							// the download.
							if (new MobileSync().downloadFile(remotePath, b).Result != beSyncResult.enumSyncResult.OK)
								return;
							// From now on Execute reuses the file on disk instead of downloading
							// again.
							prefs.edit().putInt("UPDATER_STATUS", enumUpdaterStatus.INSTALL.getValue()).apply();
						}

						// The installer gets a content URI, not a file path; the authority must
						// match a FileProvider the app declares.
						Uri uri = FileProvider.getUriForFile(registry, registry.getPackageName() + ".provider", apk);
						Intent install = new Intent(Intent.ACTION_VIEW);
						install.setDataAndType(uri, "application/vnd.android.package-archive");
						// READ_URI_PERMISSION lets the installer open the content URI; NEW_TASK
						// lets the activity start from a Context that is not an Activity.
						install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
						registry.startActivity(install);
					} catch (Exception ex) {
						ExceptionManager.Publish(ex, "Updater", "Execute.Thread");
					}
				}
			}).start();
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "Execute");
		}
	}
}
