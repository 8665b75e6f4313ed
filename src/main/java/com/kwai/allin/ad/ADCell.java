/*
 * Tracks one ad request for a slot through load, show and close. It stores the current step and
 * the handler the load produced, and reports each step through Log.report with a map of channel,
 * slot, source and type. ADControl pools one cell per slot id. A failed load or onClose removes
 * the cell from that pool with ADControl.consume, so the next request for the slot builds a new
 * cell. onCallShow registers a LifeUtil listener under the slot id, and that listener stays
 * registered until onClose removes it.
 */
package com.kwai.allin.ad;

import android.app.Activity;

import com.kwai.allin.ad.base.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告控制单元
 */
public class ADCell {

    /**
     * One of the ADConstant.AD_TYPE_* values, reported as its decimal string under ad_type.
     */
    public final int type;      /* 广告类型  */
    /**
     * One of the ADConstant.AD_SOURCE_* values, reported as its decimal string under ad_source.
     */
    public final int callFrom;  /* 调用广告的时机 */
    public final String slotId;
    public final String channel;

    /**
     * Taken from the wall clock in milliseconds when the cell is built, written as a decimal
     * string.
     */
    public final String uniqueId;
    /**
     * Each of onLoadStart, onLoadFinish, onCallShow, onShow and onComplete sets the matching
     * ADConstant.AD_STEP_* value; onClick, onAdReward and onClose leave it unchanged.
     */
    public int state = ADConstant.AD_STEP_NONE;          /* 广告展示状态 */

    public Map<String, Object> params;
    public final OnADListener listener;
    /**
     * Holds whatever handler onLoadFinish was given, whether the load succeeded or failed.
     */
    public ADHandler adHandler;

    private ADCell(int type, int callFrom, String slotId, String channel, OnADListener listener) {
        this.type = type;
        this.callFrom = callFrom;
        this.slotId = slotId;
        this.listener = listener;
        this.channel = channel;
        /* 产生唯一标志位 */
        this.uniqueId = System.currentTimeMillis() + "";
    }

    /**
     * Package-private factory; ADControl.createCell uses it and pools the result only when slotId
     * is non-empty.
     */
    static ADCell create(String slotId, int type, int callFrom, String channel, OnADListener listener) {
        return new ADCell(type, callFrom, slotId, channel, listener);
    }

    public void onLoadStart() {
        state = ADConstant.AD_STEP_LOAD_START;
        Map<String, String> params = new HashMap<>();
        params.put(ADConstant.AD_KEY_AD_PRODUCT, channel);
        params.put(ADConstant.AD_KEY_AD_SLOT, slotId);
        params.put(ADConstant.AD_KEY_AD_TYPE, type + "");
        params.put(ADConstant.AD_KEY_AD_SRC, callFrom + "");
        Log.report(ADConstant.AD_ACTION_REPORT_LOAD_START, params);
    }

    /**
     * On success (code 0) it reports a load result and leaves the cell pooled for the show. On any
     * other code it removes the cell from ADControl's pool, and it reports a failure unless the
     * code is INVALID (102). Through the string concatenation, a null msg is reported as the text
     * "null".
     */
    public void onLoadFinish(int code, String msg, ADHandler handler) {
        state = ADConstant.AD_STEP_LOAD_FINISH;
        adHandler = handler;
        Map<String, String> params = new HashMap<>();
        params.put(ADConstant.AD_KEY_AD_PRODUCT, channel);
        params.put(ADConstant.AD_KEY_AD_SLOT, slotId);
        params.put(ADConstant.AD_KEY_AD_ERROR_CODE, code + "");
        params.put(ADConstant.AD_KEY_AD_ERROR_MSG, msg + "");
        params.put(ADConstant.AD_KEY_AD_SRC, callFrom + "");
        params.put(ADConstant.AD_KEY_AD_TYPE, type + "");
        if (code == ADCode.SUCCESS) {
            Log.report(ADConstant.AD_ACTION_REPORT_LOAD_RESULT, params);
        } else {
            /* 参数无效时不上报失败 */
            if (code != ADCode.INVALID) {
                Log.report(ADConstant.AD_ACTION_REPORT_LOAD_FAILURE, params);
            }
            ADControl.consume(slotId);
        }
    }

    public void onCallShow(Activity activity) {
        state = ADConstant.AD_STEP_SHOW_BE_CALL;
        Map<String, String> params = new HashMap<>();
        params.put(ADConstant.AD_KEY_AD_PRODUCT, channel);
        params.put(ADConstant.AD_KEY_AD_SLOT, slotId);
        params.put(ADConstant.AD_KEY_AD_SRC, callFrom + "");
        params.put(ADConstant.AD_KEY_AD_TYPE, type + "");
        Log.report(ADConstant.AD_ACTION_REPORT_SHOW_BE_CALL, params);
        // The listener captures the same params map, so background and foreground reports carry
        // the fields of the show-call report; onBackFromDesktop reports nothing.
        LifeUtil.getInstance().register(slotId, new LifeUtil.LifeListener(activity) {
            @Override
            public void onBackground() {
                Log.report(ADConstant.AD_ACTION_REPORT_BACKGROUND, params);
            }

            @Override
            public void onForeground() {
                Log.report(ADConstant.AD_ACTION_REPORT_FROEGROUND, params);
            }

            @Override
            public void onBackFromDesktop() {

            }
        });
    }

    /* 展示成功 */
    public void onShow() {
        state = ADConstant.AD_STEP_SHOW;
        Map<String, String> params = new HashMap<>();
        params.put(ADConstant.AD_KEY_AD_PRODUCT, channel);
        params.put(ADConstant.AD_KEY_AD_SLOT, slotId);
        params.put(ADConstant.AD_KEY_AD_SRC, callFrom + "");
        params.put(ADConstant.AD_KEY_AD_TYPE, type + "");
        Log.report(ADConstant.AD_ACTION_REPORT_SHOW, params);
    }

    public void onClick() {
        Map<String, String> params = new HashMap<>();
        params.put(ADConstant.AD_KEY_AD_PRODUCT, channel);
        params.put(ADConstant.AD_KEY_AD_SLOT, slotId);
        params.put(ADConstant.AD_KEY_AD_SRC, callFrom + "");
        params.put(ADConstant.AD_KEY_AD_TYPE, type + "");
        Log.report(ADConstant.AD_ACTION_REPORT_CLICK, params);
    }

    /**
     * Chooses the report by code: 0 gives complete, VIDEO_SKIP (104) gives skip, and any other
     * code, VIDEO_INVALID included, gives show failure. Unlike onLoadFinish, msg is put into the
     * map as is, so null stays null.
     */
    public void onComplete(int code, String msg) {
        state = ADConstant.AD_STEP_SHOW_COMPLETE;
        Map<String, String> params = new HashMap<>();
        params.put(ADConstant.AD_KEY_AD_PRODUCT, channel);
        params.put(ADConstant.AD_KEY_AD_ERROR_CODE, String.valueOf(code));
        params.put(ADConstant.AD_KEY_AD_ERROR_MSG, msg);
        params.put(ADConstant.AD_KEY_AD_SRC, callFrom + "");
        params.put(ADConstant.AD_KEY_AD_SLOT, slotId);
        params.put(ADConstant.AD_KEY_AD_TYPE, type + "");
        if (code == ADCode.SUCCESS) {
            Log.report(ADConstant.AD_ACTION_REPORT_SHOW_COMPLETE, params);
        } else if (code == ADCode.VIDEO_SKIP) {
            Log.report(ADConstant.AD_ACTION_REPORT_SHOW_SKIP, params);
        } else {
            Log.report(ADConstant.AD_ACTION_REPORT_SHOW_FAIL, params);
        }
    }

    /**
     * Reports only when errorCode is SUCCESS, and tags the report as a reward video (type 3)
     * whatever this cell's type is; any other code does nothing.
     */
    public void onAdReward(int errorCode, String errorMsg) {
        if (errorCode == ADCode.SUCCESS) {
            Map<String, String> params = new HashMap<>();
            params.put(ADConstant.AD_KEY_AD_PRODUCT, channel);
            params.put(ADConstant.AD_KEY_AD_SLOT, slotId);
            params.put(ADConstant.AD_KEY_AD_SRC, callFrom + "");
            params.put(ADConstant.AD_KEY_AD_TYPE, ADConstant.AD_TYPE_REWARD_VIDEO + "");
            Log.report(ADConstant.AD_ACTION_REPORT_REWARD, params);
        }
    }

    /**
     * Ends the cell's life: after the close report it drops the LifeUtil listener registered for
     * the slot and removes this cell from ADControl's pool. state keeps its last step.
     */
    public void onClose() {
        Map<String, String> params = new HashMap<>();
        params.put(ADConstant.AD_KEY_AD_PRODUCT, channel);
        params.put(ADConstant.AD_KEY_AD_SLOT, slotId);
        params.put(ADConstant.AD_KEY_AD_SRC, callFrom + "");
        params.put(ADConstant.AD_KEY_AD_TYPE, type + "");
        Log.report(ADConstant.AD_ACTION_REPORT_CLOSE, params);
        /* clear life listener */
        LifeUtil.getInstance().unRegister(slotId);
        /* consume from pool */
        ADControl.consume(slotId);
    }

    /**
     * Stores the caller's map as given; getParams hands back that same reference.
     */
    public void setParams(Map<String, Object> extra) {
        this.params = extra;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
