/*
 * Tracks the device location with the fused location provider and publishes each fix to the
 * realtime database, a local broadcast and a shared coordinate. Clients bind through LocalBinder
 * and call requestLocationUpdates, which also starts the service so it outlives the binding. When
 * the last client unbinds outside a configuration change while updates are requested, the service
 * promotes itself to foreground with an ongoing notification, and a later bind or rebind demotes
 * it again. The notification's stop action comes back through onStartCommand, which removes
 * updates and stops the service. userId, taken from the KEY_UID extra of a start or bind intent,
 * names the database node each fix is written to.
 */
package teldevio.project.menutiumdelivery.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.ServerValue;

import teldevio.project.menutiumdelivery.MainActivity;
import teldevio.project.menutiumdelivery.utils.Constants;
import teldevio.project.menutiumdelivery.utils.DBC;
import teldevio.project.menutiumdelivery.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import project.iobird.menutium.delivery.R;

public class LocationUpdatesService extends Service {
    private static final long FASTEST_INTERVAL;
    private static final String TAG;
    private static final long UPDATE_INTERVAL;
    private final IBinder binder = new LocalBinder();
    /**
     * True between a configuration change and the next bind or rebind, so an unbind caused by that
     * change does not promote the service to foreground.
     */
    private boolean changingConfiguration = false;
    /**
     * Holds the latest fix, first from the cached last location and then from each update.
     */
    private Location currentLocation;
    private Handler handler;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private NotificationManager notificationManager;
    /**
     * Stays null until a start or bind intent carries KEY_UID.
     */
    private String userId;
    // Set once the foreground notification has been posted after a location update
    private boolean isForeground = false;

    static {
        TAG = "LocationUpdatesService";
        // Example: a remote interval of 5000 ms gives updates every 10000 ms with a fastest rate
        // of 5000 ms, and any value of 1000 ms or less falls back to 30000 ms and 15000 ms.
        UPDATE_INTERVAL = Constants.LOCATION_INTERVAL_TIME_REMOTE > 1000L ? Constants.LOCATION_INTERVAL_TIME_REMOTE * 2L : 30000L;
        FASTEST_INTERVAL = UPDATE_INTERVAL / 2L;
    }

    @Override
    public void onCreate() {
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // The callback must exist before any request, because requestLocationUpdates and
        // removeLocationUpdates both pass this same instance and removal matches by that object.
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                LocationUpdatesService.this.onNewLocation(locationResult.getLastLocation());
            }
        };
        createLocationRequest();
        // Fetches the cached fix asynchronously, and currentLocation stays null until that
        // completes with a result.
        requestLastLocation();
        // The handler runs on its own background thread, which onDestroy shuts down by quitting
        // its looper.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.service_notification_name);
            // The sound is cleared here because a channel's sound cannot be changed after the
            // channel is created.
            NotificationChannel notificationChannel = new NotificationChannel("channel_02", name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This extra is set only by the stop action built in createNotification.
        boolean startedFromNotification = intent.getBooleanExtra("com.google.android.gms.location.sample.locationupdatesforegroundservice.started_from_notification", false);
        if (intent.getExtras() != null && intent.getExtras().containsKey("KEY_UID")) {
            this.userId = intent.getStringExtra("KEY_UID");
        }
        // A stop request removes updates, which also clears the stored flag, before stopping the
        // service.
        if (startedFromNotification) {
            removeLocationUpdates();
            stopSelf();
        }
        // After the process is killed the last intent, with its KEY_UID, is delivered again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        this.changingConfiguration = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bound client is in view, so the foreground notification is removed and isForeground is
        // cleared so that the next foreground period posts it again.
        stopForeground(true);
        this.isForeground = false;
        this.changingConfiguration = false;
        if (intent.getExtras() != null && intent.getExtras().containsKey("KEY_UID")) {
            this.userId = intent.getStringExtra("KEY_UID");
        }
        return this.binder;
    }

    @Override
    public void onRebind(Intent intent) {
        // Rebind does not read KEY_UID, so userId keeps the value from earlier intents.
        stopForeground(true);
        this.changingConfiguration = false;
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The service is promoted only when updates are still requested and the unbind is not part
        // of a configuration change. Utils keeps the requested flag outside this instance.
        if (!this.changingConfiguration && Utils.requestingLocationUpdates(this)) {
            startForeground(12345678, createNotification());
        }
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        this.handler.removeCallbacksAndMessages(null);
        this.handler.getLooper().quit();
    }

    public void requestLocationUpdates() {
        // The flag is stored before the request so onUnbind sees it, and it is cleared again if
        // the location permission is missing.
        Utils.setRequestingLocationUpdates(this, true);
        // Starting the service, not only binding to it, keeps it running after clients unbind.
        startService(new Intent(getApplicationContext(), LocationUpdatesService.class));
        try {
            // Callbacks arrive on the looper of the thread that calls this method.
            this.fusedLocationClient.requestLocationUpdates(this.locationRequest, this.locationCallback, Looper.myLooper());
        } catch (SecurityException e) {
            Utils.setRequestingLocationUpdates(this, false);
        }
    }

    public void removeLocationUpdates() {
        try {
            // On success the flag is cleared and the service stopped. A SecurityException sets the
            // flag back to true.
            this.fusedLocationClient.removeLocationUpdates(this.locationCallback);
            Utils.setRequestingLocationUpdates(this, false);
            stopSelf();
        } catch (SecurityException e) {
            Utils.setRequestingLocationUpdates(this, true);
        }
    }

    private Notification createNotification() {
        // The stop action targets this service with the started-from-notification extra, which
        // onStartCommand turns into removing updates and stopping.
        Intent intent = new Intent(this, LocationUpdatesService.class);
        intent.putExtra("com.google.android.gms.location.sample.locationupdatesforegroundservice.started_from_notification", true);
        PendingIntent stop = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .addAction(R.mipmap.ic_launcher, getString(R.string.launch_app), activity)
                .addAction(R.drawable.ic_notification, getString(R.string.stop_location_updates), stop)
                .setContentText(getString(R.string.service_notification_message))
                .setContentTitle(getString(R.string.service_notification_title)).setOngoing(true).setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.drawable.ic_notification).setColor(getResources().getColor(android.R.color.holo_red_light)).setSound(null)
                .setWhen(System.currentTimeMillis());
        // On Android 8 and newer the notification names the channel created in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("channel_02");
        }
        return builder.build();
    }

    private void requestLastLocation() {
        try {
            this.fusedLocationClient.getLastLocation().addOnCompleteListener(task -> onLastLocation(task));
        } catch (SecurityException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void onLastLocation(Task<Location> task) {
        // A failed task or an empty cache leaves currentLocation unchanged.
        if (task.isSuccessful() && task.getResult() != null) {
            this.currentLocation = task.getResult();
        }
    }

    private void onNewLocation(Location location) {
        this.currentLocation = location;
        Constants.coordinate.setLatitude(location.getLatitude());
        Constants.coordinate.setLongitude(location.getLongitude());
        // The coordinates are stored as one string, so latitude 41.5 and longitude -2.25 become
        // 41.5,-2.25, next to a server-side timestamp placeholder.
        Map<String, Object> hashMap = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        sb.append(Constants.coordinate.getLatitude());
        sb.append(",");
        sb.append(Constants.coordinate.getLongitude());
        hashMap.put("coordinates", sb.toString());
        hashMap.put("updated_at", ServerValue.TIMESTAMP);
        // updateChildren writes only these two keys under the agent's node and leaves its other
        // children as they are.
        DBC.dbRef().child(String.format("delivery_agents_locations/%s", this.userId)).updateChildren(hashMap);
        Intent intent = new Intent("com.google.android.gms.location.sample.locationupdatesforegroundservice.broadcast");
        intent.putExtra("com.google.android.gms.location.sample.locationupdatesforegroundservice.location", location);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        // The notification is reposted only for the first fix after the service becomes
        // foreground. It uses the same id as startForeground, so it replaces that notification.
        if (isServiceInForeground(this) && !this.isForeground) {
            this.isForeground = true;
            this.notificationManager.notify(12345678, createNotification());
        }
    }

    private void createLocationRequest() {
        this.locationRequest = LocationRequest.create();
        this.locationRequest.setInterval(UPDATE_INTERVAL);
        this.locationRequest.setFastestInterval(FASTEST_INTERVAL);
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public boolean isServiceInForeground(Context context) {
        // Scans running services for this class with its foreground flag set, and returns false
        // when none matches.
        for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) context.getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (getClass().getName().equals(runningServiceInfo.service.getClassName()) && runningServiceInfo.foreground) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns this running instance so a client in the same process can call its public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }
}
