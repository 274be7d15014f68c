/*
 * Base class for Robolectric tests. Every subclass gets the runner and the w360dp-h640dp
 * qualifier. Before each test, resetBackends points storage at a new directory, resets the
 * database, Firestore and auth singletons, and puts back the static fields of Constants and DBC,
 * because those statics outlive a single test in the same JVM. The helpers drive the main looper
 * with idle, idleFor and waitFor, read and write the database, Firestore and preferences, and sign
 * in by phone. openMainScreen chains them in a fixed order: stored location, permissions, battery
 * exemption, sign-in, the login screen, the service binding and finally MainActivity.
 */
package teldevio.project.menutiumdelivery;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import teldevio.project.menutiumdelivery.utils.Constants;
import teldevio.project.menutiumdelivery.utils.DBC;

/**
 * Fresh stand-in backends, seeded from stubs/data, and the app's shared state cleared before each
 * test; helpers that act as the person using the phone would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTestBase {

    protected static final String AGENT_PHONE = "+21620123456";
    protected static final String AGENT_UID = "phone_21620123456";
    /**
     * TN_DB is written into the stored country as database_name by storeTunisLocation.
     */
    protected static final String TN_DB = "https://tn-database.firebaseio.com";
    protected static final String MAIN_DB = "https://main-database.firebaseio.com";

    @Before
    public void resetBackends() {
        // System.nanoTime gives each test its own directory name under stubs.storage.
        System.setProperty("stubs.storage", "target/test-storage/" + System.nanoTime());
        FirebaseDatabase.reset();
        FirebaseFirestore.reset();
        FirebaseAuth.reset();
        // These statics keep their values between tests in one JVM, so each one is set back to its
        // starting value here.
        Constants.clearOrders();
        Constants.clearStores();
        Constants.diffTime = 0;
        Constants.notificationIdNewRequest = 0;
        DBC.country = null;
        DBC.dbUrl = null;
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        // Runs only the tasks that are due now on the main looper; delayed tasks wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Moves the looper clock forward, so tasks posted with a delay of up to millis run, such
        // as a timer on the 10000 ms location interval.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds, for work that other threads finish. */
    protected static void waitFor(java.util.function.BooleanSupplier condition) {
        // Up to 600 rounds with a 25 ms sleep each, about 15 seconds in all, idling the looper
        // every round so that callbacks posted back from other threads run. A final idle and check
        // throw AssertionError if the condition still fails.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met in time");
    }

    /** What the stand-in database at url holds at path now. */
    protected static Object dbValue(String url, String path) {
        // An array cell, because the anonymous listener cannot assign a local variable; the cell
        // stays null if onCancelled runs or no data has been delivered by the idle below.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance(url).getReference().child(path).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
            }
        });
        // The single-value callback is delivered through the main looper, so it must run before
        // value[0] is read.
        idle();
        return value[0];
    }

    protected static void dbSet(String url, String path, Object value) {
        FirebaseDatabase.getInstance(url).getReference().child(path).setValue(value);
        // Idling lets the write and any listeners it triggers finish before the test goes on.
        idle();
    }

    protected static void setPreference(String key, String value) {
        // commit writes synchronously, unlike apply, so code started right after this reads the
        // new value.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, value).commit();
    }

    protected static String preference(String key) {
        // A missing key reads as "", the value that LocationSelectionActivity compares the stored
        // preferences against.
        return PreferenceManager.getDefaultSharedPreferences(app()).getString(key, "");
    }

    /** The country, region and zones that the location screens store for Tunisia, La Marsa. */
    protected static void storeTunisLocation() {
        // JSON strings in the shape the location screens store, with database_name set to TN_DB.
        // With all three keys set and no "countries" or "COUNTRY" extra, LocationSelectionActivity
        // goes straight on to LoginActivity.
        setPreference("COUNTRY", "{\"id\":\"tn\",\"flag_url\":\"https://example.com/flags/tn.png\",\"is_Active\":true,"
                + "\"name\":{\"default\":\"Tunisia\"},\"displayed_name\":\"Tunisia\",\"level_one_name\":{\"default\":\"Governorate\"},"
                + "\"level_two_name\":{\"default\":\"Delegation\"},\"currency\":\"TND\",\"decimal_points_digits\":3,"
                + "\"decimal_separator\":\",\",\"thousands_separator\":\" \",\"database_name\":\"" + TN_DB + "\"}");
        setPreference("LEVEL_ONE_ZONE", "{\"id\":\"tn-tunis\",\"name\":{\"default\":\"Tunis\"},\"displayedName\":\"Tunis\"}");
        setPreference("LEVEL_TWO_ZONE", "{\"id\":\"tn-tunis-marsa\",\"name\":{\"default\":\"La Marsa\"},\"displayedName\":\"La Marsa\"}");
    }

    /** The code that the phone sign-in stand-in "texted" last. */
    protected static String lastSmsCode() {
        // Takes the newest log entry with that tag and uses its last six characters as the code,
        // so the message must end with the code.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthStandIn");
        String message = logs.get(logs.size() - 1).msg;
        return message.substring(message.length() - 6);
    }

    /** Signs the agent in by phone, as the login screen does, before a job that starts signed in. */
    protected static void signInAgent(String phone) {
        // Only onCodeSent acts: it signs in with the verification id and the logged code. The
        // other two callbacks do nothing, so a failed verification leaves the agent signed out and
        // the caller sees no error.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(com.google.firebase.auth.PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(com.google.firebase.FirebaseException e) {
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(id, lastSmsCode()));
                    }
                });
        // Lets the code delivery and the sign-in finish before the caller goes on.
        idle();
    }

    /**
     * Both fields are set by openMainScreen and stay null until it runs.
     */
    protected teldevio.project.menutiumdelivery.services.LocationUpdatesService locationService;
    protected org.robolectric.android.controller.ActivityController<MainActivity> mainScreen;

    /**
     * Signs the agent in, passes the login screen as the phone would (battery exemption already
     * granted) and opens the main screen it starts, with LocationUpdatesService bound as the system
     * binds it.
     */
    protected MainActivity openMainScreen(String phone, boolean locationPermission) {
        // Every step before LoginActivity is built prepares the state it starts with: stored
        // location, location permissions, battery exemption and a signed-in user.
        storeTunisLocation();
        if (locationPermission) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        android.os.PowerManager power = (android.os.PowerManager) app().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        signInAgent(phone);
        org.robolectric.android.controller.ActivityController<LoginActivity> login =
                org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup();
        idle();
        // Takes the intent that LoginActivity started and reuses it to build MainActivity, so that
        // its action and extras carry over.
        Intent main = nextStarted(login.get());
        login.pause().stop().destroy();
        // KEY_UID carries the signed-in user's uid into the service.
        Intent bind = new Intent(app(), teldevio.project.menutiumdelivery.services.LocationUpdatesService.class)
                .putExtra("KEY_UID", FirebaseAuth.getInstance().getUid());
        locationService = org.robolectric.Robolectric.buildService(teldevio.project.menutiumdelivery.services.LocationUpdatesService.class, bind).create().get();
        // The service is created here, and its binder is registered for that component, so a
        // bindService call from MainActivity receives this instance's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app(), teldevio.project.menutiumdelivery.services.LocationUpdatesService.class), locationService.onBind(bind));
        mainScreen = org.robolectric.Robolectric.buildActivity(MainActivity.class, main).setup();
        idle();
        return mainScreen.get();
    }

    /** Writes an order of the signed-in agent into the Firestore stand-in, as the backend does. */
    protected static void putOrder(String id, String status, String assignment, String storeId, java.util.Map<String, Object> more) {
        java.util.Map<String, Object> order = new java.util.HashMap<>();
        // A number that depends only on the id, in 1000..1999: for a hashCode of -1234567,
        // -1234567 % 1000 is -567, whose absolute value gives 1567.
        order.put("order_number", 1000 + Math.abs(id.hashCode() % 1000));
        order.put("status", status);
        order.put("delivery_assignment_status", assignment);
        order.put("delivery_agent_id", FirebaseAuth.getInstance().getUid());
        order.put("store_id", storeId);
        // Five minutes before the device's current time.
        order.put("created_at", new java.util.Date(System.currentTimeMillis() - 5 * 60 * 1000));
        order.put("user_name", "Client " + id);
        order.put("user_phone", "+216 98 765 432");
        order.put("user_address", "12 Rue de Carthage");
        order.put("user_coordinates", "36.86,10.33");
        order.put("total_price", 35.0);
        order.put("delivery_fee", 5.0);
        java.util.Map<String, Object> item = new java.util.HashMap<>();
        item.put("name", "Pizza");
        item.put("category_name", "Pizzas");
        item.put("quantity", 2);
        item.put("discount_price", 15.0);
        order.put("items", java.util.Collections.singletonMap("i1", item));
        // The extra fields are applied last, so they can override any default above or add fields
        // such as commission_rate.
        if (more != null) order.putAll(more);
        com.google.firebase.firestore.Backend.write("orders", id, order);
        idle();
    }

    @SuppressWarnings("unchecked")
    protected static java.util.Map<String, Object> orderDocument(String id) {
        java.util.Map<String, Object>[] doc = new java.util.Map[1];
        // Each change in the delivered snapshot is mapped to an Order, and the one whose id
        // matches is kept as a raw map. The registration is not removed, so it adds to the count
        // that Backend.listeners reports.
        FirebaseFirestore.getInstance().collection("orders").addSnapshotListener((snapshot, e) -> {
            for (com.google.firebase.firestore.DocumentChange change : snapshot.getDocumentChanges()) {
                if (change.getDocument().toObject(teldevio.project.menutiumdelivery.entities.Order.class).getOrderId().equals(id)) {
                    doc[0] = change.getDocument().toObject(java.util.Map.class);
                }
            }
        });
        idle();
        return doc[0];
    }

    /** Lays a view out on a 360 x 640 screen, so that lists create their rows. */
    protected static void layout(View view) {
        // Measures with exact sizes and lays out at the same size, so lists have a fixed area in
        // which to create rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Every text shown in the tree, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Empty texts are left out, so blank labels do not appear in the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    protected static Intent nextStarted(android.app.Activity activity) {
        // Takes the next started intent off the shadow's queue, so a second call returns the one
        // after it, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }
}
