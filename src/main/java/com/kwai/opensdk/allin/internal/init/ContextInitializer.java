package com.kwai.opensdk.allin.internal.init;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;

/**
 * Sets up the SDK's context, main-thread handler and activity tracking as early as a content
 * provider starts, so they exist even where the app is no AllInApplication. Idempotent.
 */
public class ContextInitializer {
    private static final ContextInitializer instance = new ContextInitializer();

    public static ContextInitializer getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        if (context == null) {
            return;
        }
        if (GlobalData.getContext() == null && context.getApplicationContext() instanceof Application) {
            GlobalData.setContext((Application) context.getApplicationContext());
        }
        if (GlobalData.getMainThreadHanlder() == null) {
            GlobalData.setMainThreadHanlder(new Handler(Looper.getMainLooper()));
        }
        ActivityLifeCycleManager.getInstance().init(GlobalData.getContext());
    }
}
