/*
 * Looks up resource ids by name with getIdentifier, always in the context's own package. The three
 * typed wrappers share one helper, which returns 0 for a null context, the same value
 * getIdentifier gives for an unknown name.
 */
package com.kwai.allin.alive.util;

import android.content.Context;

/**
 * Finds the box's resources by name in the app package; 0 when missing.
 */
public final class ResUtil {

    private ResUtil() {
    }

    public static int getLayout(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return get(context, name, "id");
    }

    public static int getDrawable(Context context, String name) {
        return get(context, name, "drawable");
    }

    private static int get(Context context, String name, String type) {
        if (context == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
