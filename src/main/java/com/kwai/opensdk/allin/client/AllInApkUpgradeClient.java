package com.kwai.opensdk.allin.client;

import android.app.Activity;
import android.os.Environment;

import com.kwai.opensdk.allin.internal.manager.AppUpgradeManager;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

public class AllInApkUpgradeClient {
  /**
   * start downloading the apk
   *
   * @param context activity
   * @hide
   */
  public static void gotoDownloadApk(Activity context) {
    // Both cancelGotoDownloadApk and stopDownloadWhenDownloading pause the same download.
    AppUpgradeManager.getInstance().downloadApkByDownloader(context);
  }

  /**
   * stop download task
   *
   * @hide
   */
  public static void cancelGotoDownloadApk(Activity context) {
    AppUpgradeManager.getInstance().pauseDownload();
  }

  /**
   * install the downloaded apk
   *
   * @hide
   */
  public static void gotoInstallApk(Activity context) {
    AppUpgradeManager.getInstance().installDownloadedApk(context);
  }

  /**
   * cancel installing the downloaded apk
   *
   * @hide
   */
  public static void cancelGotoInstallApk(Activity context) {
    // Cancelling the install runs the pending callback instead of installing.
    AppUpgradeManager.getInstance().runPendingCallback();
  }

  /**
   * stop the running download task
   *
   * @hide
   */
  public static void stopDownloadWhenDownloading() {
    AppUpgradeManager.getInstance().pauseDownload();
  }

  /**
   * get sdcard available space
   *
   * @return the number of byte available space
   */
  public static long getSdcardFreeSpace() {
    // Long.MAX_VALUE is returned when the lookup throws, so a failed check never reads as "not
    // enough space".
    long freeSpace = Long.MAX_VALUE;
    try {
      // Measures the external storage root, not the download target directory.
      freeSpace = FileDownloadUtils.getFreeSpaceBytes(Environment.getExternalStorageDirectory().getAbsolutePath());
    } catch (Throwable ignored) {

    }
    return freeSpace;
  }


}
