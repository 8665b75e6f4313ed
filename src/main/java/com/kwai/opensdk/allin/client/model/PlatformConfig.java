/*
 * Holds app credentials for QQ, Sina and WeChat sharing in one process-wide instance. Each getter
 * first returns a value stored by its add method. If none was stored, it builds one lazily from
 * the developer properties that GlobalData reads, and it returns null when the needed keys are
 * missing or empty. Once a Param is cached, every later call returns it, so later property changes
 * no longer matter, while an add call still replaces it.
 */
package com.kwai.opensdk.allin.client.model;

import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.GlobalData;

public class PlatformConfig {

  private Param mQQParam;
  private Param mSinaParam;
  private Param mWeiXinParam;

  private PlatformConfig() {
  }

  /**
   * Created eagerly, and the private constructor keeps this the only instance.
   */
  private static final PlatformConfig config = new PlatformConfig();

  public static PlatformConfig getInstance() {
    return config;
  }

  /**
   * A non-static inner class, so each Param belongs to an outer instance; p1, p2 and p3 take the
   * constructor arguments in order.
   */
  public class Param {

    public String p1;

    public String p2;

    public String p3;

    /**
     * The two-argument form leaves p3 null.
     */
    public Param(String appId, String appKey) {
      this.p1 = appId;
      this.p2 = appKey;
    }

    public Param(String appKey, String appSecret, String redirectUrl) {
      this.p1 = appKey;
      this.p2 = appSecret;
      this.p3 = redirectUrl;
    }
  }

  public void addQQParam(String appId, String appKey) {
    mQQParam = new Param(appId, appKey);
  }

  public void addSinaParam(String appKey, String appSecret, String redirectUrl) {
    mSinaParam = new Param(appKey, appSecret, redirectUrl);
  }

  public void addWinXinParam(String appId, String appKey) {
    mWeiXinParam = new Param(appId, appKey);
  }


  public Param getQQParam() {
    if (mQQParam == null) {
      String appId = GlobalData.getPropertieByKey("share_qq_app_id", "");
      String appKey = GlobalData.getPropertieByKey("share_qq_app_key", "");
      // If either value is empty, no Param is cached and null is returned, so the next call
      // repeats the lookup.
      if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
        return mQQParam;
      }
      mQQParam = new Param(appId, appKey);
    }
    return mQQParam;
  }

  public Param getSinaParam() {
    if (mSinaParam == null) {
      String appKey = GlobalData.getPropertieByKey("share_sina_app_key", "");
      String appSecret = GlobalData.getPropertieByKey("share_sina_app_secret", "");
      String redirectUrl = GlobalData.getPropertieByKey("share_sina_app_direct", "");
      // The redirect value is not checked, so the built Param may hold an empty string in p3.
      if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
        return mSinaParam;
      }
      mSinaParam = new Param(appKey, appSecret, redirectUrl);
    }
    return mSinaParam;
  }

  public Param getWeiXinParam() {
    if (mWeiXinParam == null) {
      String appId = GlobalData.getPropertieByKey("share_wx_app_key", "");
      String appKey = GlobalData.getPropertieByKey("share_wx_app_secret", "");
      if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
        return mWeiXinParam;
      }
      mWeiXinParam = new Param(appId, appKey);
    }
    return mWeiXinParam;
  }
}
