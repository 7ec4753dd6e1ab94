/*
 * Receives Firebase Cloud Messaging pushes and turns each data payload into either a user
 * notification or a command for CommandProcessor. onMessageReceived reads the "typ", "msg",
 * "title", "extraData" and optional "exp" keys and drops payloads whose expiry has passed. It then
 * sends type "1" to sendNotification and any other type to a beCommand. sendNotification posts one
 * notification under a fixed id and plays its own vibration and ringtone through the context
 * stored in Registry under "CurrentContext". Exceptions on either path go to ExceptionManager
 * instead of being rethrown.
 */
package general;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import exceptions.ExceptionManager;

import java.util.Map;

import org.json.JSONObject;

import tracking.solutions.framework.R;

import utilities.CommandProcessor;

public class FBNotificationService extends FirebaseMessagingService {
    /**
     * Fixed id for every notification this service posts, so a new message replaces the previous
     * one instead of stacking.
     */
    public static final int iNotificationId = 13000;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Log.d("FIREBASE", "From: " + remoteMessage.getFrom());
            if (remoteMessage.getData().size() > 0) {
                Log.d("FIREBASE", "Message data payload: " + remoteMessage.getData());
            }
            if (remoteMessage.getNotification() != null) {
                Log.d("FIREBASE", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }
            if (!remoteMessage.getData().isEmpty()) {
                Map<String, String> data = remoteMessage.getData();
                String sType = data.get("typ"),
                    sMessage = data.get("msg"),
                    sTitle = data.get("title");
                // extraData carries the historyID
                String extraData = data.get("extraData");
                // extraData must be a JSON object string; if parsing fails, the catch below takes
                // over and nothing is shown or executed.
                JSONObject jsonExtraData = new JSONObject(extraData);
                String historyID = "1";
                // Every pass reads the same "historyID" key. A non-empty object gives that key's
                // value, an empty object keeps the default "1", and a non-empty object without the
                // key throws.
                for (int i =0; i<jsonExtraData.length(); i++){
                    historyID = jsonExtraData.getString("historyID");
                    Log.d("FIREBASE", "historyID " + historyID );
                }
                // "exp" is in seconds since the epoch. A missing key, an empty string or 0 all
                // leave 0, which means no expiry. Example: at current second 1000, exp "1000" is
                // dropped silently and "1001" is handled.
                long lExpiration = 0L;
                if (data.containsKey("exp")) {
                    String sExp = data.get("exp");
                    if (!sExp.equals(""))
                        lExpiration = Long.parseLong(sExp);
                }
                if (lExpiration == 0L || (lExpiration > (System.currentTimeMillis() / 1000))) {
                    if (sType.equals("1")) {            // Message Type
                        sendNotification(sTitle, sMessage, historyID);
                    } else {                            // Command Type
                        // For commands, "msg" is itself JSON with an integer "cmd" and a string
                        // "val", and the title travels as the command GUID.
                        beCommand oCommand = new beCommand();
                        CommandProcessor oProcessor = new CommandProcessor();
                        JSONObject jCmd = new JSONObject(sMessage);
                        oCommand.CommandTypeID = jCmd.getInt("cmd");
                        oCommand.Command = jCmd.getString("val");
                        oCommand.CommandGUID = sTitle;
                        oCommand.Source = 2;
                        oProcessor.ProcessCommand(oCommand);
                    }
                }
            }
        } catch (Exception oEx) {
            ExceptionManager.Publish(oEx, this.getClass().getSimpleName(), "onMessageReceived");
        }
    }

    /**
     * Reads the app-wide notification switch through NotificationManagerCompat, which also answers
     * on versions that have no channels.
     */
    public static boolean isNotificationPermissionEnabled(final Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * On Android O and later this only checks that a channel exists whose id is the string form of
     * NotificationManager.IMPORTANCE_DEFAULT. Older versions use the app-wide switch, and a
     * missing notification service gives false.
     */
    public static boolean isNotificationPermissionGranted(final Context context) {
        final NotificationManager notificationManager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel messageChannel =
                notificationManager.getNotificationChannel(String.valueOf(NotificationManager.IMPORTANCE_DEFAULT));
            return messageChannel != null;
        } else {
            return notificationManager.areNotificationsEnabled();
        }
    }

    /**
     * Opens this package's notification settings page. FLAG_ACTIVITY_NEW_TASK lets a non-activity
     * context, such as this service, start it.
     */
    public static void requestNotificationPermission(final Context context) {
        final Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void sendNotification(String sTitle, String sMessage, String historyID) {

        try {
            // Extras of the tap broadcast: the history id goes under "f1" and the texts under
            // "notification_title" and "notification_msg".
            Intent oBroadcastIntent = new Intent("com.tso.FCM_ACTION");
            oBroadcastIntent.putExtra("Type", "Broadcast received from Main");
            oBroadcastIntent.putExtra("f1", historyID);
            oBroadcastIntent.putExtra("notification_title", sTitle);
            oBroadcastIntent.putExtra("notification_msg", sMessage);
            NotificationCompat.Builder oBuilder = new NotificationCompat.Builder(getApplicationContext(), "1");
            PendingIntent oPendingIntent;
            boolean isNotificationEnabled = isNotificationPermissionEnabled(getApplicationContext());
            // When notifications are off, the settings page opens, but the notification is still
            // built and posted below.
            if (!isNotificationEnabled) {
                requestNotificationPermission(getApplicationContext());
            }else {
                Log.d("FIREBASE", "isNotificationEnabled: " + isNotificationEnabled );
            }

            isNotificationPermissionGranted(getApplicationContext());
            final Context oContext = ((Context) Registry.GetInstance().GetAttribute("CurrentContext"));
            // The tap action is attached only while "CurrentContext" is set; otherwise tapping
            // only dismisses the notification through the auto-cancel flag.
            if (oContext != null) {
                Intent showTaskIntent = new Intent(getApplicationContext(), oContext.getClass());
                // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras the
                // latest message overwrites. Versions before M cancel it and create it again
                // instead.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    oPendingIntent = PendingIntent.getBroadcast(this, 0, oBroadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                else
                    oPendingIntent = PendingIntent.getBroadcast(this, 0, oBroadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                oBuilder.setContentIntent(oPendingIntent);
            }
            oBuilder.setSmallIcon(R.drawable.notification_icon);
            oBuilder.setContentTitle(sTitle);
            oBuilder.setContentText(sMessage);
            oBuilder.setLights(0xff0000ff, 3000, 8000);

            Notification oNotification = oBuilder.build();
            // These fields are set after build(), so they override the builder: the LED ends at
            // 3000 ms on and 10000 ms off. defaults 0 clears default sound, vibration and lights,
            // so only the manual ones below apply.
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
            NotificationManager oNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            oNotificationManager.notify(iNotificationId, oNotification);
        } catch (Exception oEx) {
            oEx.printStackTrace();
            ExceptionManager.Publish(oEx, this.getClass().getSimpleName(), "sendNotification");
        }
    }

}
