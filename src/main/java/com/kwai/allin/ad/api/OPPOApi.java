/*
 * Connects the MobAdManager ad SDK to the IAD interface for banner, interstitial and
 * rewarded-video ads under the CHANNEL name. initParams picks the channel's Param and app id, and
 * init then starts the SDK, possibly after a runtime permission request, retrying on a growing
 * delay. Until the SDK reports success, loadAd parks requests in delayTask, and doTask replays
 * them on the main thread. Each ADCell load method resolves a slot id, passes the per-slot gate in
 * ADControl, builds an ADHandler whose show calls the matching show method, and keeps a holder per
 * slot that the show method removes. SDK callbacks are forwarded to the cell's listener with type
 * codes 0 for banner, 1 for interstitial and 3 for reward; init state is static and shared, while
 * the holder maps belong to each instance.
 */
package com.kwai.allin.ad.api;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.ADCode;
import com.kwai.allin.ad.ADControl;
import com.kwai.allin.ad.ADHandler;
import com.kwai.allin.ad.OnADListener;
import com.kwai.allin.ad.OnADRewardListener;
import com.kwai.allin.ad.OnADVideoListener;
import com.kwai.allin.ad.Param;
import com.kwai.allin.ad.Position;
import com.kwai.allin.ad.base.IAD;
import com.kwai.allin.ad.base.Log;
import com.kwai.allin.ad.impl.oppo.HolderBanner;
import com.kwai.allin.ad.impl.oppo.HolderInterstitial;
import com.kwai.allin.ad.impl.oppo.HolderRewardVideo;
import com.ixtavio.mobad.api.InitParams;
import com.ixtavio.mobad.api.MobAdManager;
import com.ixtavio.mobad.api.ad.BannerAd;
import com.ixtavio.mobad.api.ad.InterstitialAd;
import com.ixtavio.mobad.api.ad.RewardVideoAd;
import com.ixtavio.mobad.api.listener.IBannerAdListener;
import com.ixtavio.mobad.api.listener.IInitListener;
import com.ixtavio.mobad.api.listener.IInterstitialAdListener;
import com.ixtavio.mobad.api.listener.IRewardVideoAdListener;
import com.ixtavio.mobad.api.params.RewardVideoAdParams;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OPPOApi implements IAD {
    private static final String CHANNEL = "oppo";
    /**
     * App id taken from the channel Param; while it is empty, init returns at once and isInit
     * stays false.
     */
    private static String mAppId;
    /**
     * Set true only by the SDK's init success callback and false by its failure callback; loadAd
     * reads it to decide whether to queue a request.
     */
    private static boolean mInit;
    /**
     * Retry counter for initDelay; it starts at 1 and is never reset in this class, so the retry
     * budget is spent once per process.
     */
    private static int mTime = 1;
    /**
     * Read by the load methods for fallback slot ids and banner sizes, so initParams must have
     * stored it before any load runs.
     */
    private static Param mParam;

    /**
     * Banner holders keyed by slot id; an entry is added only in onAdReady and removed on show,
     * close, failure or dismiss.
     */
    private HashMap<String, HolderBanner> mBannerMap = new HashMap<>();
    /**
     * Interstitial holders keyed by slot id; an entry is added only in onAdReady and removed on
     * show or failure.
     */
    private HashMap<String, HolderInterstitial> mInterstitialMap = new HashMap<>();
    /**
     * Reward holders keyed by slot id; an entry is added as soon as a load starts, before the ad
     * is ready, which is why showRewardVideoAd checks isReady.
     */
    private HashMap<String, HolderRewardVideo> mRewardVideoMap = new HashMap<>();
    /**
     * Loads requested before init, keyed by slot id, so a later request for the same slot replaces
     * an earlier one; doTask runs and clears them.
     */
    private HashMap<String, Runnable> delayTask = new HashMap<>();
    public OPPOApi() {
    }

    @Override
    public void onAppCreate(Context context) {
    }

    @Override
    public void initParams(Map<String, Param> params) {
        // Only the entry stored under CHANNEL is used; if there is none, nothing is set and init
        // is not started from here.
        mParam = params.get(CHANNEL);
        if (mParam != null) {
            mAppId = mParam.getAppId();
            if (!TextUtils.isEmpty(mAppId)) {
                Log.d(CHANNEL, "set AppId");
                // A null context makes init fall back to the main activity from ADApi.
                this.init(null);
            }
        }
    }


    @Override
    public void initWithActivity(Activity activity) {
        this.init(activity);
    }

    @Override
    public void initWithActivity(Activity activity, String mediaId) {
        // mediaId is not used; this behaves like the one-argument form.
        this.init(activity);
    }

    @Override
    public String getSDKVersion() {
        return MobAdManager.getInstance().getSdkVerName();
    }

    @Override
    public String getSDKChannel() {
        return CHANNEL;
    }

    @Override
    public boolean isInit() {
        // Both conditions are needed: the SDK's success callback and a non-empty app id.
        return mInit && !TextUtils.isEmpty(mAppId);
    }

    /**
     * This overload does nothing and never calls the listener; banners load through loadAd with an
     * ADCell.
     */
    @Override
    public void loadBanner(int callFrom, String slotId, Map<String, Object> params, OnADListener listener) {
    }

    @Override
    public boolean showBannerAd(String slotId, Activity activity) {
        // The holder is removed before showing, so a second show for the same slot returns false
        // until the slot loads again.
        HolderBanner tempBanner = mBannerMap.remove(slotId);
        if (tempBanner != null && tempBanner.banner != null) {
            View view = tempBanner.banner.getAdView();
            addBannerView(activity, tempBanner, view);
            if (tempBanner != null && tempBanner.cell != null && tempBanner.cell.listener != null) {
                // onAdDidShow is reported as soon as the view is attached, because the SDK's
                // onAdShow callback is empty here.
                tempBanner.cell.listener.onAdDidShow(tempBanner.cell.type, tempBanner.cell.callFrom, CHANNEL, tempBanner.cell.slotId);
            }
            return true;
        }

        return false;
    }

    private void addBannerView(Activity activity, HolderBanner tempBanner, View view) {
        // Plain wrap_content is kept when the Position neither asks to fit nor carries its own
        // LayoutParams.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        if (tempBanner.getPosition().isNeedFit()) {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = tempBanner.getPosition().gravity;

            // Zero specs mean UNSPECIFIED mode, so the measured size is the view's natural size,
            // used below only for its aspect ratio.
            view.measure(0,0);

            int width = activity.getWindow().getDecorView().getWidth();
            int height = activity.getWindow().getDecorView().getHeight();
            // The shorter side of the decor view is used, so the banner spans the short edge in
            // either orientation; a 2340x1080 window gives 1080.
            int bannerWidth = width > height ? height : width;
            if (tempBanner.getPosition().getMarginLeft() != 0 || tempBanner.getPosition().getMarginRight() != 0) {
                // Side margins shrink the width and add LEFT gravity; 1080 with 20 left and 20
                // right gives 1040.
                bannerWidth = bannerWidth - tempBanner.getPosition().getMarginRight() - tempBanner.getPosition().getMarginLeft();
                params.gravity |= Gravity.LEFT;
            }
            if (view.getMeasuredWidth() > 0 && view.getMeasuredHeight() > 0) {
                params.width = bannerWidth;
                // The height keeps the ad's aspect ratio: 1040 wide with a measured 600x90 gives
                // 1040*90/600 = 156, using integer division.
                params.height = bannerWidth * view.getMeasuredHeight() / view.getMeasuredWidth();
            } else {
                params.width = bannerWidth;
                // With no measured size, a 600:90 ratio is assumed, so a width of 1040 again gives
                // a height of 156.
                params.height = bannerWidth * 90 / 600;
            }
        } else if (tempBanner.getPosition().getParams() != null) {
            // Caller-supplied LayoutParams are used as they are, except that the margins set below
            // overwrite theirs.
            params = tempBanner.getPosition().getParams();
        }
        // The Position's four margins are applied on every branch.
        params.setMargins(tempBanner.getPosition().getMarginLeft(), tempBanner.getPosition().getMarginTop(), tempBanner.getPosition().getMarginRight(), tempBanner.getPosition().getMarginBottom());
        ((ViewGroup)activity.getWindow().getDecorView()).addView(view, params);
    }

    @Override
    public synchronized void loadInterstitial(int callFrom, String slotId, Map<String, Object> params, OnADListener listener) {
    }

    @Override
    public boolean showInterstitialAd(String slotId, Activity activity) {
        // The holder is removed before showing, so each loaded interstitial is shown once; its
        // onAdClose later destroys it, and onAdDidShow comes from the SDK's onAdShow.
        HolderInterstitial tempInteraction = mInterstitialMap.remove(slotId);
        if (tempInteraction != null && tempInteraction.interstitialAd != null) {
            tempInteraction.interstitialAd.showAd();
            return true;
        }
        return false;
    }

    @Override
    public void loadVideo(int callFrom, String slotId, Map<String, Object> params, OnADVideoListener listener) {
        if (listener != null) {
            // Plain video (type 2) is not offered: the listener is told UN_SUPPORT at once, and
            // showVideoAd always returns false.
            listener.onAdDidLoad(2, callFrom, CHANNEL, slotId, ADCode.UN_SUPPORT, "un support", null);
        }
    }

    @Override
    public boolean showVideoAd(String slotId, Activity activity) {
        return false;
    }

    @Override
    public void loadRewardVideo(int callFrom, String slotId, Map<String, Object> params, OnADRewardListener listener) {
    }

    @Override
    public boolean showRewardVideoAd(String slotId, Activity activity) {
        // The holder is removed whether or not the ad is ready, so an expired ad is dropped and
        // the slot must be loaded again.
        HolderRewardVideo tempRewardView = mRewardVideoMap.remove(slotId);
        Log.d(CHANNEL, "call show video");
        if (tempRewardView != null) {
            RewardVideoAd video = tempRewardView.rewardVideoAd;
            if (video.isReady()) {
                video.showAd();
                Log.d(CHANNEL, "show video");
            } else {
                // When the video is not ready, the listener receives a failed completion with
                // VIDEO_INVALID followed by a close, so the caller's flow ends as if playback had
                // closed.
                if (tempRewardView.cell.listener != null) {
                    ((OnADRewardListener) tempRewardView.cell.listener).onAdDidCompletion(slotId, 3, tempRewardView.cell.callFrom, CHANNEL, ADCode.VIDEO_INVALID, "video is Expire");
                    tempRewardView.cell.listener.onAdDidClose(3, tempRewardView.cell.callFrom, CHANNEL, slotId);
                    Log.d(CHANNEL, "show video expire");
                }
            }
            // True means a holder existed for the slot, not that the video played.
            return true;
        }
        Log.d(CHANNEL, "show video fail is null");
        return false;
    }

    @Override
    public boolean loadAd(String slotId, int adType, ADCell cell) {
        // Queue the request until the SDK finishes initializing
        if (!mInit) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // When doTask replays this, mInit is already true, so the call goes on to the
                    // load path instead of queueing again.
                    loadAd(slotId, adType, cell);
                }
            };
            // Returning true tells the caller the request was accepted, although nothing is
            // fetched until init succeeds.
            delayTask.put(slotId, task);
            return true;
        }
        // 0 is banner, 1 is interstitial and 3 is reward; any other type, including 2, returns
        // false.
        if (adType == 0) {
            loadBanner(cell);
            return true;
        } else if (adType == 1) {
            loadInterstitial(cell);
            return true;
        } else if (adType == 3) {
            loadRewardVideo(cell);
            return true;
        }
        return false;
    }

    @Override
    public boolean checkSlotIdIllegal(String slotId, int adType) {
        // Only emptiness is checked; adType is not used.
        return TextUtils.isEmpty(slotId);
    }
    private void loadRewardVideo(ADCell cell) {
        String slotId = cell.slotId;
        if (TextUtils.isEmpty(slotId)) {
            // An empty slot id falls back to the interact id from the channel Param.
            slotId = mParam.getInteractId();
        }

        if (TextUtils.isEmpty(slotId)) {
            if (cell.listener != null) {
                // Reported with the still-empty slot id and no handler.
                cell.listener.onAdDidLoad(3, cell.callFrom, CHANNEL, slotId, ADCode.INVALID, ADCode.code2msg(ADCode.INVALID), null);
            }
            return;
        }

        // Loading continues only when ADControl.createLog or ADControl.isTimeout returns true for
        // the slot; otherwise the request is dropped without any listener callback.
        if (!ADControl.createLog(slotId)
                && !ADControl.isTimeout(slotId)) {
            Log.d(CHANNEL, "reward is loading");
            return;
        }

        // An ad already held and ready for this slot is reported as loaded again instead of being
        // fetched again. One still loading is fetched anew, as the load gate allows.
        HolderRewardVideo tempRewardVideo = mRewardVideoMap.get(slotId);
        if (tempRewardVideo != null && tempRewardVideo.rewardVideoAd.isReady()) {
            if (cell.listener != null) {
                // The cached ad is reported with whatever handler the cell already carries, since
                // this call's new handler is not made yet.
                cell.listener.onAdDidLoad(3, cell.callFrom, CHANNEL, slotId, 0, "success", cell.adHandler);
            }
            return;
        }

        // Showing through this handler calls showRewardVideoAd with the handler's own slot id; the
        // load callbacks attach it to the cell.
        ADHandler handler = new ADHandler(cell) {
            @Override
            protected void showImpl(Activity activity, Map<String, String> params) {
                showRewardVideoAd(mSlotId, activity);
            }
        };

        if (!isInit()) {
            cell.listener.onAdDidLoad(3, cell.callFrom, CHANNEL, slotId, ADCode.FAIL, "not init", cell.adHandler);
            return;
        }
        // A load-start event records channel, slot, type code "3" and the caller's source.
        Map<String, String> reportParams = new HashMap<>();
        reportParams.put("ad_product", getSDKChannel());
        reportParams.put("ad_slot", slotId);
        reportParams.put("ad_type", "3");
        reportParams.put("ad_source", cell.callFrom + "");
        Log.report("allin_sdk_ad_load_start", reportParams);
        // The SDK ad is built on the main activity with cell.slotId, and every callback below
        // forwards to the cell's listener.
        RewardVideoAd rewardVideoAd = new RewardVideoAd(ADApi.getApi().getMainActivity(), cell.slotId, new IRewardVideoAdListener() {

                    // Shared by both onAdFailed overloads, so only the first failure is reported
                    // and clears the holder.
                    private boolean isCallFail;
                    private boolean isCallClose = false;
                    @Override
                    public void onAdFailed(String msg) {
                        Log.i(CHANNEL, "reward ready fail ");
                        if (isCallFail) {
                            return;
                        }
                        isCallFail = true;
                        if (cell.listener != null) {
                            cell.adHandler = handler;
                            cell.listener.onAdDidLoad(3, cell.callFrom, CHANNEL, cell.slotId, ADCode.FAIL, "ready fail", null);
                        }
                        // Dropping the holder means a later show finds nothing and the next load
                        // fetches anew.
                        mRewardVideoMap.remove(cell.slotId);
                    }

                    @Override
                    public void onAdSuccess() {
                        Log.i(CHANNEL, "reward ready ");
                        if (cell.listener != null) {
                            // The handler is attached to the cell before reporting, so the
                            // listener can show through cell.adHandler.
                            cell.adHandler = handler;
                            cell.listener.onAdDidLoad(3, cell.callFrom, CHANNEL, cell.slotId, 0, "success", cell.adHandler);
                        }
                    }

                    @Override
                    public void onAdFailed(int code, String msg) {
                        Log.i(CHANNEL, "reward ready error:" + code + "/" + msg);
                        if (isCallFail) {
                            return;
                        }
                        isCallFail = true;
                        if (cell.listener != null) {
                            cell.listener.onAdDidLoad(3, cell.callFrom, CHANNEL, cell.slotId, ADCode.FAIL, msg, null);
                        }
                        mRewardVideoMap.remove(cell.slotId);

                    }

                    @Override
                    public void onAdClick(long time) {
                        Log.i(CHANNEL, "reward play start ");
                        if (cell.listener != null) {
                            cell.listener.onAdDidClick(cell.type, cell.callFrom, CHANNEL, cell.slotId);
                        }
                    }

                    @Override
                    public void onVideoPlayStart() {
                        Log.i(CHANNEL, "reward play start ");
                        if (cell.listener != null) {
                            // Video playback start is what the listener sees as the ad being
                            // shown.
                            cell.listener.onAdDidShow(cell.type, cell.callFrom, CHANNEL, cell.slotId);
                        }
                    }

                    @Override
                    public void onVideoPlayComplete() {
                        Log.i(CHANNEL, "reward play complete ");
                        if (cell.listener != null) {
                            ((OnADRewardListener) cell.listener).onAdDidCompletion(cell.slotId, cell.type, cell.callFrom, CHANNEL, 0, "complete");
                        }
                    }

                    @Override
                    public void onVideoPlayError(String msg) {
                        Log.i(CHANNEL, "reward play error ");
                        if (cell.listener != null) {
                            ((OnADRewardListener) cell.listener).onAdDidCompletion(cell.slotId, cell.type, cell.callFrom, CHANNEL, ADCode.FAIL, "play error");
                        }
                    }

                    @Override
                    public void onVideoPlayClose(long time) {
                        Log.i(CHANNEL, "reward play close ");
                        if (cell.listener != null) {
                            cell.listener.onAdDidClose(cell.type, cell.callFrom, CHANNEL, cell.slotId);
                        }
                    }

                    @Override
                    public void onReward(Object... objects) {
                        Log.i(CHANNEL, "reward play reward ");
                        if (cell.listener != null) {
                            ((OnADRewardListener) cell.listener).onAdDidReward(cell.callFrom, CHANNEL, cell.slotId, 0, "complete");
                        }
                    }

                    @Override
                    public void onLandingPageOpen() {
                        Log.i(CHANNEL, " landing pageOpen ");

                    }

                    @Override
                    public void onLandingPageClose() {
                        Log.i(CHANNEL, " landing close ");

                        if (cell.listener != null) {
                            // Closing the landing page is forwarded as an ad close, the same as
                            // onVideoPlayClose.
                            cell.listener.onAdDidClose(cell.type, cell.callFrom, CHANNEL, cell.slotId);
                        }
                    }
                });

        HolderRewardVideo temp = new HolderRewardVideo(cell,  rewardVideoAd);
        // Stored before loadAd, so show and cache checks can see the ad while it is still loading.
        mRewardVideoMap.put(cell.slotId, temp);
        // The SDK is given a fetch timeout of 3000 ms, that is 3 seconds.
        RewardVideoAdParams rewardVideoAdParams = new RewardVideoAdParams.Builder().setFetchTimeout(3000L).build();
        rewardVideoAd.loadAd(rewardVideoAdParams);
    }

    private void loadBanner(ADCell cell) {
        String slotId = cell.slotId;
        Position position = null;
        if (cell.getParams() != null && cell.getParams().containsKey("position")) {
            // A Position passed in the cell's params under "position" takes priority.
            position = (Position) cell.getParams().get("position");
        }

        if (TextUtils.isEmpty(slotId)) {
            slotId = mParam.getInteractId();
        }

        if (TextUtils.isEmpty(slotId)) {
            if (cell.listener != null) {
                cell.listener.onAdDidLoad(0, cell.callFrom, CHANNEL, slotId, ADCode.INVALID, ADCode.code2msg(ADCode.INVALID), null);
            }
            return;
        }

        final String finalSlotId = slotId;
        if (position == null) {
            // Otherwise the channel Param's banner position is used, and failing that a default
            // Position.
            position = mParam.getBannerPosition();
            if (position == null) {
                position = new Position();
            }
        }
        // If either expected dimension is 0, both are taken from the channel Param.
        if (position.getExpertWidth() == 0 || position.getExpertHeight() == 0) {
            position.setExpertWidth(mParam.getBannerWidth());
            position.setExpertHeight(mParam.getBannerHeight());
        }
        if (!ADControl.createLog(slotId)
                && !ADControl.isTimeout(slotId)) {
            Log.d(CHANNEL, "banner is loading");
            return;
        }

        // The handler is set on the cell before the cache check, so both the cached path and the
        // fetch path report this handler.
        cell.adHandler = new ADHandler(cell) {
            // Captured at show time because showBannerAd removes the map entry; isHidden,
            // setHidden and dismiss then act on this captured holder.
            HolderBanner holderBanner = null;
            @Override
            protected void showImpl(Activity activity, Map<String, String> params) {
                holderBanner = mBannerMap.get(mSlotId);
                showBannerAd(mSlotId, activity);
            }

            @Override
            public boolean isHidden() {
                if (holderBanner != null) {
                    if (holderBanner.banner != null && holderBanner.banner.getAdView() != null) {
                        return holderBanner.banner.getAdView().getVisibility() == View.GONE;
                    }
                }
                // With no holder or no view, for example before show, the banner counts as hidden.
                return true;
            }

            @Override
            public void setHidden(boolean hidden) {
                if (holderBanner != null) {
                    if (holderBanner.banner != null && holderBanner.banner.getAdView() != null) {
                        holderBanner.banner.getAdView().setVisibility(hidden? View.GONE : View.VISIBLE);
                    }
                }
            }

            @Override
            public void dismiss() {
                // Before show, dismiss does nothing; after show, it reports a close, detaches the
                // view, destroys the ad and forgets the slot.
                if (holderBanner != null) {
                    if (cell != null && cell.listener != null) {
                        cell.listener.onAdDidClose(cell.type, cell.callFrom, CHANNEL, cell.slotId);
                    }
                    View view = holderBanner.banner.getAdView();
                    if (view != null) {
                        ViewGroup vg = (ViewGroup) view.getParent();
                        if (vg != null) {
                            vg.removeView(view);
                        }
                    }
                    holderBanner.banner.destroyAd();
                    mBannerMap.remove(finalSlotId);
                }
            }
        };

        HolderBanner tempBanner = mBannerMap.get(slotId);
        // A banner already ready for this slot is reported as loaded at once, without a new fetch.
        if (tempBanner != null) {
            if (cell.listener != null) {
                cell.listener.onAdDidLoad(0, cell.callFrom, CHANNEL, cell.slotId, 0, "success", cell.adHandler);
            }
            return;
        }

        if (!isInit()) {
            cell.listener.onAdDidLoad(0, cell.callFrom, CHANNEL, slotId, ADCode.FAIL, "not init", cell.adHandler);
            return;
        }

        // Called only on the real fetch path, after the cache and init checks.
        cell.onLoadStart();

        BannerAd banner = new BannerAd(ADApi.getApi().getMainActivity(), slotId);
        // The holder is built now but goes into the map only when the SDK reports ready.
        HolderBanner temp = new HolderBanner(cell, banner, position);
        banner.setAdListener(new IBannerAdListener() {
            private boolean isCallFail;
            // Ensures the listener gets exactly one load result across onAdReady and either
            // failure callback.
            boolean isCallLoad;
            @Override
            public void onAdReady() {
                Log.i(CHANNEL, "banner ready ");
                // Each ready callback stores the holder again, but the load is reported only once.
                mBannerMap.put(finalSlotId, temp);
                if (temp.cell != null && temp.cell.listener != null && !isCallLoad) {
                    isCallLoad = true;
                    temp.cell.listener.onAdDidLoad(0, temp.cell.callFrom, CHANNEL, finalSlotId, 0, "success", temp.cell.adHandler);
                }
            }

            @Override
            public void onAdClose() {
                if (temp.cell != null && temp.cell.listener != null) {
                    temp.cell.listener.onAdDidClose(cell.type, cell.callFrom, CHANNEL, cell.slotId);
                }
                if (temp.banner != null) {
                    View view = temp.banner.getAdView();
                    if (view != null) {
                        ViewGroup vg = (ViewGroup) view.getParent();
                        if (vg != null) {
                            vg.removeView(view);
                        }
                    }
                    temp.banner.destroyAd();
                }
                mBannerMap.remove(finalSlotId);
            }

            @Override
            public void onAdShow() {
            }

            @Override
            public void onAdFailed(String msg) {
                Log.i(CHANNEL, "banner ready fail ");
                if (isCallFail) {
                    return;
                }
                isCallFail = true;
                if (temp.cell != null && temp.cell.listener != null && !isCallLoad) {
                    isCallLoad = true;
                    temp.cell.listener.onAdDidLoad(0, temp.cell.callFrom, CHANNEL, finalSlotId, ADCode.FAIL, msg, null);
                }
                // Removing the slot lets the next load skip the cache and fetch again.
                mBannerMap.remove(finalSlotId);
            }

            @Override
            public void onAdFailed(int code, String msg) {
                Log.i(CHANNEL, "banner ready error:" + code + "/" + msg);
                if (isCallFail) {
                    return;
                }
                isCallFail = true;
                if (temp.cell != null && temp.cell.listener != null && !isCallLoad) {
                    isCallLoad = true;
                    temp.cell.listener.onAdDidLoad(0, temp.cell.callFrom, CHANNEL, finalSlotId, ADCode.FAIL, msg, null);
                }
                mBannerMap.remove(finalSlotId);
            }

            @Override
            public void onAdClick() {
                Log.i(CHANNEL, "banner click");
                if (temp.cell != null && temp.cell.listener != null) {
                    temp.cell.listener.onAdDidClick(0, temp.cell.callFrom, CHANNEL, finalSlotId);
                }
            }
        });
        banner.loadAd();
    }

    public void loadInterstitial(ADCell cell) {
        String slotId = cell.slotId;

        if (TextUtils.isEmpty(slotId)) {
            slotId = mParam.getInteractId();
        }

        if (TextUtils.isEmpty(slotId)) {
            if (cell.listener != null) {
                cell.listener.onAdDidLoad(1, cell.callFrom, CHANNEL, slotId, ADCode.INVALID, ADCode.code2msg(ADCode.INVALID), null);
            }
            return;
        }

        if (!ADControl.createLog(slotId)
                && !ADControl.isTimeout(slotId)) {
            Log.d(CHANNEL, "interaction is loading");
            return;
        }

        ADHandler handler = new ADHandler(cell) {
            @Override
            protected void showImpl(Activity activity, Map<String, String> params) {
                showInterstitialAd(mSlotId, activity);
            }
        };

        HolderInterstitial tempInteraction = mInterstitialMap.get(slotId);
        if (tempInteraction != null) {
            if (cell.listener != null) {
                // A cached interstitial is reported with the newly made handler.
                cell.listener.onAdDidLoad(1, cell.callFrom, CHANNEL, slotId, 0, "success", handler);
            }
            return;
        }

        if (!isInit()) {
            cell.listener.onAdDidLoad(1, cell.callFrom, CHANNEL, slotId, ADCode.FAIL, "not init", handler);
            return;
        }

        Map<String, String> reportParams = new HashMap<>();
        reportParams.put("ad_product", getSDKChannel());
        reportParams.put("ad_slot", slotId);
        reportParams.put("ad_type", "1");
        reportParams.put("ad_source", cell.callFrom + "");
        Log.report("allin_sdk_ad_load_start", reportParams);

        // Built with cell.slotId on the main activity.
        InterstitialAd interstitialAd  = new InterstitialAd(ADApi.getApi().getMainActivity(), cell.slotId);

        HolderInterstitial temp = new HolderInterstitial(cell, interstitialAd);

        interstitialAd.setAdListener(new IInterstitialAdListener() {
            private boolean isCallFail;
            boolean isCallLoadSuccess;
            @Override
            public void onAdReady() {
                Log.i(CHANNEL, "Interstitial ready ");
                // The holder enters the map only here, so showInterstitialAd finds nothing until
                // the SDK reports ready.
                mInterstitialMap.put(cell.slotId, temp);
                if (temp.cell != null && temp.cell.listener != null && !isCallLoadSuccess) {
                    isCallLoadSuccess = true;
                    temp.cell.listener.onAdDidLoad(1, temp.cell.callFrom, CHANNEL, cell.slotId, 0, "success", handler);
                }
            }

            @Override
            public void onAdFailed(String msg) {
                Log.i(CHANNEL, "Interstitial ready fail ");
                if (isCallFail) {
                    return;
                }
                isCallFail = true;
                if (cell.listener != null) {
                    cell.listener.onAdDidLoad(1, cell.callFrom, CHANNEL, cell.slotId, ADCode.FAIL, msg, null);
                }
                mInterstitialMap.remove(cell.slotId);
            }

            @Override
            public void onAdFailed(int code, String msg) {
                Log.i(CHANNEL, "Interstitial ready error:" + code + "/" + msg);
                if (isCallFail) {
                    return;
                }
                isCallFail = true;
                if (cell.listener != null) {
                    cell.listener.onAdDidLoad(1, cell.callFrom, CHANNEL, cell.slotId, ADCode.FAIL, msg, null);
                }
                mInterstitialMap.remove(cell.slotId);
            }

            @Override
            public void onAdClick() {
                Log.i(CHANNEL, "Interstitial click");
                if (cell.listener != null) {
                    cell.listener.onAdDidClick(1, cell.callFrom, CHANNEL, cell.slotId);
                }
            }

            @Override
            public void onAdClose() {
                Log.i(CHANNEL, "Interstitial close ");
                if (temp.cell != null && temp.cell.listener != null) {
                    temp.cell.listener.onAdDidClose(cell.type, cell.callFrom, CHANNEL, cell.slotId);
                }
                if (temp.interstitialAd != null) {
                    temp.interstitialAd.destroyAd();
                }
            }

            @Override
            public void onAdShow() {
                Log.i(CHANNEL, "Interstitial show ");
                if (temp.cell != null && temp.cell.listener != null) {
                    temp.cell.listener.onAdDidShow(cell.type, cell.callFrom, CHANNEL, cell.slotId);
                }
            }
        });
        interstitialAd.loadAd();
    }

    /**
     * Synchronized on this instance, so overlapping calls from initParams, initWithActivity and
     * retries run one at a time.
     */
    public synchronized void init(Context context) {
        if (TextUtils.isEmpty(mAppId)) {
            return;
        }
        if (context == null) {
            context = ADApi.getApi().getMainActivity();
        }
        // With no context from the caller or ADApi, init returns without scheduling a retry.
        if (context == null) {
            return;
        }
        // The SDK's debug flag follows ADApi's debug setting.
        InitParams initParams = new InitParams.Builder().setDebug(ADApi.getApi().getDebug()).build();
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                // Permissions are checked against the main activity, not the context passed in.
                int hasFlag = ADApi.getApi().getMainActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                List<String> permission = new ArrayList<>();
                if (hasFlag != PackageManager.PERMISSION_GRANTED) {
                    permission.add(Manifest.permission.READ_PHONE_STATE);
                }
                hasFlag = ADApi.getApi().getMainActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (hasFlag != PackageManager.PERMISSION_GRANTED) {
                    permission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                // If permissions are missing and requesting is allowed, they are requested with
                // code 10011 and a delayed retry is scheduled instead of starting now; the retry
                // checks again.
                if (ADApi.getApi().canRequestPermission() && permission.size() > 0 ) {
                    ADApi.getApi().getMainActivity().requestPermissions(permission.toArray(new String[]{}), 10011);
                    initDelay();
                    return;
                }
                // Reached on API 23 and above only when no permission request was made.
                closeAndroidPDialog();
            }
            // An unsupported device is only logged; init is still attempted.
            if (!MobAdManager.getInstance().isSupportedMobile()) {
                Log.d(CHANNEL, "init fail: phone unSupport");
            }
            MobAdManager.getInstance().init(context, mAppId, initParams, new IInitListener() {

                @Override
                public void onSuccess() {
                    Log.d(CHANNEL, "init success");
                    mInit = true;
                    // Queued loads run only after the flag is set, so their loadAd calls proceed
                    // instead of queueing again.
                    doTask();
                }

                @Override
                public void onFailed(String msg) {
                    Log.d(CHANNEL, "init fail:" + msg);
                    mInit = false;
                    // Failure clears the flag and schedules another delayed attempt.
                    initDelay();
                }
            });
        } catch (Exception e) {
            // An exception here is only printed; no retry is scheduled from this path.
            e.printStackTrace();
        }
    }

    private void doTask() {
        // Posted to the main handler so queued loads run on the main thread.
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Tasks run in HashMap key order, which is unspecified.
                    Set<String> set = delayTask.keySet();
                    for (String slotId : set) {
                        Runnable task = delayTask.get(slotId);
                        if (task != null) {
                            task.run();
                        }
                    }
                    // Cleared only after every task has run; a task that throws stops the loop,
                    // and the rest stay queued.
                    delayTask.clear();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Marks the hidden API warning as already shown so Android P does not pop its dialog
    private static void closeAndroidPDialog() {
        try {
            // ActivityThread is found through its static currentActivityThread method, and the
            // field is set on that instance; any reflective failure is printed and init continues.
            Class aClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = aClass.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = aClass.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Retries init with a growing delay, at most a few times
    private void initDelay() {
        // The delay is fixed when posting as mTime*20000 ms: retries run after 20, 40, 60 and 80
        // seconds, with mTime at 2 to 5, then a 100-second wait raises it to 6 and stops.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The counter rises before the check, so a retry that fires with mTime at 5 still
                // calls init, but the next one does not.
                mTime++;
                if (mTime <= 5) {
                    init(ADApi.getApi().getMainActivity());
                }
            }

        }, mTime * 20000);
    }
}
