/*
 * Push handling run as an IntentService: it reads "typ", "msg", "title" and optional "exp" from
 * the extras of the delivered intent and drops expired messages. Type "1" becomes a notification;
 * any other type becomes a beCommand for CommandProcessor. After processing it releases the wake
 * lock taken by GCMReceiver. sendNotification shows a notification much like FBNotificationService
 * does, but a tap opens the current screen's activity instead of sending a broadcast. Exceptions
 * are passed to ExceptionManager.
 */
package general;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import exceptions.ExceptionManager;

import org.json.JSONObject;

import tracking.solutions.framework.R;

import utilities.CommandProcessor;

public class GCMNotification extends IntentService {

    /**
     * Fixed id, separate from FBNotificationService's 13000. A notification from each path can be
     * visible at once, while repeated messages on this path replace each other.
     */
    public static final int iNotificationId = 1504;
    NotificationCompat.Builder builder;

    public GCMNotification() {
        // Names the IntentService worker thread; onHandleIntent runs there, one intent at a time.
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (!extras.isEmpty()) {
                // Intents without a "typ" extra are ignored, but they still release the wake lock
                // below.
                if (extras.containsKey("typ")) {
                    String sType = extras.get("typ").toString(),
                        sMessage = extras.get("msg").toString(),
                        sTitle = extras.get("title").toString();
                    // "exp" is seconds since the epoch. Missing, empty or 0 means no expiry, and a
                    // value not above the current second drops the message without a trace.
                    long lExpiration = 0L;
                    if (extras.containsKey("exp")) {
                        String sExp = extras.getString("exp");
                        if (!sExp.equals(""))
                            lExpiration = Long.parseLong(sExp);
                    }
                    if (lExpiration == 0L || (lExpiration > (System.currentTimeMillis() / 1000))) {
                        if (sType.equals("1")) {            // Message Type
                            sendNotification(sTitle, sMessage);

                        } else {                            // Command Type
                            beCommand oCommand = new beCommand();
                            CommandProcessor oProcessor = new CommandProcessor();
                            // "msg" holds JSON with an integer "cmd" and a string "val", and the
                            // title is reused as the command GUID.
                            JSONObject jCmd = new JSONObject(sMessage);
                            oCommand.CommandTypeID = jCmd.getInt("cmd");
                            oCommand.Command = jCmd.getString("val");
                            oCommand.CommandGUID = sTitle;
                            oCommand.Source = 2;
                            oProcessor.ProcessCommand(oCommand);
                        }

                    }
                }
            }
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GCMReceiver.completeWakefulIntent(intent);
        } catch (Exception oEx) {
            ExceptionManager.Publish(oEx, this.getClass().getSimpleName(), "onHandleIntent");
        }
    }

    private void sendNotification(String sTitle, String sMessage) {

        try {
            NotificationCompat.Builder oBuilder = new NotificationCompat.Builder(getApplicationContext(), "1");
            final Context oContext = ((Context) Registry.GetInstance().GetAttribute("CurrentContext"));
            // Without a "CurrentContext" in Registry, the notification has no tap action and no
            // vibration or sound.
            if (oContext != null) {
                Intent showTaskIntent = new Intent(getApplicationContext(), oContext.getClass());
                PendingIntent contentIntent;
                // The PendingIntent relaunches the activity class of the current context. Request
                // code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent, and the code adds
                // FLAG_MUTABLE from Android M on.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    contentIntent = PendingIntent.getActivity(this, 0, showTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                else
                    contentIntent = PendingIntent.getActivity(this, 0, showTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                oBuilder.setContentIntent(contentIntent);
            }
            oBuilder.setSmallIcon(R.drawable.notification_icon);
            oBuilder.setContentTitle(sTitle);
            oBuilder.setContentText(sMessage);
            // Lights: 3 secs on, 8 off
            oBuilder.setLights(0xff0000ff, 3000, 8000);

            NotificationManager oNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Notification oNotification = oBuilder.build();
            // Set after build(), these override the builder's lights to 3000 ms on and 10000 ms
            // off. defaults 0 leaves only the manual vibration and ringtone below.
            oNotification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL; // Flashing light
            oNotification.defaults = 0;
            oNotification.ledOnMS = 3000;
            oNotification.ledOffMS = 10000;

            if (oContext != null) {
                Vibrator oVibrator = (Vibrator) oContext.getSystemService(Context.VIBRATOR_SERVICE);
                oVibrator.vibrate(4000);

                Uri uNotificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone rFinal = RingtoneManager.getRingtone(oContext, uNotificationSound);
                if (rFinal != null) // getRingtone gives null when it cannot open the sound
                    rFinal.play();
            }

            oNotificationManager.notify(iNotificationId, oNotification);
        } catch (Exception oEx) {
            ExceptionManager.Publish(oEx, this.getClass().getSimpleName(), "sendNotification");
        }
    }

}
