/*
 * Keeps the running Application in a static field, set in onCreate, so getAppContext gives a
 * Context to code that has none; it returns null before onCreate runs. Below Lollipop, MultiDex is
 * installed in attachBaseContext, before onCreate.
 */
package teldevio.project.menutiumdelivery;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import androidx.multidex.MultiDex;

public class MyApplication extends Application {

    @SuppressLint("StaticFieldLeak")
    private static MyApplication instance;

    public static Context getAppContext() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(this);
        }

    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
    }

}
