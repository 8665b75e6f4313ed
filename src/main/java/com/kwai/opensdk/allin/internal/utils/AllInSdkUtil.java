/*
 * Static lookups for the running app: whether this process is the main one, an asset properties
 * file read as UTF-8, and one application meta-data value as text. Each has its own fallback:
 * false or true for the process check, null for the other two.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;

import com.kwai.opensdk.allin.internal.GlobalData;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Properties;

public class AllInSdkUtil {

    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // With no service or process list the answer falls to true, so callers default to
        // main-process behaviour.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == Process.myPid()) {
                // The main process is the one named exactly after the package, so a process named
                // like "pkg:remote" gives false.
                return context.getPackageName().equals(info.processName);
            }
        }
        // A pid missing from the list is also treated as the main process.
        return true;
    }

    /**
     * @return the asset file read as UTF-8 properties, null without a context or file
     */
    public static Properties getProperties(Context context, String fileName) {
        if (context == null) {
            return null;
        }
        try {
            InputStream in = context.getAssets().open(fileName);
            try {
                // A UTF-8 Reader lets values hold non-Latin text; Properties.load on the raw
                // stream would read ISO-8859-1.
                Reader reader = new InputStreamReader(in, "UTF-8");
                Properties properties = new Properties();
                properties.load(reader);
                return properties;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // A missing file and a malformed one both give null.
            return null;
        }
    }

    /**
     * @return the application meta-data value, null if absent
     */
    public static String getMetaDataByKey(String key) {
        Context context = GlobalData.getContext();
        if (context == null || key == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            // Meta-data may hold ints, booleans or strings; String.valueOf turns each into text,
            // e.g. the integer 100 becomes "100".
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
