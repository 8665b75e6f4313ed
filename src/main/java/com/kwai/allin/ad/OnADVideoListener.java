/*
 * Extends the ad listener with a playback-finished event for video ads, reporting it and
 * forwarding it to onAdCompletion on the main handler.
 */
package com.kwai.allin.ad;

import com.kwai.allin.ad.base.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告视频回调
 */


public abstract class OnADVideoListener extends OnADListener {

    public final void onAdDidCompletion(String slotId, @AdSource.ADSTYLE final int type, @AdSource.SOURCEID final int callFrom, final String channel, final int errorCode, final String msg) {
        Log.d("ad", "call Completion => channel" + channel + "/code:" + errorCode + "/msg:" + msg);

        Map<String, String> param = new HashMap<>();
        param.put("ad_product", channel);
        param.put("error_code", String.valueOf(errorCode));
        param.put("error_msg", msg);
        param.put("ad_source", callFrom + "");
        param.put("ad_slot", slotId);
        param.put("ad_type", type + "");
        // Each outcome goes to one of three report events: SUCCESS as complete, VIDEO_SKIP as
        // skip, and any other code as failure.
        if (errorCode == ADCode.SUCCESS) {
            Log.report("allin_sdk_ad_show_complete", param);
        } else if (errorCode == ADCode.VIDEO_SKIP) {
            Log.report("allin_sdk_ad_show_skip", param);
        } else {
            Log.report("allin_sdk_ad_show_failure", param);
        }

        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // slotId, type and callFrom go into the report only; the subclass callback gets
                // just the channel, code and message.
                onAdCompletion(channel, errorCode, msg);
            }
        });
    }

    /**
     * 当视频播放完成或播放出错时回调（播放成功/失败)
     *
     * @param errorCode 错误码
     *                  0 success
     */
    public abstract void onAdCompletion(String channel, int errorCode, String msg);

}
