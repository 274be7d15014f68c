package teldevio.project.menutiumdelivery.utils;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.model.LatLng;

import teldevio.project.menutiumdelivery.entities.Coordinate;
import teldevio.project.menutiumdelivery.entities.Order;
import teldevio.project.menutiumdelivery.entities.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared state of the running app: this agent's orders, the employer's stores, the server clock
 * offset and the agent's last coordinate.
 */
public class Constants {

    /**
     * Interval of location updates in milliseconds.
     */
    public static long LOCATION_INTERVAL_TIME_REMOTE = 10000L;

    /**
     * Device clock minus server clock, in milliseconds.
     */
    public static long diffTime = 0;

    public static Coordinate coordinate = new Coordinate();

    /**
     * Id of the last new-order notification.
     */
    public static int notificationIdNewRequest = 0;

    /**
     * Navigation intent URI, with the latitude and longitude as arguments.
     */
    public static final String mapsIntent = "google.navigation:q=%f,%f";

    /**
     * Settings screens of phone makers whose power managers stop background apps.
     */
    public static final List<Intent> POWERMANAGER_INTENTS = Arrays.asList(
            new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")),
            new Intent().setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")));

    public enum GlideQuality {
        HIGH
    }

    // Both lists are kept and changed in place, so adapters holding them see every change.
    private static final List<Order> currentOrders = new ArrayList<>();
    private static final List<Order> finishedOrders = new ArrayList<>();
    private static final Map<String, Store> stores = new HashMap<>();

    /**
     * Server time in milliseconds, from the device clock corrected by diffTime.
     */
    public static long getTimestamp() {
        return System.currentTimeMillis() - diffTime;
    }

    /**
     * Orders still to be delivered.
     */
    public static List<Order> getOrders() {
        return currentOrders;
    }

    /**
     * Orders that were delivered or returned.
     */
    public static List<Order> getFinishedOrders() {
        return finishedOrders;
    }

    public static Order getOrder(String orderId) {
        for (Order order : currentOrders) {
            if (order.getOrderId().equals(orderId)) return order;
        }
        for (Order order : finishedOrders) {
            if (order.getOrderId().equals(orderId)) return order;
        }
        return null;
    }

    /**
     * Adds the order, or replaces the one with the same id, in the list that its status belongs to.
     */
    public static void addOrder(Order order) {
        removeOrder(order);
        if ("delivered".equals(order.getStatus()) || "returned".equals(order.getStatus())) {
            finishedOrders.add(order);
        } else {
            currentOrders.add(order);
        }
    }

    public static void removeOrder(Order order) {
        currentOrders.removeIf(o -> o.getOrderId().equals(order.getOrderId()));
        finishedOrders.removeIf(o -> o.getOrderId().equals(order.getOrderId()));
    }

    public static void clearOrders() {
        currentOrders.clear();
        finishedOrders.clear();
    }

    public static void addStore(Store store) {
        stores.put(store.getId(), store);
    }

    public static Store getStore(String storeId) {
        return storeId == null ? null : stores.get(storeId);
    }

    public static void clearStores() {
        stores.clear();
    }

    public static void addLocationToStore(String storeId, Double latitude, Double longitude) {
        Store store = stores.get(storeId);
        if (store != null && latitude != null && longitude != null) {
            store.setLocation(new LatLng(latitude, longitude));
        }
    }

    public static RequestOptions getGlideRequestOptions(GlideQuality quality) {
        return new RequestOptions()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    /**
     * Cancels the insistent new-order notification, which silences its repeating sound.
     */
    public static void stopRingtone(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notificationIdNewRequest);
        }
    }
}
