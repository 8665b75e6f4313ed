package com.kwai.opensdk.allin.internal.log;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends an SDK event with the common fields to the log SDK (com.kwai.middleware.KwaiLoggerWrapper,
 * found by name); before the log SDK is up the event is only written to the log.
 */
public class SDKReport {
    private static final String TAG = "SDKReport";
    private static final String LOGGER = "com.kwai.middleware.KwaiLoggerWrapper";

    public static void report(String event, Map<String, String> params) {
        Map<String, String> map = new HashMap<>();
        if (params != null) {
            map.putAll(params);
        }
        map.put("app_id", DataUtil.getAppId());
        map.put("channel", AllInSDKClient.getChannel());
        map.put("sdk_version", AllInSDKClient.getVersion());
        map.put("game_id", AllInSDKClient.getGameId());
        Flog.d(TAG, event + " " + map);
        try {
            Object logger = Class.forName(LOGGER).getMethod("get").invoke(null);
            Method add = logger.getClass().getMethod("addCustomStatEvent", String.class, Map.class);
            add.setAccessible(true);
            add.invoke(logger, event, map);
        } catch (Throwable e) {
            // the log SDK is absent or not started yet
            Flog.v(TAG, "not sent: " + event);
        }
    }
}
