/*
 * Base for channel-specific ad objects through which a loaded ad is shown. Both show overloads
 * first check that the app context, the main activity, the slot and the channel are present and
 * that the channel is initialized. They then report the show call, register a LifeUtil listener
 * under the slot id, post showImpl to the main handler, and return true once it is posted.
 * Subclasses supply showImpl and may override isHidden, setHidden and dismiss.
 */
package com.kwai.allin.ad;

import android.app.Activity;
import android.text.TextUtils;

import com.kwai.allin.ad.base.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告的处理模块
 */
public abstract class ADHandler {

    protected final String mSlotId;
    protected final String mChannel;
    protected final int mFrom; /* 广告调用来源 */
    protected final int mType;

    /**
     * Set only by the ADCell constructor; a handler built with the four-argument constructor keeps
     * it null, so its close callback never reaches a listener.
     */
    protected ADCell cell;

    public ADHandler(ADCell cell) {
        this.mSlotId = cell.slotId;
        this.mChannel = cell.channel;
        this.mFrom = cell.callFrom;
        this.mType = cell.type;
        this.cell = cell;
    }

    public ADHandler(String mSlotId, String mChannel, int mFrom, int mType) {
        this.mSlotId = mSlotId;
        this.mChannel = mChannel;
        this.mFrom = mFrom;
        this.mType = mType;
    }

    /**
     * Checks in this order and logs the first failure: missing context, missing main activity,
     * empty slot or channel, then a channel that is not initialized.
     */
    private boolean isIllegal() {
        if (LifeUtil.getInstance().getAppContext() == null) {
            Log.e("show", "IllegalState: Context is null");
            return true;
        }
        if (ADApi.getApi().getMainActivity() == null) {
            Log.e("show", "IllegalState: Activity is null");
            return true;
        }
        if (TextUtils.isEmpty(mSlotId) || TextUtils.isEmpty(mChannel)) {
            Log.e("show", "IllegalState: params is error");
            return true;
        }
        if (!ADApi.isChannelInit(mChannel)) {
            Log.e("show", "IllegalState: ad channel ");
            return true;
        }
        return false;
    }

    /**
     * Returns true once showImpl has been posted, not when the ad appears. showImpl runs later on
     * the main thread with the caller's params, while the report uses a separate map built from
     * this handler's fields.
     */
    public final boolean show(Activity activity, Map<String, String> params) {
        if (isIllegal()) {
            return false;
        }
        final Map<String, String> temp = new HashMap<>();
        temp.put(ADConstant.AD_KEY_AD_PRODUCT, mChannel);
        temp.put(ADConstant.AD_KEY_AD_SLOT, mSlotId);
        temp.put(ADConstant.AD_KEY_AD_SRC, mFrom + "");
        temp.put(ADConstant.AD_KEY_AD_TYPE, mType + "");
        Log.report(ADConstant.AD_ACTION_REPORT_SHOW_BE_CALL, temp);
        LifeUtil.getInstance().register(mSlotId, new LifeUtil.LifeListener(activity) {
            @Override
            public void onBackground() {
                Log.report(ADConstant.AD_ACTION_REPORT_BACKGROUND, temp);
            }

            @Override
            public void onForeground() {
                Log.report(ADConstant.AD_ACTION_REPORT_FROEGROUND, temp);
            }

            // Passes a close to the cell's listener only for the INTERACTION, REWARD_VIDEO and
            // VIDEO types; other types ignore this callback.
            @Override
            public void onRootActivityResume() {
                Log.d("LifeUtil", "call close with life ");
                if (cell != null && cell.listener != null) {
                    if (ADConstant.AD_TYPE_INTERACTION == mType
                            || ADConstant.AD_TYPE_REWARD_VIDEO == mType
                            || ADConstant.AD_TYPE_VIDEO == mType) {
                        Log.d("handler", "call listener");
                        cell.listener.onAdDidClose(mType, mFrom, mChannel, mSlotId);
                    }
                }

            }
        });
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                showImpl(activity, params);
            }
        });
        return true;
    }

    /**
     * Same steps as the two-argument show, but showImpl receives a new empty map instead of caller
     * params.
     */
    public final boolean show(final Activity activity) {
        if (isIllegal()) {
            return false;
        }
        final Map<String, String> params = new HashMap<>();
        params.put(ADConstant.AD_KEY_AD_PRODUCT, mChannel);
        params.put(ADConstant.AD_KEY_AD_SLOT, mSlotId);
        params.put(ADConstant.AD_KEY_AD_SRC, mFrom + "");
        params.put(ADConstant.AD_KEY_AD_TYPE, mType + "");
        Log.report(ADConstant.AD_ACTION_REPORT_SHOW_BE_CALL, params);
        LifeUtil.getInstance().register(mSlotId, new LifeUtil.LifeListener(activity) {
            @Override
            public void onBackground() {
                Log.report(ADConstant.AD_ACTION_REPORT_BACKGROUND, params);
            }

            @Override
            public void onForeground() {
                Log.report(ADConstant.AD_ACTION_REPORT_FROEGROUND, params);
            }

            @Override
            public void onRootActivityResume() {
                Log.d("LifeUtil", "call close with life ");
                if (cell != null && cell.listener != null) {
                    if (ADConstant.AD_TYPE_INTERACTION == mType
                            || ADConstant.AD_TYPE_REWARD_VIDEO == mType
                            || ADConstant.AD_TYPE_VIDEO == mType) {
                        Log.d("handler", "call listener");
                        cell.listener.onAdDidClose(mType, mFrom, mChannel, mSlotId);
                    }
                }
            }
        });
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                showImpl(activity, new HashMap<String, String>());
            }
        });
        return true;
    }

    public String getSlotId() {
        return mSlotId;
    }

    /**
     * Defaults: isHidden reports true, and setHidden and dismiss do nothing unless a subclass
     * overrides them.
     */
    public boolean isHidden() {
        return true;
    }

    public void setHidden(boolean hide) {
    }

    public void dismiss() {
    }

    /**
     * Called on the main thread by the Runnable posted in show, after the show report and the
     * listener registration.
     */
    protected abstract void showImpl(Activity activity, Map<String, String> params);

}
