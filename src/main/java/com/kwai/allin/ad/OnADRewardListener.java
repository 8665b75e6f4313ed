/*
 * Adds the reward event to the video listener: onAdDidReward reports an analytics event only when
 * errorCode is SUCCESS, always tagged with the reward video type, and in every case posts
 * onAdReward with the same code and message to the main handler, so subclasses also see failed
 * rewards.
 */
package com.kwai.allin.ad;

import com.kwai.allin.ad.base.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class OnADRewardListener extends OnADVideoListener {

    public final void onAdDidReward(@AdSource.SOURCEID final int callFrom, final String channel, final String slotId, final int errorCode, final String msg) {
        Log.d("ad", "call Reward => channel" + channel + "/id:" + slotId + "/code:" + errorCode + "/msg:" + msg);

        if (errorCode == ADCode.SUCCESS) {//回传成功
            Map<String, String> param = new HashMap<>();
            param.put("ad_product", channel);
            param.put("ad_slot", slotId);
            param.put("ad_source", callFrom + "");
            param.put("ad_type", ADConstant.AD_TYPE_REWARD_VIDEO + "");//激励视频3
            Log.report("allin_sdk_ad_reward", param);
        }

        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                onAdReward(channel, slotId, errorCode, msg);
            }
        });
    }

    public abstract void onAdReward(String channel, String slotId, int errorCode, String msg);
}
