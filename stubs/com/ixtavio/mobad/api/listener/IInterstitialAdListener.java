// Stand-in for the ad network SDK's interstitial callbacks.
package com.ixtavio.mobad.api.listener;

public interface IInterstitialAdListener {
    void onAdReady();

    void onAdFailed(String msg);

    void onAdFailed(int code, String msg);

    void onAdClick();

    void onAdClose();

    void onAdShow();
}
