/*
 * Opens the profile tab for a given agent phone and checks profile editing and picture upload,
 * employment invitations, firing and quitting, the vehicle setting, and the relocate, about and
 * logout links. Results are read back from the database, stored preferences, toasts, dialogs and
 * started intents. Both openProfile and tap wait 1100 ms before going on, so each tap lands more
 * than a second after the last accepted one and is not dropped.
 */
package teldevio.project.menutiumdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import project.iobird.menutium.delivery.R;
import teldevio.project.menutiumdelivery.fragments.WebViewFragment;
import teldevio.project.menutiumdelivery.utils.Constants;

/** The profile, employment, and leaving, relocating and the about link. */
public class ProfileJobsTest extends AppTestBase {

    /**
     * The profile tab is selected only when the bottom bar is shown. An agent without an employer
     * may have the bar hidden, and the tests then expect the profile views to be on screen
     * already.
     */
    private MainActivity openProfile(String phone) {
        MainActivity activity = openMainScreen(phone, true);
        BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation);
        if (bottom.getVisibility() == View.VISIBLE) {
            bottom.setSelectedItemId(R.id.action_profile);
        }
        idle();
        idleFor(1100);
        return activity;
    }

    /** Taps a view guarded by DebouncedClickListener, which drops taps within a second of the last. */
    private static void tap(Activity activity, int id) {
        idleFor(1100);
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Native graphics make Bitmap compress and decode produce real pixels, so the picked image's
     * 40 px width can be checked.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void profile_filledChecksSaves_andUploadsPicture() throws Exception {
        // Clearing the profile makes the form start empty apart from the phone, which is filled
        // from the signed-in number and cannot be edited.
        dbSet(TN_DB, "delivery_agents_profiles/phone_21620777666", null);
        MainActivity activity = openProfile("+21620777666");
        EditText name = activity.findViewById(R.id.profile_name);
        EditText phone = activity.findViewById(R.id.profile_phone);
        assertEquals("+21620777666", phone.getText().toString());
        assertFalse(phone.isEnabled());

        // Saving with an empty name sets the required-field error and writes nothing.
        tap(activity, R.id.profile_save);
        assertEquals(activity.getString(R.string.error_field_required), name.getError().toString());
        assertNull(dbValue(TN_DB, "delivery_agents_profiles/phone_21620777666/name"));

        // The first tap only asks for the camera permission. Once it is granted and the result is
        // passed back, a second tap starts the pickers.
        tap(activity, R.id.profile_picture);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        tap(activity, R.id.profile_picture);
        // Other activities can be started before the picker, so started intents are skipped until
        // the ACTION_GET_CONTENT one.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (!Intent.ACTION_GET_CONTENT.equals(pick.getAction())) pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A 40 by 40 PNG is written to disk and returned as the picker's result; the wait ends
        // once the profile view shows a bitmap of that width.
        File picture = new File("target/test-picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture.getAbsoluteFile())));
        ImageView profilePicture = activity.findViewById(R.id.profile_picture);
        waitFor(() -> ((BitmapDrawable) profilePicture.getDrawable()).getBitmap().getWidth() == 40);

        name.setText("Yosra Trabelsi");
        tap(activity, R.id.profile_save);
        // Save writes the name and phone at once. The image record comes later, after the upload,
        // with its storage path and a file URL whose file is not empty.
        assertEquals("Yosra Trabelsi", dbValue(TN_DB, "delivery_agents_profiles/phone_21620777666/name"));
        assertEquals("+21620777666", dbValue(TN_DB, "delivery_agents_profiles/phone_21620777666/phone"));
        waitFor(() -> dbValue(TN_DB, "delivery_agents_profiles/phone_21620777666/image") != null);
        Map<?, ?> image = (Map<?, ?>) dbValue(TN_DB, "delivery_agents_profiles/phone_21620777666/image");
        assertEquals("/delivery_agents/phone_21620777666/profile.jpg", image.get("path"));
        assertTrue(new File(Uri.parse((String) image.get("url")).getPath()).length() > 0);
    }

    /**
     * Native graphics again, so the 30 px bitmap decodes to real pixels.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void failedPictureUpload_isReportedOnce() throws Exception {
        MainActivity activity = openProfile(AGENT_PHONE);
        File picture = new File("target/test-picture-2.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is handed straight to the profile fragment with request code 280, skipping
        // the permission and picker steps.
        activity.getSupportFragmentManager().findFragmentById(R.id.content_main)
                .onActivityResult(280, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture.getAbsoluteFile())));
        ImageView profilePicture = activity.findViewById(R.id.profile_picture);
        waitFor(() -> ((BitmapDrawable) profilePicture.getDrawable()).getBitmap().getWidth() == 30);
        // Storage cannot take the file.
        assertTrue(new File(System.getProperty("stubs.storage"), "delivery_agents/" + AGENT_UID + "/profile.jpg").mkdirs());
        // Toasts are reset so the count covers only this save; exactly one failure toast must have
        // appeared once the wait ends.
        ShadowToast.reset();
        tap(activity, R.id.profile_save);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.image_upload_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void employment_invitationAcceptReject_firedAndVehicle() {
        // The agent has a profile and a stored employer id but no employer in the agent's params.
        // Opening the profile therefore reports the firing by the store's name and clears the
        // stored id.
        Map<String, Object> profile = new HashMap<>();
        profile.put("name", "Nadia");
        profile.put("phone", "+216 20 555 444");
        dbSet(TN_DB, "delivery_agents_profiles/phone_21620555444", profile);
        setPreference("EMPLOYER_ID", "store_lamarsa");
        MainActivity activity = openProfile("+21620555444");
        TextView fired = activity.findViewById(R.id.profile_you_got_fired);
        assertEquals(activity.getString(R.string.you_got_fired, "Pizzeria La Marsa"), fired.getText().toString());
        assertEquals("", preference("EMPLOYER_ID"));

        // Writing an employer id into the params acts as an invitation, and its text names the
        // inviting partner.
        dbSet(TN_DB, "delivery_agents_params/phone_21620555444/employer_id", "partner_express");
        assertEquals(activity.getString(R.string.you_have_an_invitation, "Tunis Express"),
                ((TextView) activity.findViewById(R.id.textInvitation)).getText().toString());
        // Rejecting deletes the invitation and shows the no-invitations panel, which its own
        // button then hides.
        tap(activity, R.id.button_reject_employment);
        assertNull(dbValue(TN_DB, "delivery_agents_params/phone_21620555444/employer_id"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_no_invitations).getVisibility());
        tap(activity, R.id.button_hide_no_invitations_layout);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_no_invitations).getVisibility());

        dbSet(TN_DB, "delivery_agents_params/phone_21620555444/employer_id", "store_carthage");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_you_have_an_invitation).getVisibility());
        // Accepting copies the employer id into the profile and location records, marks the agent
        // ready, shows the bottom bar and names the new employer.
        tap(activity, R.id.button_accept_employment);
        assertEquals("store_carthage", dbValue(TN_DB, "delivery_agents_profiles/phone_21620555444/employer_id"));
        assertEquals("store_carthage", dbValue(TN_DB, "delivery_agents_locations/phone_21620555444/employer_id"));
        assertEquals(true, dbValue(TN_DB, "delivery_agents_params/phone_21620555444/is_ready"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_navigation).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_you_have_an_invitation).getVisibility());
        assertEquals(activity.getString(R.string.your_employer_is, "Carthage Grill"),
                ((TextView) activity.findViewById(R.id.params_employer)).getText().toString());

        ((Spinner) activity.findViewById(R.id.settings_spinner_vehicles)).setSelection(2);
        idle();
        // The chosen spinner position is saved as the vehicle and is read back as a long.
        assertEquals(2L, dbValue(TN_DB, "delivery_agents_params/phone_21620555444/vehicle"));
    }

    @Test
    public void quitJob_blockedWhileOrdersInProgress_thenClearsEmployer() {
        // The default agent appears with its name, its employer and an active account.
        MainActivity activity = openProfile(AGENT_PHONE);
        assertEquals("Sami Ben Ali", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());
        assertEquals(activity.getString(R.string.your_employer_is, "Pizzeria La Marsa"),
                ((TextView) activity.findViewById(R.id.params_employer)).getText().toString());
        assertEquals(activity.getString(R.string.your_account_is_active), ((TextView) activity.findViewById(R.id.params_active)).getText().toString());
        // While the agent has an order in progress, quitting only shows a dialog saying so.
        putOrder("q", "in_progress", "accepted", "store_lamarsa", null);
        tap(activity, R.id.settings_quit_job);
        assertEquals(activity.getString(R.string.you_have_orders_in_progress_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Once the order is delivered, quitting asks for confirmation. Confirming deletes the
        // params employer id, empties the finished orders, drops the store and hides the bottom
        // bar.
        putOrder("q", "delivered", "accepted", "store_lamarsa", null);
        tap(activity, R.id.settings_quit_job);
        idleFor(1100);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positive_message).performClick();
        idle();
        assertNull(dbValue(TN_DB, "delivery_agents_params/" + AGENT_UID + "/employer_id"));
        assertTrue(Constants.getFinishedOrders().isEmpty());
        assertNull(Constants.getStore("store_lamarsa"));
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_navigation).getVisibility());
    }

    @Test
    public void poweredByChangeLocationAndLogout() {
        MainActivity activity = openProfile(AGENT_PHONE);
        // The powered-by link opens a web view fragment under the same ASSIGNED_ORDER tag that
        // order dialogs use.
        tap(activity, R.id.text_powered_by);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ASSIGNED_ORDER") instanceof WebViewFragment);

        // Change location starts the location picker with COUNTRY set. That activity is then built
        // from the same intent to check that it shows its level-one zone view.
        activity.findViewById(R.id.text_change_location).performClick();
        Intent relocate = nextStarted(activity);
        assertTrue(relocate.getBooleanExtra("COUNTRY", false));
        LocationSelectionActivity location = org.robolectric.Robolectric.buildActivity(LocationSelectionActivity.class, relocate).setup().get();
        assertNotNull(location.findViewById(R.id.text_level_one_zone));

        // Logout signs out of Firebase, finishes the activity and starts the login screen.
        tap(activity, R.id.settings_text_logout);
        assertNull(com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
