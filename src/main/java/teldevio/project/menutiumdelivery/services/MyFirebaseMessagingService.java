/*
 * Keeps the device's push token registered in the realtime database and turns each new delivery
 * request into a loud, repeating notification that opens the order list. onNewToken stores the
 * token in a static field and under the signed-in user's node. onMessageReceived filters the
 * message data, and for a request, showNewOrderNotification picks a silent or sounding channel
 * from the ringer mode. It then posts the notification under a rolling id and wakes the screen for
 * ten seconds.
 */
package teldevio.project.menutiumdelivery.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import teldevio.project.menutiumdelivery.LocationSelectionActivity;
import teldevio.project.menutiumdelivery.utils.Constants;
import teldevio.project.menutiumdelivery.utils.DBC;

import java.util.Map;

import project.iobird.menutium.delivery.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static String token;

    @Override
    public void onNewToken(String newToken) {
        token = newToken;
        // The token is written under notification_tokens/<uid>/android, one value per user for
        // this platform.
        DBC.dbRef().child(String.format("notification_tokens/%s/android", FirebaseAuth.getInstance().getUid())).setValue(newToken);
        super.onNewToken(newToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // A message passes when it has no topic or its topic is DELIVERY in any letter case, and
        // its type is exactly request. For example, topic delivery with type request passes, and
        // topic delivery with type Request does not.
        if ((!data.containsKey("topic") || data.get("topic").toUpperCase().equals("DELIVERY")) && data.containsKey("type") && data.get("type").equals("request")) {
            showNewOrderNotification();
        }
    }

    private void showNewOrderNotification() {
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26, so every channel created here gets IMPORTANCE_HIGH.
        int importance = NotificationManager.IMPORTANCE_LOW;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            importance = NotificationManager.IMPORTANCE_HIGH;
        }
        // The builder starts on the default sounding channel, and silent or vibrate mode switches
        // it to the silent channel below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "MENUTIUM_DELIVERY_DEFAULT_CHANNEL_TEST").setAutoCancel(true).setSmallIcon(R.drawable.ic_notification).setColor(getResources().getColor(android.R.color.holo_red_light)).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)).setContentTitle(getString(R.string.new_order_request_title)).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setPriority(importance).setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.new_order_request_body)));
        // Falls back from the ringtone to the alarm to the notification sound when no default is
        // set.
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (defaultUri == null) {
            defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (defaultUri == null) {
                defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        // The pattern starts at once, vibrates 500 ms, pauses 1000 ms, then vibrates 500 ms.
        long[] vibrationPattern = {0, 500, 1000, 500, 0};
        // In vibrate and silent ringer modes no sound is attached.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE || audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A channel's sound and vibration are fixed once it is created, so silent alerts
                // use a separate channel id instead of changing the default one.
                NotificationChannel notificationChannel = new NotificationChannel("MENUTIUM_DELIVERY_SILENT_CHANNEL_TEST", getString(R.string.new_order_request_title), importance);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(vibrationPattern);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                builder.setChannelId("MENUTIUM_DELIVERY_SILENT_CHANNEL_TEST");
            } else {
                // Before Android 8 the vibration is set on the notification itself.
                builder.setVibrate(vibrationPattern);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel2 = new NotificationChannel("MENUTIUM_DELIVERY_DEFAULT_CHANNEL_TEST", getString(R.string.new_order_request_title), importance);
            notificationChannel2.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel2.enableVibration(true);
            notificationChannel2.setVibrationPattern(vibrationPattern);
            // On Android 8 and newer the sound has to be set on the channel, since the
            // notification's own sound is ignored there.
            notificationChannel2.setSound(defaultUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel2);
            }
        } else {
            builder.setSound(defaultUri);
            builder.setVibrate(vibrationPattern);
        }
        Intent intent = new Intent(this, LocationSelectionActivity.class);
        // NEW_TASK is required to start an activity from a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("MOVE_TO_LIST");
        // With request code 0 and FLAG_UPDATE_CURRENT, every new-order notification shares one
        // pending intent, which is updated in place.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notification = builder.build();
        // The sound repeats until the notification is cancelled or opened.
        notification.flags |= Notification.FLAG_INSISTENT;
        try {
            // The id cycles through 0 to 201: at 200 it becomes 201, and the next call resets it
            // to 0. A later notification with an id still on screen replaces that older one.
            if (Constants.notificationIdNewRequest > 200) {
                Constants.notificationIdNewRequest = 0;
            } else {
                Constants.notificationIdNewRequest++;
            }
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(Constants.notificationIdNewRequest, notification);
            // This inner try keeps a wake lock failure from affecting the notification already
            // posted, and the ten-second timeout releases the lock without an explicit release
            // call.
            try {
                // A screen wake lock that turns the screen on
                ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, getApplicationContext().getString(R.string.new_order_request_body)).acquire(10000);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (Exception e2) {
            // Any failure while posting is recorded to Crashlytics instead of being thrown out of
            // the messaging callback.
            FirebaseCrashlytics.getInstance().recordException(e2);
        }
    }
}
