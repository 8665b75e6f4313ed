/*
 * Registers one shared instance as the Application's activity callback. It remembers the latest
 * created or resumed activity and counts the activities that are started but not yet stopped. When
 * that count goes from 0 to 1, TaskDespatchManager.onForeground runs; when it drops back to 0,
 * onBackground runs. init must be called with the Application before any of this tracking happens.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Tracks the last created or resumed activity, and tells TaskDespatchManager when the app comes
 * to the foreground or goes to the background.
 */
public class ActivityLifeCycleManager implements Application.ActivityLifecycleCallbacks {
    private static final ActivityLifeCycleManager instance = new ActivityLifeCycleManager();
    /**
     * Held weakly, so tracking an activity does not keep it alive after the system releases it.
     */
    private WeakReference<Activity> lastActivity;
    /**
     * The number of activities that have been started and not yet stopped.
     */
    private int startedCount;
    private Application registered;

    public static ActivityLifeCycleManager getInstance() {
        return instance;
    }

    public synchronized void init(Application application) {
        // Registering the same Application a second time is skipped, so each callback is counted
        // once. A different Application is registered as well.
        if (registered != application && application != null) {
            registered = application;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public Activity getLastActivity() {
        return lastActivity == null ? null : lastActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        lastActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old value, so only the first start fires. For example, A
        // starting (0→1) fires, while B starting next (1→2) does not.
        if (startedCount++ == 0) {
            TaskDespatchManager.onForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        lastActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below zero when a stop has no counted start, such
        // as for an activity started before init. Only the stop that takes the count from 1 to 0
        // fires.
        if (startedCount > 0 && --startedCount == 0) {
            TaskDespatchManager.onBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The reference is cleared only when the destroyed activity is the tracked one. Destroying
        // an older activity keeps the newer reference.
        if (getLastActivity() == activity) {
            lastActivity = null;
        }
    }
}
