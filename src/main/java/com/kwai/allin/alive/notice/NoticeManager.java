/*
 * Mirrors app download tasks as status-bar notifications and maps taps and system events back to
 * task actions. Listener callbacks find the app's DownloadNotice in the shared static maps, update
 * its status, progress, size text and click action, then call showNotice. showNotice refreshes a
 * RemoteViews layout in createRemoteView and posts it through showNotify. pending must come first
 * for an app, since it alone creates and registers a notice. Completed downloads are remembered by
 * package name for onPackageAdd, and network-type errors are queued for retries that
 * onNetStatusChange runs.
 */
package com.kwai.allin.alive.notice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.kwai.allin.alive.BoxAPI;
import com.kwai.allin.alive.Constant;
import com.kwai.allin.alive.GlobalConfig;
import com.kwai.allin.alive.PluginStore;
import com.kwai.allin.alive.core.download.TaskRegistry;
import com.kwai.allin.alive.core.log.Logger2;
import com.kwai.allin.alive.listener.DownloadTaskListener;
import com.kwai.allin.alive.model.KwaiAppTask;
import com.kwai.allin.alive.model.TaskInfo;
import com.kwai.allin.alive.util.FileUtil;
import com.kwai.allin.alive.util.ResUtil;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.allin.alive.util.ViewUtil;
import com.liulishuo.filedownloader.exception.FileDownloadNetworkPolicyException;

import java.io.File;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NoticeManager implements DownloadTaskListener {

    /**
     * Mutable per-app state behind one notification, shared between the listener callbacks and the
     * rendering methods. It keeps the last built Notification so later updates can reuse its
     * content view.
     */
    public static final class DownloadNotice {
        public String appId; //app 唯一ID
        public int progress = -1; //当前下载进度

        public int status; //状态  （-1异常 -2暂停 -3下载完成，1待下载，6启动中，3下载中 ）
        public String url;
        public int notificationId; //通知栏的ID

        public boolean pinned;
        public String totalSize;
        public String packageName;

        public String appName;
        public String sizeText;

        public Intent intent;
        /**
         * Set when setAction builds a new intent and cleared by createRemoteView once it has bound
         * a fresh PendingIntent, so the click target is only rebuilt after the action actually
         * changes.
         */
        boolean intentStale;
        private String lastAction;

        public Notification notification;

        public String iconPath;

        /**
         * Returns the notice registered by pending for the app id, or null when none exists.
         */
        public static DownloadNotice find(String aId) {
            DownloadNotice notice = null;
            if (NoticeManager.noticeMap.containsKey(aId)) {
                notice = NoticeManager.noticeMap.get(aId);
            }
            return notice;
        }

        /**
         * Rebuilds the broadcast intent for NoticeReceive only when the action differs from the
         * previous one, so a stream of progress updates with the same action does not rebind the
         * click target each time. The intent carries the app id under box_app_id, and action must
         * be non-null since equals is called on it.
         */
        public final void setAction(String action) {
            if (!action.equals(lastAction)) {
                intentStale = true;
                lastAction = action;
                intent = new Intent(GlobalConfig.getContext(), NoticeReceive.class);
                intent.setAction(action);
                intent.putExtra("box_app_id", appId);
            }
        }

        @Override
        public final String toString() {
            return "DownloadNotice{" +
                    "appId='" + appId + '\'' +
                    ", progress=" + progress +
                    ", status=" + status +
                    ", id=" + notificationId +
                    '}';
        }
    }

    /**
     * Source of notification ids; it is pre-incremented before use, so the first id handed out is
     * 2.
     */
    private static int notifyIdSeed = 1;

    /**
     * Target icon size in pixels, set by init to 43dp on both sides; onIconComplete divides by
     * these, so init must run before icons are decoded.
     */
    private static int iconWidth;
    private static int iconHeight;

    private static final NoticeManager instance = new NoticeManager();
    /**
     * App id to notice; the registry that every callback and action method looks up.
     */
    private static ConcurrentHashMap<String, DownloadNotice> noticeMap = new ConcurrentHashMap<>();
    /**
     * Package name to app id, filled when a download completes and consumed by onPackageAdd.
     */
    private static ConcurrentHashMap<String, String> pendingPackages = new ConcurrentHashMap<>();
    /**
     * App id to retry count for downloads paused by network errors; onNetStatusChange walks it.
     */
    private static ConcurrentHashMap<String, Integer> retryCounts = new ConcurrentHashMap<>();
    /**
     * Decoded icons keyed by file path; createRemoteView uses one only when the key equals the
     * notice's iconPath.
     */
    private static ConcurrentHashMap<String, Bitmap> iconCache = new ConcurrentHashMap<>();

    /**
     * Label for the single action button: install when complete, pause while waiting, starting or
     * downloading, continue when paused, and download after an error. Any other status is logged
     * and yields an empty label.
     */
    private static CharSequence statusText(int status) {
        if (Constant.LOAD_STATUS_COMPLETED == status) {
            return "安装";
        } else if (Constant.LOAD_STATUS_PENDING == status ||
                Constant.LOAD_STATUS_STARTED == status ||
                Constant.LOAD_STATUS_PROGRESS == status) {
            return "暂停";
        } else if (Constant.LOAD_STATUS_PAUSED == status) {
            return "继续";
        } else if (Constant.LOAD_STATUS_ERROR == status) {
            return "下载";
        }
        Logger2.log("status", "status:" + status);
        return "";
    }

    /**
     * Drops the per-app state, including the cached icon, then cancels the posted notification
     * using the id the notice holds at that moment, which matters because showNotify may reassign
     * ids. With a null context the state is still cleared but the notification stays posted.
     */
    private static void removeNotice(Context context, String appId) {
        DownloadNotice shown = noticeMap.get(appId);
        if (shown != null && shown.iconPath != null) {
            iconCache.remove(shown.iconPath);
        }
        pendingPackages.remove(appId);
        retryCounts.remove(appId);
        DownloadNotice notice = noticeMap.remove(appId);
        if (notice != null && context != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(notice.notificationId);
            }
        }
    }

    /**
     * Looks the task up on a background thread and reports the action with its app id, task type
     * and task id; if the task is gone nothing is reported.
     */
    private void reportTask(final String appId, final String action) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public final void run() {
                KwaiAppTask mTask = BoxAPI.getPlugin(PluginStore.RECOMMEND).getAppTask(appId);
                if (mTask != null) {
                    Map<String, String> map = new HashMap<>();
                    map.put("app_id", mTask.appId);
                    map.put("task_type", mTask.taskAction);
                    map.put("task_id", mTask.taskId);
                    GlobalConfig.getGlobalCallBack().reportAction(action, map);
                }
            }
        });
    }

    /**
     * createRemoteView returns a view only when it had to build a new one. When it returns null
     * but a notification already exists, the existing content view was updated in place and
     * showNotify re-posts that notification; with neither, nothing is shown.
     */
    private static void showNotice(DownloadNotice notice) {
        if (notice == null) return;
        Context context = GlobalConfig.getContext();
        if (context == null) {
            Logger2.log("notice", "context is null");
            return;
        }
        RemoteViews remoteView = createRemoteView(context, notice);
        if (remoteView == null) {
            if (notice.notification == null) {
                Logger2.log("notice", "remoteView is null");
                return;
            } else {
                Logger2.log("notice", "show notice");
            }
        } else {
            Logger2.log("notice", "show remoteView");
        }
        notice.notification = showNotify(context, notice, remoteView);
    }

    /**
     * Reuses the content view of the last posted notification when it still has the expected
     * layout, otherwise inflates a new one. It then fills icon, progress (max 100), name, status
     * text, size and the one visible button. The view is returned only if newly created, which
     * tells showNotify to build a new Notification. A missing layout resource (id 0) returns null.
     */
    public static RemoteViews createRemoteView(Context context, DownloadNotice notice) {
        if (notice == null) return null;
        int layout = ResUtil.getLayout(context, "box_notification_download");
        if (layout == 0) return null;

        RemoteViews remoteView = null;
        if (notice.notification != null) {
            remoteView = notice.notification.contentView;
        }
        if (remoteView != null &&
                layout != remoteView.getLayoutId()) {
            remoteView = null;
        }

        boolean recreated = false;
        if (remoteView == null) {
            remoteView = new RemoteViews(context.getPackageName(), layout);
            recreated = true;
        }
        // Falls back to the bundled default icon until onIconComplete has cached a bitmap under
        // the same path.
        if (notice.iconPath != null && iconCache.containsKey(notice.iconPath)) {
            Bitmap bitmap = iconCache.get(notice.iconPath);
            remoteView.setImageViewBitmap(ResUtil.getId(context, "download_icon"), bitmap);
        } else {
            remoteView.setImageViewResource(ResUtil.getId(context, "download_icon"), ResUtil.getDrawable(context, "box_default_app_icon"));
        }

        remoteView.setProgressBar(ResUtil.getId(context, "download_progress"), 100, notice.progress, false);
        if (notice.status == Constant.LOAD_STATUS_PAUSED) {
            Logger2.log("notice", "call remote:" + notice.toString());
        }

        remoteView.setTextViewText(ResUtil.getId(context, "download_name"), notice.appName);
        int status = notice.status;
        CharSequence text = "";
        // Status caption; the checks are independent, so a status matching none of them leaves the
        // caption empty.
        if (Constant.LOAD_STATUS_COMPLETED == status) {
            text = "下载完成";
        }
        if (Constant.LOAD_STATUS_PAUSED == status) {
            text = "下载暂停";
        }
        if (Constant.LOAD_STATUS_ERROR == status) {
            text = "下载异常";
        }
        if (Constant.LOAD_STATUS_STARTED == status ||
                Constant.LOAD_STATUS_PENDING == status ||
                Constant.LOAD_STATUS_PROGRESS == status) {
            text = "正在下载";
        }
        remoteView.setTextViewText(ResUtil.getId(context, "download_status"), text);
        remoteView.setTextViewText(ResUtil.getId(context, "download_size"), notice.sizeText);

        // Completed downloads show only the install button; every other status shows the change
        // button with the label from statusText.
        if (Constant.LOAD_STATUS_COMPLETED == notice.status) {
            remoteView.setViewVisibility(ResUtil.getId(context, "download_install"), View.VISIBLE);
            remoteView.setViewVisibility(ResUtil.getId(context, "download_change"), View.GONE);

            remoteView.setTextViewText(ResUtil.getId(context, "download_install"), statusText(notice.status));
        } else {
            remoteView.setViewVisibility(ResUtil.getId(context, "download_install"), View.GONE);
            remoteView.setViewVisibility(ResUtil.getId(context, "download_change"), View.VISIBLE);

            remoteView.setTextViewText(ResUtil.getId(context, "download_change"), statusText(notice.status));
        }


        // The click PendingIntent is rebuilt only when setAction marked the intent stale. It uses
        // the notification id as request code and FLAG_CANCEL_CURRENT, so an earlier intent with
        // the same code is replaced rather than updated. The stale flag is consumed here.
        if (notice.notificationId >= 0 && notice.intent != null) {
            boolean changed = notice.intentStale;
            notice.intentStale = false;
            if (changed) {
                PendingIntent pendingIntent =
                        PendingIntent.getBroadcast(context, notice.notificationId,
                                notice.intent, PendingIntent.FLAG_CANCEL_CURRENT);
                remoteView.setOnClickPendingIntent(ResUtil.getId(context, "notice_root"), pendingIntent);
            } else {
                Logger2.log("notice", " uri is null");
            }
        } else {
            Logger2.log("notice", " uri is null");
        }
        return recreated ? remoteView : null;
    }

    public static NoticeManager getInstance() {
        return instance;
    }

    /**
     * Posts or re-posts the notice and returns the Notification it used. A non-null view means a
     * new Notification is built around it. A null view reuses notice.notification, and only when
     * that is also null is a plain title, text and progress notification built. Flags are reset
     * from status and pinned on each call, so a reused notification can move between ongoing and
     * clearable.
     */
    public static Notification showNotify(Context context, DownloadNotice notice, RemoteViews mRemoteView) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notice.notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later a channel is required; it is registered on each call with
                // lights, vibration, sound and badge turned off so frequent progress posts stay
                // quiet.
                NotificationChannel adChannel = new NotificationChannel("APP_DOWNLOAD", "DOWNLOAD", NotificationManager.IMPORTANCE_HIGH);
                if (manager != null) {
                    adChannel.enableLights(false);
                    adChannel.enableVibration(false);
                    adChannel.setSound(null, null);
                    adChannel.setShowBadge(false);
                    manager.createNotificationChannel(adChannel);
                }
            }

            Notification.Builder builder = new Notification.Builder(context);
            if (mRemoteView != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setCustomContentView(mRemoteView);
                } else {
                    builder.setContent(mRemoteView);
                }
                // Discarding the old notification forces a fresh build below, so the new view is
                // attached.
                notification = null;
            } else if (notification == null) {
                builder.setContentTitle(notice.appName)
                        .setContentText(notice.sizeText)
                        .setProgress(100, notice.progress, false);
            }
            if (notification == null) {
                // Swiping the notification away broadcasts notice_action_delete with the app id to
                // NoticeReceive.
                Intent deleteIntent = new Intent(context, NoticeReceive.class);
                deleteIntent.setAction("notice_action_delete");
                deleteIntent.putExtra("box_app_id", notice.appId);
                PendingIntent pi = PendingIntent.getBroadcast(context, notice.notificationId, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setDeleteIntent(pi);
                builder.setNumber(0)
                        .setAutoCancel(false)
                        .setTicker(notice.appName)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(context.getApplicationInfo().icon);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId("APP_DOWNLOAD");
                }
                notification = builder.build();
            }

            // a running download that was never marked clearable stays in the shade
            boolean downloading = !notice.pinned && notice.status == Constant.LOAD_STATUS_PROGRESS;
            if (downloading) {
                notification.flags |= Notification.FLAG_NO_CLEAR;
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
            } else {
                // Once the notice is clearable, on Android M and later the old notification is
                // cancelled and the notice gets a new id, so it is posted as a fresh one. For
                // example, a download shown under id 2 that pauses is cancelled and re-posted as
                // id 3, and removeNotice later cancels by id 3.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (manager != null) {
                        manager.cancel(notice.notificationId);
                    }
                    notice.notificationId = ++notifyIdSeed;
                }

                notification.flags &= ~Notification.FLAG_NO_CLEAR;
                notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
            }

            // This flag is set on every status, clearable or not, and keeps repeated progress
            // posts silent.
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        }
        // A new notice starts with id 0, so its first post assigns the next seed value; below
        // Jelly Bean this is the only id assignment.
        if (notice.notificationId <= 0) {
            notice.notificationId = ++notifyIdSeed;
        }
        // Below Jelly Bean nothing is built above, so only an already existing notification is
        // posted.
        if (manager != null && notification != null) {
            if (notice.status == Constant.LOAD_STATUS_PAUSED) {
                Logger2.log("notice", "notify:pause");
            }

            manager.notify(notice.notificationId, notification);
            Logger2.log("notice", "notify:" + notice.notificationId);
        }
        return notification;
    }

    /**
     * Re-runs the task through the recommend plugin, then clears the notice and its state;
     * stateChange calls this when a completed notice is tapped.
     */
    public final void callInstall(final Context context, final String aId) {
        KwaiAppTask mTask = BoxAPI.getPlugin(PluginStore.RECOMMEND).getAppTask(aId);
        if (mTask != null) {
            BoxAPI.getPlugin(PluginStore.RECOMMEND).doTask(mTask, false);
        }
        removeNotice(context, aId);
    }

    /**
     * Ignores callbacks without an app id, or whose url differs from the notice's, since the
     * notice then belongs to another download of the same app. Marks the notice complete and
     * pinned, which makes showNotify treat it as clearable, and switches its click to install. The
     * finish report is sent only when info.progress is above 0. The package-to-app mapping is
     * recorded even without a notice, so onPackageAdd can still handle the install.
     */
    @Override
    public final void completed(TaskInfo info) {
        Logger2.log("notice", "completed:" + info.appId);
        if (TextUtils.isEmpty(info.appId)) {
            return;
        }

        DownloadNotice notice = DownloadNotice.find(info.appId);
        if (notice != null) {
            if (!notice.url.equals(info.url)) {
                Logger2.log("notice", " url is change");
                return;
            }
            notice.status = Constant.LOAD_STATUS_COMPLETED;
            notice.sizeText = "";
            notice.progress = 100;
            notice.pinned = true;
            if (GlobalConfig.getContext() != null) {
                notice.setAction("notice_action_install");
            }
            Logger2.log("notice", "complete:");
            showNotice(notice);
            if (info.progress > 0) {
                reportTask(info.appId, "box_finish_download");
            }
        } else {
            Logger2.log("notice", "complete app info is null");
        }

        KwaiAppTask task = BoxAPI.getPlugin(PluginStore.RECOMMEND).getAppTask(info.appId);
        if (task != null && !TextUtils.isEmpty(task.appPackage)) {
            pendingPackages.put(task.appPackage, info.appId);
        }
    }

    /**
     * Resumes the task and clears the notice and its state; onNetStatusChange uses it for
     * automatic retries.
     */
    public final void continueTask(Context context, String aId) {
        KwaiAppTask mTask = BoxAPI.getPlugin(PluginStore.RECOMMEND).getAppTask(aId);
        if (mTask != null) {
            BoxAPI.getPlugin(PluginStore.RECOMMEND).doTask(mTask, false);
        }
        removeNotice(context, aId);
    }

    /**
     * Network-type failures (socket, unknown host, timeout, network policy) are shown as paused
     * and enrolled for retry with a count of 0. An existing count is kept, so repeated errors do
     * not reset it. Other failures show an error with zero progress, a pinned and clearable
     * notification, and a retry action.
     */
    @Override
    public final void error(TaskInfo info, Throwable err) {
        Logger2.log("notice", "error:" + info.appId + "/" + err);
        if (TextUtils.isEmpty(info.appId)) {
            return;
        }

        DownloadNotice notice = DownloadNotice.find(info.appId);
        if (notice != null) {
            if (!notice.url.equals(info.url)) {
                Logger2.log("notice", " url is change");
                return;
            } else if (err instanceof SocketException ||
                    err instanceof UnknownHostException ||
                    err instanceof SocketTimeoutException ||
                    err instanceof FileDownloadNetworkPolicyException) {
                notice.status = Constant.LOAD_STATUS_PAUSED;
                if (!retryCounts.containsKey(info.appId)) {
                    retryCounts.put(info.appId, 0);
                }
                if (GlobalConfig.getContext() != null) {
                    notice.setAction("notice_action_change");
                }
            } else {
                notice.status = Constant.LOAD_STATUS_ERROR;
                notice.sizeText = "";
                notice.progress = 0;
                notice.pinned = true;
                if (GlobalConfig.getContext() != null) {
                    notice.setAction("notice_action_retry");
                }
            }
            showNotice(notice);
        } else {
            Logger2.log("notice", "error app info is null");
        }

    }

    /**
     * Registers this object for download callbacks and the notification receiver, then sets the
     * icon size, which stays at 0 when no context is available.
     */
    public final void init() {
        TaskRegistry.register(this);

        NoticeReceive.getInstance().register(GlobalConfig.getContext());
        if (GlobalConfig.getContext() != null) {
            iconHeight = iconWidth = ViewUtil.dip2px(GlobalConfig.getContext(), 43f);
        }
    }

    /**
     * Decodes a downloaded icon at reduced size and caches it under its path. The first decode
     * reads only the dimensions, and the sample size is the larger rounded ratio of image to
     * target size. For example, with a 129 px target, a 512x256 image gives round(3.97)=4 and
     * round(1.98)=2, so it is decoded at a quarter scale. RGB_565 drops the alpha channel to halve
     * memory per pixel.
     */
    public final void onIconComplete(TaskInfo info) {
        if (!TextUtils.isEmpty(info.path)) {
            File src = new File(info.path);
            if (src.exists() && src.canRead()) {
                String filePath = info.path;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                BitmapFactory.decodeFile(filePath, options);
                int h = options.outHeight;
                int w = options.outWidth;
                int inSampleSize = 1;
                if (w > iconWidth || h > iconHeight) {
                    inSampleSize = Math.max(Math.round(w * 1.0f / iconWidth),
                            Math.round(h * 1.0f / iconHeight)); //获得缩放比例
                }
                options.inSampleSize = inSampleSize;
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                if (bitmap != null) iconCache.put(info.path, bitmap);
            }
        }
    }

    /**
     * Reports the start of installation; the notice itself is left unchanged.
     */
    @Override
    public final void onInstall(TaskInfo info) {
        Logger2.log("notice", "callInstall:" + info.appId);
        if (!TextUtils.isEmpty(info.appId)) {
            reportTask(info.appId, "box_begin_to_install");
        }
    }

    /**
     * Any active connection counts as a change, since network type constants are non-negative.
     * Each enrolled app has its count bumped. While the value read from the entry is below 3, the
     * task is resumed through continueTask, which also removes that app's notice and retry entry
     * from the maps.
     */
    public final void onNetStatusChange(Context context) {
        if (context == null) return;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean change = networkInfo != null && networkInfo.getType() >= 0;
        if (change) {
            for (Map.Entry<String, Integer> entry : retryCounts.entrySet()) {
                retryCounts.put(entry.getKey(), entry.getValue() + 1);
                if (entry.getValue() < 3) {
                    continueTask(context, entry.getKey());
                }

            }
        }
    }

    /**
     * Clears the notice and its state without touching the download task.
     */
    public final void onNoticeDelete(Context context, String aId) {
        removeNotice(context, aId);
    }

    /**
     * Only packages recorded by completed are handled. remove takes the entry before any work
     * starts, so a second install broadcast for the same package does nothing. The task is
     * reported to the global callback as installed, and the cached apk is deleted; its name is the
     * app id plus md5 with .apk, in the external cache directory. Failures in that block are
     * printed and do not stop the success report or the cleanup.
     */
    public final void onPackageAdd(Context context, String packageName) {
        if (pendingPackages.containsKey(packageName)) {
            String aId = pendingPackages.remove(packageName);
            if (!TextUtils.isEmpty(aId)) {
                try {
                    KwaiAppTask mTask = BoxAPI.getPlugin(PluginStore.RECOMMEND).getAppTask(aId);
                    if (mTask != null) {
                        TaskInfo info = new TaskInfo();
                        info.appId = mTask.appId;
                        info.url = mTask.taskUrl;
                        info.md5 = mTask.appMd5;
                        info.packageName = mTask.appPackage;
                        GlobalConfig.getGlobalCallBack().onInstalled(info);
                        String fileName = mTask.appId + mTask.appMd5 + ".apk";
                        File file = new File(GlobalConfig.getContext().getExternalCacheDir(), fileName);
                        if (file.exists() && file.isFile()) {
                            Logger2.log("file-delete", fileName + " delete :" + file.delete());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                reportTask(aId, "box_install_success");
                removeNotice(context, aId);
            }
        }
    }

    /**
     * Only logged; the notice is left as it was.
     */
    @Override
    public final void over(TaskInfo info) {
        Logger2.log("notice", "over:" + info.appId);
    }

    /**
     * Unlike the other callbacks, the work is posted to the UI thread, so the notice update runs
     * after this call returns.
     */
    @Override
    public final void paused(final TaskInfo info, final long totalBytes, final long soFarBytes) {
        Logger2.log("notice", "paused:" + info.appId);
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public final void run() {
                if (TextUtils.isEmpty(info.appId)) {
                    return;
                }

                DownloadNotice notice = DownloadNotice.find(info.appId);
                if (notice != null) {
                    if (!notice.url.equals(info.url)) {
                        Logger2.log("notice", " url is change");
                        return;
                    }

                    notice.status = Constant.LOAD_STATUS_PAUSED;
                    if (GlobalConfig.getContext() != null) {
                        notice.setAction("notice_action_change");
                    }

                    showNotice(notice);
                    reportTask(info.appId, "box_download_suspend");
                } else {
                    Logger2.log("notice", "complete app info is null");
                }
            }
        });
    }

    /**
     * The only place a notice is created. It is put in the map before its fields are set, and
     * nothing is posted yet, so the notification first appears on started or progress. Without a
     * task from the recommend plugin no notice exists, and later callbacks for the app are only
     * logged.
     */
    @Override
    public final void pending(final TaskInfo info, final long totalBytes, final long soFarBytes) {
        Logger2.log("notice", "pending:" + info.appId);
        if (TextUtils.isEmpty(info.appId)) {
            return;
        }

        KwaiAppTask mTask = BoxAPI.getPlugin(PluginStore.RECOMMEND).getAppTask(info.appId);
        if (mTask != null) {
            DownloadNotice notice = noticeMap.get(info.appId);
            if (notice == null) {
                notice = new DownloadNotice();
            }

            noticeMap.put(info.appId, notice);

            notice.url = info.url;
            notice.appName = mTask.appName;
            notice.appId = mTask.appId;
            notice.packageName = mTask.appPackage;
            notice.status = Constant.LOAD_STATUS_PENDING;

            // The icon path is the external cache directory plus the last path segment of adUrl,
            // and it must match the path that onIconComplete caches under.
            if (!TextUtils.isEmpty(mTask.adUrl)) {
                File src = new File(GlobalConfig.getContext().getExternalCacheDir(), mTask.adUrl.substring(mTask.adUrl.lastIndexOf('/') + 1));
                notice.iconPath = src.toString();
            }
        }
    }

    /**
     * Takes the percentage from info.progress rather than from the byte counts, which feed only
     * the size text of bytes so far and total joined by a slash. The total is formatted on the
     * first update and kept afterwards.
     */
    @Override
    public final void progress(final TaskInfo info, final long soFarBytes, final long totalBytes) {
        if (TextUtils.isEmpty(info.appId)) {
            Logger2.log("notice", " app_id is null");
            return;
        }

        DownloadNotice notice = DownloadNotice.find(info.appId);
        if (notice != null) {
            if (!notice.url.equals(info.url)) {
                Logger2.log("notice", " url is change");
                return;
            }
            if (TextUtils.isEmpty(notice.totalSize)) {
                notice.totalSize = FileUtil.getFileSizeStr(totalBytes);
            }

            notice.progress = info.progress;

            if (GlobalConfig.getInstance().isDebug()) {
                Logger2.log("notice", "progress:" + notice.progress);
            }

            notice.status = Constant.LOAD_STATUS_PROGRESS;
            notice.sizeText = FileUtil.getFileSizeStr(soFarBytes) + "/" + notice.totalSize;

            if (GlobalConfig.getContext() != null) {
                notice.setAction("notice_action_change");
            }

            showNotice(notice);
        } else {
            Logger2.log("notice", "progress app info is null");
        }
    }

    /**
     * Uses the map directly rather than find. The begin-download report is sent whenever
     * info.progress is 0 or less, even when no notice exists, so downloads already under way are
     * not reported again.
     */
    @Override
    public final void started(TaskInfo info) {
        Logger2.log("notice", "started:" + info.appId);
        if (TextUtils.isEmpty(info.appId)) {
            return;
        }

        DownloadNotice notice = noticeMap.get(info.appId);
        if (notice != null) {
            if (!notice.url.equals(info.url)) {
                Logger2.log("notice", " url is change");
                return;
            }
            notice.status = Constant.LOAD_STATUS_STARTED;
            showNotice(notice);
        }
        if (info.progress <= 0) {
            reportTask(info.appId, "box_begin_to_download");
        }
    }

    /**
     * Handles a tap on the change button. A paused notice resumes its task, a completed one
     * installs, and any other status, error included, pauses the task. Nothing happens without
     * both a task and a notice.
     */
    public final void stateChange(String aId) {
        KwaiAppTask mTask = BoxAPI.getPlugin(PluginStore.RECOMMEND).getAppTask(aId);
        if (mTask != null) {
            DownloadNotice notice = noticeMap.get(aId);
            if (notice == null) return;
            if (notice.status == Constant.LOAD_STATUS_PAUSED) {
                BoxAPI.getPlugin(PluginStore.RECOMMEND).doTask(mTask, false);
            } else if (notice.status == Constant.LOAD_STATUS_COMPLETED) {
                callInstall(GlobalConfig.getContext(), aId);
            } else {
                BoxAPI.getPlugin(PluginStore.RECOMMEND).pause(mTask);
            }
        }
    }

}
