/*
 * Told how an app upgrade goes: whether one is forced, then the APK download's waiting, percent
 * progress, completion or failure, with the VersionInfo concerned where one is passed.
 */
package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.internal.upgrade.VersionInfo;

public interface AllInApkUpgradeListener {
    void onWithoutForceUpgrade();

    void onApkNeedDownload(VersionInfo versionInfo);

    void onApkDownloadComplete(VersionInfo versionInfo);

    void onForceUpgradeFailNoStorePermission(VersionInfo versionInfo);

    void onDownloadWaiting();

    void onDownloadProgress(int percent);

    void onDownloadFaild();
}
