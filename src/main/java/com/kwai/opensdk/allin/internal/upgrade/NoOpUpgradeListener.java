package com.kwai.opensdk.allin.internal.upgrade;

import com.kwai.opensdk.allin.client.listener.AllInApkUpgradeListener;
import com.kwai.opensdk.allin.internal.manager.AppUpgradeManager;

/**
 * The listener when the game gives none: with no upgrade UI, an optional upgrade lets the held
 * login go on; a forced one keeps holding it.
 */
public class NoOpUpgradeListener implements AllInApkUpgradeListener {
    @Override
    public void onWithoutForceUpgrade() {
    }

    @Override
    public void onApkNeedDownload(VersionInfo versionInfo) {
        AppUpgradeManager.getInstance().runPendingCallback();
    }

    @Override
    public void onApkDownloadComplete(VersionInfo versionInfo) {
        AppUpgradeManager.getInstance().runPendingCallback();
    }

    @Override
    public void onForceUpgradeFailNoStorePermission(VersionInfo versionInfo) {
    }

    @Override
    public void onDownloadWaiting() {
    }

    @Override
    public void onDownloadProgress(int percent) {
    }

    @Override
    public void onDownloadFaild() {
    }
}
