/*
 * Declares five activity callbacks that a listener is handed. Each takes the activity the event
 * came from, followed by the same arguments as the matching Activity method.
 */
package com.kwai.opensdk.allin.internal.fusion;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * The game activity's events the game forwards through AllInSDKClient.
 */
public interface ActivityLifeCycleListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * grantResults lines up with permissions index by index, as in Activity's own callback.
     */
    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onNewIntent(Activity activity, Intent intent);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void onRestart(Activity activity);
}
