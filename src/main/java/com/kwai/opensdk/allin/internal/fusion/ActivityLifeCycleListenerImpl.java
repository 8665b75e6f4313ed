/*
 * Implements every ActivityLifeCycleListener callback with an empty body. A subclass can override
 * only the events it cares about and ignore the rest.
 */
package com.kwai.opensdk.allin.internal.fusion;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

public class ActivityLifeCycleListenerImpl implements ActivityLifeCycleListener {
    /**
     * Every method here does nothing, so an override loses nothing by not calling super.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    @Override
    public void onRestart(Activity activity) {
    }
}
