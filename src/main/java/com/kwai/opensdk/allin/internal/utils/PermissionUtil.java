/*
 * Checks and requests runtime permissions, with the request codes kept in an enum. Below API 23 a
 * check reports granted and a request does nothing.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.kwai.opensdk.allin.internal.GlobalData;

public class PermissionUtil {

    public enum PermissionType {
        /**
         * The activity's permission-result callback receives 10021, and callers match on it to
         * recognise this request.
         */
        READ_WRITE_EXTERNAL_STORAGE(10021);

        private final int requestCode;

        PermissionType(int requestCode) {
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    public static boolean checkPermission(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23, permissions are granted at install time.
            return true;
        }
        // Without a context, the check answers false.
        return GlobalData.getContext() != null
                && GlobalData.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(Activity activity, String[] permissions, PermissionType type) {
        // With no activity, no dialog is shown and no result callback arrives.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, type.getRequestCode());
        }
    }
}
