/*
 * Looks resources up by name and type in the app's own package, so names must exist in the merged
 * app resources.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.content.Context;

/**
 * Finds resources by name in the app package; 0 (or "" for strings) when missing.
 */
public class ResUtil {

    public static int getLayout(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return get(context, name, "id");
    }

    public static int getDrawable(Context context, String name) {
        return get(context, name, "drawable");
    }

    public static String getString(Context context, String name) {
        int id = get(context, name, "string");
        // Returning "" avoids the Resources.NotFoundException that getString(0) would throw.
        return id == 0 ? "" : context.getString(id);
    }

    private static int get(Context context, String name, String type) {
        if (context == null) {
            return 0;
        }
        // getIdentifier returns 0 when no resource matches the name and type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
