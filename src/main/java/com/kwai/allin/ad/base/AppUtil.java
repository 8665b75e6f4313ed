/*
 * Persists string pairs in one private SharedPreferences file shared by every key; saveSP writes
 * with a blocking commit, and getSPFrom answers "" for a key never saved.
 */
package com.kwai.allin.ad.base;

import android.content.Context;
import android.content.SharedPreferences;

public class AppUtil {
    private static final String KEY_SP_ALL_AD = "KEY_SP_ALL_AD";

    public static void saveSP(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_SP_ALL_AD, Context.MODE_PRIVATE);
        preferences.edit().putString(key, value).commit();
    }

    public static String getSPFrom(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_SP_ALL_AD, Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }
}
