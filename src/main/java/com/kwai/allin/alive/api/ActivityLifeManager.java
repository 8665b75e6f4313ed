/*
 * Plugin contract that receives activity create and destroy calls and adds or removes
 * ActivityLifeListener registrations through register and unRegister.
 */
package com.kwai.allin.alive.api;

import android.app.Activity;

import com.kwai.allin.alive.core.plugin.BasePlugin;
import com.kwai.allin.alive.listener.ActivityLifeListener;

public interface ActivityLifeManager extends BasePlugin {

    void onCreate(Activity activity);

    void onDestroy(Activity activity);

    void register(ActivityLifeListener listener);

    void unRegister(ActivityLifeListener listener);

}
