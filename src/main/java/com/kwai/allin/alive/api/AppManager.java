/*
 * Plugin contract for APK downloads and app launches. Download status and progress are keyed by
 * url and path, and loadAPK reports through a DownloadTaskListener. The install, open and market
 * calls return success flags.
 */
package com.kwai.allin.alive.api;

import com.kwai.allin.alive.Logger;
import com.kwai.allin.alive.core.plugin.BasePlugin;
import com.kwai.allin.alive.listener.DownloadTaskListener;
import com.kwai.allin.alive.listener.OnAppStatusQuery;
import com.kwai.allin.alive.model.TaskInfo;

/**
 * 管理App的下载安装行为
 */

public interface AppManager extends BasePlugin {
    void pause(TaskInfo taskInfo);

    void pauseAll();

    boolean isInstall(String pkg);

    /**
     * Status is looked up by both download url and file path.
     */
    byte queryDownloadStatus(String url, String path);

    int getDownloadProgress(String url, String path);

    void loadAPK(TaskInfo taskInfo, DownloadTaskListener listener);

    void setLogger(Logger logger);

    boolean installApk(String pathName);

    boolean openApp(String pkg);

    boolean openMarket(String pkgName);

    void queryTaskStatus(String pkg);

    /**
     * The result arrives through the OnAppStatusQuery callback rather than as a return value,
     * unlike the boolean isInstall.
     */
    void queryAppState(String pkg, OnAppStatusQuery query);

}
