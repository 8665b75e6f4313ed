/*
 * Interface that channel SDKs use to configure anti-addiction handling: custom UI, their own
 * delegate and status sync. Each method logs through Flog and then forwards to the matching static
 * method on AntiAddictManager, which holds the state.
 */
package com.kwai.opensdk.allin.client;

import com.kwai.opensdk.allin.client.listener.AllInAntiAddictDelegate;
import com.kwai.opensdk.allin.internal.antiaddict.AntiAddictManager;
import com.kwai.opensdk.allin.internal.log.Flog;

/**
 * 防沉迷 SDK 主要提供给渠道 SDK 的接口类
 */

public class AntiAddictClient {

  private static final String TAG = "AntiAddictClient";

  /**
   * 渠道设置是否使用自定义UI
   *
   * @param enableCustomUi 是否使用自定义UI
   */
  public static void enableCustomUI(boolean enableCustomUi) {
    Flog.v(TAG, " enableCustomUi " + enableCustomUi);
    // Only the flag is passed on; this class keeps no copy of it.
    AntiAddictManager.enableCustomUI(enableCustomUi);
  }

  /**
   * 渠道将自身对防沉迷的管理接口交给 sdk
   *
   * @param antiAddictDelegate 防沉迷的回调
   */
  public static void setupAntiAddictDelegate(AllInAntiAddictDelegate antiAddictDelegate) {
    Flog.v(TAG, " has setupAntiAddictDelegate");
    // The log line records only that a delegate was set, not which one.
    AntiAddictManager.setupAntiAddictDelegate(antiAddictDelegate);
  }

  /**
   * 同步防沉迷状态
   *
   */
  public static void syncAntiAddictStatus() {
    Flog.v(TAG, " syncAntiAddictStatus ");
    // Triggers the sync in AntiAddictManager; the result reaches the caller only through whatever
    // that manager does.
    AntiAddictManager.syncAntiAddictStatus();
  }

}
