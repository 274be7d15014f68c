/*
 * Base activity that records whether it is resumed. The flag turns true in onResume and false in
 * onPause or onStop, so isActivityResumed tells callers whether the screen is in the foreground.
 * setActionBarTitle does nothing when there is no action bar.
 */
package teldevio.project.menutiumdelivery;

import androidx.appcompat.app.AppCompatActivity;

public abstract class MyActivity extends AppCompatActivity {

    private boolean resumed;

    public boolean isActivityResumed() {
        return this.resumed;
    }

    protected void onResume() {
        super.onResume();
        this.resumed = true;
    }

    protected void onStop() {
        this.resumed = false;
        super.onStop();
    }

    protected void onPause() {
        this.resumed = false;
        super.onPause();
    }

    public void setActionBarTitle(String title) {
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }
}
