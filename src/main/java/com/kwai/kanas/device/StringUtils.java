/*
 * String helpers that accept null and return empty strings rather than null.
 */
package com.kwai.kanas.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class StringUtils {

    @NonNull
    public static String toSafeString(Object object) {
        // Gives an empty string both for a null object and for a toString that returns null.
        return object != null ? nullToEmpty(object.toString()) : "";
    }


    @NonNull
    public static String nullToEmpty(String string) {
        return (string == null) ? "" : string;
    }

    /**
     * Cuts to at most maxLength chars. A null string or negative limit gives an empty
     * string.
     */
    @NonNull
    public static String truncate(String string, int maxLength) {
        if (string == null || maxLength < 0) {
            return "";
        }

        // For example, "abcdef" with limit 3 gives "abc", and with limit 10 gives the whole
        // string.
        return string.substring(0, Math.min(maxLength, string.length()));
    }

    public static boolean isEmpty(@Nullable CharSequence cs) {
        return cs == null || cs.length() == 0;
    }
}
