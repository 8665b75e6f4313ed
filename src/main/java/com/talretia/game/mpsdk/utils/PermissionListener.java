/*
 * Callback for a permission request: either everything was granted, or these were denied.
 */
package com.talretia.game.mpsdk.utils;

import java.util.List;

/**
 * The answer to MpsdkNativeUtils.requestRuntimePermissions.
 */
public interface PermissionListener {
    void granted();

    void denied(List<String> deniedPermission);
}
