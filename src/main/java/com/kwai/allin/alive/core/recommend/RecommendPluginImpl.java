/*
 * Serves the recommended-app task list and runs a task. An installed app is opened; otherwise its
 * APK, plus its ad image if any, is downloaded through the APP plugin and installed. Listed and
 * run tasks are kept by appId, so install broadcasts can be matched to a task's package and passed
 * to the install listeners. init registers that package listener and a resume hook on
 * ActivityStack, and each resume asks the APP plugin to sync task status from the server.
 */
package com.kwai.allin.alive.core.recommend;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.kwai.allin.alive.BoxAPI;
import com.kwai.allin.alive.Code;
import com.kwai.allin.alive.GlobalConfig;
import com.kwai.allin.alive.PluginStore;
import com.kwai.allin.alive.api.TaskManager;
import com.kwai.allin.alive.core.activity.ActivityStack;
import com.kwai.allin.alive.core.app.DownloadStatus;
import com.kwai.allin.alive.core.callback.ResultCallback;
import com.kwai.allin.alive.core.download.DownloadTaskListener2;
import com.kwai.allin.alive.core.log.Logger2;
import com.kwai.allin.alive.core.plugin.InitListener;
import com.kwai.allin.alive.listener.ActivityLifeListener;
import com.kwai.allin.alive.listener.AppInstallListener;
import com.kwai.allin.alive.listener.OnResult;
import com.kwai.allin.alive.model.AppInfo;
import com.kwai.allin.alive.model.KwaiAppTask;
import com.kwai.allin.alive.model.TaskInfo;
import com.kwai.allin.alive.notice.NoticeManager;
import com.kwai.allin.alive.notice.NoticeReceive;
import com.kwai.allin.alive.util.AppUtils;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.liulishuo.filedownloader.model.FileDownloadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The recommended-app list and its tasks: install (download, then the installer) or open the app.
 * Open tasks are tracked until the server reports them done, checked whenever an activity resumes.
 */
public final class RecommendPluginImpl implements TaskManager, InitListener {
    private static final String TAG = "recommend";
    private static final RecommendPluginImpl INSTANCE = new RecommendPluginImpl();

    /**
     * Every task listed or run, by appId, so a download's events find their task.
     */
    private final Map<String, KwaiAppTask> tasks = new ConcurrentHashMap<>();
    /**
     * Each registered listener is told when a known task's package gets installed.
     */
    private final List<AppInstallListener> installListeners = new CopyOnWriteArrayList<>();

    /**
     * Only resume matters: every activity resume starts a status sync, which runs off the calling
     * thread inside queryTaskStatus.
     */
    private final ActivityLifeListener resumeSync = new ActivityLifeListener() {
        @Override
        public void onCreate(Activity activity) {
        }

        @Override
        public void onResume(Activity activity) {
            BoxAPI.getPlugin(PluginStore.APP).queryTaskStatus(null);
        }

        @Override
        public void onPause(Activity activity) {
        }

        @Override
        public void onDestroy(Activity activity) {
        }
    };

    private RecommendPluginImpl() {
    }

    public static RecommendPluginImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public void init(ResultCallback callback) {
        NoticeReceive.getInstance().registPackageListener(new NoticeReceive.InstallListener() {
            @Override
            public void onPackageAdd(String pkgName, Context context) {
                // Scans every known task, and each task whose package matches notifies every
                // listener, so two tasks for the same package give two calls.
                for (KwaiAppTask task : tasks.values()) {
                    if (pkgName != null && pkgName.equals(task.appPackage)) {
                        for (AppInstallListener l : installListeners) {
                            l.onInstalled(task, pkgName);
                        }
                    }
                }
            }
        });
        ActivityStack.getInstance().register(resumeSync);
        // Reports success with the message "recommend" once both hooks are registered.
        callback.onResult(Code.SUCCESS, "recommend");
    }

    /**
     * Answers on the UI thread, always with a list (empty on failure).
     */
    @Override
    public void getMultiTasks(final String[] taskTypes, final int limit, final OnResult<List<KwaiAppTask>> callback) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                List<KwaiAppTask> list = new ArrayList<>();
                try {
                    // Null types become "all"; otherwise they are joined with commas, so {"a",
                    // "b"} becomes "a,b".
                    String types = taskTypes == null ? "all" : TextUtils.join(",", taskTypes);
                    list = BoxAPI.getPlugin(PluginStore.DATA).getMultiTasks(types, limit);
                    for (KwaiAppTask task : list) {
                        // Tasks without an appId are still returned but not kept, so getAppTask
                        // cannot find them.
                        if (!TextUtils.isEmpty(task.appId)) {
                            tasks.put(task.appId, task);
                        }
                    }
                } catch (Exception e) {
                    // On an exception the callback still runs, with whatever list was assigned:
                    // the empty one if the fetch itself threw.
                    Logger2.warn(TAG, "list: " + e);
                }
                final List<KwaiAppTask> result = list;
                ThreadUtil.executeUI(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void registerInstallListener(AppInstallListener listener) {
        if (listener != null) {
            installListeners.add(listener);
        }
    }

    @Override
    public KwaiAppTask getAppTask(String adAppId) {
        return adAppId == null ? null : tasks.get(adAppId);
    }

    /**
     * Opens an installed app, else downloads (or resumes, or installs) its APK. force is unused.
     */
    @Override
    public void doTask(final KwaiAppTask task, boolean force) {
        if (task == null) {
            return;
        }
        if (!TextUtils.isEmpty(task.appId)) {
            tasks.put(task.appId, task);
        }
        // The click is reported before anything else, even when the download turns out to be
        // already running.
        report(task);
        Context context = GlobalConfig.getContext();
        if (AppUtils.isPackageExist(context, task.appPackage)) {
            // Only a numeric task id is tracked as an executing task; "123" is tracked, while ""
            // or "a1" is not.
            boolean tracked = !TextUtils.isEmpty(task.taskId) && TextUtils.isDigitsOnly(task.taskId);
            if (tracked) {
                // no expiry: the task waits for the server to count it
                task.taskExpireDate = "";
                BoxAPI.getPlugin(PluginStore.DATA).addExecutingActId(task);
            }
            // openApp is called for every installed app, but the status becomes "start" only when
            // it succeeded and the task is tracked.
            if (BoxAPI.getPlugin(PluginStore.APP).openApp(task.appPackage) && tracked) {
                task.taskStatus = "start";
                BoxAPI.getPlugin(PluginStore.DATA).updateExecutingActId(task);
            }
            return;
        }
        TaskInfo info = apkInfo(task);
        byte status = DownloadStatus.query(info.url, info.path);
        // A completed file is passed to AppUtils.isFileCompleteThenDelete with its path and md5,
        // and the code then goes on to loadAPK as well.
        if (status == FileDownloadStatus.completed) {
            AppInfo app = new AppInfo();
            app.localPath = info.path;
            app.md5 = info.md5;
            AppUtils.isFileCompleteThenDelete(app);
        } else if (FileDownloadStatus.isIng(status)) {
            Logger2.debug(TAG, "running:" + task.appId);
            return;
        }
        if (!TextUtils.isEmpty(task.adUrl)) {
            TaskInfo icon = new TaskInfo();
            icon.url = task.adUrl;
            // The image file is named after the url's last segment, so ".../img/a.png" becomes
            // "<external cache>/a.png"; a url with no '/' keeps the whole string, because
            // lastIndexOf gives -1 and -1 + 1 = 0.
            icon.path = new File(context.getExternalCacheDir(), task.adUrl.substring(task.adUrl.lastIndexOf('/') + 1)).toString();
            // This TaskInfo has no appId, so the global callback never hears of it; only its
            // completion is passed to NoticeManager.
            BoxAPI.getPlugin(PluginStore.APP).loadAPK(icon, new DownloadTaskListener2() {
                @Override
                public void completed(TaskInfo icon) {
                    NoticeManager.getInstance().onIconComplete(icon);
                }
            });
        }
        // No listener of its own: events reach the TaskRegistry listeners, and the global callback
        // because apkInfo set appId.
        BoxAPI.getPlugin(PluginStore.APP).loadAPK(info, null);
    }

    @Override
    public void pause(KwaiAppTask oldTask) {
        if (oldTask != null) {
            // apkInfo rebuilds the same url and path, so the pause hits the transfer doTask
            // started.
            BoxAPI.getPlugin(PluginStore.APP).pause(apkInfo(oldTask));
        }
    }

    /**
     * The APK goes to <external cache>/<appId><md5>.apk, the file NoticeManager deletes after the
     * install.
     */
    private static TaskInfo apkInfo(KwaiAppTask task) {
        TaskInfo info = new TaskInfo();
        info.appId = task.appId;
        info.url = task.taskUrl;
        info.md5 = task.appMd5;
        info.packageName = task.appPackage;
        // The path depends only on appId and md5, so running the task again maps to the same file
        // and download id. DownloadStatus.query and loadAPK's joining depend on that.
        info.path = new File(GlobalConfig.getContext().getExternalCacheDir(), task.appId + task.appMd5 + ".apk").toString();
        // Makes AppInfoPlugin start the installer once the download completes and its md5 matches.
        info.needInstall = true;
        info.needShowNotice = true;
        return info;
    }

    private static void report(final KwaiAppTask task) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a worker thread: first the server report by task id, then a
                // "box_task_click" action to the host with four fields, where a missing field is
                // put as null.
                BoxAPI.getPlugin(PluginStore.SERVER).reportActivityStatus(task.taskId);
                Map<String, String> data = new HashMap<>();
                data.put("app_id", task.appId);
                data.put("ad_id", task.adId);
                data.put("task_type", task.taskAction);
                data.put("task_id", task.taskId);
                GlobalConfig.getGlobalCallBack().reportAction("box_task_click", data);
            }
        });
    }
}
