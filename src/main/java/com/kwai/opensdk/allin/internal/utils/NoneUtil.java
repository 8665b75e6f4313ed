package com.kwai.opensdk.allin.internal.utils;

import android.text.TextUtils;

public class NoneUtil {
    /**
     * @return true for a non-blank string other than "null"
     */
    public static boolean isValidString(String s) {
        return !TextUtils.isEmpty(s) && s.trim().length() > 0 && !"null".equals(s.trim());
    }
}
