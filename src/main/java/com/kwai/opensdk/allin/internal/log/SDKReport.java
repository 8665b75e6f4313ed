package com.kwai.opensdk.allin.internal.log;

import com.kwai.middleware.KwaiLoggerWrapper;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends an SDK event with the common fields, where the caller gave none, to the log SDK
 * (KwaiLoggerWrapper); before the log SDK is up the event is only written to the log.
 */
public class SDKReport {
    private static final String TAG = "SDKReport";

    public static void report(String event, Map<String, String> params) {
        Map<String, String> map = new HashMap<>();
        map.put("app_id", DataUtil.getAppId());
        map.put("channel", AllInSDKClient.getChannel());
        map.put("sdk_version", AllInSDKClient.getVersion());
        map.put("game_id", AllInSDKClient.getGameId());
        if (params != null) {
            map.putAll(params);
        }
        Flog.d(TAG, event + " " + map);
        try {
            KwaiLoggerWrapper.get().addCustomStatEvent(event, map);
        } catch (IllegalStateException e) {
            // the log SDK is not started yet
            Flog.v(TAG, "not sent: " + event);
        }
    }
}
