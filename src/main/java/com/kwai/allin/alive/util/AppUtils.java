package com.kwai.allin.alive.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.kwai.allin.alive.model.AppInfo;

import java.io.File;

/**
 * Package, intent and downloaded-file checks.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static boolean isPackageExist(Context context, String pkg) {
        if (context == null || TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the file at localPath exists and matches md5 (if one is given); otherwise the file
     * is deleted so that it is downloaded again.
     */
    public static boolean isFileCompleteThenDelete(AppInfo info) {
        if (info == null || TextUtils.isEmpty(info.localPath)) {
            return false;
        }
        File file = new File(info.localPath);
        if (file.isFile() && (TextUtils.isEmpty(info.md5)
                || info.md5.equalsIgnoreCase(FileUtil.getFileMd5(file)))) {
            return true;
        }
        if (file.exists()) {
            file.delete();
        }
        return false;
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return context != null && intent != null
                && !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Opens uri inside pkg when a uri is given, else pkg's launch activity. True if one started.
     */
    public static boolean gotoApp(Context context, String pkg, String uri) {
        if (context == null || TextUtils.isEmpty(pkg)) {
            return false;
        }
        Intent intent;
        if (!TextUtils.isEmpty(uri)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(pkg);
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        }
        if (intent == null) {
            return false;
        }
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
