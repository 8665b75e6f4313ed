package com.kwai.opensdk.allin.client;

import android.content.Context;
import android.view.View;

import com.kwai.opensdk.allin.internal.log.Flog;

import java.util.Map;

/**
 * Entry points of the app-recommendation box. The box plug-in (com.kwai.allin.box.KBox) sets
 * {@link #api} when it is made; the SDK makes it when it starts its plug-ins.
 */
public abstract class KBoxAPI {
    private static final String BOX_IMPL = "com.kwai.allin.box.KBox";

    protected static KBoxAPI api;

    /**
     * The box the SDK made, or one made now by class name if there is none yet; null when the box
     * is not in the build.
     */
    public static synchronized KBoxAPI getInstance() {
        if (api == null) {
            try {
                Class.forName(BOX_IMPL).newInstance();
            } catch (Exception e) {
                Flog.e("KBoxAPI", "no box: " + e);
            }
        }
        return api;
    }

    public abstract void startWithConfig(Context context, Map<String, String> config, Object callback);

    public abstract Object getNewTask(String type);

    public abstract Object createUI(Object task, Map<String, String> data, View.OnClickListener listener);

    public abstract void reportExposure(String from, Object task);

    public abstract void doTask(Object task, boolean direct);

    public abstract String getGameID();
}
