// Stand-in for the ad network SDK's rewarded video: loads, then plays start, reward, complete, close when shown.
package com.ixtavio.mobad.api.ad;

import android.content.Context;

import com.ixtavio.mobad.api.MobAdManager;
import com.ixtavio.mobad.api.listener.IRewardVideoAdListener;
import com.ixtavio.mobad.api.params.RewardVideoAdParams;

public class RewardVideoAd {
    private final IRewardVideoAdListener listener;
    private boolean ready;

    public RewardVideoAd(Context context, String posId, IRewardVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(RewardVideoAdParams params) {
        MobAdManager.answer(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onAdSuccess();
            }
        }, new MobAdManager.LoadFailure() {
            @Override
            public void onFailed(int code, String msg) {
                listener.onAdFailed(code, msg);
            }
        }, params == null ? 0 : params.fetchTimeout);
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        if (!ready) {
            listener.onVideoPlayError("not ready");
            return;
        }
        ready = false;
        MobAdManager.post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoPlayStart();
                listener.onReward();
                listener.onVideoPlayComplete();
                listener.onVideoPlayClose(0);
            }
        });
    }
}
