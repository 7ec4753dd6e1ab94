package general;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/** Legacy GCM receiver: hands the push message (extras typ, msg, title, exp) to GCMNotification, holding a wake lock until it is done. */
public class GCMReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), GCMNotification.class.getName());
        // startWakefulService holds a wake lock until GCMNotification calls completeWakefulIntent.
        startWakefulService(context, intent.setComponent(comp));
        // Marks the broadcast as handled for an ordered sender.
        setResultCode(Activity.RESULT_OK);
    }
}
