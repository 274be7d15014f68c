/*
 * Checks LoginActivity's startup gate and its sign-in paths against values written into the fake
 * database with dbSet. The update dialog follows the published app_versions/delivery record, and
 * each case republishes it before opening a fresh activity. A country with no database information
 * gets an error dialog that clears the stored location. The phone path validates the number, sends
 * and checks a code, then stores a notification token and asks for a battery-optimization
 * exemption before moving to MainActivity. The Google path runs through activity results, and
 * every test starts from the Before method's phone setup.
 */
package teldevio.project.menutiumdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import project.iobird.menutium.delivery.R;

/** The update gate and database check, phone sign-in, Google sign-in and the privacy policy. */
public class LoginJobsTest extends AppTestBase {

    /**
     * Runs before each test: a GSM phone with a ready SIM whose country ISO is tn, plus a stored
     * Tunis location, so every login opens with a location chosen.
     */
    @Before
    public void phoneWithSim() {
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimCountryIso("tn");
        storeTunisLocation();
    }

    /**
     * Builds and fully starts a new LoginActivity, then runs pending work so database reads and
     * dialogs have happened before the caller asserts.
     */
    private static LoginActivity openLogin() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Writes the version record the login screen reads at startup; store_id stays fixed while the
     * version string and the two flags vary between cases.
     */
    private static void publishVersion(String version, boolean force, boolean maintenance) {
        Map<String, Object> values = new HashMap<>();
        values.put("current_version", version);
        values.put("force_update", force);
        values.put("store_id", "project.iobird.menutium.delivery");
        values.put("under_maintenance", maintenance);
        dbSet(MAIN_DB, "app_versions/delivery", values);
    }

    @Test
    public void updateGate_forcedOptionalMaintenanceAndNone() {
        // A forced update hides the login form, colours its negative button with colorPrimary and
        // closes the activity when that button is pressed.
        publishVersion("2.2.0", true, false);
        LoginActivity forced = openLogin();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(ContextCompat.getColor(forced, R.color.colorPrimary), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getCurrentTextColor());
        assertNull(forced.findViewById(R.id.login_form));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(forced.isFinishing());

        // 2.1.10 brings a dialog while 2.1.7 with force set brings none, which holds only if
        // version parts are compared as numbers, since as strings 2.1.10 sorts below 2.1.7.
        publishVersion("2.1.10", false, false);
        LoginActivity optional = openLogin();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Dismissing the optional dialog keeps the activity open and shows the form.
        assertFalse(optional.isFinishing());
        assertEquals(View.VISIBLE, optional.findViewById(R.id.login_form).getVisibility());

        // Maintenance blocks login even at a version that needs no update, and the notice's
        // neutral button closes the activity.
        publishVersion("2.1.7", false, true);
        LoginActivity maintenance = openLogin();
        assertNull(maintenance.findViewById(R.id.login_form));
        android.app.AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(maintenance.getString(R.string.under_maintenance_message), shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(maintenance.isFinishing());

        publishVersion("2.1.7", true, false);
        // Force set on a version that is not newer still shows the form, so force_update only
        // counts with a newer published version.
        assertNotNull(openLogin().findViewById(R.id.login_form));
    }

    @Test
    public void countryWithoutDatabase_showsErrorDialog_whoseButtonClearsTheLocation() {
        // A country record with an id and a name only, which the expected dialog treats as lacking
        // database information.
        setPreference("COUNTRY", "{\"id\":\"tn\",\"name\":{\"default\":\"Tunisia\"}}");
        LoginActivity activity = openLogin();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.wrong_database_information), shadowOf(dialog).getMessage().toString());
        // The neutral button must clear both the country and the second-level zone and start
        // LocationSelectionActivity.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("", preference("COUNTRY"));
        assertEquals("", preference("LEVEL_TWO_ZONE"));
        assertEquals(LocationSelectionActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void phoneSignIn_invalidNumberWrongCodeThenRightCode() {
        LoginActivity activity = openLogin();
        EditText phone = activity.findViewById(R.id.phone_text_field);
        TextInputLayout phoneContainer = activity.findViewById(R.id.phone_container);
        // Two digits are rejected as soon as the text changes, without pressing the button.
        phone.setText("12");
        assertEquals(activity.getString(R.string.authentication_invalid_request), phoneContainer.getError().toString());

        // A number written with spaces passes, and the error is cleared.
        phone.setText("20 123 456");
        assertFalse(phoneContainer.isErrorEnabled());
        activity.findViewById(R.id.phone_sign_in_button).performClick();
        idle();
        TextInputLayout codeWrapper = activity.findViewById(R.id.authentication_verification_code_wrapper);
        assertEquals(View.VISIBLE, codeWrapper.getVisibility());
        // After sending, the code field appears and the hint changes to the verification-code
        // text.
        assertEquals(activity.getString(R.string.verification_code), codeWrapper.getHint().toString());

        EditText code = activity.findViewById(R.id.authentication_verification_code);
        // Enters whichever of the two six-digit codes differs from the last one sent, so this
        // attempt always fails.
        code.setText("000000".equals(lastSmsCode()) ? "111111" : "000000");
        activity.findViewById(R.id.phone_sign_in_button).performClick();
        idle();
        // A wrong code shows a failure toast, keeps the form visible and starts no activity.
        assertEquals(activity.getString(R.string.authentication_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        assertNull(nextStarted(activity));

        // The button is pressed once more before typing, and only then is the last sent code read
        // and entered, so the code submitted is the latest one.
        activity.findViewById(R.id.phone_sign_in_button).performClick();
        idle();
        code.setText(lastSmsCode());
        activity.findViewById(R.id.phone_sign_in_button).performClick();
        idle();
        // Success stores an android notification token under the agent's uid.
        assertNotNull(dbValue(TN_DB, "notification_tokens/" + AGENT_UID + "/android"));
        // The battery-exemption screen is started for a result, and MainActivity starts only once
        // that result comes back OK.
        Intent battery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        shadowOf(activity).receiveResult(battery, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void googleSignIn_cancelledThenAccount() {
        // The app is marked as already exempt from battery optimization, so after Google sign-in
        // MainActivity is expected to start with no exemption request in between.
        PowerManager power = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        org.robolectric.android.controller.ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        idle();
        LoginActivity activity = login.get();

        ((android.view.ViewGroup) activity.findViewById(R.id.google_sign_in_button)).getChildAt(0).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result counts as a failed sign-in: failure toast, and the form stays
        // visible.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(activity.getString(R.string.authentication_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());

        ((android.view.ViewGroup) activity.findViewById(R.id.google_sign_in_button)).getChildAt(0).performClick();
        signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The sign-in screen covers the login screen, which stops and starts again.
        login.pause().stop().restart();
        // The OK result, carrying id_token agent-token, arrives after restart but before resume,
        // and sign-in must still complete.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("id_token", "agent-token"));
        login.resume();
        idle();
        // The token is expected under the google_agent_token key.
        assertNotNull(dbValue(TN_DB, "notification_tokens/google_agent_token/android"));
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void privacyPolicy_showsTheWebPage_andBackHidesIt() {
        LoginActivity activity = openLogin();
        // Tapping the policy text loads url_privacy_policy into the WebView and hides the form.
        activity.findViewById(R.id.text_privacy_policy).performClick();
        WebView web = activity.findViewById(R.id.webview_privacy_policy);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(activity.getString(R.string.url_privacy_policy), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.login_form).getVisibility());

        // Back while the page is shown only hides the WebView; the activity does not finish.
        activity.onBackPressed();
        assertEquals(View.GONE, web.getVisibility());
        assertFalse(activity.isFinishing());
    }
}
