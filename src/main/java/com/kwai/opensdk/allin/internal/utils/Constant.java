package com.kwai.opensdk.allin.internal.utils;

import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.GlobalData;

/**
 * SDK switches and the server URLs. Every URL stands on one base URL: the Java system property
 * allin_base_url when set, else the key allin_base_url of allin_developer_config.properties, else
 * a placeholder host.
 */
public class Constant {
    public static final String BASE_URL_KEY = "allin_base_url";
    private static final String DEFAULT_BASE_URL = "https://config.example";

    public static boolean DEBUG = false;
    public static boolean isUserTest = false;

    public static String getBaseUrl() {
        String base = System.getProperty(BASE_URL_KEY);
        if (TextUtils.isEmpty(base) && GlobalData.getContext() != null) {
            base = GlobalData.getPropertieByKey(BASE_URL_KEY, null);
        }
        if (TextUtils.isEmpty(base)) {
            base = DEFAULT_BASE_URL;
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    public static String getLoginUrl() {
        return getBaseUrl() + "/allin/login";
    }

    public static String getAppVersionUrl() {
        return getBaseUrl() + "/allin/version";
    }

    public static String getConfigUrl() {
        return getBaseUrl() + "/allin/config";
    }

    public static String getABUrl() {
        return getBaseUrl() + "/allin/ab";
    }

    /**
     * Ends in "monitor": the monitor leaves its own uploads out by that.
     */
    public static String getMonitorUrl() {
        return getBaseUrl() + "/allin/monitor";
    }

    /**
     * Ends where a query parameter can follow.
     */
    public static String getUserStatusUrl() {
        return getBaseUrl() + "/allin/user/status?";
    }

    public static String getUserInfoUrl() {
        return getBaseUrl() + "/allin/user/info";
    }

    public static String getFeedbackUserUrl() {
        return getBaseUrl() + "/allin/feedback/user";
    }

    public static String getFeedbackUrl() {
        return getBaseUrl() + "/allin/feedback";
    }

    public static String getLogUploadUrl() {
        return getBaseUrl() + "/allin/log/upload";
    }
}
