/*
 * Exercises MainActivity as opened through openMainScreen with an agent phone and a flag. The
 * tests check which fragment fills content_main for complete and incomplete profiles. They also
 * check the stores and orders that Constants holds as database values change, and the ready switch
 * in the action bar that writes is_ready and starts or stops location tracking. Location fixes are
 * injected into the shadow LocationManager and checked by reading delivery_agents_locations back
 * from the fake database.
 */
package teldevio.project.menutiumdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import project.iobird.menutium.delivery.R;
import teldevio.project.menutiumdelivery.fragments.AgentProfileFragment;
import teldevio.project.menutiumdelivery.fragments.MapFragment;
import teldevio.project.menutiumdelivery.fragments.OrdersListFragment;
import teldevio.project.menutiumdelivery.services.LocationUpdatesService;
import teldevio.project.menutiumdelivery.utils.Constants;

/** The main screen start, the ready switch and location tracking. */
public class MainScreenJobsTest extends AppTestBase {

    /**
     * Returns the class of the fragment now in content_main; a NullPointerException here means no
     * fragment is attached.
     */
    private static Class<?> shownFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main).getClass();
    }

    @Test
    public void completeProfile_showsOrdersStoreAndTodaysOrders_andTabsSwitch() {
        // A complete profile opens on the orders list with the bottom bar shown.
        MainActivity activity = openMainScreen(AGENT_PHONE, true);
        BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation);
        assertEquals(OrdersListFragment.class, shownFragment(activity));
        assertEquals(View.VISIBLE, bottom.getVisibility());
        // Store data, including its latitude, is expected in Constants once startup has run.
        assertEquals("Pizzeria La Marsa", Constants.getStore("store_lamarsa").getName());
        assertEquals(36.8782, Constants.getStore("store_lamarsa").getLocation().latitude, 1e-9);

        // Two orders on the same store differ only in the third argument, and only the accepted
        // one is kept in Constants.getOrders.
        putOrder("o1", "validated", "accepted", "store_lamarsa", null);
        putOrder("other", "validated", "rejected", "store_lamarsa", null);
        assertEquals(1, Constants.getOrders().size());
        assertEquals("o1", Constants.getOrders().get(0).getOrderId());

        bottom.setSelectedItemId(R.id.action_map);
        idle();
        assertEquals(MapFragment.class, shownFragment(activity));
        bottom.setSelectedItemId(R.id.action_profile);
        idle();
        assertEquals(AgentProfileFragment.class, shownFragment(activity));

        // Back on the main screen moves the task to the background instead of finishing.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the missing-internet text is looked for after the clock is
        // advanced by 1500 ms.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        idleFor(1500);
        assertTrue(texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.err_no_internet)));
    }

    @Test
    public void incompleteProfile_showsProfileWithoutBottomBar_andPartnerStoresLoad() {
        // A profile that cannot be read shows the profile screen and stays stored.
        dbSet(TN_DB, "delivery_agents_profiles/phone_21620999888", Map.of("name", "New Agent", "image", "unreadable"));
        // The image value cannot be read, so the profile screen is shown instead of the orders
        // list.
        MainActivity activity = openMainScreen("+21620999888", true);
        assertEquals(AgentProfileFragment.class, shownFragment(activity));
        assertEquals("New Agent", dbValue(TN_DB, "delivery_agents_profiles/phone_21620999888/name"));

        // Removing the image still leaves the profile screen with the bottom bar gone.
        dbSet(TN_DB, "delivery_agents_profiles/phone_21620999888/image", null);
        assertEquals(AgentProfileFragment.class, shownFragment(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_navigation).getVisibility());

        // Setting employer_id and phone is what makes the partner's two stores load into
        // Constants.
        dbSet(TN_DB, "delivery_agents_profiles/phone_21620999888/employer_id", "partner_express");
        dbSet(TN_DB, "delivery_agents_profiles/phone_21620999888/phone", "+216 20 999 888");
        idle();
        assertEquals("Sidi Bou Cafe", Constants.getStore("store_sidibou").getName());
        assertEquals("Gammarth Sushi", Constants.getStore("store_gammarth").getName());
        assertNotNull(Constants.getStore("store_gammarth").getLocation());
        // Each profile change and each store leave one listener on the employer and on the orders.
        assertEquals(1, com.google.firebase.database.Listeners.at(TN_DB, "delivery_agents_profiles/phone_21620999888/employer_id"));
        assertEquals(1, com.google.firebase.firestore.Backend.listeners());
    }

    /** The phone's GPS reports a fix at this latitude and longitude 10.32. */
    private static void simulateFix(double latitude, long time) {
        // Each fix carries the given time, so a caller can inject one later than the last to see
        // whether it is still written.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(10.32);
        fix.setTime(time);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    @Test
    public void switchOnBeforeTheServiceIsBound_tracksOnceItIs() {
        // is_ready is stored as true so the switch starts checked, and the service is made
        // unbindable so the bind made at startup does not connect by itself.
        dbSet(TN_DB, "delivery_agents_params/" + AGENT_UID + "/is_ready", true);
        ComponentName service = new ComponentName(app(), LocationUpdatesService.class);
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(service);
        MainActivity activity = openMainScreen(AGENT_PHONE, true);
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switch_action_bar)).isChecked());

        // The stored bind is completed by hand with the service's binder after the switch is
        // already on; a fix must still be written then.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0)
                .onServiceConnected(service, locationService.onBind(new Intent()));
        simulateFix(36.85, System.currentTimeMillis());
        // Coordinates are stored as one latitude,longitude string, so 36.85 and 10.32 give
        // "36.85,10.32".
        assertEquals("36.85,10.32", ((Map<?, ?>) dbValue(TN_DB, "delivery_agents_locations/" + AGENT_UID)).get("coordinates"));
    }

    @Test
    public void readySwitch_asksPermission_thenTracksLocation_andStops() {
        MainActivity activity = openMainScreen(AGENT_PHONE, false);
        SwitchCompat ready = activity.findViewById(R.id.switch_action_bar);
        // With the second flag false the switch starts off.
        assertFalse(ready.isChecked());

        // Checking the switch writes is_ready true at once, but without location permission it
        // only brings up the permission dialog.
        ready.setChecked(true);
        assertEquals(true, dbValue(TN_DB, "delivery_agents_params/" + AGENT_UID + "/is_ready"));
        assertEquals(activity.getString(R.string.dialog_location_permission_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Once the permissions are granted, the switch is turned off and on again so tracking
        // starts with permission held.
        ready.setChecked(false);
        idle();
        ready.setChecked(true);
        idle();
        List<Intent> broadcasts = new ArrayList<>();
        // The receiver counts the broadcasts the service sends on this action; one fix must give
        // exactly one.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.google.android.gms.location.sample.locationupdatesforegroundservice.broadcast"));
        simulateFix(36.85, System.currentTimeMillis());
        @SuppressWarnings("unchecked")
        Map<String, Object> written = (Map<String, Object>) dbValue(TN_DB, "delivery_agents_locations/" + AGENT_UID);
        assertEquals("36.85,10.32", written.get("coordinates"));
        // updated_at is stored as a Long number.
        assertTrue(written.get("updated_at") instanceof Long);
        assertEquals(1, broadcasts.size());

        // Unbinding while ready leaves the service in the foreground with a notification.
        locationService.onUnbind(new Intent());
        assertNotNull(shadowOf(locationService).getLastForegroundNotification());

        // Turning off writes false and stops tracking, so a later fix at 40.0, a minute on, leaves
        // the stored coordinates unchanged.
        ready.setChecked(false);
        idle();
        assertEquals(false, dbValue(TN_DB, "delivery_agents_params/" + AGENT_UID + "/is_ready"));
        simulateFix(40.0, System.currentTimeMillis() + 60000);
        assertEquals("36.85,10.32", ((Map<?, ?>) dbValue(TN_DB, "delivery_agents_locations/" + AGENT_UID)).get("coordinates"));

        ready.setChecked(true);
        idle();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network providers off, a pause and resume must uncheck the switch and
        // write is_ready false.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        mainScreen.pause().resume();
        idle();
        assertFalse(ready.isChecked());
        assertEquals(false, dbValue(TN_DB, "delivery_agents_params/" + AGENT_UID + "/is_ready"));
    }
}
