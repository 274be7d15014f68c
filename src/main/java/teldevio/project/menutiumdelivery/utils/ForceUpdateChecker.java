/*
 * Runs one version check. with() wraps a Context, the three on... methods register optional
 * callbacks and return this for chaining, and check() reads app_versions/delivery once from the
 * database that R.string.database_url names. report() then calls at most one callback: maintenance
 * comes before everything else, an update comes next when the stored current_version is newer than
 * this app's versionName, and the no-update callback covers the rest. A cancelled read goes
 * through the same path as an empty snapshot and ends in no-update, because no error callback
 * exists.
 */
package teldevio.project.menutiumdelivery.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import project.iobird.menutium.delivery.R;

/**
 * Compares the app's versionName with what the main database holds under app_versions/delivery:
 * current_version, force_update, store_id and under_maintenance. Nothing stored means no update.
 */
public class ForceUpdateChecker {

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl, boolean isForce);
    }

    public interface OnNoUpdateAvailableListener {
        void onNoUpdateAvailable();
    }

    public interface OnAppUnderMaintenanceListener {
        void onAppUnderMaintenance();
    }

    private final Context context;
    private OnUpdateNeededListener onUpdateNeededListener;
    private OnNoUpdateAvailableListener onNoUpdateAvailableListener;
    private OnAppUnderMaintenanceListener onAppUnderMaintenanceListener;

    private ForceUpdateChecker(Context context) {
        this.context = context;
    }

    public static ForceUpdateChecker with(Context context) {
        return new ForceUpdateChecker(context);
    }

    public ForceUpdateChecker onUpdateNeeded(OnUpdateNeededListener listener) {
        onUpdateNeededListener = listener;
        return this;
    }

    public ForceUpdateChecker onNoUpdateAvailable(OnNoUpdateAvailableListener listener) {
        onNoUpdateAvailableListener = listener;
        return this;
    }

    public ForceUpdateChecker onAppUnderMaintenance(OnAppUnderMaintenanceListener listener) {
        onAppUnderMaintenanceListener = listener;
        return this;
    }

    /**
     * Register the callbacks before calling this; report reads the listener fields only when the
     * result arrives, and it skips any callback that is not set.
     */
    public void check() {
        DBC.dbRef(context.getString(R.string.database_url)).child("app_versions/delivery")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        report(snapshot);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        report(null);
                    }
                });
    }

    private void report(DataSnapshot snapshot) {
        // Boolean.TRUE.equals reads a missing or false flag as "not under maintenance".
        if (snapshot != null && Boolean.TRUE.equals(snapshot.child("under_maintenance").getValue(Boolean.class))) {
            if (onAppUnderMaintenanceListener != null) onAppUnderMaintenanceListener.onAppUnderMaintenance();
            return;
        }
        String latest = snapshot == null ? null : snapshot.child("current_version").getValue(String.class);
        // For example, a stored "2.1.10" against an installed "2.1.9" compares 10 with 9 in the
        // third part and gives a positive result, so an update is reported; an equal or older
        // stored version falls through to the else branch.
        if (latest != null && compareVersions(latest, appVersion()) > 0) {
            if (onUpdateNeededListener != null) {
                // The first argument is store_id when one is stored, and otherwise this app's
                // package name.
                String storeId = snapshot.child("store_id").getValue(String.class);
                onUpdateNeededListener.onUpdateNeeded(storeId != null ? storeId : context.getPackageName(),
                        Boolean.TRUE.equals(snapshot.child("force_update").getValue(Boolean.class)));
            }
        } else if (onNoUpdateAvailableListener != null) {
            onNoUpdateAvailableListener.onNoUpdateAvailable();
        }
    }

    private String appVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package counts as version "0", so any stored version with a nonzero part
            // is newer.
            return "0";
        }
    }

    /**
     * Compares dotted versions part by part as numbers: "2.1.10" is newer than "2.1.9".
     */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        // The shorter version is padded with zeros: "2.1" against "2.1.0" gives 0, while "2.1"
        // against "2.1.1" gives -1.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0;
            int q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parse(String part) {
        try {
            // Everything from the first non-digit onward is dropped. "10-beta" becomes 10, while
            // "rc1" becomes an empty string, which parseInt rejects, so it counts as 0.
            return Integer.parseInt(part.replaceAll("[^0-9].*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
