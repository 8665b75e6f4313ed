/*
 * Pairs a loaded SDK reward video ad with its ADCell in two final fields fixed at construction.
 */
package com.kwai.allin.ad.impl.oppo;

import com.kwai.allin.ad.ADCell;
import com.ixtavio.mobad.api.ad.RewardVideoAd;

public class HolderRewardVideo {
    public final RewardVideoAd rewardVideoAd;
    public final ADCell cell;

    public HolderRewardVideo(ADCell cell, RewardVideoAd rewardVideoAd) {
        this.cell = cell;
        this.rewardVideoAd = rewardVideoAd;
    }
}
