/*
 * Keeps one process-wide list of live activities and passes their lifecycle events on to
 * registered listeners. init hooks the Application's lifecycle callbacks, moving them over when
 * the context's Application changes. It also adds the game activity, which may exist before the
 * callbacks are registered. From then on, created activities are appended and destroyed ones
 * removed, while resume and pause only reach the listeners. Both lists are copy-on-write, so a
 * listener may register or unregister while an event is being delivered.
 */
package com.kwai.allin.alive.core.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.kwai.allin.alive.Code;
import com.kwai.allin.alive.GlobalConfig;
import com.kwai.allin.alive.api.ActivityLifeManager;
import com.kwai.allin.alive.core.callback.ResultCallback;
import com.kwai.allin.alive.core.plugin.InitListener;
import com.kwai.allin.alive.listener.ActivityLifeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Live activities, oldest first, and the listeners that follow their lifecycle.
 */
public final class ActivityStack implements ActivityLifeManager, InitListener {
    private static final ActivityStack INSTANCE = new ActivityStack();

    /**
     * onCreate skips an activity already present, so seeding in init and a later created event for
     * the same game activity add it only once.
     */
    public final List<Activity> activities = new CopyOnWriteArrayList<>();
    private final List<ActivityLifeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The Application the callbacks are currently registered with; it stays null until init finds
     * an Application context.
     */
    private Application application;

    /**
     * Created and destroyed go through the public onCreate and onDestroy, so list upkeep and
     * listener calls are the same whether the system or a caller reports the event; started,
     * stopped and save-state are ignored.
     */
    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            onCreate(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            for (ActivityLifeListener l : listeners) {
                l.onResume(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for (ActivityLifeListener l : listeners) {
                l.onPause(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            onDestroy(activity);
        }
    };

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    @Override
    public void init(ResultCallback callback) {
        Context context = GlobalConfig.getContext();
        // The identity check keeps a repeated init from registering the same callbacks twice,
        // which would double every event. A new Application first has the old registration
        // removed. A context that is not an Application leaves the registration as it was.
        if (context instanceof Application && context != application) {
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(callbacks);
            }
            application = (Application) context;
            application.registerActivityLifecycleCallbacks(callbacks);
        }
        Activity game = GlobalConfig.getInstance().getGameActivity();
        if (game != null && !activities.contains(game)) {
            activities.add(game);
        }
        // Always reports success, even when no Application context was found and nothing was
        // registered.
        callback.onResult(Code.SUCCESS, "");
    }

    @Override
    public void onCreate(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
        for (ActivityLifeListener l : listeners) {
            l.onCreate(activity);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        // Removed before the listeners run, so a listener no longer finds the destroyed activity
        // in the list.
        activities.remove(activity);
        for (ActivityLifeListener l : listeners) {
            l.onDestroy(activity);
        }
    }

    @Override
    public void register(ActivityLifeListener listener) {
        // Null and already-registered listeners are ignored, so each listener gets every event
        // once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unRegister(ActivityLifeListener listener) {
        listeners.remove(listener);
    }
}
