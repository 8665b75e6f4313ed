/*
 * Argument checks that are enforced only in debug mode or before a Kanas config exists, plus two
 * small helpers for null values and lists.
 */
package com.kwai.kanas.device;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.kwai.kanas.Kanas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public final class Preconditions {

    public static <T> T firstNonNull(T first, T second) {
        return first != null ? first : second;
    }

    @NonNull
    public static <E> ArrayList<E> toArrayList(E... elements) {
        // Copies into a new, growable ArrayList rather than the fixed-size view from
        // Arrays.asList. A null array gives an empty list.
        return elements == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(elements));
    }


    public static void checkTrue(boolean... predicates) {
        // Checks are skipped when a config exists and debug mode is off.
        if (Kanas.get().getConfig() != null && !Kanas.get().getConfig().debugMode()) {
            return;
        }

        // Throws IllegalArgumentException at the first false predicate, in argument order.
        for (boolean predicate : predicates) {
            if (!predicate) {
                throw new IllegalArgumentException();
            }
        }
    }


    public static void checkNotEmpty(Object... objects) {
        if (Kanas.get().getConfig() != null && !Kanas.get().getConfig().debugMode()) {
            return;
        }

        for (Object object : objects) {
            if (object == null) {
                throw new NullPointerException();
            }
            // Empty strings, collections, maps and JSON objects fail just like null. Non-null
            // objects of any other type pass.
            if ((object instanceof String && TextUtils.isEmpty((String) object))
                    || (object instanceof Collection && ((Collection) object).isEmpty())
                    || (object instanceof Map && ((Map) object).isEmpty())
                    || (object instanceof JsonObject && ((JsonObject) object).entrySet().isEmpty())) {
                throw new NullPointerException();
            }
        }
    }
}
