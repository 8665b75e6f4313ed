/*
 * Fetches the SDK's server switches with a blocking GET and keeps the raw JSON text in the
 * preferences. The text is stored only when the answer reports result 1. Every getter re-reads and
 * parses that stored text. A missing or unparsable copy gives an empty object, so the booleans
 * read false and the ad setting reads null. refresh and getAdConfigSync go to the network first
 * and fall back to the stored copy when the fetch throws.
 */
package com.kwai.opensdk.allin.internal.manager;

import com.kwai.opensdk.allin.client.model.AdConfig;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's switches for the SDK. GET Constant.getConfigUrl()?app_id=...&device_id=... answers
 * {"result":1,"global_id":"...","ab_test":bool,"feedback":bool,"ad":{"ad_product":int,
 * "ad_priority":[int...],"ad_drift":{"<type>":{...}}}}; the last good answer is kept in the preferences, and the switches
 * are off until one has come.
 */
public class ConfigManager {
    private static final String TAG = "ConfigManager";
    /**
     * The preferences key under which the raw answer text of the last good fetch is stored.
     */
    private static final String SP_KEY = "PF_KEY_ALLIN_SDK_CONFIG";

    /**
     * Fetches the switches (blocking) and keeps them.
     *
     * @return the answer, or the kept one when the fetch fails
     */
    public static JSONObject refresh() {
        // A network, HTTP or result failure all end up in the catch below.
        try {
            return fetch();
        } catch (Exception e) {
            Flog.e(TAG, "config fetch failed: " + e.getMessage());
        }
        // The stored copy may come from an earlier launch, or be an empty object when no good
        // answer ever arrived.
        return cached();
    }

    /**
     * Fetches the switches (blocking) and keeps them; throws when no good answer came.
     */
    public static JSONObject fetch() throws Exception {
        Map<String, String> params = new HashMap<>();
        // A missing kwai_app_id yields null here, and buildUrl then leaves the parameter out.
        params.put("app_id", GlobalData.getProperties().getProperty("kwai_app_id"));
        params.put("device_id", DataUtil.getDeviceId());
        Request.Builder builder = OkHttpManager.getDefaultRequestBuild().get()
                .url(OkHttpManager.buildUrl(Constant.getConfigUrl(), params));
        Response response = OkHttpManager.getOkHttpClient(null).newCall(builder.build()).execute();
        try {
            // Any non-2xx status is an error and is never parsed.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            String content = response.body().string();
            JSONObject answer = new JSONObject(content);
            // optInt yields 0 when result is missing, so an answer without it counts as a failure
            // too.
            if (answer.optInt("result") != 1) {
                throw new IOException(answer.optString("error_msg"));
            }
            // Saving happens only after the result check, so the stored copy is always an answer
            // that reported result 1.
            DataUtil.saveSPValue(SP_KEY, content);
            return answer;
        } finally {
            // Runs on both the success path and the throw paths, so the connection is released
            // either way.
            response.close();
        }
    }

    private static JSONObject cached() {
        // Parsed again on each call, so a newer fetch shows up right away in every getter.
        String content = DataUtil.getSPValue(SP_KEY);
        if (content != null) {
            try {
                return new JSONObject(content);
            } catch (Exception e) {
                Flog.e(TAG, e.getMessage());
            }
        }
        // An empty object makes every opt lookup return false or null rather than throw.
        return new JSONObject();
    }

    public static boolean isABTestEnable() {
        // optBoolean gives false when the key is missing or the value is not a boolean.
        return cached().optBoolean("ab_test");
    }

    public static boolean isFeedBackEnable() {
        return cached().optBoolean("feedback");
    }

    /**
     * The kept ad setting, never blocks; null when none.
     */
    public static AdConfig getAdConfig() {
        // Reads only the stored copy, so it is null until some fetch has succeeded.
        return parseAd(cached().optJSONObject("ad"));
    }

    /**
     * Fetches first (blocking), so call it off the main thread.
     */
    public static AdConfig getAdConfigSync() {
        // Blocks on the network, so it must not run on the main thread.
        return parseAd(refresh().optJSONObject("ad"));
    }

    private static AdConfig parseAd(JSONObject ad) {
        // No ad block means no AdConfig at all, rather than an empty one.
        if (ad == null) {
            return null;
        }
        AdConfig config = new AdConfig();
        // A missing or non-numeric ad_product gives 0.
        config.type = ad.optInt("ad_product");
        JSONArray priority = ad.optJSONArray("ad_priority");
        // Without ad_priority, types stays as AdConfig sets it; with it, the list keeps the
        // server's order.
        if (priority != null) {
            config.types = new ArrayList<>();
            // A non-numeric element becomes 0 instead of being skipped.
            for (int i = 0; i < priority.length(); i++) {
                config.types.add(priority.optInt(i));
            }
        }
        JSONObject drift = ad.optJSONObject("ad_drift");
        if (drift != null) {
            config.adDrifts = new HashMap<>();
            Iterator<String> keys = drift.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A slot that is not a JSON object is left out.
                JSONObject slot = drift.optJSONObject(key);
                try {
                    if (slot != null) {
                        // Keys must be decimal integers. For example, "3" maps to 3, while
                        // "banner" throws and is logged and skipped.
                        config.adDrifts.put(Integer.parseInt(key), slot);
                    }
                } catch (NumberFormatException e) {
                    Flog.w(TAG, "ad_drift key " + key);
                }
            }
        }
        return config;
    }
}
