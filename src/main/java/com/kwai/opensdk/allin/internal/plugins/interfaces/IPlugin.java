package com.kwai.opensdk.allin.internal.plugins.interfaces;

import android.app.Application;

/**
 * A plug-in the SDK starts with the app (ads, box).
 */
public interface IPlugin {
    void onAppCreate(Application application);

    void onInitWithActivity();

    boolean isRuning();
}
