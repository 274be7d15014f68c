/*
 * Lets a signed-in delivery agent view and edit their profile (name, phone, picture, vehicle) and
 * answer an employer invitation, all stored in the Firebase Realtime Database. onCreateView reads
 * delivery_agents_profiles/<uid> once, fills the inputs, and starts a live listener on
 * delivery_agents_params/<uid> that keeps the vehicle spinner and the employer and active labels
 * current. When the profile has a name and phone but no employer, fillFields also watches
 * employer_id and looks up the inviting employer's name under stores_profiles, then under
 * delivery_partners_profiles. Saving writes name and phone; a picked picture is uploaded to
 * Firebase Storage in a background task. Shared fields agent, params, employerId and
 * selectedBitmap carry state between callbacks, and onDestroyView detaches both live listeners and
 * cancels any upload.
 */
package teldevio.project.menutiumdelivery.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;

import teldevio.project.menutiumdelivery.LocationSelectionActivity;
import teldevio.project.menutiumdelivery.MainActivity;
import teldevio.project.menutiumdelivery.MyActivity;
import teldevio.project.menutiumdelivery.entities.AgentParams;
import teldevio.project.menutiumdelivery.entities.Country;
import teldevio.project.menutiumdelivery.entities.DeliveryAgent;
import teldevio.project.menutiumdelivery.listeners.DebouncedClickListener;
import teldevio.project.menutiumdelivery.utils.Constants;
import teldevio.project.menutiumdelivery.utils.DBC;
import teldevio.project.menutiumdelivery.utils.Utils;
import project.iobird.menutium.delivery.R;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Implements OnItemSelectedListener so the vehicle spinner reports its selections to
 * onItemSelected, which writes them into params.
 */
public class AgentProfileFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    private ImageView profilePicture;
    private LinearLayout invitationLayout, noInvitationsLayout;
    private EditText nameInput, phoneInput;
    private TextView invitationText, firedText, poweredByText, hideNoInvitationsText, logoutText;
    private TextView employerText, activeText, quitJobText, changeLocationText;
    private ImageView countryFlag;
    private Button acceptButton, rejectButton, saveButton;
    private ProgressBar progressBar;
    /**
     * Set once in onCreateView from MainActivity. Database reads start only when it is non-null,
     * but most click handlers call user.getUid() directly, so they rely on a user having been
     * found.
     */
    private FirebaseUser user;
    /**
     * The stored profile, or a fresh DeliveryAgent when none exists. It is updated locally on
     * save, on accepting an invitation and after a picture upload.
     */
    private DeliveryAgent agent;
    /**
     * Latest employer_id seen by the invitation listener. It becomes null when the value is
     * cleared, and respondToInvitation accepts only when it is non-empty.
     */
    private String employerId;
    /**
     * Kept so onDestroyView can detach the same listener objects from their database paths.
     */
    private ValueEventListener employerListener, paramsListener;
    /**
     * Null until the first params snapshot arrives, so spinner selections made before then are not
     * saved.
     */
    private AgentParams params;
    private Spinner vehiclesSpinner;
    /**
     * A picture chosen in the picker but not yet uploaded. When non-null, saveProfile uploads it
     * and onSaveResult skips its own success toast. It is reset to null when the upload ends,
     * whether it succeeded or failed.
     */
    private Bitmap selectedBitmap;
    /**
     * Held so onDestroyView can cancel an upload still in progress.
     */
    private Utils.ExecuteWorkInBackground uploadTask;

    /**
     * Attaches an empty arguments bundle; the fragment reads no arguments.
     */
    public static AgentProfileFragment newInstance() {
        AgentProfileFragment fragment = new AgentProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_profile, container, false);
        // Assumes the host is MainActivity; any other host would fail on this cast.
        if (getActivity() != null) ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.profile));
        nameInput = rootView.findViewById(R.id.profile_name);
        phoneInput = rootView.findViewById(R.id.profile_phone);
        profilePicture = rootView.findViewById(R.id.profile_picture);
        invitationText = rootView.findViewById(R.id.textInvitation);
        firedText = rootView.findViewById(R.id.profile_you_got_fired);
        employerText = rootView.findViewById(R.id.params_employer);
        activeText = rootView.findViewById(R.id.params_active);
        poweredByText = rootView.findViewById(R.id.text_powered_by);
        hideNoInvitationsText = rootView.findViewById(R.id.button_hide_no_invitations_layout);
        invitationLayout = rootView.findViewById(R.id.layout_you_have_an_invitation);
        noInvitationsLayout = rootView.findViewById(R.id.layout_no_invitations);
        progressBar = rootView.findViewById(R.id.profile_progress);
        acceptButton = rootView.findViewById(R.id.button_accept_employment);
        rejectButton = rootView.findViewById(R.id.button_reject_employment);
        saveButton = rootView.findViewById(R.id.profile_save);
        vehiclesSpinner = rootView.findViewById(R.id.settings_spinner_vehicles);
        logoutText = rootView.findViewById(R.id.settings_text_logout);
        quitJobText = rootView.findViewById(R.id.settings_quit_job);
        changeLocationText = rootView.findViewById(R.id.text_change_location);
        countryFlag = rootView.findViewById(R.id.country_flag);

        // Calculate Layout Dimensions
        if (getContext() != null) {
            // The picture is made square with a side of one third of the screen width, e.g. a 1080
            // px wide screen gives 360 x 360. The cast assumes the picture's parent is a
            // LinearLayout.
            int size = Utils.getScreenSize(getContext()).widthPixels / 3;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) profilePicture.getLayoutParams();
            params.width = size;
            params.height = size;
            profilePicture.setLayoutParams(params);
        }
        // A fixed timestamp that is only formatted into the footer text below.
        Date appUpdate = new Date(1624466743304L);
        Date today = new Date(System.currentTimeMillis());
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(today);
        // Takes the date pattern from a string resource, so each locale can format the date its
        // own way.
        SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.date_format_no_time));
        // Fills the footer with the current year, a fixed version string and the formatted fixed
        // date.
        poweredByText.setText(getString(R.string.copyright,
                currentDate.get(Calendar.YEAR), "2.1.7", dateFormat.format(appUpdate)));
        // With no activity or no signed-in user, nothing is loaded and the save button stays
        // hidden.
        user = getActivity() != null ? ((MainActivity) getActivity()).getCurrentUser() : null;
        if (user != null) {
            // A single read, not a live listener: later changes to the profile node are not shown
            // until the view is created again.
            DBC.dbRef()
                    .child(String.format("delivery_agents_profiles/%s", user.getUid()))
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                // getValue returns null when the profile node does not exist yet,
                                // which leads to the fresh-profile branch.
                                agent = dataSnapshot.getValue(DeliveryAgent.class);
                                if (agent == null) {
                                    // A new profile is pre-filled from the auth account's phone
                                    // number and display name, so a first-time agent may already
                                    // pass the completeness check in fillFields.
                                    agent = new DeliveryAgent();
                                    // See if Firebase has a registered phone number/name from the user
                                    if (user.getPhoneNumber() != null && TextUtils.isEmpty(agent.getPhone()))
                                        agent.setPhone(user.getPhoneNumber());
                                    if (user.getDisplayName() != null && TextUtils.isEmpty(agent.getName()))
                                        agent.setName(user.getDisplayName());
                                }
                                // Inside the try so that any failure while filling views is
                                // recorded instead of ending the callback.
                                fillFields();
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            // Makes sure agent is non-null even if mapping threw. The save button
                            // appears only after this read has finished.
                            if (agent == null) agent = new DeliveryAgent();
                            saveButton.setVisibility(View.VISIBLE);
                        }

                        // On a failed read the save button stays hidden, so the profile cannot be
                        // saved from this view.
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
            // Started right after the profile read is requested and does not wait for its result.
            listenToParams();
        }
        vehiclesSpinner.setOnItemSelectedListener(this);
        setupClickListeners();
        return rootView;
    }

    /**
     * Wires every clickable view. All of them except the two location views use
     * DebouncedClickListener and put their action in onSingleClick.
     */
    private void setupClickListeners() {
        // The location text and the country flag both lead to the same location selection screen.
        changeLocationText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openLocationSelection();
            }
        });
        countryFlag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openLocationSelection();
            }
        });
        saveButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSingleClick() {
                saveProfile();
            }
        });
        hideNoInvitationsText.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSingleClick() {
                hideInvitations();
            }
        });
        acceptButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSingleClick() {
                respondToInvitation(true);
            }
        });
        rejectButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSingleClick() {
                respondToInvitation(false);
            }
        });
        profilePicture.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSingleClick() {
                try {
                    // Without camera permission, this tap only requests it (request code 270) and
                    // does not open the picker.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 270);
                    } else {
                        openImagePicker();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        quitJobText.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSingleClick() {
                // Quitting is offered only when Constants.getOrders() is empty. Otherwise an
                // information dialog is shown and no quit dialog opens.
                if (Constants.getOrders().size() == 0) {
                    Utils.createQuitJobDialog(getActivity(), user.getUid());
                } else {
                    if (getContext() != null)
                        Utils.createInformationDialog(getContext(),
                                getString(R.string.you_have_orders_in_progress_title),
                                getString(R.string.you_have_orders_in_progress_message),
                                getString(R.string.ok),
                                null);
                }
            }
        });
        poweredByText.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSingleClick() {
                // The instanceof test guards the cast, so a host other than MyActivity simply
                // ignores the tap.
                if (getActivity() instanceof MyActivity) {
                    Utils.launchWebView(getString(R.string.url_teldevio), ((MyActivity) getActivity()));
                }
            }
        });
        logoutText.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSingleClick() {
                // The location service is stopped before sign-out. If stopping fails, the error is
                // printed and sign-out still runs.
                try {
                    ((MainActivity) getActivity()).stopLocationService();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FirebaseAuth.getInstance().signOut();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is reloaded on every resume from the JSON stored under the COUNTRY preference,
        // so a country picked in LocationSelectionActivity shows up on return. The placeholder and
        // error image are the same progress animation.
        Gson gson = new Gson();
        Country country = gson.fromJson(Utils.getPreference(getContext(), "COUNTRY"), Country.class);
        String flagUrl = country.getFlagUrl();
        Glide.with(getContext())
                .load(Uri.parse(flagUrl))
                .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.HIGH)
                        .fitCenter()
                        .placeholder(R.drawable.progress_animation)
                        .error(R.drawable.progress_animation)
                )
                .into(countryFlag);
    }

    private void openLocationSelection() {
        try {
            // Pops the back stack, then opens LocationSelectionActivity with CLEAR_TOP and the
            // COUNTRY extra set to true. Any exception, e.g. from a null activity, is swallowed.
            getActivity().getSupportFragmentManager().popBackStack();
            Intent intent = new Intent(getActivity(), LocationSelectionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("COUNTRY", true);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Shows only the values that are not empty. The profile counts as complete only when both name
     * and phone are present. fillFields runs only from the initial read, so completing the profile
     * later by saving does not start the invitation listener in this view.
     */
    private void fillFields() {
        boolean completeProfile = true;
        if (!TextUtils.isEmpty(agent.getName())) {
            nameInput.setText(agent.getName());
        } else {
            completeProfile = false;
        }
        if (!TextUtils.isEmpty(agent.getPhone())) {
            phoneInput.setText(agent.getPhone());
        } else {
            completeProfile = false;
        }
        // Disable editing the phone number if the number is used for registration
        if (!TextUtils.isEmpty(user.getPhoneNumber())) {
            phoneInput.setEnabled(false);
        }
        // Loads the stored picture circle-cropped, with the default user image as placeholder and
        // on error. Without an image URL, the layout's own image stays.
        if (agent.getImage() != null && !TextUtils.isEmpty(agent.getImage().getUrl()))
            Glide.with(getContext())
                    .load(Uri.parse(agent.getImage().getUrl()))
                    .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.HIGH)
                            .circleCrop()
                            .placeholder(R.drawable.user)
                            .error(R.drawable.user)
                    )
                    .into(profilePicture);
        // Only a complete profile with a null or empty employer goes to the no-invitations state
        // and starts watching for invitations.
        if (completeProfile && TextUtils.isEmpty(agent.getEmployer())) {
            updateInvitationViews(true);
            listenForInvitations();
        }
        // Checked against null only, unlike the empty-string test above, so an empty employer
        // value still shows the quit option.
        if (agent.getEmployer() != null) {
            quitJobText.setVisibility(View.VISIBLE);
        } else {
            quitJobText.setVisibility(View.GONE);
        }
    }

    /**
     * Live listener on the agent's employer_id. Each change resolves a display name from
     * stores_profiles, or from delivery_partners_profiles if the store lookup finds none, and a
     * found name switches to the invitation layout. If neither path has a name, the views stay as
     * they were.
     */
    private void listenForInvitations() {
        // Employer
        employerListener = DBC.dbRef()
                .child(String.format("delivery_agents_params/%s", user.getUid()))
                .child("employer_id")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            // Updated on every change, including to null after a rejection clears
                            // the value.
                            employerId = dataSnapshot.getValue(String.class);
                            // Stores
                            DBC.dbRef()
                                    .child(String.format("stores_profiles/%s/name", employerId))
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            String storeName = dataSnapshot.getValue(String.class);
                                            if (storeName != null) {
                                                invitationText.setText(getString(R.string.you_have_an_invitation,
                                                        storeName));
                                                // Switches from the no-invitations layout to the
                                                // invitation layout and hides any fired message.
                                                updateInvitationViews(false);
                                            } else {
                                                // Partners
                                                DBC.dbRef()
                                                        .child(String.format("delivery_partners_profiles/%s/name", employerId))
                                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                                String partnerName = dataSnapshot.getValue(String.class);
                                                                if (partnerName != null) {
                                                                    invitationText.setText(getString(R.string.you_have_an_invitation,
                                                                            partnerName));
                                                                    updateInvitationViews(false);
                                                                }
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
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Hides both invitation layouts but leaves the fired message as it is.
     */
    private void hideInvitations() {
        noInvitationsLayout.setVisibility(View.GONE);
        invitationLayout.setVisibility(View.GONE);
    }

    /**
     * true means there is no pending invitation: show the no-invitations layout and look for a
     * fired message. false shows the invitation layout and hides the fired message.
     */
    private void updateInvitationViews(boolean hide) {
        if (hide) {
            showFiredMessage();
            noInvitationsLayout.setVisibility(View.VISIBLE);
            invitationLayout.setVisibility(View.GONE);
        } else {
            noInvitationsLayout.setVisibility(View.GONE);
            invitationLayout.setVisibility(View.VISIBLE);
            firedText.setVisibility(View.GONE);
        }
    }

    private void showFiredMessage() {
        // The EMPLOYER_ID preference holds a former employer's id. A non-empty value leads to a
        // "you got fired" message naming that store or partner.
        final String employer = Utils.getPreference(getContext(), "EMPLOYER_ID");
        if (!TextUtils.isEmpty(employer)) {
            // Stores
            DBC.dbRef()
                    .child(String.format("stores_profiles/%s/name", employer))
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Shows the message only when the value is a String. Otherwise the
                            // partner path is tried under the same id.
                            if (dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof String) {
                                firedText.setText(getString(R.string.you_got_fired, dataSnapshot.getValue()));
                                firedText.setVisibility(View.VISIBLE);
                            } else {
                                // Partners
                                DBC.dbRef()
                                        .child(String.format("delivery_partners_profiles/%s/name", employer))
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                if (dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof String) {
                                                    firedText.setText(getString(R.string.you_got_fired, dataSnapshot.getValue()));
                                                    firedText.setVisibility(View.VISIBLE);
                                                }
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
        // Cleared right away, before the lookups answer. They use the captured final copy, so the
        // message is shown at most once for each stored id.
        Utils.setPreference(getContext(), "EMPLOYER_ID", "");
    }

    /**
     * Accepting needs a non-empty employerId. Otherwise, even when accept is true, the else branch
     * clears the invitation as a rejection.
     */
    private void respondToInvitation(boolean accept) {
        if (accept && !TextUtils.isEmpty(employerId)) {
            // Update profile
            DBC.dbRef()
                    .child(String.format("delivery_agents_profiles/%s", user.getUid()))
                    .child("employer_id")
                    .setValue(employerId);
            // The employer id is written both to the profile and to the agent's location node, and
            // the local agent is kept in step.
            agent.setEmployer(employerId);
            if (getActivity() != null) ((MainActivity) getActivity()).setBottomNavVisible(true);
            // Update location
            DBC.dbRef()
                    .child(String.format("delivery_agents_locations/%s", user.getUid()))
                    .child("employer_id")
                    .setValue(employerId);
            hideInvitations();
            // Detaching the employer listener stops later employer_id changes from reopening the
            // invitation layout. The params listener on the parent node keeps running.
            DBC.dbRef()
                    .child(String.format("delivery_agents_params/%s", user.getUid()))
                    .child("employer_id")
                    .removeEventListener(employerListener);
            quitJobText.setVisibility(View.VISIBLE);
            // Reset ready state
            DBC.dbRef()
                    .child(String.format("delivery_agents_params/%s", user.getUid()))
                    .child("is_ready")
                    .setValue(true);
        } else {
            // Refuse employment by clearing the employer id in the parameters list
            DBC.dbRef()
                    .child(String.format("delivery_agents_params/%s", user.getUid()))
                    .child("employer_id")
                    .setValue(null);
            updateInvitationViews(true);
        }
    }

    // Result from opening the photo gallery
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 280 is the request code used in openImagePicker. resultCode is not checked, and a null
        // intent ends the method with nothing done.
        if (requestCode == 280 && data != null) {
            List<Image> images = ImagePicker.getImages(data);
            // Only the first image is used; the picker is opened in single-selection mode.
            if (images == null) return;

            // Get the bitmap from the selected image
            Glide.with(getContext())
                    .asBitmap()
                    .load(images.get(0).getPath())
                    .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.HIGH))
                    .skipMemoryCache(true)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // The bitmap is only previewed here; it is uploaded when the profile
                            // is saved.
                            selectedBitmap = resource;
                            try {
                                profilePicture.setImageBitmap(selectedBitmap);
                            } catch (Exception e) {
                                if (getContext() != null)
                                    Toast.makeText(getContext(), R.string.failed_to_load_photo, Toast.LENGTH_SHORT).show();
                                profilePicture.setImageResource(R.drawable.user);
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // On a failed decode the default user image is shown and
                            // selectedBitmap keeps whatever it held before.
                            if (getContext() != null)
                                Toast.makeText(getContext(), R.string.failed_to_load_photo, Toast.LENGTH_SHORT).show();
                            profilePicture.setImageResource(R.drawable.user);
                            super.onLoadFailed(errorDrawable);
                        }
                    });
        }
    }

    /**
     * Checks that neither field is empty. With both empty, each gets an error and focus ends on
     * the phone field, because it is checked last.
     */
    private void saveProfile() {
        String nameText = nameInput.getText().toString();
        String phoneText = phoneInput.getText().toString();
        boolean cancel = false;
        View focusView = null;
        if (TextUtils.isEmpty(nameText)) {
            nameInput.setError(getString(R.string.error_field_required));
            focusView = nameInput;
            cancel = true;
        }
        if (TextUtils.isEmpty(phoneText)) {
            phoneInput.setError(getString(R.string.error_field_required));
            focusView = phoneInput;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            // Covers the case where the initial read has not yet set agent.
            if (agent == null) agent = new DeliveryAgent();
            // updateChildren writes only phone and name, so other children such as image and
            // employer_id are kept.
            Map<String, Object> nameUpdate = new HashMap<>();
            nameUpdate.put("phone", phoneText);
            nameUpdate.put("name", nameText);
            agent.setPhone(phoneText);
            agent.setName(nameText);
            // The picture upload and the text update start independently; neither waits for the
            // other.
            if (selectedBitmap != null) {
                uploadProfilePicture(selectedBitmap);
            }
            DBC.dbRef()
                    .child(String.format("delivery_agents_profiles/%s", user.getUid()))
                    .updateChildren(nameUpdate)
                    .addOnCompleteListener(task -> onSaveResult(task));
        }
    }

    /**
     * Shows an error toast on failure. On success it shows a toast only when no picture is
     * pending, because the upload reports its own result. Any exception here is ignored.
     */
    private void onSaveResult(Task task) {
        try {
            if (!task.isSuccessful()) {
                try {
                    Toast.makeText(getContext(), R.string.error_occurred, Toast.LENGTH_LONG).show();
                } catch (Resources.NotFoundException ignored) {
                }
            } else {
                if (selectedBitmap == null) {
                    try {
                        Toast.makeText(getContext(), R.string.operation_succeed, Toast.LENGTH_LONG).show();
                    } catch (Resources.NotFoundException ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void uploadProfilePicture(Bitmap bitmap) {
        // ExecuteWorkInBackground gets two callables: the first shows the progress bar, the second
        // compresses and starts the upload.
        uploadTask = new Utils.ExecuteWorkInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                setLoading(true);
                return null;
            }
        }, new Callable<Void>() {
            @Override
            public Void call() {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Compresses the full bitmap to JPEG at quality 100 with no resizing.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                byte[] data = baos.toByteArray();
                // A fixed path per user, delivery_agents/<uid>/profile.jpg, so each upload
                // replaces the previous file.
                final StorageReference storageRef = FirebaseStorage.getInstance()
                        .getReference()
                        .child("delivery_agents")
                        .child(user.getUid())
                        .child("profile.jpg");

                // The put task feeds onPutComplete, whose resulting task (the download URL on
                // success) is then handled by onUploadFinished.
                storageRef.putBytes(data)
                        .continueWithTask(task -> onPutComplete(storageRef, task))
                        .addOnCompleteListener(task -> onUploadFinished(storageRef, task));
                return null;
            }

            // Runs once the byte upload ends, whether it succeeded or not. A failed upload is handed
            // on as it is, and onUploadFinished reports it; otherwise the download URL is asked for.
            private Task onPutComplete(StorageReference storageRef, Task task) {
                if (!task.isSuccessful()) {
                    return task;
                }
                return storageRef.getDownloadUrl();
            }

            // On success, task.getResult() is the download URL. It is saved with the storage path
            // as the profile's image child and on the local agent. Both branches hide the progress
            // bar and clear selectedBitmap.
            private void onUploadFinished(StorageReference storageRef, Task task) {
                if (task.isSuccessful()) {
                    setLoading(false);
                    agent.setImage(new teldevio.project.menutiumdelivery.entities.Image(storageRef.getPath(),
                            task.getResult().toString()));
                    DBC.dbRef()
                            .child(String.format("delivery_agents_profiles/%s", user.getUid()))
                            .child("image")
                            .setValue(agent.getImage());
                    selectedBitmap = null;
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.image_upload_success, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    setLoading(false);
                    selectedBitmap = null;
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.image_upload_failure, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        }, null, null);
        uploadTask.execute();
    }

    /**
     * Live listener on the whole params node. It moves the spinner to the stored vehicle index and
     * shows the active state and employer name when employer_id is set. A missing node, or any
     * exception while mapping, leaves params as a fresh AgentParams.
     */
    private void listenToParams() {
        if (user != null)
            paramsListener = DBC.dbRef()
                    .child(String.format("delivery_agents_params/%s", user.getUid()))
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                params = dataSnapshot.getValue(AgentParams.class);
                                if (params != null) {
                                    // The stored vehicle number is used directly as the spinner
                                    // position.
                                    vehiclesSpinner.setSelection(params.getVehicle());
                                } else {
                                    params = new AgentParams();
                                }
                                if (params.getEmployerId() != null) {
                                    activeText.setVisibility(View.VISIBLE);
                                    // Green text when the account is active, red otherwise.
                                    if (params.isActive()) {
                                        activeText.setText(R.string.your_account_is_active);
                                        activeText.setTextColor(Color.GREEN);
                                    } else {
                                        activeText.setText(R.string.your_account_is_not_active);
                                        activeText.setTextColor(Color.RED);
                                    }
                                    employerText.setVisibility(View.VISIBLE);
                                    // Cleared first so the previous employer's name does not stay
                                    // visible while the lookup runs.
                                    employerText.setText("");
                                    // Stores
                                    DBC.dbRef()
                                            .child(String.format("stores_profiles/%s/name", params.getEmployerId()))
                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    try {
                                                        // A String name under stores_profiles wins;
                                                        // otherwise the same id is tried under
                                                        // delivery_partners_profiles.
                                                        if (dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof String) {
                                                            employerText.setText(getString(R.string.your_employer_is, dataSnapshot.getValue()));
                                                        } else {
                                                            // Partners
                                                            DBC.dbRef()
                                                                    .child(String.format("delivery_partners_profiles/%s/name", params.getEmployerId()))
                                                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                        @Override
                                                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                                                            try {
                                                                                if (dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof String) {
                                                                                    employerText.setText(getString(R.string.your_employer_is, dataSnapshot.getValue()));
                                                                                }
                                                                            } catch (Exception e) {
                                                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void onCancelled(DatabaseError databaseError) {

                                                                        }
                                                                    });
                                                        }
                                                    } catch (Exception e) {
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });
                                } else {
                                    activeText.setVisibility(View.GONE);
                                    employerText.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                params = new AgentParams();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
    }

    /**
     * setValue replaces the whole params node with the local object, so only the fields
     * AgentParams carries are written back.
     */
    private void pushParams() {
        if (user != null)
            DBC.dbRef()
                    .child(String.format("delivery_agents_params/%s", user.getUid()))
                    .setValue(params);
    }

    // Spinner click listener
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the vehicles spinner is handled, even though this listener method is shared by any
        // spinner it is set on.
        if (parent.getId() == R.id.settings_spinner_vehicles) {
            // Selections made before the first params snapshot has arrived are dropped rather than
            // written.
            if (params != null) {
                params.setVehicle(position);
                pushParams();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Rebuilds the same database paths to detach the live listeners; the one-shot reads need no
     * detaching. user is non-null whenever a listener is set, because both are only created after
     * a user was found.
     */
    @Override
    public void onDestroyView() {
        if (employerListener != null)
            DBC.dbRef()
                    .child(String.format("delivery_agents_params/%s", user.getUid()))
                    .child("employer_id")
                    .removeEventListener(employerListener);
        if (paramsListener != null)
            DBC.dbRef()
                    .child(String.format("delivery_agents_params/%s", user.getUid()))
                    .removeEventListener(paramsListener);
        // Cancels a picture upload still running when the view goes away.
        if (uploadTask != null) uploadTask.cancel(true);
        super.onDestroyView();
    }

    /**
     * Called from the upload task to show the progress bar at its start and hide it when the
     * upload ends.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the picker for a single image, by folder, without a camera entry, using request code
     * 280, which onActivityResult checks.
     */
    private void openImagePicker() {
        ImagePicker.create(this)
                .single()
                .folderMode(true)
                .toolbarFolderTitle(getString(R.string.app_name))
                .showCamera(false)
                .theme(R.style.ImagePickerTheme)
                .start(280);
    }


}
