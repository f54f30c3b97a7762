package net.belrerix.pki.common.lifecycle;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Process-wide record of whether one of the app's screens is in front, and which one left it last.
 */
public class ActivityTracker {
    private static final ActivityTracker instance = new ActivityTracker();

    private boolean resumed;
    private WeakReference<Activity> lastPaused;

    public static ActivityTracker getInstance() {
        return instance;
    }

    public synchronized void activityResumed() {
        resumed = true;
    }

    public synchronized void activityPaused(Activity activity) {
        resumed = false;
        lastPaused = new WeakReference<>(activity);
    }
}
