/*
 * Receives app-wide broadcasts for CHANNEL_ACTION and, when the action_key extra equals
 * jump_leisure, opens the game center's leisure page through GameCenterSDK. OpSDK.initSDK calls
 * register() once the global context is available.
 */
package com.kwai.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.nearme.game.sdk.GameCenterSDK;

public class OPReceive extends BroadcastReceiver {
    //渠道广播动作
    public static final String CHANNEL_ACTION = "com.kwai.allin.channel.action";
    /**
     * 动作关键字
     */
    public static final String ACTION_KEY = "action_key";
    /**
     * 跳转游戏中心
     */
    public static final String KEY_JUMP_LEISURE = "jump_leisure";

    /**
     * 注册广播
     */
    public static void register() {
        IntentFilter intentFilter = new IntentFilter(CHANNEL_ACTION);
        OPReceive receive = new OPReceive();
        // Each call registers a new receiver instance, so every extra call adds another receiver
        // for the same action.
        GlobalData.getContext().registerReceiver(receive, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, such as one from a null intent or from the game center call, is swallowed
        // so onReceive never throws.
        try {
            String key = intent.getStringExtra(ACTION_KEY);
            if (KEY_JUMP_LEISURE.equals(key)) {
                GameCenterSDK.getInstance().jumpLeisureSubject();
            }
        } catch (Exception e) {
        }

    }
}
