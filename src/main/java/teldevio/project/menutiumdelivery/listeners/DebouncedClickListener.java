/*
 * Runs onSingleClick only if 1000 ms of uptime have passed since the last accepted click. Dropped
 * clicks don't restart the wait, so after a click at 5000 ms, one at 5800 is dropped and one at
 * 6000 runs.
 */
package teldevio.project.menutiumdelivery.listeners;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 1000L;
    private long mLastClickTime = 0L;

    protected abstract void onSingleClick();

    @Override
    public final void onClick(View v) {
        long currentClickTime = SystemClock.uptimeMillis();
        long elapsedTime = currentClickTime - mLastClickTime;
        if (elapsedTime < MIN_CLICK_INTERVAL) return;
        mLastClickTime = SystemClock.uptimeMillis();
        onSingleClick();
    }
}
