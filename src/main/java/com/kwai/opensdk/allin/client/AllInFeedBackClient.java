/*
 * Gates the user-feedback entry on two conditions: the server-side switch in ConfigManager and a
 * successful register call carrying a numeric game user id. A successful register also reports the
 * login through UserLoginTaskManager, and listeners are kept in a duplicate-free, copy-on-write
 * list that other code reads through getAllInFeedBackListener.
 */
package com.kwai.opensdk.allin.client;

import android.app.Activity;

import com.kwai.opensdk.allin.client.listener.AllInFeedBackListener;
import com.kwai.opensdk.allin.internal.AllInSdkManager;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.task.UserLoginTaskManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AllInFeedBackClient {

  public static final String EXTRA_GAME_USER_ID = "GAME_USER_ID";
  private static boolean sHasRegisterSuccess = false;
  private static final String TAG = "AllInFeedBackClient";
  private static long sGameUserId = 0;
  /**
   * Copy-on-write, so iterating over the list is not disturbed when listeners are added during the
   * loop.
   */
  private static CopyOnWriteArrayList<AllInFeedBackListener> sAllInFeedBackListener = new CopyOnWriteArrayList<>();


  /**
   * Hands out the live list itself, not a copy.
   */
  public static List<AllInFeedBackListener> getAllInFeedBackListener() {
    return sAllInFeedBackListener;
  }

  public static long getGameUserId() {
    return sGameUserId;
  }

  /**
   * @hide
   */
  public static boolean isFeedBackEnable() {
    Flog.v(TAG," isFeedBackEnable server config:" + ConfigManager.isFeedBackEnable() + " gameUserId" + sGameUserId);
    // Both checks must pass; for example, with the server switch on but register never called, or
    // called with a non-numeric id, this returns false.
    return ConfigManager.isFeedBackEnable() && sHasRegisterSuccess;
  }

  /**
   * @param extraMap 需包含 {@link #EXTRA_GAME_USER_ID}
   */
  public static void register(Map<String, String> extraMap) {
    if (extraMap == null || extraMap.size() <= 0) {
      return;
    }

    try {
      // Long.parseLong throws on a missing or non-numeric value, which skips the flag and the
      // report below and keeps the previous id; the id is only assigned if the parse succeeds.
      sGameUserId = Long.parseLong(extraMap.get(EXTRA_GAME_USER_ID));
      sHasRegisterSuccess = true;
      // 上报用户信息
      ThreadUtil.execute(new Runnable() {
        @Override
        public void run() {
          UserLoginTaskManager.getInstance().onLoginSuccess();
        }
      });
    } catch (Exception e) {
      Flog.v(TAG," register error ," + extraMap.get(EXTRA_GAME_USER_ID));
    }

  }

  /**
   * 注册 AllInFeedBackListener 监听的时候 允许多次注册
   */
  public static void setAllInFeedBackListener(AllInFeedBackListener allInFeedBackListener) {
    // The contains check stops the same listener instance from being added twice, so repeated
    // registration is harmless.
    if (!sAllInFeedBackListener.contains(allInFeedBackListener)) {
      sAllInFeedBackListener.add(allInFeedBackListener);
    }
  }

  /**
   * 弹出意见反馈入口，功能未开启时返回 false
   */
  public static boolean showUserFeedback(Activity activity) {
    // Returns false without calling the manager when feedback is off or not yet registered.
    if (!isFeedBackEnable()) {
      return false;
    }
    return AllInSdkManager.getInstance().showUserFeedback(activity);
  }


}
