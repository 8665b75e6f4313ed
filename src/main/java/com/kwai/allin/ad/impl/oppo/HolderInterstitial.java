/*
 * Pairs a loaded SDK interstitial ad with its ADCell in two final public fields set once by the
 * constructor.
 */
package com.kwai.allin.ad.impl.oppo;

import com.kwai.allin.ad.ADCell;
import com.ixtavio.mobad.api.ad.InterstitialAd;

public class HolderInterstitial {
    public final InterstitialAd interstitialAd;
    public final ADCell cell;

    public HolderInterstitial(ADCell cell, InterstitialAd interstitialAd) {
        this.cell = cell;
        this.interstitialAd = interstitialAd;
    }


}
