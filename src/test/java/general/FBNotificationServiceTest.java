/*
 * Feeds push messages straight into a freshly created messaging service and checks what it does
 * with them. Type "1" messages post a notification under one fixed id on channel "1", and a later
 * message replaces the earlier one. Type "2" messages carry a command whose effects are checked,
 * either a notification posted by GCMNotification or a change to the server port. A message whose
 * "exp" time in epoch seconds has passed is dropped. Each test starts the simulated device and
 * resets process state afterwards, so static settings such as the port do not carry over between
 * tests.
 */
package general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import gps.LocationService;
import testsupport.Harness;
import users.Login;
import utilities.CommandProcessorTest;

/** Push messages as Firebase hands them to the app's messaging service. */
@RunWith(RobolectricTestRunner.class)
public class FBNotificationServiceTest {
    @Before
    public void setUp() throws Exception {
        Harness.startDevice();
    }

    @After
    public void tearDown() {
        Harness.stopDevice();
        // Resets process-wide state left by the test, such as LocationService.Settings changed by
        // a command.
        CommandProcessorTest.freshProcess();
    }

    /**
     * Builds the data payload as keys typ, title, msg, extraData and optionally exp. A null exp
     * leaves the key out entirely rather than sending an empty value.
     */
    private static void receive(String typ, String title, String msg, String exp) {
        Bundle b = new Bundle();
        b.putString("typ", typ);
        b.putString("title", title);
        b.putString("msg", msg);
        b.putString("extraData", "{\"historyID\":\"42\"}");
        if (exp != null) b.putString("exp", exp);
        // Creates a new service instance for each message and calls onMessageReceived directly,
        // bypassing Firebase delivery.
        Robolectric.buildService(FBNotificationService.class).create().get().onMessageReceived(new RemoteMessage(b));
    }

    /**
     * Returns null when nothing has been posted under that id, which the expiry test relies on.
     */
    private static Notification posted(int id) {
        ShadowNotificationManager nm = Shadows.shadowOf((NotificationManager) Harness.app().getSystemService(Context.NOTIFICATION_SERVICE));
        return nm.getNotification(id);
    }

    @Test
    public void notificationPushesPostOnChannelOne() throws Exception {
        Robolectric.buildActivity(Login.class).setup(); // the app is open: the notification gets a tap action
        receive("1", "Dispatch", "Go to depot", null);
        Notification n = posted(FBNotificationService.iNotificationId);
        assertNotNull(n);
        assertEquals("1", n.getChannelId());
        assertNotNull("channel 1 is created at app start", ((NotificationManager) Harness.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("1"));
        assertEquals("Dispatch", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Go to depot", n.extras.getString(Notification.EXTRA_TEXT));
        // a second message replaces the first; a tap gives the second's text
        receive("1", "Dispatch", "Go to yard", null);
        n = posted(FBNotificationService.iNotificationId);
        // The same id is reused, so the second message overwrites the first, and the tap intent
        // now carries "Go to yard" as notification_msg.
        assertEquals("Go to yard", Shadows.shadowOf(n.contentIntent).getSavedIntent().getStringExtra("notification_msg"));

        // the PUSH_NOTIFICATION command hands its message to GCMNotification
        receive("2", "cmd-guid-1", new JSONObject().put("cmd", 1)
                .put("val", "{\"typ\":\"1\",\"title\":\"Office\",\"msg\":\"Call dispatch\"}").toString(), "");
        // Polls for up to 20 seconds because GCMNotification may post after receive returns.
        Harness.waitFor(() -> posted(GCMNotification.iNotificationId) != null, 20000);
        Notification g = posted(GCMNotification.iNotificationId);
        assertNotNull(g);
        assertEquals("1", g.getChannelId());
        assertEquals("Call dispatch", g.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void expiredMessagesAreDropped() throws Exception {
        // exp is compared in seconds, so the wall clock is divided by 1000 here.
        long now = System.currentTimeMillis() / 1000;
        // Command 6 with value 10701, but exp lies 60 s in the past, so the port must stay at the
        // harness default.
        receive("2", "exp-old", "{\"cmd\":6,\"val\":\"10701\"}", String.valueOf(now - 60));
        assertEquals(Harness.UDP_PORT, LocationService.Settings.ServerPort);
        receive("1", "Old news", "Expired", String.valueOf(now - 60));
        assertEquals(null, posted(FBNotificationService.iNotificationId));

        // The same command with exp 600 s ahead is applied, and the port becomes 10702.
        receive("2", "exp-new", "{\"cmd\":6,\"val\":\"10702\"}", String.valueOf(now + 600));
        assertEquals(10702, LocationService.Settings.ServerPort);
    }
}
