/*
 * Decodes bitmaps scaled down to a requested size, converts dp to pixels, reads the screen size
 * and shows tips. decodeSampleBitmapFromLocal does a bounds-only pass, asks calculateSampleSize
 * for a power-of-two factor, then decodes for real. showToast reposts itself to GlobalConfig's
 * handler when called off the main thread, and reuses one static Toast across calls.
 */
package com.kwai.allin.alive.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.kwai.allin.alive.GlobalConfig;

public class ViewUtil {

    //计算缩放比例
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // The factor doubles while half of each side, divided by it, still exceeds the requested
        // side. For a 4000x3000 image at 500x500, the halves are 2000x1500, so the factor goes 1 →
        // 2 → 4 and stops because 500 is not greater than 500; the decode is then about 1000x750.
        // If either side already fits the request, the factor stays 1.
        int inSampleSize = 1;
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        if (outHeight > reqHeight && outWidth > reqWidth) {
            final int halfWidth = outWidth / 2;
            final int halfHeight = outHeight / 2;

            while ((halfWidth / inSampleSize) > reqWidth && (halfHeight / inSampleSize) > reqHeight) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    //按缩放比例解码本地图片
    public static Bitmap decodeSampleBitmapFromLocal(String filePath, int width, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass fills only outWidth and outHeight, without allocating pixels, which is all
        // calculateSampleSize reads.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateSampleSize(options, width, height); //计算缩放比例

        // Must be reset, otherwise the second decodeFile would again return bounds only and no
        // bitmap.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filePath, options);
    }

    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to nearest: 3dp at density 1.5 is
        // 4.5, plus 0.5 gives 5 rather than a truncated 4.
        return (int)(dipValue * scale + 0.5f);
    }

    public static int[] getScreenSize(Context c) {
        WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
        int[] ret = new int[2];
        if (wm != null) {
            DisplayMetrics metrics = new DisplayMetrics();

            // From API 17, getRealMetrics reports the full display including system decoration
            // areas; older versions use getMetrics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wm.getDefaultDisplay().getRealMetrics(metrics);
            } else {
                wm.getDefaultDisplay().getMetrics(metrics);
            }
            ret[0] = metrics.widthPixels;
            ret[1] = metrics.heightPixels;
        }
        // A zero width, or a missing window service, falls back to the resources' display metrics.
        // The result is {width, height} in pixels.
        if (ret[0] == 0) {
            ret[0] = c.getResources().getDisplayMetrics().widthPixels;
            ret[1] = c.getResources().getDisplayMetrics().heightPixels;
        }

        return ret;
    }

    public static void showToast(final String message) {
        // Off the main thread, if a handler exists, the call is re-posted and returns at once.
        // Without a handler it carries on on the current thread.
        if (Looper.myLooper() != Looper.getMainLooper() && GlobalConfig.getHandler() != null) {
            GlobalConfig.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    showToast(message);
                }
            });
            return;
        }

        // When tips are allowed, the single static Toast is reused, so a new message replaces the
        // text of the previous one. Otherwise the message goes to the global callback, if one is
        // set.
        if (GlobalConfig.getInstance().canShowTip()) {
            if (mToast == null) {
                mToast = Toast.makeText(GlobalConfig.getContext(), "", Toast.LENGTH_LONG);
            }
            mToast.setText(message);
            mToast.setDuration(Toast.LENGTH_LONG);
            mToast.show();
        } else if (GlobalConfig.getGlobalCallBack() != null) {
            GlobalConfig.getGlobalCallBack().onShowTip(message);
        }
    }

    /**
     * Created lazily on the first shown tip with GlobalConfig's context, then shared by all later
     * calls.
     */
    private static Toast mToast;
}
