/*
 * Login screen that signs a user in with a phone number or a Google account once an app-version
 * check allows it. onCreate only starts ForceUpdateChecker, and the views are built by initViews
 * from onNoUpdateAvailable or after an optional update is declined. Phone sign-in takes two
 * submissions: the first sends an SMS code and onCodeSent stores verificationId, and the second
 * turns the typed code into a credential. Google sign-in goes through an activity result with
 * request code 1. Either way, a signed-in user reaches handleAuthState, which saves the messaging
 * token, subscribes to a topic and, on API 23 and later, passes through a battery-optimization
 * step before opening MainActivity.
 */
package teldevio.project.menutiumdelivery;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.hbb20.CountryCodePicker;

import teldevio.project.menutiumdelivery.entities.Country;
import teldevio.project.menutiumdelivery.services.MyFirebaseMessagingService;
import teldevio.project.menutiumdelivery.utils.DBC;
import teldevio.project.menutiumdelivery.utils.ForceUpdateChecker;
import teldevio.project.menutiumdelivery.utils.Utils;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import project.iobird.menutium.delivery.R;

/**
 * A login screen that offers login via phone number or Google account.
 */
public class LoginActivity extends MyActivity implements ForceUpdateChecker.OnAppUnderMaintenanceListener, ForceUpdateChecker.OnNoUpdateAvailableListener, ForceUpdateChecker.OnUpdateNeededListener {

    /**
     * Request code for the battery-optimization settings screen. onActivityResult opens the main
     * screen for this code whatever the result code is, so it must differ from the literal 1 used
     * for Google sign-in.
     */
    private static final int REQUEST_CODE_BATTERY_OPTIMIZATIONS = 1127;

    private TextInputLayout phoneContainer;
    private TextInputEditText phoneTextField;
    private EditText verificationCodeField;
    private View loginProgress;
    private View loginForm;

    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks phoneCallbacks;

    private GoogleSignInOptions googleSignInOptions;
    private GoogleSignInClient googleSignInClient;

    private TextView privacyPolicyText;
    private WebView privacyPolicyWebView;
    private CountryCodePicker countryCodePicker;

    /**
     * Holds the id from onCodeSent. While it is null, a submission sends a new SMS; otherwise a
     * submission checks the typed code. It is cleared after each check, so a wrong code means a
     * fresh SMS on the next attempt.
     */
    private String verificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No views are built here. Until initViews runs from one of the checker callbacks, fields
        // such as auth, loginForm and privacyPolicyWebView stay null, which onStart and
        // onBackPressed allow for.
        ForceUpdateChecker.with(this).onUpdateNeeded(this).onNoUpdateAvailable(this).onAppUnderMaintenance(this).check();
    }

    /**
     * Builds the layout, restores the database settings, wires every listener and finally
     * registers the auth listener. It runs only after the version check has let the user in.
     */
    private void initViews() {
        setContentView(R.layout.activity_login);

        try {

            // The preference holds a Country serialised as JSON. Gson returns null for a missing
            // or empty value, so that case reaches the throw below, just like a record without a
            // database name.
            String dataBaseJson = Utils.getPreference(this, "COUNTRY");
            Gson gson = new Gson();

            Country country = gson.fromJson(dataBaseJson, Country.class);

            if (country != null && country.getDatabaseName() != null) {
                // The copy goes into static DBC fields, which DBC.dbRef() in handleAuthState reads
                // later. FirebaseDatabase.getInstance creates the instance for that URL before any
                // sign-in.
                DBC.country = new Country(country);
                DBC.dbUrl = DBC.country.getDatabaseName();
                FirebaseDatabase.getInstance(DBC.dbUrl);
            } else {
                // The bare exception only routes a bad record into the same dialog as a parse
                // failure.
                throw new Exception();
            }

        } catch (Exception e) {
            // Setup goes on after the dialog is shown. The dialog's OK button clears the location
            // preferences and restarts the app.
            Utils.createInformationDialog(this, getString(R.string.database_error), getString(R.string.wrong_database_information), getString(R.string.ok), new Callable<Void>() {
                @Override
                public Void call() {
                    Utils.clearLocationPreferencesAndRestart(LoginActivity.this);
                    return null;
                }
            });
        }

        auth = FirebaseAuth.getInstance();
        // Keeping the method reference in a field lets onStop remove, and onStart re-add, the very
        // same listener object. A fresh lambda would not match the registered one.
        authStateListener = this::handleAuthState;
        createPhoneCallbacks();

        countryCodePicker = findViewById(R.id.countryCodePicker);
        phoneContainer = findViewById(R.id.phone_container);
        phoneTextField = findViewById(R.id.phone_text_field);

        try {

            // Registering the field lets getFullNumberWithPlus join the chosen country code to the
            // typed digits. Any failure in this block is only reported to Crashlytics, and the
            // rest of the setup still runs.
            countryCodePicker.registerCarrierNumberEditText(phoneContainer.getEditText());
            phoneTextField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // The validity listener is first attached on a keystroke. From then on, each
                    // validity change turns the container error on or off. startGoogleSignIn
                    // detaches it again.
                    countryCodePicker.setPhoneNumberValidityChangeListener(this::updatePhoneValidity);
                }

                private void updatePhoneValidity(boolean isValidPhone) {

                    if (isValidPhone) {
                        phoneContainer.setErrorEnabled(false);

                    } else {
                        phoneContainer.setErrorEnabled(true);
                        phoneContainer.setError(getString(R.string.authentication_invalid_request));
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        privacyPolicyText = findViewById(R.id.text_privacy_policy);
        privacyPolicyWebView = findViewById(R.id.webview_privacy_policy);
        // The privacy label is underlined by wrapping its text in an HTML u tag.
        privacyPolicyText.setText(Html.fromHtml("<u>" + getString(R.string.privacy_policy) + "</u>"));
        privacyPolicyText.setOnClickListener(this::showPrivacyPolicy);

        verificationCodeField = findViewById(R.id.authentication_verification_code);
        verificationCodeField.setOnEditorActionListener(this::handleEditorAction);

        Button phoneSignInButton = findViewById(R.id.phone_sign_in_button);
        phoneSignInButton.setOnClickListener(this::onPhoneSignInClick);

        SignInButton googleSignInButton = findViewById(R.id.google_sign_in_button);
        googleSignInButton.setOnClickListener(this::onGoogleSignInClick);

        loginForm = findViewById(R.id.login_form);
        loginProgress = findViewById(R.id.login_progress);

        // The listener must be added here as well, because onStart ran before initViews and
        // skipped it while the field was null.
        auth.addAuthStateListener(authStateListener);
    }

    /**
     * Called when the listener is registered and on each sign-in change. Null or anonymous users
     * are ignored, so only a real phone or Google account moves the screen on.
     */
    private void handleAuthState(FirebaseAuth firebaseAuth) {
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

        if (firebaseUser != null && !firebaseUser.isAnonymous()) {

            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {

                @Override
                public void onComplete(Task<String> task) {

                    // A failed token task gives null. Saving is then skipped, but navigation below
                    // still happens.
                    String token = task.isSuccessful() ? task.getResult() : null;

                    if (!TextUtils.isEmpty(token)) {

                        MyFirebaseMessagingService.token = token;

                        // The token is written at notification_tokens/<uid>/android in the
                        // database chosen in initViews.
                        DBC.dbRef().child(String.format("notification_tokens/%s/android", FirebaseAuth.getInstance().getUid())).setValue(token);
                    }

                    // PowerManager.isIgnoringBatteryOptimizations exists only from API 23, so
                    // older devices go straight to the main screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestBatteryOptimizationExemption();

                    } else {
                        openMainActivity();
                    }
                }
            });

            // The topic subscription runs alongside the token request and does not wait for it.
            FirebaseMessaging.getInstance().subscribeToTopic("DELIVERY");
        }
    }

    private void showPrivacyPolicy(View view) {

        // The WebView is configured and loaded only on the first open. Once getUrl is non-null,
        // later opens just show the page that is already loaded.
        if (privacyPolicyWebView.getUrl() == null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                privacyPolicyWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            } else {
                privacyPolicyWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            privacyPolicyWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            privacyPolicyWebView.getSettings().setAppCacheEnabled(true);
            privacyPolicyWebView.getSettings().setDomStorageEnabled(true);
            privacyPolicyWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            privacyPolicyWebView.getSettings().setUseWideViewPort(true);
            privacyPolicyWebView.getSettings().setBuiltInZoomControls(true);
            privacyPolicyWebView.getSettings().setDisplayZoomControls(false);
            privacyPolicyWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            privacyPolicyWebView.getSettings().setJavaScriptEnabled(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                privacyPolicyWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }

            privacyPolicyWebView.loadUrl(getString(R.string.url_privacy_policy));
            privacyPolicyWebView.setWebChromeClient(new WebChromeClient() {
            });
            privacyPolicyWebView.setWebViewClient(new WebViewClient());
        }

        // The page is shown in place of the login form; onBackPressed reverses this.
        showWebView(true);
    }

    /**
     * The Done key, or Enter (IME_NULL), on the code field submits the same way the button does.
     * Returning true consumes the key event.
     */
    private boolean handleEditorAction(TextView textView, int id, KeyEvent keyEvent) {

        if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
            submitPhoneNumber();
            return true;
        }

        return false;
    }

    private void onPhoneSignInClick(View view) {
        Utils.hideSoftKeyboard(this);
        submitPhoneNumber();
    }

    private void onGoogleSignInClick(View view) {
        startGoogleSignIn();
    }

    /**
     * The current screen is finished first, so back from the main screen does not return to login.
     * The intent's action is passed on unchanged.
     */
    private void openMainActivity() {
        finish();
        // The action (MOVE_TO_LIST from a new-order notification) is handed on to the main screen.
        startActivity(new Intent(this, MainActivity.class).setAction(getIntent().getAction()));
    }

    /**
     * Checks the phone field, then either asks for an SMS or checks the typed code, depending on
     * verificationId. The progress view stays up until a callback or a failure hides it.
     */
    private void submitPhoneNumber() {
        phoneTextField.setError(null);
        verificationCodeField.setError(null);

        String phone = countryCodePicker.getFullNumberWithPlus();
        String code = verificationCodeField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // An empty number is reported as required. isValidPhoneNumber also needs a phone-capable
        // device with a ready SIM, so a well-formed "+44 20 7946 0000" on a tablet without a SIM
        // still gets the invalid-phone error.
        if (TextUtils.isEmpty(phone)) {
            phoneTextField.setError(getString(R.string.error_field_required));
            focusView = phoneTextField;
            cancel = true;

        } else if (!isValidPhoneNumber(phone)) {
            phoneTextField.setError(getString(R.string.error_invalid_phone));
            focusView = phoneTextField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();

        } else {
            showProgress(true);

            if (verificationId == null) {
                sendVerificationCode(phone);

            } else {

                try {
                    // If building the credential throws, the exception is logged and the form
                    // comes back. No toast is shown.
                    PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);

                    verificationId = null;
                    signInWithPhoneCredential(credential);

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    showProgress(false);
                }

                // Clearing the id again covers the exception path, so any failed attempt starts
                // over with a new code.
                verificationId = null;
            }
        }
    }

    private void startGoogleSignIn() {

        // While the phone field shows an error, the validity listener is detached and the text
        // replaced with a single space, so the error does not return during the Google flow.
        if (phoneContainer.isErrorEnabled()) {
            countryCodePicker.setPhoneNumberValidityChangeListener(null);
            phoneTextField.setText(" ");
            phoneContainer.setErrorEnabled(false);
        }

        showProgress(true);

        // The options and client are built once, on the first Google attempt, and reused
        // afterwards.
        if (googleSignInOptions == null) {
            googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();

            googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);
        }

        Intent signInIntent = googleSignInClient.getSignInIntent();
        // The result comes back in onActivityResult under request code 1.
        startActivityForResult(signInIntent, 1);

    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {

        // The account's ID token, asked for by requestIdToken above, becomes a Firebase
        // credential. Success is handled by handleAuthState, so only failure is handled here.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        auth.signInWithCredential(credential).addOnCompleteListener(this, this::onGoogleAuthComplete);
    }

    private void onGoogleAuthComplete(Task task) {

        if (!task.isSuccessful()) {
            showProgress(false);
            Toast.makeText(this, R.string.authentication_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Swaps the login form and the progress view. Visibility is set at once and again when each
     * fade ends, so the state from the last call is the one that stays.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        loginForm.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        loginProgress.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Same swap as showProgress, but between the form and the privacy page. The progress view is
     * not touched.
     */
    private void showWebView(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        loginForm.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        privacyPolicyWebView.setVisibility(show ? View.VISIBLE : View.GONE);
        privacyPolicyWebView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                privacyPolicyWebView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStop removed the listener; it is added again when the screen comes back. Before
        // initViews has run there is none yet, and initViews adds it itself.
        if (authStateListener != null) {
            auth.addAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onStop() {
        // The listener is removed while the screen is hidden, so sign-in changes do not trigger
        // navigation in the background.
        super.onStop();

        if (authStateListener != null) {
            auth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Utils.internetConnectionListener(LoginActivity.this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 is the Google sign-in request started in startGoogleSignIn. An ApiException here
        // covers both a cancelled and a failed sign-in.
        if (requestCode == 1) {

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);

            } catch (ApiException e) {
                // Google Sign In failed, update UI appropriately
                showProgress(false);
                Toast.makeText(this, R.string.authentication_failed, Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == REQUEST_CODE_BATTERY_OPTIMIZATIONS) {
            openMainActivity();

        }
    }

    /**
     * The SMS request times out after 60 seconds. Passing the activity ties the callbacks to this
     * screen.
     */
    private void sendVerificationCode(String phoneNumber) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 60, TimeUnit.SECONDS, this, phoneCallbacks);
    }

    /**
     * Callbacks for a phone request. Each path either hides the progress view or hands a
     * credential to signInWithPhoneCredential.
     */
    private void createPhoneCallbacks() {
        phoneCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onCodeAutoRetrievalTimeOut(String s) {
                // Auto-retrieval has stopped, but verificationId is kept, so the user can still
                // type the code into the field revealed by onCodeSent.
                super.onCodeAutoRetrievalTimeOut(s);

                Toast.makeText(LoginActivity.this, R.string.sms_receive_timeout, Toast.LENGTH_LONG).show();
                showProgress(false);
            }

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // Called when the code is read automatically or verification completes without a
                // code; sign-in then goes ahead without the code field.
                signInWithPhoneCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                showProgress(false);

                // Other failure types only hide the progress view and show no message.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    Toast.makeText(LoginActivity.this, R.string.authentication_invalid_request, Toast.LENGTH_LONG).show();

                } else if (e instanceof FirebaseTooManyRequestsException) {
                    Toast.makeText(LoginActivity.this, R.string.authentication_failed_quota_exceeded, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                // Storing the id switches the next submission to checking the code. The code field
                // becomes visible for it.
                verificationId = id;

                findViewById(R.id.authentication_verification_code_wrapper).setVisibility(View.VISIBLE);
                showProgress(false);
            }
        };
    }

    private void signInWithPhoneCredential(PhoneAuthCredential credential) {
        auth.signInWithCredential(credential).addOnCompleteListener(this, this::onPhoneAuthComplete);
    }

    /**
     * Success is handled by handleAuthState; only failure shows a message and brings the form
     * back.
     */
    private void onPhoneAuthComplete(Task task) {

        if (!task.isSuccessful()) {
            Toast.makeText(this, R.string.authentication_failed, Toast.LENGTH_LONG).show();
            showProgress(false);
        }
    }

    private boolean isValidPhoneNumber(String phone) {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Spaces are removed before the check, so only digits and "+" may remain, e.g. "+1 555
        // 0100" passes. The device must also report a phone type and a ready SIM.
        return phone.replaceAll(" ", "").matches("[\\+0-9]+") && telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    @Override
    public void onUpdateNeeded(final String updateUrl, boolean isForce) {

        // A forced update only changes the message text. The difference in behaviour is in
        // onNoThanksClicked.
        int message = isForce ? R.string.must_update : R.string.may_update;

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                .setTitle(R.string.new_version_available)
                .setMessage(message)
                .setPositiveButton(R.string.update, (dialog1, which) -> onUpdateConfirmed(updateUrl, dialog1, which))
                .setNegativeButton(R.string.no_thanks, (dialog1, which) -> onNoThanksClicked(isForce, dialog1, which))
                .setOnKeyListener(LoginActivity::onDialogKey)
                .create();

        // The dialog cannot be dismissed by tapping outside, and onDialogKey blocks the keys, so
        // one of its buttons must be chosen.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void onUpdateConfirmed(String updateUrl, DialogInterface dialog, int which) {
        openAppStore(updateUrl);
    }

    /**
     * Declining a forced update closes the screen. Declining an optional one builds the login
     * views, just like the no-update path.
     */
    private void onNoThanksClicked(boolean isForce, DialogInterface dialog, int which) {

        if (isForce) {
            finish();

        } else {
            initViews();
        }
    }

    // Consumes every key so the update dialog cannot be dismissed with the back key
    private static boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public void onNoUpdateAvailable() {
        initViews();
    }


    @Override
    public void onAppUnderMaintenance() {
        // Like a declined forced update, the login views stay unbuilt and the button closes the
        // screen.
        Utils.createInformationDialog(this, getString(R.string.under_maintenance_title), getString(R.string.under_maintenance_message), getString(R.string.ok), () -> {
            finish();
            return null;
        });
    }

    /**
     * The value is used as a package id. The market scheme is tried first, and if no app handles
     * it, the web store page is opened instead.
     */
    private void openAppStore(String appPackageName) {

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    @Override
    public void onBackPressed() {

        // The WebView is null until initViews runs. When the privacy page is visible, back hides
        // it instead of leaving the screen.
        if (privacyPolicyWebView != null) {

            if (privacyPolicyWebView.getVisibility() == View.VISIBLE) {
                showWebView(false);

            } else {
                super.onBackPressed();
            }

        } else {
            super.onBackPressed();
        }
    }


    /**
     * If the app is not yet exempt, the system exemption screen opens and its result comes back
     * under REQUEST_CODE_BATTERY_OPTIMIZATIONS. Otherwise, or if PowerManager is null,
     * requestPermissionList is called, which then opens the main screen.
     */
    private void requestBatteryOptimizationExemption() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            openBatteryOptimizationSettings();

        } else {
            requestPermissionList(new String[]{Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS});
        }
    }

    private void openBatteryOptimizationSettings() {

        try {
            String packageName = getPackageName();

            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));

            startActivityForResult(intent, REQUEST_CODE_BATTERY_OPTIMIZATIONS);

        } catch (android.content.ActivityNotFoundException ignore) {
            openMainActivity();
        }
    }

    /**
     * Loops over the given permissions and then opens the main screen. If anything in the loop
     * throws, the stack trace is printed and the main screen is not opened.
     */
    private void requestPermissionList(String[] permissions) {

        try {

            for (String permission : permissions) {

                if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                }
            }

            openMainActivity();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
