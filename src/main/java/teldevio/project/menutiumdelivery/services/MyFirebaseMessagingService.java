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
    public void onNewToken(String str) {
        // The token is kept in a static field and written under notification_tokens/.../android,
        // replacing the previous value at that path.
        token = str;
        DBC.dbRef().child(String.format("notification_tokens/%s/android", new Object[]{FirebaseAuth.getInstance().getUid()})).setValue((Object) str);
        super.onNewToken(str);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map a = remoteMessage.getData();
        // Passes when "topic" is absent or equals DELIVERY ignoring case, and "type" is exactly
        // "request". For example, topic "delivery" with type "Request" is dropped.
        if ((!a.containsKey("topic") || ((String) a.get("topic")).toUpperCase().equals("DELIVERY")) && a.containsKey("type") && ((String) a.get("type")).equals("request")) {
            showNewOrderNotification();
        }
    }

    private void showNewOrderNotification() {
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService("audio");
        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
        // 2 and 4 are IMPORTANCE_LOW and IMPORTANCE_HIGH. Channels exist only from API 26, so
        // every channel created here gets 4.
        int i = 2;
        if (Build.VERSION.SDK_INT >= 24) {
            i = 4;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "MENUTIUM_DELIVERY_DEFAULT_CHANNEL_TEST").setAutoCancel(true).setSmallIcon((int) R.drawable.ic_notification).setColor(getResources().getColor(android.R.color.holo_red_light)).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)).setContentTitle((CharSequence) getString(R.string.new_order_request_title)).setVisibility(1).setPriority(i).setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.new_order_request_body)));
        // Falls back from the ringtone (1) to the alarm (4) to the notification (2) sound when no
        // default is set.
        Uri defaultUri = RingtoneManager.getDefaultUri(1);
        if (defaultUri == null) {
            defaultUri = RingtoneManager.getDefaultUri(4);
            if (defaultUri == null) {
                defaultUri = RingtoneManager.getDefaultUri(2);
            }
        }
        // No delay, vibrate 500 ms, pause 1000 ms, vibrate 500 ms.
        long[] jArr = {0, 500, 1000, 500, 0};
        // Ringer modes 1 and 0 are vibrate and silent, so no sound is attached in those cases.
        if (audioManager.getRingerMode() == 1 || audioManager.getRingerMode() == 0) {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel notificationChannel = new NotificationChannel("MENUTIUM_DELIVERY_SILENT_CHANNEL_TEST", getString(R.string.new_order_request_title), i);
                notificationChannel.setLockscreenVisibility(1);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(jArr);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                builder.setChannelId("MENUTIUM_DELIVERY_SILENT_CHANNEL_TEST");
            } else {
                builder.setVibrate(jArr);
            }
        } else if (Build.VERSION.SDK_INT >= 26) {
            // Sound and vibration are fixed when a channel ID is first created; later calls with
            // the same ID do not change them.
            NotificationChannel notificationChannel2 = new NotificationChannel("MENUTIUM_DELIVERY_DEFAULT_CHANNEL_TEST", getString(R.string.new_order_request_title), i);
            notificationChannel2.setLockscreenVisibility(1);
            notificationChannel2.enableVibration(true);
            notificationChannel2.setVibrationPattern(jArr);
            // Usage 6 is USAGE_NOTIFICATION_RINGTONE and content type 4 is
            // CONTENT_TYPE_SONIFICATION.
            notificationChannel2.setSound(defaultUri, new AudioAttributes.Builder().setUsage(6).setContentType(4).build());
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel2);
            }
        } else {
            builder.setSound(defaultUri);
            builder.setVibrate(jArr);
        }
        Intent intent = new Intent(this, LocationSelectionActivity.class);
        // NEW_TASK | CLEAR_TOP. NEW_TASK is required to start an activity from a service.
        intent.addFlags(335544320);
        intent.setAction("MOVE_TO_LIST");
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 134217728));
        Notification notification = builder.build();
        // 4 is FLAG_INSISTENT: the sound repeats until the notification is cancelled or opened.
        notification.flags |= 4;
        try {
            // IDs run up to 201 and then wrap to 0, so at most 202 requests stay visible, and
            // later ones replace older ones. Example: at 200 the next ID is 201, and after that 0.
            if (Constants.notificationIdNewRequest > 200) {
                Constants.notificationIdNewRequest = 0;
            } else {
                Constants.notificationIdNewRequest++;
            }
            ((NotificationManager) getSystemService("notification")).notify(Constants.notificationIdNewRequest, notification);
            // acquire(10000) releases the lock by itself after 10 s, so no release call follows.
            try {
                // Screen wake lock (SCREEN_BRIGHT_WAKE_LOCK | ACQUIRE_CAUSES_WAKEUP |
                // ON_AFTER_RELEASE) that turns the screen on
                ((PowerManager) getSystemService("power")).newWakeLock(805306378, getApplicationContext().getString(R.string.new_order_request_body)).acquire(10000);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (Exception e2) {
            FirebaseCrashlytics.getInstance().recordException(e2);
        }
    }
}
