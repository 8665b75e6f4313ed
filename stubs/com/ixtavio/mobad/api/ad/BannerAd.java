// Stand-in for the ad network SDK's banner: a plain TextView that loads, shows and reports clicks.
package com.ixtavio.mobad.api.ad;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ixtavio.mobad.api.MobAdManager;
import com.ixtavio.mobad.api.listener.IBannerAdListener;

public class BannerAd {
    private final TextView view;
    private IBannerAdListener listener;

    public BannerAd(Activity activity, String posId) {
        view = new TextView(activity);
        view.setText("AD " + posId);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.DKGRAY);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClick();
                }
            }
        });
    }

    public void setAdListener(IBannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        MobAdManager.answer(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdReady();
                }
            }
        }, new MobAdManager.LoadFailure() {
            @Override
            public void onFailed(int code, String msg) {
                if (listener != null) {
                    listener.onAdFailed(code, msg);
                }
            }
        }, 0);
    }

    public View getAdView() {
        return view;
    }

    public void destroyAd() {
        listener = null;
    }
}
