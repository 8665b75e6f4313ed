// Stand-in for the ad network SDK's rewarded-video callbacks.
package com.ixtavio.mobad.api.listener;

public interface IRewardVideoAdListener {
    void onAdSuccess();

    void onAdFailed(String msg);

    void onAdFailed(int code, String msg);

    void onAdClick(long time);

    void onVideoPlayStart();

    void onVideoPlayComplete();

    void onVideoPlayError(String msg);

    void onVideoPlayClose(long time);

    void onReward(Object... data);

    void onLandingPageOpen();

    void onLandingPageClose();
}
