/*
 * Base Application for the game to extend: each lifecycle hook first runs the platform's own
 * handling via super, then forwards the same event to the matching static hook on AllInSDKClient.
 */
package com.kwai.opensdk.allin.client;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * 游戏方需要对自己的Application继承这个类
 *
 */

public class AllInApplication extends Application {

  @Override
  public void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Runs after super, so the base context is already attached when the SDK sees it.
    AllInSDKClient.onAppAttachBaseContext(this, base);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    AllInSDKClient.onAppConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    AllInSDKClient.onAppCreate(this);
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    AllInSDKClient.onAppTerminate();
  }
}
