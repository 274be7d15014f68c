/*
 * Starts MyFirebaseMessagingService with a built intent for each message and checks what
 * NotificationManager holds afterward. The type and topic extras decide whether a new-order
 * notification is posted, the ringer mode picks its channel, and
 * Constants.notificationIdNewRequest supplies its id. A tapped notification's intent is followed
 * through location selection and login into MainActivity's MOVE_TO_LIST action.
 */
package teldevio.project.menutiumdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import project.iobird.menutium.delivery.R;
import teldevio.project.menutiumdelivery.services.MyFirebaseMessagingService;
import teldevio.project.menutiumdelivery.utils.Constants;

/** Push notifications, and the new-order notification id's wrap. */
public class NotificationJobTest extends AppTestBase {

    /**
     * Creates a fresh service for each message, starts it once with the intent, then runs pending
     * work so any posting finishes.
     */
    private static void deliver(Intent intent) {
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        idle();
    }

    /**
     * Builds a messaging event with the type extra and adds topic only when it is non-null, so the
     * missing-topic case can be sent.
     */
    private static Intent message(String type, String topic) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", type);
        return topic == null ? intent : intent.putExtra("topic", topic);
    }

    @Test
    public void requestMessage_postsInsistentNotification_whoseTapEndsOnTheListTab() {
        MainActivity activity = openMainScreen(AGENT_PHONE, true);
        BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation);
        bottom.setSelectedItemId(R.id.action_profile);
        idle();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // A non-request type and a request for the CLIENT topic post nothing, while the delivery
        // topic and no topic both post.
        deliver(message("promotion", null));
        deliver(message("request", "CLIENT"));
        assertEquals(0, shadowOf(notifications).size());
        deliver(message("request", "delivery"));
        // The first posted request gets id 1.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("MENUTIUM_DELIVERY_DEFAULT_CHANNEL_TEST", notification.getChannelId());
        // With the ringer on normal, the default channel is used and FLAG_INSISTENT is set, so the
        // sound repeats until the user responds.
        assertNotEquals(0, notification.flags & Notification.FLAG_INSISTENT);

        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // With the ringer silent, the next request, id 2, goes to the silent channel.
        deliver(message("request", null));
        assertEquals("MENUTIUM_DELIVERY_SILENT_CHANNEL_TEST", shadowOf(notifications).getNotification(2).getChannelId());

        // The tap intent opens the launcher activity, which passes on to login and then to main
        // with MOVE_TO_LIST; delivering that to the running screen moves it from the profile tab
        // to the list tab.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        LocationSelectionActivity launcher = Robolectric.buildActivity(LocationSelectionActivity.class, tap).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted(launcher)).setup().get();
        idle();
        Intent main = nextStarted(login);
        assertEquals("MOVE_TO_LIST", main.getAction());
        mainScreen.newIntent(main);
        idle();
        assertEquals(R.id.action_list, bottom.getSelectedItemId());
    }

    @Test
    public void newToken_isStoredForTheSignedInAgent() {
        openMainScreen(AGENT_PHONE, true);
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2"));
        assertEquals("token-2", dbValue(TN_DB, "notification_tokens/" + AGENT_UID + "/android"));
        // The new token is also kept in the service's static token field.
        assertEquals("token-2", MyFirebaseMessagingService.token);
    }

    @Test
    public void notificationIds_runUpTo201_thenWrapToZero() {
        // Starting at 200, the counter reads 201 after one request and 0 after the next, so it
        // wraps once it passes 201.
        Constants.notificationIdNewRequest = 200;
        deliver(message("request", null));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(201, Constants.notificationIdNewRequest);
        deliver(message("request", null));
        assertEquals(0, Constants.notificationIdNewRequest);
        assertEquals(2, shadowOf(notifications).size());
        // Two notifications are posted and none under id 1, so their ids come from the counter's
        // values near the wrap.
        assertNull(shadowOf(notifications).getNotification(1));
    }
}
