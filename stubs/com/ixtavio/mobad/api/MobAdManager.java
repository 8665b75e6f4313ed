// Stand-in for the ad network SDK's entry point (init and version); no network, answers on the main looper.
package com.ixtavio.mobad.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixtavio.mobad.api.listener.IInitListener;

public class MobAdManager {
    private static final MobAdManager INSTANCE = new MobAdManager();
    /** When false, every ad load answers with a no-fill failure (a test sets it). */
    public static volatile boolean sFill = true;
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private volatile boolean mInit;

    public static MobAdManager getInstance() {
        return INSTANCE;
    }

    public String getSdkVerName() {
        return "1.0.0-standin";
    }

    public boolean isSupportedMobile() {
        return true;
    }

    public void init(Context ctx, final String appId, InitParams params, final IInitListener listener) {
        final boolean ok = ctx != null && !TextUtils.isEmpty(appId);
        mInit = mInit || ok;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (ok) {
                    listener.onSuccess();
                } else {
                    listener.onFailed("no context or app id");
                }
            }
        });
    }

    /** How long a load takes to answer, in ms (a test may raise it past a fetch timeout). */
    public static volatile long sLatencyMs = 0;

    /**
     * Answers one load after sLatencyMs: fill when initialised and sFill is set, else a failure.
     * A fetchTimeout above 0 that is shorter than the latency fails the load when it runs out.
     */
    public static void answer(final Runnable fill, final LoadFailure fail, long fetchTimeout) {
        final boolean init = INSTANCE.mInit;
        final boolean filled = sFill;
        final long latency = sLatencyMs;
        if (fetchTimeout > 0 && latency > fetchTimeout) {
            MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fail.onFailed(10003, "fetch timeout");
                }
            }, fetchTimeout);
            return;
        }
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!init) {
                    fail.onFailed(10001, "sdk not init");
                } else if (!filled) {
                    fail.onFailed(10002, "no fill");
                } else {
                    fill.run();
                }
            }
        }, latency);
    }

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    public interface LoadFailure {
        void onFailed(int code, String msg);
    }
}
