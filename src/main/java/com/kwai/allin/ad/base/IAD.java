/*
 * Declares the operations an ad backend exposes: setup from a parameter map or an activity,
 * version and channel queries, a slot check, one load method per ad kind reporting through its own
 * listener type, and one show method per kind that takes a slot id and activity and returns a
 * boolean. Only signatures are fixed here.
 */
package com.kwai.allin.ad.base;

import android.app.Activity;
import android.content.Context;

import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.OnADListener;
import com.kwai.allin.ad.OnADRewardListener;
import com.kwai.allin.ad.OnADVideoListener;
import com.kwai.allin.ad.Param;

import java.util.Map;

public interface IAD {
    void initParams(Map<String, Param> params);
    String getSDKVersion();
    String getSDKChannel();
    void initWithActivity(Activity activity, String mediaId);
    void initWithActivity(Activity activity);
    boolean checkSlotIdIllegal(String slotId, int type);
    boolean loadAd(String slotId, int type, ADCell cell);
    void loadBanner(int callFrom, String slotId, Map<String, Object> extra, OnADListener listener);
    void loadInterstitial(int callFrom, String slotId, Map<String, Object> extra, OnADListener listener);
    void loadVideo(int callFrom, String slotId, Map<String, Object> extra, OnADVideoListener listener);
    void loadRewardVideo(int callFrom, String slotId, Map<String, Object> extra, OnADRewardListener listener);
    boolean showInterstitialAd(String slotId, Activity activity);
    boolean showVideoAd(String slotId, Activity activity);
    boolean showRewardVideoAd(String slotId, Activity activity);
    boolean showBannerAd(String slotId, Activity activity);
    boolean  isInit();
    /**
     * Still part of the contract though deprecated, so every implementer must supply it.
     */
    @Deprecated
    void onAppCreate(Context context);
}
