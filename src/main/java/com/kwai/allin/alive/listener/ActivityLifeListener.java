/*
 * Callback contract that receives an Activity at four lifecycle points: creation, resume, pause
 * and destruction.
 */
package com.kwai.allin.alive.listener;

import android.app.Activity;

public interface ActivityLifeListener {

    void onCreate(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onDestroy(Activity activity);

}
