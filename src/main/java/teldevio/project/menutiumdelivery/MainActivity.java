/*
 * Main screen for a signed-in delivery agent. It follows the agent's profile in the Realtime
 * Database and keeps the profile form up, with navigation hidden, until name, phone and employer
 * are all set; then it shows the orders list with a bottom navigation for map, list and profile.
 * The employer_id listener loads the employer's store, or the partner stores that name the
 * employer, and each store with a location restarts a Firestore listener on this agent's recent
 * orders, which feeds Constants and an OrderListener. An action-bar switch saves the agent's ready
 * flag and, when on, checks location permission and settings before asking the bound
 * LocationUpdatesService for updates. The service is bound in onStart and unbound in onStop, and a
 * request made before binding completes waits in startUpdatesWhenBound.
 */
package teldevio.project.menutiumdelivery;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import teldevio.project.menutiumdelivery.listeners.OrderListener;
import teldevio.project.menutiumdelivery.entities.Coordinate;
import teldevio.project.menutiumdelivery.entities.DeliveryAgent;
import teldevio.project.menutiumdelivery.entities.Order;
import teldevio.project.menutiumdelivery.entities.Store;
import teldevio.project.menutiumdelivery.fragments.AgentProfileFragment;
import teldevio.project.menutiumdelivery.fragments.MapFragment;
import teldevio.project.menutiumdelivery.fragments.OrdersListFragment;
import teldevio.project.menutiumdelivery.services.LocationUpdatesService;
import teldevio.project.menutiumdelivery.utils.Constants;
import teldevio.project.menutiumdelivery.utils.DBC;
import teldevio.project.menutiumdelivery.utils.Utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import project.iobird.menutium.delivery.R;

/**
 * The activity is its own listener for the ready switch in the action bar; onCheckedChanged
 * filters by view id.
 */
public class MainActivity extends MyActivity implements CompoundButton.OnCheckedChangeListener {

    private FirebaseAuth auth;
    private FirebaseUser currentUser;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Latest profile parsed from delivery_agents_profiles/<uid>. It is null until the first
     * snapshot that parses, and non-null after that, because a missing node is replaced by an
     * empty DeliveryAgent.
     */
    public DeliveryAgent deliveryAgent;
    /**
     * Set by a fragment through setOrdersListener. While it is null, order changes still update
     * Constants but no screen is told of them.
     */
    private OrderListener ordersListener;
    /**
     * Non-null once loadEmployerStore has registered its listener, which makes that method run its
     * body once.
     */
    private ValueEventListener employerListener;
    /**
     * Current Firestore orders listener; loadTodayOrders removes it before registering a new one,
     * so at most one stays active.
     */
    private ListenerRegistration ordersRegistration;

    private BottomNavigationView bottomNavigation;
    private View progressView;

    /**
     * Steps run in this order: clock sync, views, sign-in check, then the profile listener that
     * drives the rest of the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs asynchronously; until the round trip completes, Constants.diffTime keeps whatever
        // value it already holds.
        syncServerTime();

        Constants.coordinate = new Coordinate();

        bottomNavigation = findViewById(R.id.bottom_navigation);
        progressView = findViewById(R.id.main_progress);
        // The spinner stays until the first profile snapshot hides it.
        showProgress(true);

        bottomNavigation.setOnNavigationItemSelectedListener(item -> selectFragment(item));

        auth = FirebaseAuth.getInstance();
        currentUser = auth.getCurrentUser();
        // Registered in onStart and removed in onStop, so sign-out is acted on only while the
        // activity is started.
        authStateListener = firebaseAuth -> handleAuthState(firebaseAuth);

        // Without a user there is no uid for any database path, so the activity closes before a
        // listener is added; finishing inside onCreate also skips onStart, which reads
        // currentUser.
        if (currentUser == null) {
            finish();
            return;
        }

        // Persistent listener: it runs again on every change to the profile node, not just once.
        DBC.dbRef().child(String.format("delivery_agents_profiles/%s", currentUser.getUid())).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    showProgress(false);
                    // True only for the first snapshot that parses, so the orders list is opened
                    // once and later profile edits do not replace the fragment on screen.
                    boolean newDeliveryAgent = deliveryAgent == null;
                    deliveryAgent = dataSnapshot.getValue(DeliveryAgent.class);

                    // After an incomplete snapshot an empty DeliveryAgent is kept, so a later
                    // complete snapshot no longer counts as new and does not open the orders list
                    // from here.
                    if (deliveryAgent == null || TextUtils.isEmpty(deliveryAgent.getName()) ||
                            TextUtils.isEmpty(deliveryAgent.getPhone()) || TextUtils.isEmpty(deliveryAgent.getEmployer())) {
                        if (deliveryAgent == null) {
                            deliveryAgent = new DeliveryAgent();
                        }
                        showFragment(AgentProfileFragment.newInstance());
                        setBottomNavVisible(false);
                    } else {
                        if (newDeliveryAgent) {
                            showFragment(OrdersListFragment.newInstance());
                            bottomNavigation.setVisibility(View.VISIBLE);
                        }
                    }

                    if (deliveryAgent.getEmployer() != null) {
                        Utils.setPreference(getApplicationContext(), "EMPLOYER_ID", deliveryAgent.getEmployer());
                    }

                    // Called on every snapshot, but it returns at once after the first call,
                    // because the employer_id listener it adds already follows that field.
                    loadEmployerStore();
                } catch (Exception e) {
                    // If parsing fails, deliveryAgent keeps its earlier value. That value is
                    // written back to the profile path and the profile screen is shown. Before the
                    // first load there is none, and a null write would delete the stored profile.
                    if (deliveryAgent != null) {
                        DBC.dbRef().child(String.format("delivery_agents_profiles/%s", currentUser.getUid())).setValue(deliveryAgent);
                    }
                    showFragment(AgentProfileFragment.newInstance());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        try {
            // A failure of the power-saver prompt is ignored so it cannot stop the screen from
            // loading.
            Utils.startPowerSaverIntent(this);
        } catch (Exception e) {
        }
    }

    /**
     * Navigation callback: builds a new fragment for the tapped item and swaps it into
     * content_main; returning true marks the item as selected.
     */
    private boolean selectFragment(MenuItem item) {
        Fragment fragment = null;
        switch (item.getItemId()) {
            case R.id.action_map:
                fragment = MapFragment.newInstance();
                break;
            case R.id.action_list:
                fragment = OrdersListFragment.newInstance();
                break;
            case R.id.action_profile:
                fragment = AgentProfileFragment.newInstance();
                break;
        }
        try {
            Utils.hideSoftKeyboard(this);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_main, fragment);
            transaction.commit();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Runs on each auth change while the activity is started; on sign-out it closes this screen
     * and opens LoginActivity.
     */
    private void handleAuthState(FirebaseAuth firebaseAuth) {
        if (firebaseAuth.getCurrentUser() == null) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A MOVE_TO_LIST intent sent to the running instance taps the first bottom-navigation
        // item, which runs selectFragment as a user tap would.
        if (intent.getAction() != null) {
            if (intent.getAction().equals("MOVE_TO_LIST")) {
                if (bottomNavigation != null) {
                    ((BottomNavigationMenuView) bottomNavigation.getChildAt(0)).getChildAt(0).callOnClick();
                }
            }
        }
    }

    /**
     * Writes the server timestamp placeholder to /timestamp; the server replaces it with its own
     * clock, and updateTimeDifference reads that value back.
     */
    private void syncServerTime() {
        DBC.dbRef().child("timestamp").setValue(ServerValue.TIMESTAMP)
                .addOnCompleteListener(task -> updateTimeDifference(task));
    }

    /**
     * diffTime ends as device clock minus server clock in milliseconds. Example: device
     * 1_000_005_000 against server 1_000_000_000 gives 5000, while device 1_000_000_400 gives 0
     * because the gap is under a second. A failed write sets 0.
     */
    private void updateTimeDifference(Task<Void> task) {
        if (task.isSuccessful()) {
            DBC.dbRef().child("timestamp").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    long currentTimeMillis = System.currentTimeMillis();
                    long timeOffsetMillis;
                    try {
                        timeOffsetMillis = (Long) dataSnapshot.getValue();
                    } catch (Exception e) {
                        // An unreadable value falls back to device time, which puts the gap under
                        // one second and so sets the offset to 0.
                        timeOffsetMillis = System.currentTimeMillis();
                    }
                    // Differences below one second between device and server clock are ignored
                    Constants.diffTime = Math.abs(timeOffsetMillis - currentTimeMillis) < 1000 ? 0 : currentTimeMillis - timeOffsetMillis;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else {
            Constants.diffTime = 0;
        }
    }

    /**
     * Keeps readySwitch in step with delivery_agents_params/<uid>/is_ready while the activity
     * lives. When the stored value differs from the switch, setChecked fires onCheckedChanged,
     * which saves the value back and starts or stops location updates.
     */
    private void loadReadyState() {
        DBC.dbRef().child(String.format("delivery_agents_params/%s", currentUser.getUid())).child("is_ready").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // A missing node yields null, and unboxing it throws; the exception is
                    // recorded and the switch is left as it was.
                    boolean isReady = (Boolean) dataSnapshot.getValue();
                    readySwitch.setChecked(isReady);
                } catch (Exception e) {
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void saveReadyState(boolean isReady) {
        DBC.dbRef().child(String.format("delivery_agents_params/%s", currentUser.getUid()))
                .child("is_ready")
                .setValue(isReady);
    }

    /**
     * commitAllowingStateLoss lets database callbacks swap fragments after the activity state has
     * been saved, where commit would throw.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_main, fragment);
        transaction.commitAllowingStateLoss();
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void setBottomNavVisible(boolean visible) {
        if (visible) {
            bottomNavigation.setVisibility(View.VISIBLE);
        } else {
            bottomNavigation.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the task to the background instead of finishing, so the activity is not destroyed and
     * its database listeners stay registered.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Set on connect and cleared on disconnect; non-null means a request can go straight to the
     * service.
     */
    private LocationUpdatesService locationService = null;
    /**
     * True between a successful bindService and the matching unbindService, so the same connection
     * is not unbound twice.
     */
    private boolean serviceBound = false;
    /**
     * Set when location updates were asked for while the service was not bound yet.
     */
    private boolean startUpdatesWhenBound = false;
    /**
     * Shared by onStart, onStop and stopLocationService; the binder is cast to the service's
     * LocalBinder to reach the service object.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            locationService = binder.getService();
            serviceBound = true;
            // Updates asked for before the service was bound start now.
            if (startUpdatesWhenBound) {
                startUpdatesWhenBound = false;
                locationService.requestLocationUpdates();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the reference is cleared: serviceBound stays true, because the binding remains
            // until onStop unbinds it.
            locationService = null;
        }
    };

    /**
     * Stops updates and drops the binding; it does nothing unless the service is connected.
     */
    public void stopLocationService() {
        if (locationService != null) {
            locationService.removeLocationUpdates();
            if (serviceBound) {
                getApplicationContext().unbindService(serviceConnection);
                serviceBound = false;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        auth.addAuthStateListener(authStateListener);
        Intent intent = new Intent(getApplicationContext(), LocationUpdatesService.class);
        intent.putExtra("KEY_UID", currentUser.getUid());
        // BIND_AUTO_CREATE creates the service if it is not running; the uid travels to the
        // service in the bind intent.
        serviceBound = getApplicationContext().bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // Unbinding only while bound avoids the IllegalArgumentException that unbindService throws
        // for an unregistered connection.
        if (serviceBound) {
            getApplicationContext().unbindService(serviceConnection);
            serviceBound = false;
        }
        auth.removeAuthStateListener(authStateListener);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.internetConnectionListener(this);
        // The screen closes when any of the three zone preferences reads as empty.
        if (Utils.getPreference(this, "COUNTRY").equals("") || Utils.getPreference(this, "LEVEL_ONE_ZONE").equals("") || Utils.getPreference(this, "LEVEL_TWO_ZONE").equals("")) {
            finish();
        }
        // With location providers off, the switch is turned off, and onCheckedChanged then saves
        // false and removes updates. readySwitch is null until the options menu exists, hence the
        // check.
        if (!Utils.isProviderEnabled(this)) {
            if (readySwitch != null) {
                if (readySwitch.isChecked()) {
                    readySwitch.setChecked(false);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Hands the result on to the fragment that asked, such as the profile's camera request.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (androidx.core.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        if (androidx.core.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        }
                    }
                } else {

                }
            }
        }
    }

    /**
     * Visibility is set at once and again when the fade ends, so the last call decides the final
     * state even while an earlier fade is still running.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void setOrdersListener(OrderListener listener) {
        ordersListener = listener;
    }

    public DeliveryAgent getDeliveryAgent() {
        return deliveryAgent;
    }

    /**
     * Created in onCreateOptionsMenu and null before that.
     */
    private SwitchCompat readySwitch;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar, menu);

        MenuItem switchItem = menu.findItem(R.id.menu_switch);
        switchItem.setActionView(R.layout.action_bar_switch);
        readySwitch = switchItem.getActionView().findViewById(R.id.switch_action_bar);
        // The listener is attached before loadReadyState, so the stored value, once applied, takes
        // the same save-and-start path as a tap.
        readySwitch.setOnCheckedChangeListener(this);
        loadReadyState();
        return true;
    }

    /**
     * Each change of the switch, by the user or by code, is saved to is_ready first. Turning it on
     * without location permission shows an explanation dialog whose button asks for permission.
     * Turning it off also drops a start request still waiting for the service to bind.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.switch_action_bar) {
            saveReadyState(isChecked);
            if (isChecked) {
                if(Utils.isLocationPermissionNotGranted(this)) {
                    Utils.createInformationDialog(this, getString(R.string.dialog_location_permission_title),
                            getString(R.string.dialog_location_permission_desc), getString(R.string.ok), () -> requestLocationPermissions());
                }else {
                    startLocationUpdates();
                }
            } else {
                startUpdatesWhenBound = false;
                if (locationService != null) {
                    locationService.removeLocationUpdates();
                }
            }
        }
    }

    private Object requestLocationPermissions() {
        return Utils.askUserToGiveLocationPermissions(this);
    }


    /**
     * Request code 2 is the one passed to startResolutionForResult in onLocationSettingsResult.
     * Cancelling that settings dialog turns the switch off; any other result starts updates.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) {
            if (resultCode == RESULT_CANCELED) {
                readySwitch.setChecked(false);
            } else {
                requestUpdatesFromService();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Forwarded as onOrderAccepted. An order with no delivery agent id also moves the user to the
     * first navigation item, unless the list tab is already selected.
     */
    private void onOrderAdded(Order order) {
        if (ordersListener != null) {
            ordersListener.onOrderAccepted(order);
            if (order.getDeliveryAgentId() == null) {
                if (bottomNavigation.getMenu().findItem(bottomNavigation.getSelectedItemId()).getItemId() != R.id.action_list) {
                    ((BottomNavigationMenuView) bottomNavigation.getChildAt(0)).getChildAt(0).callOnClick();
                }
            }
        }
    }

    private void onOrderModified(Order order) {
        if (ordersListener != null) {
            ordersListener.onOrderRejected(order);
        }
    }

    /**
     * Firestore also reports a document as removed when it stops matching the query, for example
     * when its status leaves pending and accepted.
     */
    private void onOrderRemoved(Order order) {
        if (ordersListener != null) {
            ordersListener.onOrderCompleted(order);
        }
    }

    private void loadTodayOrders() {
        // Orders created since 36 hours before 08:00 of the current (server-adjusted) day
        Calendar calendar = Calendar.getInstance();
        // Subtracting diffTime turns device time into server time; device 12:00:05 with diffTime
        // 5000 gives 12:00:00.
        calendar.setTimeInMillis(System.currentTimeMillis() - Constants.diffTime);
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Example: 15:30 on day D becomes 08:00 on D, then 20:00 on D-2; 03:00 on D gives the same
        // cutoff, because the hour is set rather than rounded. Milliseconds are not reset, so the
        // cutoff keeps the current millisecond.
        calendar.add(Calendar.HOUR_OF_DAY, -36);
        // Only this agent's orders with status pending or accepted are listened to. Each batch of
        // changes goes to onOrdersSnapshot. Each loaded store listens again, in place of the
        // earlier listener.
        if (ordersRegistration != null) {
            ordersRegistration.remove();
        }
        ordersRegistration = FirebaseFirestore.getInstance().collection("orders")
                .whereEqualTo("delivery_agent_id", currentUser.getUid())
                .whereIn("delivery_assignment_status", Arrays.asList("pending", "accepted"))
                .whereGreaterThanOrEqualTo("created_at", calendar.getTime())
                .addSnapshotListener((snapshot, exception) -> onOrdersSnapshot(snapshot, exception));
    }

    /**
     * Only changes since the last snapshot are walked, and the first snapshot lists each matching
     * order as ADDED. On a listener error snap is null and nothing happens.
     */
    private void onOrdersSnapshot(@Nullable QuerySnapshot snap, @Nullable FirebaseFirestoreException e) {
        if (snap != null) {
            List<DocumentChange> dcList = snap.getDocumentChanges();
            for (DocumentChange dc : dcList) {
                Order currentOrder = dc.getDocument().toObject(Order.class);
                // Added and modified orders both go through Constants.addOrder before the listener
                // is told; removed ones are taken out of Constants first.
                switch (dc.getType()) {
                    case ADDED:
                        Constants.addOrder(currentOrder);
                        onOrderAdded(currentOrder);
                        break;
                    case MODIFIED:
                        Constants.addOrder(currentOrder);
                        onOrderModified(currentOrder);
                        break;
                    case REMOVED:
                        Constants.removeOrder(currentOrder);
                        onOrderRemoved(currentOrder);
                }
            }
        }
    }

    /**
     * Reads stores_profiles/<employerId> once. If it exists, the employer is itself the store;
     * otherwise the stores in stores_partners whose delivery_partner_id equals employerId are
     * loaded, including stores added later, because that child listener stays registered.
     */
    private void loadStore(String employerId) {
        DBC.dbRef().child(String.format("stores_profiles/%s", employerId)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    try {
                        Store currentStore = dataSnapshot.getValue(Store.class);
                        if (currentStore == null) {
                            return;
                        }
                        // The node key, not a field in the value, becomes the store id that the
                        // location lookup uses.
                        currentStore.setId(dataSnapshot.getKey());
                        Constants.addStore(currentStore);
                        DBC.dbRef().child(String.format("stores_locations/%s", currentStore.getId()))
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        try {
                                            // A store without an l child stays cached without a
                                            // location and does not restart the orders listener.
                                            // l/0 and l/1 are passed in that order, with the
                                            // location node's key, which equals the store id. A
                                            // null entry or bad value is recorded and skipped.
                                            if (dataSnapshot.hasChild("l")) {
                                                Constants.addLocationToStore(dataSnapshot.getKey(), dataSnapshot.child("l").child("0").getValue(Double.class), dataSnapshot.child("l").child("1").getValue(Double.class));
                                                loadTodayOrders();
                                            }
                                        } catch (Exception e) {
                                            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
                    } catch (Exception e) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    // onChildAdded fires once for each existing match and again for each matching
                    // store added later.
                    DBC.dbRef().child("stores_partners/").orderByChild("delivery_partner_id").equalTo(employerId)
                            .addChildEventListener(new ChildEventListener() {
                                @Override
                                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                                    try {
                                        Store currentStore = dataSnapshot.getValue(Store.class);
                                        if (currentStore == null) {
                                            return;
                                        }
                                        // The same steps as the direct-store branch: id from the
                                        // key, cache the store, then read its location and restart
                                        // the orders listener.
                                        currentStore.setId(dataSnapshot.getKey());
                                        Constants.addStore(currentStore);
                                        DBC.dbRef().child(String.format("stores_locations/%s", currentStore.getId()))
                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                        try {
                                                            if (dataSnapshot.hasChild("l")) {
                                                                Constants.addLocationToStore(dataSnapshot.getKey(), dataSnapshot.child("l").child("0").getValue(Double.class), dataSnapshot.child("l").child("1").getValue(Double.class));
                                                                loadTodayOrders();
                                                            }
                                                        } catch (Exception e) {
                                                            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(DatabaseError databaseError) {

                                                    }
                                                });
                                    } catch (Exception e) {
                                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }

                                @Override
                                public void onChildRemoved(DataSnapshot dataSnapshot) {

                                }

                                @Override
                                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                                }

                                @Override
                                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Without an employer_id, the cached orders are cleared and no store is loaded. The listener
     * is added once: it already hears every later change of employer_id.
     */
    private void loadEmployerStore() {
        if (employerListener != null) {
            return;
        }
        employerListener = DBC.dbRef().child(String.format("delivery_agents_profiles/%s", currentUser.getUid()))
                .child("employer_id")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A missing employer_id clears the cached orders; each new value loads
                        // that employer's stores again.
                        if (dataSnapshot.getValue() == null) {
                            Constants.clearOrders();
                        } else {
                            String employerId = dataSnapshot.getValue(String.class);
                            loadStore(employerId);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    /**
     * Example: a remote interval of 20000 ms asks for 40000 ms with 20000 ms fastest; 1000 or less
     * uses the 30000 and 15000 defaults. The settings check reports to onLocationSettingsResult.
     */
    protected void startLocationUpdates() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(Constants.LOCATION_INTERVAL_TIME_REMOTE > 1000 ? Constants.LOCATION_INTERVAL_TIME_REMOTE * 2 : 30000);
        locationRequest.setFastestInterval(Constants.LOCATION_INTERVAL_TIME_REMOTE > 1000 ? Constants.LOCATION_INTERVAL_TIME_REMOTE : 15000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
        task.addOnCompleteListener(task1 -> onLocationSettingsResult(task1));
    }

    /**
     * When the service is not connected yet, the flag set here is read by onServiceConnected, so
     * the request is not lost.
     */
    private void requestUpdatesFromService() {
        if (locationService != null) {
            locationService.requestLocationUpdates();
        } else {
            startUpdatesWhenBound = true;
        }
    }

    /**
     * getResult throws ApiException when current settings cannot serve the request.
     * RESOLUTION_REQUIRED opens the system dialog with request code 2, answered in
     * onActivityResult; any other status, or a failed launch, turns the switch off, which saves
     * false.
     */
    private void onLocationSettingsResult(Task<LocationSettingsResponse> task) {
        try {
            LocationSettingsResponse response = task.getResult(ApiException.class);
            requestUpdatesFromService();
        } catch (ApiException exception) {
            switch (exception.getStatusCode()) {
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                        resolvable.startResolutionForResult(this,
                                2);
                    } catch (IntentSender.SendIntentException | ClassCastException e) {
                        readySwitch.setChecked(false);
                    }
                    break;
                default:
                    readySwitch.setChecked(false);
            }
        }
    }
}
