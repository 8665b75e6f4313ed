/*
 * Static facade the game calls for every SDK feature: init, login and account binding, payment,
 * the floating ball, anti-addiction, activity and application lifecycle hooks, and reporting.
 * Nearly every method forwards to the AllInSdkManager singleton; user token, id and profile
 * queries go instead to UserPlugin, and the upgrade listener to AppUpgradeManager. The lifecycle
 * hooks must be called from the matching Activity or Application callbacks, and init must run
 * before the login and pay calls.
 */
package com.kwai.opensdk.allin.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.kwai.opensdk.allin.client.enums.DownloadResourceType;
import com.kwai.opensdk.allin.client.enums.DownloadStatusType;
import com.kwai.opensdk.allin.client.enums.FeaturesListType;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInApkUpgradeListener;
import com.kwai.opensdk.allin.client.listener.AllInExitListener;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.listener.AllInRealNameListener;
import com.kwai.opensdk.allin.client.listener.AllInUserInfoListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AntiAddictInfo;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.ReportModel;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.AllInSdkManager;
import com.kwai.opensdk.allin.internal.log.ILog;
import com.kwai.opensdk.allin.internal.log.LogPrinter;
import com.kwai.opensdk.allin.internal.manager.AppUpgradeManager;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;

import java.util.Map;

public class AllInSDKClient {
  /**
   * @return version string like '1.0.0'
   */
  public static String getVersion() {
    // A fixed string for this SDK build, separate from the channel SDK version returned below.
    return "1.9.10";
  }

  /**
   * 接入方获取当前渠道SDK版本信息
   *
   * @return version string like '1.0.0'
   */
  public static String getChannelSdkVersion() {
    return AllInSdkManager.getChannelSdkVersion();
  }

  /**
   * @return 当前渠道
   */
  public static String getChannel() {
    return AllInSdkManager.getChannel();
  }

  /**
   * 初始化sdk，并指定监听器。
   *
   * @param listener 初始化SDK回调通知界面处理结果。
   * @param oAppId   渠道id
   * @param oClientID 客户端id
   */
  public static void init(AllInInitListener listener, String oAppId, int[] oClientID) {
    // Shorthand for init with debug mode off and no upgrade listener.
    init(false, listener, oAppId, oClientID, null);
  }

  /**
   * 初始化sdk，并指定监听器。
   *
   * @param listener 初始化SDK回调通知界面处理结果。
   * @param oAppId   渠道id
   * @param oClientID 客户端id
   */
  public static void init(AllInInitListener listener, String oAppId, int[] oClientID, AllInApkUpgradeListener apkUpgradeListener) {
    init(false, listener, oAppId, oClientID, apkUpgradeListener);
  }

  /**
   * debug模式同样使用此方法进行初始化。
   *
   * @param debugMode true表示是debug模式
   * @param listener  初始化SDK回调通知界面处理结果。
   * @param oAppId    渠道id
   * @param oClientID 客户端id
   */
  public static void init(boolean debugMode, AllInInitListener listener, String oAppId, int[] oClientID) {
    // Keeps the given debug flag but passes no upgrade listener.
    init(debugMode, listener, oAppId, oClientID, null);
  }

  /**
   * debug模式同样使用此方法进行初始化。
   *
   * @param debugMode          true表示是debug模式
   * @param listener           初始化SDK回调通知界面处理结果。
   * @param oAppId             渠道id
   * @param oClientID          客户端id
   * @param apkUpgradeListener 渠道包升级的listener
   */
  public static void init(boolean debugMode, AllInInitListener listener, String oAppId, int[] oClientID,
                          AllInApkUpgradeListener apkUpgradeListener) {
    // The upgrade listener is set before the manager's init runs, so it is already in place for
    // anything that init triggers; null is passed on as is.
    AppUpgradeManager.getInstance().setUpgradeListener(apkUpgradeListener);
    AllInSdkManager.getInstance().init(debugMode, listener, oAppId, oClientID);
  }

  /**
   * 登录逻辑处理入口，登录或者注册会走该入口。
   *
   * @param listener 登录的监听
   */
  public static void login(AllInUserListener listener) {
    AllInSdkManager.getInstance().login(listener);
  }

  /**
   * login的重载函数，指定登录类型
   *
   * @param type 登录类型
   */
  public static boolean login(AllInUserListener listener, UserType.Login type) {
    // Unlike the plain login, this overload returns the manager's boolean result for the requested
    // login type.
    return AllInSdkManager.getInstance().login(listener, type);
  }

  /**
   * 刷新Token
   *
   * @param listener 刷新token监听
   */
  public static void refreshToken(AllInUserListener listener) {
    AllInSdkManager.getInstance().refreshToken(listener);
  }

  /**
   * 绑定cp方账号与渠道账号
   *
   * @param type 要绑定的登录类型
   */
  public static void bind(UserType.Login type) {
    AllInSdkManager.getInstance().bind(type);
  }

  /**
   * 判断是否要使用自动绑定，使用 {@link #bind(UserType.Login)} 进行绑定
   *
   * @return true 需要绑定
   */
  public static boolean bind() {
    // Only asks the manager whether binding is needed and changes nothing; the actual binding is
    // done by bind(UserType.Login).
    return AllInSdkManager.getInstance().shouldBind();
  }

  /**
   * 切换登录
   */
  public static void switchLogin() {
    AllInSdkManager.getInstance().switchLogin();
  }

  /**
   * 切换到指定的登录类型
   *
   * @param type 要切换到的账户类别
   */
  public static void switchLogin(UserType.Login type) {
    AllInSdkManager.getInstance().switchLogin(type);
  }

  /**
   * 注销账户
   *
   * @param listener 注销成功的回调
   */
  public static void logoff(AllInUserListener listener) {
    AllInSdkManager.getInstance().logoff(listener);
  }

  /**
   * 用于重现失败的操作，直接执行传入的 runnable。
   */
  public static void retry(Runnable runnable) {
    // Runs the runnable at once on the calling thread with no delay and no retry count; a null
    // runnable throws NullPointerException.
    runnable.run();
  }

  /**
   * 进行支付的请求，需要对用户进行充值时使用
   *
   * @param model    支付的参数信息
   * @param listener 支付回调
   */
  public static void pay(PayModel model, AllInPayListener listener) {
    AllInSdkManager.getInstance().pay(model, listener);
  }

  /**
   * 游戏 activity 的配置变化时调用
   */
  public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
    AllInSdkManager.getInstance().onConfigurationChanged(activity, newConfig);
  }

  /**
   * 重新打开activity时调用
   */
  public static void onRestart(Activity activity) {
    AllInSdkManager.getInstance().onRestart(activity);
  }

  /**
   * 隐藏砖石球
   *
   * @param activity 当前页面
   */
  public static void hideFloat(Activity activity) {
    AllInSdkManager.getInstance().hideFloat(activity);
  }

  /**
   * 打开账号中心页面
   *
   */
  public static void showAccountCenter(Activity activity) {
    AllInSdkManager.getInstance().showAccountCenter(activity);
  }

  /**
   * 显示砖石球
   *
   * @param activity 当前页面
   */
  public static void showFloat(Activity activity) {
    AllInSdkManager.getInstance().showFloat(activity);
  }

  /**
   * 关闭砖石球
   */
  public static void closeFloat() {
    AllInSdkManager.getInstance().closeFloat();
  }

  /**
   * 获取玩家信息
   *
   * @param listener 用户信息的监听
   */
  public static void getUserInfo(AllInUserInfoListener listener) {
    // Goes to UserPlugin, not AllInSdkManager, like getGameToken and getGameId below.
    UserPlugin.getInstance().queryUserInfo(listener);
  }

  /**
   * 设置渠道参数
   *
   */
  public static void setChannelParams(Map<String, String> params) {
    AllInSdkManager.getInstance().setChannelParams(params);
  }

  /**
   * 获取用户token
   */
  public static String getGameToken() {
    return UserPlugin.getInstance().getSdkToken();
  }

  /**
   * 获取用户ID
   */
  public static String getGameId() {
    return UserPlugin.getInstance().getSdkUserId();
  }

  /**
   * 用于上报游戏数据
   *
   * @param data 需要上报的数据
   */
  public static void reportExtraData(ReportModel data) {
    AllInSdkManager.getInstance().reportExtraData(data);
  }

  /**
   * 游戏退出时进行确认，是否退出游戏
   *
   * @param listener 退出的监听
   */
  public static void exitApp(AllInExitListener listener) {
    AllInSdkManager.getInstance().exitApp(listener);
  }

  /**
   * 实名注册
   */
  public static void realNameRegister() {
    // Same as the overload below with a null listener, so the caller gets no callback.
    AllInSdkManager.getInstance().realNameRegister(null);
  }

  /**
   * 实名注册
   */
  public static void realNameRegister(AllInRealNameListener realNameListener) {
    AllInSdkManager.getInstance().realNameRegister(realNameListener);
  }

  /**
   * 查询防沉迷信息
   *
   */
  public static void queryAntiAddiction(AllInRealNameListener allInRealNameListener) {
    AllInSdkManager.getInstance().queryAntiAddiction(allInRealNameListener);
  }

  /**
   * 获取当前的防沉迷信息
   */
  public static AntiAddictInfo getAddictionInfo() {
    return AllInSdkManager.getInstance().getAddictionInfo();
  }

  /**
   * 游戏 activity 的 onActivityResult 中调用
   *
   * @see #onRequestPermissionsResult(Activity, int, String[], int[])
   */
  public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    AllInSdkManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
  }

  /**
   * 退出游戏时调用，做数据清理
   */
  public static void onAppTerminate() {
    AllInSdkManager.getInstance().onAppTerminate();
  }

  /**
   * 需要在 application 的 attachBaseContext 方法中被调用
   */
  public static void onAppAttachBaseContext(Application app, Context context) {
    AllInSdkManager.getInstance().onAppAttachBaseContext(app, context);
  }

  /**
   * 需要在 application 的 onCreate 方法中被调用
   */
  public static void onAppCreate(Application app) {
    AllInSdkManager.getInstance().onAppCreate(app);
  }

  /**
   * 需要在 application 的 onConfigurationChanged 方法中被调用
   */
  public static void onAppConfigurationChanged(final Configuration newConfig) {
    AllInSdkManager.getInstance().onAppConfigurationChanged(newConfig);
  }

  /**
   * 游戏方在activity 的 {@link Activity#onRequestPermissionsResult(int, String[], int[])} 中调用
   */
  public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                int[] grantResults) {
    // Must be forwarded from the activity's own callback, or permission requests made by the SDK
    // never see their result.
    AllInSdkManager.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
  }

  /**
   * 游戏在 activity 的 {@link Activity#onNewIntent(Intent)} 中调用此方法
   *
   * @hide
   */
  public static void onNewIntent(Activity activity, Intent intent) {
    AllInSdkManager.getInstance().onNewIntent(activity, intent);
  }

  /**
   * Set your channel android market
   *
   * @hide
   */
  @Deprecated
  private static void setPublishAppMarket(String channel) {
    GlobalData.setPublishAppMarket(channel);
  }


  /**
   * CDN 资源下载的结果上报
   *
   * @hide
   */
  public static void onCDNResourceDownloadReport(String resId, String resName, String resVersion,
                                                 String resUrl, DownloadStatusType downloadStatus, String downloadLog,
                                                 long downloadCostTime, DownloadResourceType downloadType,
                                                 long totalBytes, long downloadBytes, long averageSpeed, int httpCode, String resHash) {
    // The last two arguments of the manager's report are filled with empty strings, as this public
    // method does not expose them.
    AllInSdkManager.onCDNResourceDownloadReport(resId, resName, resVersion, resUrl, downloadStatus, downloadLog,
            downloadCostTime, downloadType, totalBytes, downloadBytes,
            averageSpeed, httpCode, resHash, "", "");
  }

  /**
   * 注册非标准接口的功能
   *
   * @hide
   */
  public static void registerFeatures(final FeaturesListType type, final Map<String, String> extraData) {
    // Switching on a null type throws NullPointerException.
    switch (type) {
      // FEED_BACK is the only feature type acted on; its extra data must hold the game user id, as
      // AllInFeedBackClient.register expects.
      case FEED_BACK:
        AllInFeedBackClient.register(extraData);
        break;
      // Every other type is ignored without any error.
      default:
        break;
    }
  }

  /**
   * for inner
   *
   * @hide
   */
  public static void printlnLog(final ILog.LogLevel level, final String msg) {
    LogPrinter.println(level, msg);
  }

  /**
   * for inner
   *
   * @hide
   */
  public static void printlnLog(final ILog.LogLevel level, String TAG, final String msg) {
    LogPrinter.println(level, TAG, msg);
  }


}
