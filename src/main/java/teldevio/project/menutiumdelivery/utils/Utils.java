/*
 * Static helpers for the delivery-agent screens. They format prices from the country record in
 * DBC, build and size dialogs (phone call, order status change, leaving an employer, information,
 * power-saver and location prompts), watch connectivity, check location providers and permissions,
 * read and write default shared preferences, and render one order item into a LinearLayout. Prices
 * go from getCurrencyFormat, on a formatting failure, to formatPriceUsingCountryData. That method
 * lazily builds the shared customPricesFormatter through createCustomPricesFormat and rounds with
 * roundPriceToChosenScale. startPowerSaverIntent passes control to the location-permission dialog
 * once its own dialog closes, or at once when no settings intent resolves. The dialog builders and
 * the Handler in internetConnectionListener expect a thread with a looper, normally the main
 * thread.
 */
package teldevio.project.menutiumdelivery.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;

import teldevio.project.menutiumdelivery.LocationSelectionActivity;
import teldevio.project.menutiumdelivery.MainActivity;
import teldevio.project.menutiumdelivery.MyActivity;
import teldevio.project.menutiumdelivery.MyApplication;
import teldevio.project.menutiumdelivery.listeners.DebouncedClickListener;
import teldevio.project.menutiumdelivery.entities.Element;
import teldevio.project.menutiumdelivery.entities.Extra;
import teldevio.project.menutiumdelivery.entities.Ingredient;
import teldevio.project.menutiumdelivery.entities.Option;
import teldevio.project.menutiumdelivery.entities.Order;
import teldevio.project.menutiumdelivery.entities.OrderItem;
import teldevio.project.menutiumdelivery.fragments.WebViewFragment;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import project.iobird.menutium.delivery.R;

public class Utils {

    /**
     * Shared by every price formatted through formatPriceUsingCountryData and built from
     * DBC.country. It stays null until first needed. formatPriceUsingCountryData builds it only
     * while it is null, so a later country change keeps the old separators and digit count until
     * createCustomPricesFormat is called again.
     */
    public static DecimalFormat customPricesFormatter;

    /**
     * Uppercases the SIM country ISO and scans R.array.country_codes, where each entry is
     * "value,ISO". It returns the value of the first entry whose ISO part matches, after trimming
     * both sides. Example: SIM ISO "ab" and entry "12, AB" give "12". It returns "" when there is
     * no TelephonyManager or no entry matches. Every entry needs a comma, or parts[1] throws.
     */
    public static String getCountryZipCode(Activity activity) {
        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE);
        if (manager != null) {
            String countryId = manager.getSimCountryIso().toUpperCase();
            String[] countryCodes = activity.getResources().getStringArray(R.array.country_codes);
            for (String countryCode : countryCodes) {
                String[] parts = countryCode.split(",");
                if (parts[1].trim().equals(countryId.trim())) {
                    return parts[0];
                }
            }
        }
        return "";
    }

    public static void hideSoftKeyboard(Activity activity) {
        // The window token comes from the focused view, so the call does nothing when no view in
        // the activity has focus.
        View currentFocusView = activity.getCurrentFocus();
        if(currentFocusView != null){
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if(inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Indicates whether the specified action can be used as an intent. This
     * method queries the package manager for installed packages that can
     * respond to an intent with the specified action. If no suitable package is
     * found, this method returns false.
     *
     * @param context The application's environment.
     * @param intent  The Intent action to check for availability.
     * @return True if an Intent with the specified action can be sent and
     * responded to, false otherwise.
     */
    private static boolean isCallable(Context context, Intent intent) {
        // A null intent or context, and any exception the package manager throws, both count as
        // not callable, so startPowerSaverIntent simply moves on to the next candidate intent.
        if (intent == null || context == null) return false;
        try {
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isNetworkConnected(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        } else {
            activeNetwork = null;
        }

        // A network that is still connecting counts as connected, so the offline snackbar is also
        // dismissed while a connection is being set up.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Polls connectivity once per second. It shows one indefinite snackbar on the activity's
     * content view while offline and dismisses it once online. Each call creates its own snackbar
     * and polling loop, so calling it twice while resumed runs two loops. The loop ends as soon as
     * a tick finds the activity not resumed, so it must be started again, for example on resume.
     */
    public static void internetConnectionListener(final MyActivity activity) {
        // Since we want the snack bar to be shown over all fragments
        final Snackbar snackBar = Snackbar.make(activity.findViewById(android.R.id.content),
                activity.getResources().getString(R.string.err_no_internet), BaseTransientBottomBar.LENGTH_INDEFINITE);

        // The no-argument Handler binds to the calling thread's looper, so this method has to run
        // on a thread that has one, normally the main thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isNetworkConnected(activity)) {
                        if (snackBar.isShown())
                            snackBar.dismiss();
                    } else {
                        if (!snackBar.isShown()) {
                            snackBar.show();
                        }
                    }
                } catch (Exception e) {
                    // An exception in one tick is recorded, and the finally block still
                    // reschedules, so a single failure does not stop the polling.
                    FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    // This check is the only thing that ends the loop. Without it the runnable
                    // would keep re-posting itself and keep the activity reachable.
                    if (activity.isActivityResumed()) {
                        handler.postDelayed(this, 1000L);
                    }
                }
            }
        }, 1000L);
    }

    /**
     * Builds a Locale from the device language and DBC.country's id as the region. It uses the
     * currency variant when isCurrency is true and the plain number variant otherwise. The Locale
     * is built before the try block, so only a failure inside format reaches the fallback.
     */
    public static String getCurrencyFormat(double price, boolean isCurrency) {
        NumberFormat n;
        if (isCurrency) {
            n = NumberFormat.getCurrencyInstance(new Locale(Locale.getDefault().getLanguage(), DBC.country.getId()));
        } else {
            n = NumberFormat.getInstance(new Locale(Locale.getDefault().getLanguage(), DBC.country.getId()));
        }
        String currency;
        try {
            currency = n.format(price);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // isMenutiumFlavor always returns true, so the fallback is decided only by whether
            // DBC.country is set. Example of the last branch: price 3.456 rounds to 3.46, giving
            // "$3.46".
            if (isMenutiumFlavor() && DBC.country != null) {
                currency = formatPriceUsingCountryData(price, isCurrency);
            } else {
                currency = "$" + roundPriceToChosenScale(price, 2);
            }
        }
        return currency;
    }

    /**
     * Rounds the price half-up to the country's decimal digit count, then formats it with the
     * shared custom formatter. Example with 2 digits, "," as the decimal separator and "." for
     * thousands: 1234.5 becomes "1.234,50". With isCurrency it becomes "1.234,50 " followed by the
     * country's currency text. A failure while building the formatter is only printed here.
     */
    public static String formatPriceUsingCountryData(double price, boolean isCurrency) {
        String currency;
        if (Utils.customPricesFormatter == null) {
            try {
                Utils.createCustomPricesFormat();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(DBC.country.getCurrency())) {
            DBC.country.setCurrency(DBC.country.getId().equals("") ? "" : "");
        }
        if (isCurrency) {
            currency = Utils.customPricesFormatter.format(roundPriceToChosenScale(price, DBC.country.getDecimalPointDigits())) + " " + DBC.country.getCurrency();
        } else {
            currency = Utils.customPricesFormatter.format(roundPriceToChosenScale(price, DBC.country.getDecimalPointDigits()));
        }
        return currency;
    }

    /**
     * Maps the status keys stored on an order to their display strings. Any other key gives
     * R.string.unknown. A null key throws NullPointerException, as any switch on a String does.
     */
    public static int getStatusIdFromKey(String key) {
        switch (key) {
            case "validated":
                return R.string.validated;
            case "in_progress":
                return R.string.in_progress;
            case "picked":
                return R.string.picked;
            case "delivered":
                return R.string.delivered;
            case "returned":
                return R.string.returned;
            default:
                return R.string.unknown;
        }
    }

    /**
     * Returns zeroed metrics when there is no WindowManager. The dialog-sizing callers multiply
     * widthPixels, so in that case they would request a width of 0.
     */
    public static DisplayMetrics getScreenSize(Context context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null)
            windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics;
    }

    /**
     * Expects "latitude,longitude" with dot decimals. Example: "12.5, -3.25" gives LatLng(12.5,
     * -3.25), because Double.parseDouble ignores surrounding whitespace. Input with fewer than two
     * comma-separated pieces throws ArrayIndexOutOfBoundsException, and a non-numeric piece throws
     * NumberFormatException.
     */
    public static LatLng getLatLngFromString(String latitude) {
        String[] pieces = latitude.split(",");
        return new LatLng(Double.parseDouble(pieces[0]), Double.parseDouble(pieces[1]));
    }

    public static void launchMapsIntent(String latitude, Context activity) {
        LatLng position = getLatLngFromString(latitude);
        // Locale.US keeps a dot as the decimal mark in the URI whatever the device locale.
        // Constants.mapsIntent receives latitude first, then longitude.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, Constants.mapsIntent, position.latitude, position.longitude))));
    }

    public static void launchMapsIntent(final LatLng position, Context activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, Constants.mapsIntent, position.latitude, position.longitude))));
    }

    /**
     * Shows a confirmation dialog titled with the number. Accepting places a direct call only when
     * the device has a phone radio and a ready SIM, and shows a toast otherwise. If placing the
     * call throws SecurityException, the exception is recorded. A permission request with code 2
     * follows when CALL_PHONE is not granted, and a toast appears when it is.
     */
    public static void createPhoneCallDialog(@NonNull final Activity activity, @NonNull final String phoneNumber) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.alert_dialog_layout_call, null);
        TextView title = dialogView.findViewById(R.id.title);
        title.setText(activity.getString(R.string.phone_call, phoneNumber));
        final TextView decline = dialogView.findViewById(R.id.negative_message);
        decline.setText(R.string.cancel);
        final TextView accept = dialogView.findViewById(R.id.positive_message);
        accept.setText(R.string.call);
        dialogBuilder.setView(dialogView);
        final AlertDialog phoneCallPopup = dialogBuilder.create();
        accept.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSingleClick() {
                // Spaces are removed before dialing. Example: "12 34 56" becomes "123456".
                final String number = phoneNumber.replaceAll(" ", "");
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
                            && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("" + number));
                        activity.startActivity(intent);
                    } else {
                        Toast.makeText(activity, R.string.needs_sim_card, Toast.LENGTH_SHORT).show();
                    }
                } catch (SecurityException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{}, 2);
                    } else {
                        Toast.makeText(activity, R.string.needs_sim_card, Toast.LENGTH_SHORT).show();
                    }
                }
                // The dialog closes after accept in every path: call started, toast shown, or
                // permission requested.
                phoneCallPopup.dismiss();
            }
        });
        decline.setOnClickListener(v -> phoneCallPopup.dismiss());
        phoneCallPopup.show();
        try {
            // Runs after show(). Any failure here, such as a null window, is swallowed, and the
            // dialog keeps its default width. Example: a 1080 px wide screen gives 648 px.
            Window window = phoneCallPopup.getWindow();
            double width = (getScreenSize(activity).widthPixels);
            width = width * 0.6;
            window.setLayout((int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            //quit
        }
    }

    @SuppressLint("SetTextI18n")
    public static void createChangeStatusDialog(final Activity activity, final Order order) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.alert_dialog_layout_change_status, null);
        TextView cancel = dialogView.findViewById(R.id.cancel);
        cancel.setText(R.string.cancel);
        TextView secondOption = dialogView.findViewById(R.id.option_1);
        TextView thirdOption = dialogView.findViewById(R.id.option_2);
        // There is no default branch. For any other status both options keep the layout's own
        // texts, and a tap then writes only if that text equals one of the five status strings.
        switch (order.getStatus()) {
            case "picked":
                //first option: validated, second option : in progress
                secondOption.setText(R.string.validated);
                thirdOption.setText(R.string.in_progress);
                break;
            case "delivered":
                //first option: returned, second option : picked
                secondOption.setText(R.string.returned);
                thirdOption.setText(R.string.picked);
                break;
            case "returned":
                //first option: delivered, second option : picked
                secondOption.setText(R.string.delivered);
                thirdOption.setText(R.string.picked);

        }

        dialogBuilder.setView(dialogView);
        final AlertDialog dialog = dialogBuilder.create();


        View.OnClickListener listener = v -> {
            if (order.isClosed()) {
                Snackbar.make(activity.findViewById(android.R.id.content),
                        activity.getString(R.string.order_closed), BaseTransientBottomBar.LENGTH_LONG).show();
            } else {
                TextView selectedOption = (TextView) v;

                // The reverse mapping compares localized labels, so it relies on the five status
                // strings being different from each other in every language. Example: tapping the
                // option that shows R.string.returned writes "returned".
                Map<String, Object> orderToUpdate = new HashMap<>();

                if (selectedOption.getText().toString().equals(activity.getString(R.string.in_progress))) {
                    orderToUpdate.put("status", "in_progress");
                    // update() changes only the fields in the map. The returned task is not
                    // observed, so the dialog closes without waiting for the write.
                    FirebaseFirestore.getInstance().collection("orders").document(order.getOrderId())
                            .update(orderToUpdate);
                } else if (selectedOption.getText().toString().equals(activity.getString(R.string.validated))) {
                    orderToUpdate.put("status", "validated");
                    FirebaseFirestore.getInstance().collection("orders").document(order.getOrderId())
                            .update(orderToUpdate);
                } else if (selectedOption.getText().toString().equals(activity.getString(R.string.picked))) {
                    orderToUpdate.put("status", "picked");
                    FirebaseFirestore.getInstance().collection("orders").document(order.getOrderId())
                            .update(orderToUpdate);
                } else if (selectedOption.getText().toString().equals(activity.getString(R.string.delivered))) {
                    orderToUpdate.put("status", "delivered");
                    FirebaseFirestore.getInstance().collection("orders").document(order.getOrderId())
                            .update(orderToUpdate);
                } else if (selectedOption.getText().toString().equals(activity.getString(R.string.returned))) {
                    orderToUpdate.put("status", "returned");
                    FirebaseFirestore.getInstance().collection("orders").document(order.getOrderId())
                            .update(orderToUpdate);
                }
            }
            dialog.dismiss();
        };

        secondOption.setOnClickListener(listener);
        thirdOption.setOnClickListener(listener);
        cancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();

        try {

            Window window = dialog.getWindow();
            double width = (getScreenSize(activity).widthPixels);
            // This dialog takes 70% of the screen width, compared with 60% for the call and quit
            // dialogs.
            width = width * 0.7;
            window.setLayout((int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            //quit
        }
    }

    /**
     * Does nothing when agentId is null. It reuses the call-dialog layout. Confirming sets
     * employer_id under delivery_agents_params/<agentId> to null, clears the order and store lists
     * held in Constants, closes the dialog and hides the bottom navigation. The activity must be a
     * MainActivity, or the cast on confirm throws ClassCastException.
     */
    public static void createQuitJobDialog(final Activity activity, final String agentId) {
        if (agentId != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogView = inflater.inflate(R.layout.alert_dialog_layout_call, null);
            TextView title = dialogView.findViewById(R.id.title);
            title.setText(activity.getString(R.string.do_you_want_to_quit_your_job));
            final TextView decline = dialogView.findViewById(R.id.negative_message);
            decline.setText(R.string.cancel);
            final TextView accept = dialogView.findViewById(R.id.positive_message);
            accept.setText(R.string.yes);
            dialogBuilder.setView(dialogView);
            final AlertDialog phoneCallPopup = dialogBuilder.create();
            accept.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void onSingleClick() {
                    DBC.dbRef()
                            .child(String.format("delivery_agents_params/%s", agentId))
                            .child("employer_id")
                            .setValue(null);
                    // The local lists are cleared right after the write is issued, without waiting
                    // for it, so the UI no longer shows the employer's orders or stores.
                    Constants.clearOrders();
                    Constants.clearStores();
                    phoneCallPopup.dismiss();
                    ((MainActivity) activity).setBottomNavVisible(false);
                }
            });
            decline.setOnClickListener(v -> phoneCallPopup.dismiss());
            phoneCallPopup.show();
            try {
                Window window = phoneCallPopup.getWindow();
                double width = (getScreenSize(activity).widthPixels);
                width = width * 0.6;
                window.setLayout((int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
            } catch (Exception e) {
                //quit
            }
        }
    }

    /**
     * Shows a single neutral button. It runs the callable first and then dismisses the dialog.
     * Exceptions from the callable are printed and dismissal still happens. A null callable only
     * dismisses. The callable's return value is ignored.
     */
    public static void createInformationDialog(Context context, String title, String message, String buttonContent, final Callable callable) {
        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogCustom).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, buttonContent,
                (dialog, which) -> {

                    if (callable != null) {
                        try {
                            callable.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    dialog.dismiss();

                });
        alertDialog.show();
    }

    /**
     * Returns "" for a missing key, so an absent value cannot be told apart from one that
     * clearLocationPreferencesAndRestart cleared to "".
     */
    public static String getPreference(Context activity, String key) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return preferences.getString(key, "");
    }

    public static void setPreference(Context activity, String key, String value) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // apply() persists in the background, but the in-memory value is visible to getPreference
        // at once.
        editor.apply();
    }

    public static void launchWebView(String url, final MyActivity activity) {
        // show() commits a fragment transaction, so this must be called before the activity saves
        // its state, or the framework throws IllegalStateException.
        final WebViewFragment webViewFragment = WebViewFragment.newInstance(url);
        webViewFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogFragmentTheme);
        webViewFragment.show(activity.getSupportFragmentManager(), "ASSIGNED_ORDER");
    }

    /**
     * Runs at most until the "skipProtectedAppCheck" flag in the "ProtectedApps" preferences is
     * true. It scans Constants.POWERMANAGER_INTENTS and shows a dialog for the first intent that
     * resolves; the dialog's positive button opens that settings screen. Closing the dialog leads
     * on to the location-permission prompt when permission is missing. Any exception is recorded
     * and the method simply returns.
     */
    public static void startPowerSaverIntent(final MyActivity activity) {
        try {
            final SharedPreferences settings = activity.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
            boolean skipMessage = settings.getBoolean("skipProtectedAppCheck", false);
            if (!skipMessage) {
                final SharedPreferences.Editor editor = settings.edit();
                boolean foundCorrectIntent = false;
                for (final Intent intent : Constants.POWERMANAGER_INTENTS) {
                    if (isCallable(activity, intent)) {
                        foundCorrectIntent = true;
                        final AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(activity);
                        dontShowAgain.setText(activity.getString(R.string.dont_show_again));
                        dontShowAgain.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            // Writes both true and false, so unticking the box before closing
                            // undoes an earlier tick.
                            editor.putBoolean("skipProtectedAppCheck", isChecked);
                            editor.apply();
                        });
                        try {
                            final AlertDialog dialog = new AlertDialog.Builder(activity)
                                    .setTitle(activity.getString(R.string.protected_apps, Build.MANUFACTURER))
                                    .setMessage(activity.getString(R.string.app_needs_to_be_protected, activity.getString(R.string.app_name)))
                                    .setView(dontShowAgain)
                                    .setPositiveButton(activity.getString(R.string.go_to_settings), (dialog1, which) -> activity.startActivity(intent))
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .create();
                            dialog.setOnShowListener(dialogInterface -> {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, android.R.color.black));
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, android.R.color.black));
                            });
                            // The dismiss listener fires for either button and for back, so the
                            // location prompt always follows the power-saver prompt.
                            dialog.setOnDismissListener(dialog1 -> {
                                if (isLocationPermissionNotGranted(activity)) {
                                    createInformationDialog(activity,
                                            activity.getString(R.string.dialog_location_permission_title),
                                            activity.getString(R.string.dialog_location_permission_desc),
                                            activity.getString(R.string.ok),
                                            () -> askUserToGiveLocationPermissions(activity));
                                }
                            });
                            dialog.show();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        // Only the first resolvable intent gets a dialog. The rest are not
                        // checked.
                        break;
                    }
                }
                if (!foundCorrectIntent) {
                    // When no settings screen resolves, the flag is stored, so later calls skip
                    // the scan entirely and no longer show the location prompt from here.
                    editor.putBoolean("skipProtectedAppCheck", true);
                    editor.apply();
                    if (isLocationPermissionNotGranted(activity)) {
                        createInformationDialog(activity,
                                activity.getString(R.string.dialog_location_permission_title),
                                activity.getString(R.string.dialog_location_permission_desc),
                                activity.getString(R.string.ok),
                                () -> askUserToGiveLocationPermissions(activity));
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * From Android Q (API 29) on, both fine and background location must be granted; below Q, fine
     * location alone is enough. Example: on API 30 with fine location granted and background
     * denied, this returns true.
     */
    public static boolean isLocationPermissionNotGranted(MyActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return !(ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
        } else {
            return !(ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Uses the same rule as isLocationPermissionNotGranted. It returns true when access is already
     * granted. Otherwise it calls requestPermissions with request code 1 and returns false, so
     * false means a request was issued, not that the user refused.
     */
    public static boolean askUserToGiveLocationPermissions(MyActivity activity) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{}, 1);
                return false;
            }
        } else {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{}, 1);
                return false;
            }
        }
        return true;
    }

    public static boolean requestingLocationUpdates(Context context) {
        // Stored in default shared preferences, so the flag survives restarts. It reads false
        // until setRequestingLocationUpdates writes it.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("REQUESTING_LOCATION_UPDATES", false);
    }

    public static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("REQUESTING_LOCATION_UPDATES", requestingLocationUpdates)
                .apply();
    }

    public static boolean isMapNotEmpty(Map<?, ?> map) {
        // A null map counts as empty, so callers can pass optional entity maps directly.
        return map != null && map.size() > 0;
    }

    @SuppressLint("SetTextI18n")
    public static LinearLayout inflateOrderItem(OrderItem orderItem, Context context) {
        // Title taken from the option elements, also used for the sub extras below
        String extrasTitle = null;
        LinearLayout orderItemView = (LinearLayout) View.inflate(context, R.layout.order_item, null);

        // Set item name and quantity
        TextView itemName = orderItemView.findViewById(R.id.item_name);
        itemName.setText(context.getString(R.string.contact_two_strings, orderItem.getCategoryName(), orderItem.getName()));

        TextView itemQuantity = orderItemView.findViewById(R.id.item_quantity);
        itemQuantity.setText(String.valueOf(orderItem.getQuantity()));

        // Add all extras
        LinearLayout extrasLayout = orderItemView.findViewById(R.id.item_extras);

        if (Utils.isMapNotEmpty(orderItem.getOptions())) {
            List<Option> options = new ArrayList<>(orderItem.getOptions().values());
            // Sorting uses Option's natural ordering, so options render in that order and not in
            // map order.
            Collections.sort(options);
            for (Option option : options) {
                TextView tv = new TextView(context);
                String extraName = null;
                // A single element field takes priority. The elements map is consulted only when
                // it is null.
                if (option.getElement() != null) {
                    extraName = String.format("", option.getName(), option.getElement().getName());
                } else if (Utils.isMapNotEmpty(option.getElements())) {
                    // With exactly one element, its quantity is shown only when it is at least 1.
                    // With several elements, any non-null quantity is shown, including 0.
                    if (option.getElements().size() == 1) {
                        Element element = option.getElements().entrySet().iterator().next().getValue();
                        if (element.getExtrasTitle() != null) {
                            // Each element with a title overwrites extrasTitle, so the last one
                            // seen across all options labels the sub extras.
                            extrasTitle = element.getExtrasTitle();
                        }
                        if (element.getQuantity() != null && element.getQuantity() >= 1) {
                            extraName = String.format("", option.getName(), context.getString(R.string.extra_quantity, element.getQuantity(), element.getName()));
                        } else {
                            extraName = String.format("", option.getName(), element.getName());
                        }
                    } else {
                        StringBuilder multipleElements = new StringBuilder();
                        Set<Map.Entry<String, Element>> entrySet = option.getElements().entrySet();
                        Iterator<Map.Entry<String, Element>> iterator = entrySet.iterator();
                        while (iterator.hasNext()) {
                            Element element = iterator.next().getValue();
                            if (element.getExtrasTitle() != null) {
                                extrasTitle = element.getExtrasTitle();
                            }
                            if (element.getQuantity() != null) {
                                multipleElements.append(context.getString(R.string.extra_quantity, element.getQuantity(), element.getName()));
                            } else {
                                multipleElements.append(element.getName());
                            }
                            // Separators go only between elements. Example: elements A with
                            // quantity 2 and B without a quantity give the extra_quantity text for
                            // 2 and A, then ", B".
                            if (iterator.hasNext()) {
                                multipleElements.append(", ");
                            }
                        }
                        extraName = String.format("", option.getName(), multipleElements.toString());
                    }
                } else {
                    // An option with neither an element nor elements adds no row.
                    continue;
                }
                tv.setText(extraName);
                tv.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                extrasLayout.addView(tv);
            }
        }

        // Splits extras into sub extras (isSubExtra true) and regular ones. A null isSubExtra
        // counts as regular. Each group is joined with ", " in the map's iteration order.
        if (Utils.isMapNotEmpty(orderItem.getExtras())) {

            StringBuilder extras = new StringBuilder();
            StringBuilder subExtras = new StringBuilder();

            for (Map.Entry<String, Extra> entry : orderItem.getExtras().entrySet()) {
                Extra extra = entry.getValue();
                if (extra.isSubExtra() != null && extra.isSubExtra()) {
                    if (subExtras.length() > 0) {
                        subExtras.append(", ");
                    }
                    subExtras.append(context.getString(R.string.extra_quantity, extra.getQuantity(), extra.getName()));
                } else {
                    if (extras.length() > 0) {
                        extras.append(", ");
                    }
                    extras.append(context.getString(R.string.extra_quantity, extra.getQuantity(), extra.getName()));
                }
            }
            // If either title is present, the two groups get separate rows. Sub extras use
            // extrasTitle plus ": " or R.string.supplements. Regular extras use the item's own
            // title plus ": " or R.string.with_extras. The fallback strings get no ": " appended
            // here.
            if (orderItem.getExtrasTitle() != null || extrasTitle != null) {
                if (subExtras.length() > 0) {
                    TextView tv1 = new TextView(context);
                    tv1.setText((extrasTitle != null ? extrasTitle + ": " : context.getString(R.string.supplements)) + subExtras.toString());
                    tv1.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                    extrasLayout.addView(tv1);
                }
                if (extras.length() > 0) {
                    TextView tv2 = new TextView(context);
                    tv2.setText((orderItem.getExtrasTitle() != null ? orderItem.getExtrasTitle() + ": " : context.getString(R.string.with_extras)) + extras.toString());
                    tv2.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                    extrasLayout.addView(tv2);
                }
            } else {
                // Without titles, one row holds with_extras followed by the sub extras and then
                // the regular extras. Example: sub S and regular R give with_extras + "S, R".
                String allExtras;
                if (subExtras.length() > 0) {
                    if (extras.length() > 0) {
                        allExtras = subExtras.toString() + ", " + extras.toString();
                    } else {
                        allExtras = subExtras.toString();
                    }
                } else if (extras.length() > 0) {
                    allExtras = extras.toString();
                } else {
                    allExtras = " ";
                }
                TextView tv = new TextView(context);
                tv.setText(context.getString(R.string.with_extras) + allExtras);
                tv.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                extrasLayout.addView(tv);
            }
        }
        //------------- Start ingredients list ------------
        if (Utils.isMapNotEmpty(orderItem.getIngredients())) {
            SpannableStringBuilder excludedIngredients = new SpannableStringBuilder();
            excludedIngredients.append(orderItem.getIngredientsTitle() != null ? orderItem.getIngredientsTitle() : context.getString(R.string.without_ingredients));
            // Tracks where the title ends, so the first ingredient gets no leading comma and only
            // later ones are preceded by ", ".
            int titleLength = excludedIngredients.length();
            for (Map.Entry<String, Ingredient> entry : orderItem.getIngredients().entrySet()) {
                Ingredient ingredient = entry.getValue();
                if (excludedIngredients.length() > titleLength) {
                    excludedIngredients.append(", ");
                }
                int oldLen = excludedIngredients.length();
                excludedIngredients.append(ingredient.getName());
                // Both spans cover just the newly appended name, from oldLen to the new length.
                // The title and the separators stay unstyled.
                excludedIngredients.setSpan(new StrikethroughSpan(), oldLen, excludedIngredients.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                excludedIngredients.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary)), oldLen, excludedIngredients.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            if (excludedIngredients.length() > 0) {
                TextView tv3 = new TextView(context);
                tv3.setText(excludedIngredients);
                tv3.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                extrasLayout.addView(tv3);
            }
        }
        //------------- end ingredients list ------------
        return orderItemView;
    }

    /**
     * Looks up the device language code, such as "fr". If the map has no entry for it, the
     * "default" entry is used. Returns null when neither key exists. A null map throws.
     */
    public static String getPreferredLanguageText(Map<String, String> textsMap) {
        String langText;
        String key = textsMap.containsKey(Locale.getDefault().getLanguage()) ?
                Locale.getDefault().getLanguage() : "default";
        langText = textsMap.get(key);
        return langText;
    }

    /**
     * Resets the country and both zone levels to "", then opens LocationSelectionActivity with
     * CLEAR_TOP, so location has to be chosen again. No NEW_TASK flag is added, so the context
     * should be an Activity.
     */
    public static void clearLocationPreferencesAndRestart(Context context) {
        setPreference(context, "COUNTRY", "");
        setPreference(context, "LEVEL_ONE_ZONE", "");
        setPreference(context, "LEVEL_TWO_ZONE", "");
        Intent mainIntent = new Intent(context, LocationSelectionActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mainIntent);
    }

    public static double roundPriceToChosenScale(double price, int scale) {
        // BigDecimal.valueOf works from Double.toString, so 2.675 is treated as 2.675 and rounds
        // to 2.68 at scale 2. Scale 0 rounds 1234.5 to 1235.
        BigDecimal bd = BigDecimal.valueOf(price);
        bd = bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Starts from the app's configured locale symbols, then overrides both separators with the
     * first character of DBC.country's separator strings. So DBC.country must be set and both
     * strings must be non-empty, or charAt(0) throws. The fraction part of the pattern has one "0"
     * per decimal digit. Example: 2 digits give "#,##0.00".
     */
    public static void createCustomPricesFormat() {

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(MyApplication.getAppContext().getResources().getConfiguration().locale);
        symbols.setDecimalSeparator(DBC.country.getDecimalSeparator().charAt(0));
        symbols.setGroupingSeparator(DBC.country.getThousandsSeparator().charAt(0));

        String pattern = "#,##0." + TextUtils.join("", Collections.nCopies(DBC.country.getDecimalPointDigits(), "0"));

        customPricesFormatter = new DecimalFormat(pattern, symbols);
        // Groups of three, matching the "#,##0" part of the pattern.
        customPricesFormatter.setGroupingSize(3);
    }

    /**
     * A null context falls back to the application context. Returns true when either the GPS or
     * the network provider is enabled.
     */
    public static boolean isProviderEnabled(Context context) {
        LocationManager locationManager;
        if (context == null) {
            locationManager = (LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        } else {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Runs beforeStarting on the UI thread and mainWork on a background thread. Then
     * afterWorkFinished runs on the UI thread if mainWork returned normally, or ifWorkFailed if it
     * threw. As with any AsyncTask, it must be executed from the main thread and only once per
     * instance.
     */
    public static class ExecuteWorkInBackground extends AsyncTask<Void, Void, Boolean> {

        Callable<Void> beforeStarting;
        Callable<Void> mainWork;
        Callable<Void> afterWorkFinished;
        Callable<Void> ifWorkFailed;

        public ExecuteWorkInBackground(Callable<Void> beforeStarting, Callable<Void> mainWork, Callable<Void> afterWorkFinished, Callable<Void> ifWorkFailed) {
            this.beforeStarting = beforeStarting;
            this.mainWork = mainWork;
            this.afterWorkFinished = afterWorkFinished;
            this.ifWorkFailed = ifWorkFailed;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A failing or null-skipped beforeStarting does not stop the main work. Its exception
            // is swallowed.
            try {
                if (beforeStarting != null) {
                    beforeStarting.call();
                }
            } catch (Exception e) {
                //quit
            }
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            try {
                // A null mainWork throws NullPointerException here, which is caught, so the run is
                // reported as failed and ifWorkFailed runs.
                mainWork.call();
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Exceptions thrown by either completion callback are swallowed, so nothing reaches
            // the caller.
            try {
                if (result) {
                    if (afterWorkFinished != null) {
                        afterWorkFinished.call();
                    }
                } else {
                    if (ifWorkFailed != null) {
                        ifWorkFailed.call();
                    }
                }
            } catch (Exception e) {
                //quit
            }
        }
    }

    /**
     * Returns true unconditionally. In getCurrencyFormat, the fallback therefore depends only on
     * whether DBC.country is set.
     */
    public static boolean isMenutiumFlavor() {
        return true;
    }
}
