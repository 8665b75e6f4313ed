package com.kwai.allin.ad.base;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the ad SDK's asset files.
 */
public class ResUtil {

    /**
     * Returns the whole asset as UTF-8 text, or "" when there is no context or the file cannot be
     * read.
     */
    public static String getAssetConfigs(Context context, String fileName) {
        if (context == null) {
            return "";
        }
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.d("ResUtil", "no asset:" + fileName);
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
