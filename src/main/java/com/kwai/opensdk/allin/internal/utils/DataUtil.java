/*
 * Reads device, app and SDK values and keeps small strings in one private SharedPreferences file.
 * Each lookup starts from GlobalData.getContext(). Without a context, preference reads give null,
 * writes are dropped, and most getters fall back to "" or 0. The device id is built once, saved
 * under its own key, and then cached in a static field. The global id and OAID are only read back
 * here, as "" when unset.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;

import java.util.UUID;

/**
 * Device, app and SDK values, and the SDK's preferences.
 */
public class DataUtil {
    /**
     * Renaming the file would orphan every value saved so far, including the persisted device id.
     */
    private static final String SP_NAME = "allin_sdk_data";
    private static final String KEY_DEVICE_ID = "DeviceId";
    public static final String KEY_GLOBAL_ID = "GlobalId";
    public static final String KEY_OAID = "OaId";
    /**
     * Set only by getDeviceId after it succeeds, and read under the class lock.
     */
    private static String deviceIdCache;

    /**
     * Returns null without a context, so every caller checks before use.
     */
    private static SharedPreferences sp() {
        Context context = GlobalData.getContext();
        return context == null ? null : context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void saveSPValue(String key, String value) {
        SharedPreferences sp = sp();
        if (sp != null) {
            // commit() writes synchronously and blocks this thread until the file is on disk.
            sp.edit().putString(key, value).commit();
        }
    }

    /**
     * @return the stored value, null if absent
     */
    public static String getSPValue(String key) {
        SharedPreferences sp = sp();
        return sp == null ? null : sp.getString(key, null);
    }

    public static String getGlobalId() {
        String value = getSPValue(KEY_GLOBAL_ID);
        // A missing key becomes "", so callers never need a null check.
        return value == null ? "" : value;
    }

    public static String getOaId() {
        String value = getSPValue(KEY_OAID);
        return value == null ? "" : value;
    }

    /**
     * Kept in the preferences; first the ANDROID_ID, else a generated id. "" without a context.
     */
    public static synchronized String getDeviceId() {
        // The method is synchronized, so two first calls cannot each generate and save a different
        // random id.
        if (deviceIdCache != null) {
            return deviceIdCache;
        }
        Context context = GlobalData.getContext();
        if (context == null) {
            // This result is not cached, so a later call made once a context exists can still
            // build the real id.
            return "";
        }
        String id = getSPValue(KEY_DEVICE_ID);
        // A saved id wins over ANDROID_ID, which keeps the value stable across restarts once it is
        // written.
        if (TextUtils.isEmpty(id)) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // For example, ANDROID_ID "abc" gives "ANDROID_abc". With no ANDROID_ID, the
            // 36-character UUID minus its 4 dashes gives 32 hex characters.
            id = TextUtils.isEmpty(androidId) ? UUID.randomUUID().toString().replace("-", "") : "ANDROID_" + androidId;
            saveSPValue(KEY_DEVICE_ID, id);
        }
        deviceIdCache = id;
        return id;
    }

    public static String getKanasId() {
        return getDeviceId();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    private static PackageInfo packageInfo() {
        Context context = GlobalData.getContext();
        if (context == null) {
            return null;
        }
        try {
            // Flags 0 ask for no extra package details.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAppVersionName() {
        PackageInfo info = packageInfo();
        return info == null ? "" : info.versionName;
    }

    public static int getAppVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public static String getPackageName() {
        Context context = GlobalData.getContext();
        return context == null ? "" : context.getPackageName();
    }

    public static String getAppId() {
        // Properties.getProperty gives null when the key is absent.
        return GlobalData.getProperties().getProperty("kwai_app_id");
    }

    public static String getSDKVersion() {
        return AllInSDKClient.getVersion();
    }
}
