/*
 * Declares the application-wide events. Attach and create carry the Application, while
 * configuration change and terminate carry none.
 */
package com.kwai.opensdk.allin.internal.fusion;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * The application's events, fanned out by AllInSdkManager.
 */
public interface IApplicationListener {
    void onAppAttachBaseContext(Application application, Context base);

    void onAppCreate(Application application);

    void onAppConfigurationChanged(Configuration newConfig);

    void onAppTerminate();
}
