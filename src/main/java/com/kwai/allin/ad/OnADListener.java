/*
 * Ad callback base whose final methods each log, send an analytics report with channel, slot,
 * source and type, and then post the matching abstract callback to ADApi.getMainHandler, so
 * subclasses receive events there. A failed load and a close also call ADControl.consume for the
 * slot, and a show calls ADControl.clear. mIsCallClose links show and close so only the first
 * close after each show is handled.
 */
package com.kwai.allin.ad;

import com.kwai.allin.ad.base.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 构建广告加载时的回调信息，包括成功和失败
 */

public abstract class OnADListener {


    /**
     * Set by the first onAdDidClose and reset by onAdDidShow; it starts false, so a close before
     * any show is still handled once.
     */
    boolean mIsCallClose;

    public final void onAdDidLoad(@AdSource.ADSTYLE final int type, @AdSource.SOURCEID final int callFrom, final String channel, final String slotId, final int errorCode, final String errorMsg, final ADHandler handler) {
        Log.d("ad", "call load finish => channel:" + channel + "/id:" + slotId + "/code:" + errorCode + "/msg:" + errorMsg + "/handler:" + handler);
        Map<String, String> param = new HashMap<>();
        param.put("ad_product", channel);
        param.put("ad_slot", slotId);
        param.put("error_code", errorCode + "");
        param.put("error_msg", errorMsg + "");
        param.put("ad_source", callFrom + "");
        param.put("ad_type", type + "");
        // Success is reported as a load result, INVALID is not reported at all, and every other
        // code is reported as a failure.
        if (errorCode == ADCode.SUCCESS) {
            Log.report("allin_sdk_ad_load_result", param);
        } else if (errorCode != ADCode.INVALID) {
            Log.report("allin_sdk_ad_load_failure", param);
        }
        // A failed load frees the slot's pooled cell, so the next load gets its own listener.
        if (errorCode != ADCode.SUCCESS && slotId != null) {
            ADControl.consume(slotId);
        }
        // The callback runs later on the main handler, so callers cannot expect onAdLoad to have
        // run when this method returns.
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                onAdLoad(channel, slotId, errorCode, errorMsg, handler);
            }
        });
    }

    public final void onAdDidShow(@AdSource.ADSTYLE final int type, @AdSource.SOURCEID final int callFrom, final String channel, final String slotId) {
        Log.d("ad", "call show => channel:" + channel + "/id:" + slotId);
        ADControl.clear(slotId);
        // Re-arms onAdDidClose so the close that follows this show is reported.
        mIsCallClose = false;
        Map<String, String> param = new HashMap<>();
        param.put("ad_product", channel);
        param.put("ad_slot", slotId);
        param.put("ad_source", callFrom + "");
        param.put("ad_type", type + "");
        Log.report("allin_sdk_ad_show", param);
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                onAdShow(channel, slotId);
            }
        });
    }

    public final void onAdDidClick(@AdSource.ADSTYLE final int type, @AdSource.SOURCEID final int callFrom, final String channel, final String slotId) {
        Log.d("ad", "call click => channel:" + channel + "/id:" + slotId);

        Map<String, String> param = new HashMap<>();
        param.put("ad_product", channel);
        param.put("ad_slot", slotId);
        param.put("ad_source", callFrom + "");
        param.put("ad_type", type + "");
        Log.report("allin_sdk_ad_click", param);
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                onAdClick(channel, slotId);
            }
        });
    }

    public final void onAdDidClose(@AdSource.ADSTYLE final int type, @AdSource.SOURCEID final int callFrom, final String channel, final String slotId) {
        Log.d("ad", "call close => channel" + channel + "/" + slotId + "/" + mIsCallClose);
        // Any repeated close before the next onAdDidShow returns here without reporting or calling
        // back.
        if (mIsCallClose) {
            return;
        }
        mIsCallClose = true;

        Map<String, String> param = new HashMap<>();
        param.put("ad_product", channel);
        param.put("ad_slot", slotId);
        param.put("ad_source", callFrom + "");
        param.put("ad_type", type + "");
        Log.report("allin_sdk_ad_close", param);
        if (slotId != null) {
            ADControl.consume(slotId);
        }

        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Unregistering ahead of onAdClose stops lifecycle events for the listener stored
                // under this slot id before the subclass sees the close.
                LifeUtil.getInstance().unRegister(slotId);
                onAdClose(channel, slotId);
            }
        });
    }

    /**
     * 广告加载后回调(成功/失败)
     *
     * @param errorCode 错误码
     *                  0 success
     * @param errorMsg  错误描述
     */
    public abstract void onAdLoad(String channel, String slotId, int errorCode, String errorMsg, ADHandler handler);

    /**
     * 当用户点击广告后触发
     */
    public abstract void onAdClick(String channel, String slotId);

    /**
     * 当广告真正显示出来后触发
     */
    public abstract void onAdShow(String channel, String slotId);

    /**
     * 广告关闭时回调
     */
    public abstract void onAdClose(String channel, String slotId);
}
