/*
 * Counts the app's started activities minus its stopped ones through a single lifecycle callback
 * that init registers, and reports the app as in the background when that count is zero or below.
 * When one screen opens another, the new one starts before the old one stops, so the count stays
 * above zero during the switch.
 */
package com.lorriza.buchoeonanis;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

// Tells whether any of the app's screens is on view, counted from the activity lifecycle.
public class Foreground implements Application.ActivityLifecycleCallbacks {
    /**
     * Remains null until init runs, so get returns null if it is called before the Application's
     * onCreate.
     */
    private static Foreground instance;
    private int started = 0;

    public static Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground get() {
        return instance;
    }

    public boolean isBackground() {
        // One screen started and then stopped brings the count back to 0, which reads as
        // background.
        return started <= 0;
    }

    @Override public void onActivityStarted(Activity activity) { started++; }
    @Override public void onActivityStopped(Activity activity) { started--; }
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
