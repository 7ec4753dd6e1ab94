package synchronization;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import exceptions.ExceptionManager;

/**
 * The progress dialog of a sync, and the sync's progress callback (SyncAgent.syncProgressCallback).
 * Callers use it from the UI thread and from background threads; the dialog itself is created
 * and changed on the main looper only, always to the latest state asked for.
 */
public class ProgressDialogSync {
	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog dialog = null;
	/**
	 * Volatile because background threads write these fields and the posted runnables read them on
	 * the main thread.
	 */
	private volatile String message;
	private volatile boolean showing = false;

	public ProgressDialogSync(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	public static ProgressDialogSync show(Context context, String message) {
		ProgressDialogSync progressDialogSync = new ProgressDialogSync(context, message);
		progressDialogSync.show();
		return progressDialogSync;
	}

	public void show() {
		showing = true;
		RunOnMain(new Runnable() {
			@Override
			public void run() {
				// A dismiss() that arrives after show() but before this runs clears showing, so
				// the dialog never appears.
				if (!showing)
					return;
				if (dialog == null) {
					dialog = new ProgressDialog(context);
					dialog.setIndeterminate(true);
					dialog.setCancelable(false);
				}
				// The message is read when the runnable runs, so the latest SetMessage wins.
				dialog.setMessage(message);
				if (!dialog.isShowing())
					dialog.show();
			}
		});
	}

	public boolean isShowing() {
		return showing;
	}

	public void dismiss() {
		showing = false;
		RunOnMain(new Runnable() {
			@Override
			public void run() {
				// showing is checked again so that a show() called after this dismiss() keeps the
				// dialog up.
				if (!showing && dialog != null && dialog.isShowing())
					dialog.dismiss();
			}
		});
	}

	public void SetMessage(String text) {
		message = text;
		SetText(text);
	}

	/**
	 * Shows the step of the sync after the message, e.g. "Downloading (2/9)".
	 */
	public void SetProgress(int step, int total) {
		// Built from the stored message, not the current text, so the "(2/9)" suffixes do not pile
		// up.
		SetText(message + " (" + step + "/" + total + ")");
	}

	private void SetText(final String text) {
		RunOnMain(new Runnable() {
			@Override
			public void run() {
				// Before the first show there is no dialog. SetMessage keeps its text for show(),
				// but progress text is lost.
				if (dialog != null)
					dialog.setMessage(text);
			}
		});
	}

	private void RunOnMain(final Runnable action) {
		Runnable safe = new Runnable() {
			@Override
			public void run() {
				try {
					action.run();
				} catch (Exception ex) {
					// Dialog errors are published instead of crashing the main thread.
					ExceptionManager.Publish(ex, ProgressDialogSync.this.getClass().getSimpleName(), "RunOnMain");
				}
			}
		};
		// On the main thread the action runs at once, keeping its order with the caller's own UI
		// calls.
		if (Looper.myLooper() == Looper.getMainLooper())
			safe.run();
		else
			mainHandler.post(safe);
	}
}
