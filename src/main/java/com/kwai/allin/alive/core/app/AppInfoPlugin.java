/*
 * Runs file and APK downloads through FileDownloader, and installs or opens apps. loadAPK keys
 * each download by the library's id of url plus resolved path. A request whose id is already in
 * jobs only adds its listener, so one transfer serves every caller. Each library callback updates
 * the shared TaskInfo's progress and passes the event to the job's listeners and every
 * TaskRegistry listener, and to the global callback when appId is set. Paused, completed and error
 * drop the job first, so a later loadAPK for the same id starts a new transfer.
 */
package com.kwai.allin.alive.core.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.kwai.allin.alive.GlobalConfig;
import com.kwai.allin.alive.Logger;
import com.kwai.allin.alive.api.AppManager;
import com.kwai.allin.alive.core.download.TaskRegistry;
import com.kwai.allin.alive.core.log.Logger2;
import com.kwai.allin.alive.listener.DownloadTaskListener;
import com.kwai.allin.alive.listener.OnAppStatusQuery;
import com.kwai.allin.alive.model.AppInfo;
import com.kwai.allin.alive.model.TaskInfo;
import com.kwai.allin.alive.provider.FileProvider;
import com.kwai.allin.alive.storage.AdTaskManager;
import com.kwai.allin.alive.util.AppUtils;
import com.kwai.allin.alive.util.FileUtil;
import com.kwai.allin.alive.core.server.ServerPluginImpl;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads (through FileDownloader), installs and opens apps. Events go to the caller's listener,
 * to every TaskRegistry listener and, for app downloads (appId set), to the global callback.
 */
public final class AppInfoPlugin implements AppManager {
    private static final String TAG = "download";
    private static final AppInfoPlugin INSTANCE = new AppInfoPlugin();

    /**
     * Running downloads by FileDownloader id; a second request for the same url and path joins.
     */
    private final Map<Integer, Job> jobs = new ConcurrentHashMap<>();

    /**
     * One download's shared TaskInfo together with the listeners of every caller that asked for
     * it.
     */
    private static final class Job {
        final TaskInfo info;
        final List<DownloadTaskListener> listeners = new CopyOnWriteArrayList<>();

        Job(TaskInfo info) {
            this.info = info;
        }

        /**
         * Builds a fresh snapshot on every event, with the job's own listeners first. A
         * TaskRegistry listener registered mid-download therefore gets the events that follow.
         */
        List<DownloadTaskListener> all() {
            List<DownloadTaskListener> all = new ArrayList<>(listeners);
            all.addAll(TaskRegistry.listeners());
            return all;
        }
    }

    private AppInfoPlugin() {
    }

    public static AppInfoPlugin getInstance() {
        return INSTANCE;
    }

    /**
     * loadAPK, pause and getDownloadProgress all resolve the path here, so the same url and path
     * always give the same download id.
     */
    private static String pathOf(String url, String path) {
        return TextUtils.isEmpty(path) ? FileDownloadUtils.getDefaultSaveFilePath(url) : path;
    }

    @Override
    public void loadAPK(final TaskInfo info, DownloadTaskListener listener) {
        // A null task or an empty url is dropped without calling any listener.
        if (info == null || TextUtils.isEmpty(info.url)) {
            return;
        }
        // The resolved path is written back into info, so listeners and the md5 check see the real
        // file.
        info.path = pathOf(info.url, info.path);
        int id = FileDownloadUtils.generateId(info.url, info.path);
        Job job;
        // The lookup and the put share one lock, so two concurrent calls for the same id cannot
        // both start a transfer; the concurrent map alone would not make this check-then-put
        // atomic.
        synchronized (jobs) {
            job = jobs.get(id);
            if (job != null) {
                if (listener != null) {
                    job.listeners.add(listener);
                }
                // A joining call starts nothing. Its listener only sees events from now on, and
                // with a null listener the call does nothing.
                return;
            }
            job = new Job(info);
            if (listener != null) {
                job.listeners.add(listener);
            }
            jobs.put(id, job);
        }
        final Job running = job;
        FileDownloader.getImpl().create(info.url)
                .setPath(info.path)
                .setWifiRequired(info.isWifiRequired)
                .setListener(new FileDownloadLargeFileListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, long soFar, long total) {
                        // pending and paused pass total before soFar, while progress passes soFar
                        // before total, following the parameter order of the DownloadTaskListener
                        // methods.
                        info.progress = percent(soFar, total);
                        for (DownloadTaskListener l : running.all()) {
                            l.pending(info, total, soFar);
                        }
                    }

                    @Override
                    protected void started(BaseDownloadTask task) {
                        for (DownloadTaskListener l : running.all()) {
                            l.started(info);
                        }
                        // The global callback hears only about tasks with an appId; a TaskInfo
                        // without one, such as the ad image in RecommendPluginImpl, reaches only
                        // the listeners.
                        if (!TextUtils.isEmpty(info.appId)) {
                            GlobalConfig.getGlobalCallBack().onDownloadStart(info);
                        }
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, long soFar, long total) {
                        info.progress = percent(soFar, total);
                        for (DownloadTaskListener l : running.all()) {
                            l.progress(info, soFar, total);
                        }
                        if (!TextUtils.isEmpty(info.appId)) {
                            GlobalConfig.getGlobalCallBack().onDownloadChange(info);
                        }
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, long soFar, long total) {
                        // The job leaves the map before the listeners run, so a listener that
                        // calls loadAPK again for the same url and path starts a new transfer
                        // instead of joining this one.
                        finish(running);
                        for (DownloadTaskListener l : running.all()) {
                            l.paused(info, total, soFar);
                        }
                        if (!TextUtils.isEmpty(info.appId)) {
                            GlobalConfig.getGlobalCallBack().onDownloadChange(info);
                        }
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        finish(running);
                        // When an md5 is given, a file whose digest differs (compared ignoring
                        // case) is deleted and reported through failed. Listeners then get error
                        // and over instead of completed.
                        if (!TextUtils.isEmpty(info.md5)
                                && !info.md5.equalsIgnoreCase(FileUtil.getFileMd5(new File(info.path)))) {
                            new File(info.path).delete();
                            failed(running, new IOException("md5 mismatch: " + info.url));
                            return;
                        }
                        // Set to 100 because the last progress event can stop short of it; for
                        // example, 990 of 1000 bytes gives 99.
                        info.progress = 100;
                        // One snapshot serves completed, onInstall and over, so all three reach
                        // the same listeners.
                        List<DownloadTaskListener> all = running.all();
                        for (DownloadTaskListener l : all) {
                            l.completed(info);
                        }
                        if (!TextUtils.isEmpty(info.appId)) {
                            // Small files finish without a progress event: the host sees 100 here.
                            GlobalConfig.getGlobalCallBack().onDownloadChange(info);
                            GlobalConfig.getGlobalCallBack().onDownLoadComplete(info);
                        }
                        // onInstall is sent only when needInstall is set and the installer
                        // activity was actually started; a failed launch still ends with over.
                        if (info.needInstall && installApk(info.path)) {
                            for (DownloadTaskListener l : all) {
                                l.onInstall(info);
                            }
                        }
                        // over closes both the completed path and the failed path; a paused
                        // download never gets it.
                        for (DownloadTaskListener l : all) {
                            l.over(info);
                        }
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        finish(running);
                        failed(running, e);
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        // Only logged: the job stays as it is and no listener is called.
                        Logger2.warn(TAG, "already running elsewhere: " + task.getUrl());
                    }
                }).start();
    }

    /**
     * Removes by value because the callbacks hold the Job rather than its id; removing a job that
     * is already gone changes nothing.
     */
    private void finish(Job job) {
        jobs.values().remove(job);
    }

    /**
     * Order: error to every listener, then the global onDownLoadFail with the throwable's text for
     * app downloads, then over to the same snapshot.
     */
    private static void failed(Job job, Throwable e) {
        Logger2.warn(TAG, "error " + job.info.url + " " + e);
        List<DownloadTaskListener> all = job.all();
        for (DownloadTaskListener l : all) {
            l.error(job.info, e);
        }
        if (!TextUtils.isEmpty(job.info.appId)) {
            GlobalConfig.getGlobalCallBack().onDownLoadFail(job.info, String.valueOf(e));
        }
        for (DownloadTaskListener l : all) {
            l.over(job.info);
        }
    }

    /**
     * Whole percent, 0 when total is zero or unknown. Multiplying before dividing keeps precision:
     * 512 of 2048 gives 51200/2048 = 25.
     */
    private static int percent(long soFar, long total) {
        return total > 0 ? (int) (soFar * 100 / total) : 0;
    }

    @Override
    public void pause(TaskInfo taskInfo) {
        if (taskInfo != null && !TextUtils.isEmpty(taskInfo.url)) {
            // Uses the same id as loadAPK, so this pauses the transfer started for that url and
            // path; its paused callback then removes the job.
            FileDownloader.getImpl().pause(FileDownloadUtils.generateId(taskInfo.url, pathOf(taskInfo.url, taskInfo.path)));
        }
    }

    @Override
    public void pauseAll() {
        FileDownloader.getImpl().pauseAll();
    }

    @Override
    public boolean isInstall(String pkg) {
        return AppUtils.isPackageExist(GlobalConfig.getContext(), pkg);
    }

    /**
     * path is the download's file path; empty means the default path for the url.
     */
    @Override
    public byte queryDownloadStatus(String url, String path) {
        return DownloadStatus.query(url, path);
    }

    /**
     * Percent done, 0 when unknown.
     */
    @Override
    public int getDownloadProgress(String url, String filePath) {
        // No url means 0. Otherwise the sources are tried in order: a running job's last reported
        // percent, then 100 for a completed status (which includes a file on disk with no library
        // record), then the library's stored byte counts for the id.
        if (TextUtils.isEmpty(url)) {
            return 0;
        }
        String path = pathOf(url, filePath);
        int id = FileDownloadUtils.generateId(url, path);
        Job job = jobs.get(id);
        if (job != null) {
            return job.info.progress;
        }
        if (DownloadStatus.query(url, path) == FileDownloadStatus.completed) {
            return 100;
        }
        return percent(FileDownloader.getImpl().getSoFar(id), FileDownloader.getImpl().getTotal(id));
    }

    @Override
    public void setLogger(Logger logger) {
        // The logger is stored in a static field shared by every Logger2, so a throwaway instance
        // is enough.
        new Logger2().setLogger(logger);
    }

    @Override
    public boolean installApk(String pathName) {
        Context context = GlobalConfig.getContext();
        // Returns false without launching anything when there is no context, no path, or the path
        // is not a regular file.
        if (context == null || TextUtils.isEmpty(pathName) || !new File(pathName).isFile()) {
            return false;
        }
        try {
            File file = new File(pathName);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
            // true means the installer screen was started, not that the app ended up installed.
            return true;
        } catch (Exception e) {
            Logger2.warn(TAG, "install " + pathName + " " + e);
            return false;
        }
    }

    @Override
    public boolean openApp(String pkg) {
        return AppUtils.gotoApp(GlobalConfig.getContext(), pkg, null);
    }

    /**
     * Opens the app's page in a store: first a store link of the ad app whose store is installed,
     * else market://details. True only if a store opened.
     */
    @Override
    public boolean openMarket(String pkgName) {
        Context context = GlobalConfig.getContext();
        if (context == null || TextUtils.isEmpty(pkgName)) {
            return false;
        }
        AppInfo app = AdTaskManager.getInstance().getCurrentAdApp();
        if (app != null) {
            for (AppInfo.StoreInfo store : app.storeInfo) {
                // A store entry is used only if it is for this package, has a url and its store
                // app is installed; setPackage pins the intent to that store. If that store fails
                // to start, the loop goes on to the next entry.
                if (pkgName.equals(store.packageNameApp) && !TextUtils.isEmpty(store.url)
                        && AppUtils.isPackageExist(context, store.packageNameStore)
                        && start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(store.url)).setPackage(store.packageNameStore))) {
                    return true;
                }
            }
        }
        return start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
    }

    private static boolean start(Context context, Intent intent) {
        // Checking for a handler first makes an intent with no target return false. NEW_TASK is
        // added because the context need not be an Activity.
        if (!AppUtils.isIntentAvailable(context, intent)) {
            return false;
        }
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Refreshes the executing tasks' status from the server, off the calling thread.
     */
    @Override
    public void queryTaskStatus(String pkg) {
        // pkg is not used: every executing task's status is fetched from the server and synced on
        // a ThreadUtil worker.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                AdTaskManager.getInstance().syncTaskStatus(ServerPluginImpl.getInstance().requestActivityStatus());
            }
        });
    }

    @Override
    public void queryAppState(String pkg, OnAppStatusQuery query) {
        if (query != null) {
            // Answers at once on the caller's thread with "true" or "false".
            query.OnAppStatusQuery(String.valueOf(isInstall(pkg)));
        }
    }
}
