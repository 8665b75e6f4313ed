/*
 * A single shared AdManager turns the current ad data into KwaiAppTask objects, builds the video
 * ad view for a task and carries out a task when it is clicked. For install tasks it starts an APK
 * download, or opens the app market first when allowed, and shows one progress dialog fed by a
 * download listener. For active and activity tasks it opens a deep link or the app itself.
 * Analytics and network reports run on ThreadUtil worker threads. The downloadDialog field is the
 * only mutable state. It is set on the UI thread and cleared when the dialog is dismissed or when
 * the download completes or fails.
 */
package com.kwai.allin.alive.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.kwai.allin.alive.BoxAPI;
import com.kwai.allin.alive.Code;
import com.kwai.allin.alive.Constant;
import com.kwai.allin.alive.GlobalConfig;
import com.kwai.allin.alive.api.AdDataManager;
import com.kwai.allin.alive.api.AdTaskController;
import com.kwai.allin.alive.api.AppManager;
import com.kwai.allin.alive.api.RequestHandler;
import com.kwai.allin.alive.dialog.DownloadDialog;
import com.kwai.allin.alive.core.download.DownloadTaskListener2;
import com.kwai.allin.alive.core.plugin.InitListener;
import com.kwai.allin.alive.core.activity.ActivityStack;
import com.kwai.allin.alive.core.callback.ResultCallback;
import com.kwai.allin.alive.core.log.Logger2;
import com.kwai.allin.alive.listener.IVideo;
import com.kwai.allin.alive.model.ADConfig;
import com.kwai.allin.alive.model.ADStyle;
import com.kwai.allin.alive.model.AdInfo;
import com.kwai.allin.alive.model.AppInfo;
import com.kwai.allin.alive.model.KwaiAppTask;
import com.kwai.allin.alive.model.TaskInfo;
import com.kwai.allin.alive.storage.AdTaskManager;
import com.kwai.allin.alive.util.AppUtils;
import com.kwai.allin.alive.util.ResUtil;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class AdManager implements AdTaskController, InitListener {
  /**
   * Created eagerly when the class loads, so getInstance never returns null.
   */
  private static AdManager INSTANCE = new AdManager();
  /**
   * At most one dialog exists at a time. A new one is built only while this is null, and it is
   * reset by the dialog's dismiss listener or by taskListener.
   */
  private DownloadDialog downloadDialog;

  public static AdManager getInstance() {
    return INSTANCE;
  }

  /**
   * Returns null for a null or empty map, so the caller's extension stays null too. Entries that
   * put rejects are skipped silently, and one entry k=v gives {"k":"v"}.
   */
  private static String buildJson(Map<String, String> map) {
    if (map != null && map.size() > 0) {
      JSONObject jo = new JSONObject();
      for (Map.Entry<String, String> s : map.entrySet()) {
        try {
          jo.put(s.getKey(), s.getValue());
        } catch (Exception e) {

        }
      }
      return jo.toString();
    }
    return null;
  }

  @Override
  public final void init(ResultCallback resultCallback) {
    Logger2.debug("init", "ad");
    resultCallback.onResult(Code.SUCCESS, "cache success");
  }

  @Override
  public final int getVersion() {
    return 0;
  }

  @Override
  public final IVideo createView(final KwaiAppTask task, final Map<String, String> map,
      final android.view.View.OnClickListener listener) {
    // The view is built here, so a call from any other thread fails fast instead of touching views
    // off the UI thread.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("you need call this method from UI thread");
    }
    if (task == null) {
      return null;
    }
    AdInfo info = new AdInfo();
    info.id = task.adId;
    info.url = task.adUrl;
    info.cover = task.adThumb;
    info.type = task.adType;
    info.guide = task.adGuideText;
    // Width and height travel as strings and are parsed back here, so they must hold decimal
    // integers such as "720".
    info.width = Integer.valueOf(task.adSrcWidth);
    info.height = Integer.valueOf(task.adSrcHeight);
    // The current ad app is dereferenced, so it must be set before a view is created.
    info.appName = AdTaskManager.getInstance().getCurrentAdApp().appName;
    info.action = task.taskAction;
    // An existing extension wins; otherwise the map is serialized, and an empty map leaves it
    // null.
    task.extension = TextUtils.isEmpty(task.extension) ? buildJson(map) : task.extension;

    VideoAdView videoAdView = new VideoAdView(info);
    videoAdView.setOnClick(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        doTaskImpl(task, true, "box_video_click");
      }
    });
    videoAdView.setOnHideClick(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        if (listener != null) {
          listener.onClick(v);
        }
      }
    });
    return videoAdView;
  }

  @Override
  public final void doTask(KwaiAppTask task, boolean taskIgnore) {
    doTaskImpl(task, taskIgnore, "box_task_click");
  }

  @Override
  public final void doTaskImpl(final KwaiAppTask task, boolean taskIgnore, final String action) {
    Logger2.debug("task", "run task:" + task.taskId);
    ThreadUtil.execute(new Runnable() {
      @Override
      public final void run() {
        // The report's result is only logged; the click event below is sent either way.
        Logger2.debug("ad:", BoxAPI.getPlugin(RequestHandler.class).reportActivityStatus(task.taskId));
        Map<String, String> map = new HashMap<>();
        map.put("app_id", task.appId);
        map.put("ad_id", task.adId);
        map.put("task_type", task.taskAction);
        map.put("task_id", task.taskId);
        GlobalConfig.getGlobalCallBack().reportAction(action, map);
      }
    });
    task.taskIgnore = taskIgnore;
    // Both branches read download and package data from this one AppInfo.
    final AppInfo currentAdApp = BoxAPI.getPlugin(AdDataManager.class).getCurrentAdApp();
    boolean isPackageExist = false;
    boolean gotoMarket = false;
    // The install path is wrapped in a Runnable so that it can run directly or only when opening
    // the market fails.
    if (task.taskAction.equals("install")) {
      Runnable runnable = new Runnable() {

        @Override
        public final void run() {
          TaskInfo info = new TaskInfo();
          info.url = currentAdApp.downloadUrl;
          info.md5 = currentAdApp.md5;
          // The file is named after the last URL segment, so a URL ending in /game.apk is saved as
          // game.apk in the external cache directory.
          info.path = new File(GlobalConfig.getContext().getExternalCacheDir(),
              info.url.substring(info.url.lastIndexOf('/') + 1)).toString();
          info.needInstall = true;
          int status = BoxAPI.getPlugin(AppManager.class).queryDownloadStatus(info.url, info.path);
          // When the manager already reports this URL and path as completed, the file details are
          // passed to AppUtils.isFileCompleteThenDelete before loadAPK is called.
          if (Constant.LOAD_STATUS_COMPLETED == status) {
            AppInfo appInfo = new AppInfo();
            appInfo.localPath = info.path;
            appInfo.downloadUrl = info.url;
            appInfo.md5 = info.md5;
            AppUtils.isFileCompleteThenDelete(appInfo);
          }
          // taskListener is what feeds progress, waiting, completion and errors to the dialog
          // built below.
          BoxAPI.getPlugin(AppManager.class).loadAPK(info, taskListener);
          // The dialog needs an Activity and the UI thread. The game activity is preferred;
          // otherwise the stack is scanned from its end for the most recent activity that is not
          // finishing.
          ThreadUtil.executeUI(new Runnable() {
            @Override
            public final void run() {
              Activity activity = null;
              if (GlobalConfig.getInstance().getGameActivity() != null) {
                activity = GlobalConfig.getInstance().getGameActivity();
              } else {
                ActivityStack stack = ActivityStack.getInstance();
                if (stack.activities != null && stack.activities.size() > 0) {
                  for (int i = stack.activities.size() - 1; i >= 0; i--) {
                    Activity candidate = stack.activities.get(i);
                    if (candidate != null && !candidate.isFinishing()) {
                      activity = candidate;
                      break;
                    }
                  }
                }
              }
              // With no usable activity, or with a dialog already showing, the download goes on
              // without a new dialog.
              if (downloadDialog == null && activity != null) {
                downloadDialog = new DownloadDialog();
                DownloadDialog d = downloadDialog;
                final Runnable clearDialog = new Runnable() {
                  @Override
                  public final void run() {
                    downloadDialog = null;
                  }
                };
                // Read before showing so a resumed download starts at its current percent instead
                // of zero.
                int progress =
                    BoxAPI.getPlugin(AppManager.class).getDownloadProgress(info.url, info.path);
                d.activity = activity;
                d.dialogView = activity.getLayoutInflater().inflate(
                    ResUtil.getLayout(activity, "box_downloading_dialog"), null);
                d.dialog =
                    new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
                d.dialog.setContentView(d.dialogView);
                d.dialogView.setBackgroundResource(ResUtil.getDrawable(activity, "box_update_alert_dialog_bg"));
                // Views are located by tag, so the inflated layout must carry progress_tv,
                // progress_bar and close_btn tags.
                d.progressText = d.dialogView.findViewWithTag("progress_tv");
                d.progressBar = d.dialogView.findViewWithTag("progress_bar");
                d.progressBar.setProgressDrawable(activity.getResources().getDrawable(ResUtil.getDrawable(activity, "box_progressbar")));
                d.closeButton = d.dialogView.findViewWithTag("close_btn");
                d.closeButton.setVisibility(View.VISIBLE);
                d.dialog.setCanceledOnTouchOutside(true);
                d.dialog.setCancelable(true);
                d.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                d.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
                d.dialog.show();
                // Clearing the manager's field on any dismiss, whether by the close button, the
                // back key or an outside touch, lets the next install build a fresh dialog.
                d.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                  @Override
                  public final void onDismiss(DialogInterface dialog) {
                    if (clearDialog != null) {
                      clearDialog.run();
                    }
                    d.dialog = null;
                    d.activity = null;
                  }
                });
                d.closeButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public final void onClick(View v) {
                    d.dismiss();
                  }
                });
                // Zero or below shows the waiting text; 37 shows the bar at 37 with 37% in the
                // title.
                if (progress <= 0) {
                  d.showWaiting();
                } else {
                  d.updateProgress(progress);
                }
              }
            }
          });
        }
      };
      // downloadDirect skips the market. Otherwise the market is tried only with a package name,
      // and the download runs when the market did not open.
      if (currentAdApp.downloadDirect) {
        runnable.run();
      } else {
        if (!TextUtils.isEmpty(currentAdApp.packageName)) {
          gotoMarket = BoxAPI.getPlugin(AppManager.class)
              .openMarket(currentAdApp.packageName);
        }
        if (!gotoMarket) {
          runnable.run();
        }
      }
      // Marked started on every install path, whether the market opened or the download began.
      task.taskStatus = "start";
      AdTaskManager.getInstance().updateExecutingActId(task);
      return;
    }
    // Opens the task URL as a VIEW intent limited to the ad app's package. Any exception is only
    // printed, and the code then falls back to launching the app by package name.
    if (task.taskAction.equals("active")
        || task.taskAction.equals("activity")) {
      try {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(task.taskUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(currentAdApp.packageName);
        if (AppUtils.isIntentAvailable(GlobalConfig.getContext(), intent)) {
          GlobalConfig.getContext().startActivity(intent);
          isPackageExist = true;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (!isPackageExist && !TextUtils.isEmpty(currentAdApp.packageName)) {
        isPackageExist = AppUtils
            .gotoApp(GlobalConfig.getContext(), currentAdApp.packageName, null);
      }
      // The task is marked started only when one of the two launches succeeded.
      if (isPackageExist) {
        task.taskStatus = "start";
        AdTaskManager.getInstance().updateExecutingActId(task);
      }
      // 打开 com.smile.gifmaker 时的埋点
      if ("com.smile.gifmaker".equals(currentAdApp.packageName)) {
        // This event is sent whether or not the app was actually opened.
        final Map<String, String> map = new HashMap<>();
        map.put("app_id", task.appId);
        map.put("ad_id", task.adId);
        GlobalConfig.getGlobalCallBack().reportAction("box_open_app", map);
      }
    }
  }

  @Override
  public final ADStyle getABStyle() {
    return AdTaskManager.getInstance().getStyle();
  }

  @Override
  public final ADConfig getADConfig() {
    return AdTaskManager.getInstance().getADConfig();
  }

  @Override
  public final KwaiAppTask getNewTask(String type) {
    Logger2.debug("ad", "getNewTask:" + type);
    if (TextUtils.isEmpty(type) || type.equals("all")) {
      type = BoxAPI.getPlugin(AdDataManager.class).getShowType();
    }
    KwaiAppTask kwaiAppTask = null;
    List<AdInfo> list = null;
    if ("install".equals(type)) {
      // singletonList of a null ad gives a one-element list holding null, which the model null
      // check below catches.
      list = new ArrayList<>(Collections.singletonList(BoxAPI.getPlugin(AdDataManager.class).getAdInstall()));
    } else if ("active".equals(type)) {
      list = new ArrayList<>(Collections.singletonList(BoxAPI.getPlugin(AdDataManager.class).getAdActive()));
    } else if ("activity".equals(type)) {
      list = new ArrayList<>(BoxAPI.getPlugin(AdDataManager.class).getAdActivity());
    }
    if (list != null && list.size() > 0) {
      AdInfo model = list.get(0);
      if (model != null) {
        kwaiAppTask = new KwaiAppTask();
        kwaiAppTask.appId = GlobalConfig.getInstance().getAdAppId();
        // Without actInfo the task gets an empty id, URL and description, expiry "0" and exposure
        // "false".
        kwaiAppTask.taskId = model.actInfo != null ? model.actInfo.id : "";
        kwaiAppTask.taskExpireDate = model.actInfo != null ? model.actInfo.expireAt : "0";
        kwaiAppTask.taskUrl = model.actInfo != null ? model.actInfo.deeplink : "";
        kwaiAppTask.taskDes = model.actInfo != null ? model.actInfo.desc : "";
        kwaiAppTask.exposure = model.actInfo != null ? "" + model.actInfo.exposure : "false";
        kwaiAppTask.taskAction = model.action;
        kwaiAppTask.adUrl = model.url;
        kwaiAppTask.adId = model.id;
        kwaiAppTask.adThumb = model.cover;
        kwaiAppTask.adGuideText = model.guide;
        // Numbers are stored as strings; createView parses width and height back with
        // Integer.valueOf.
        kwaiAppTask.adSrcHeight = "" + model.height;
        kwaiAppTask.adSrcWidth = "" + model.width;
        kwaiAppTask.adType = "" + model.type;
        ADStyle style = AdTaskManager.getInstance().getStyle();
        if (style != null) {
          kwaiAppTask.stylePolicy = style.policy;
          kwaiAppTask.styleValue = style.value;
        }
      }
    }

    AppInfo currentAdApp = BoxAPI.getPlugin(AdDataManager.class).getCurrentAdApp();
    boolean isInstall = false;
    // Without a package name the app counts as not installed, so active and activity tasks are
    // dropped.
    if (currentAdApp != null && !TextUtils.isEmpty(currentAdApp.packageName)) {
      isInstall = AppUtils.isPackageExist(GlobalConfig.getContext(), currentAdApp.packageName);
    }
    if (currentAdApp != null) {
      Logger2.debug("getTask info", currentAdApp.toString());
    }
    // 已经安装就不返回下载安装的任务
    if (kwaiAppTask != null && kwaiAppTask.taskAction.equals("install") && isInstall) {
      Logger2.info("getTask", "get install return null with isInstall");
      return null;
    }
    // 没有安装就不返回 active activity 任务
    if (kwaiAppTask != null && (kwaiAppTask.taskAction
        .equals("activity") || kwaiAppTask.taskAction
        .equals("active")) && !isInstall) {
      Logger2.info("getTask", "get active | activity return null with not install");
      return null;
    }
    if (kwaiAppTask != null) {
      String thumb = kwaiAppTask.adThumb;
      // The thumbnail URL is handed to loadAPK on a worker thread with no path and no listener.
      ThreadUtil.execute(new Runnable() {
        @Override
        public final void run() {
          TaskInfo info = new TaskInfo();
          info.url = thumb;
          BoxAPI.getPlugin(AppManager.class).loadAPK(info, null);
        }
      });
    }
    // A task already running is kept, and only its ignore flag is merged: a new false with an
    // existing true leaves false, so the flag stays true only if both are true.
    KwaiAppTask original = AdTaskManager.getInstance().isRunning(kwaiAppTask);
    if (original == null) {
      AdTaskManager.getInstance().addExecutingActId(kwaiAppTask);
    } else if (kwaiAppTask != null) {
      original.taskIgnore = kwaiAppTask.taskIgnore && original.taskIgnore;
    }
    // Material refresh runs on every call, even when no task is returned.
    ThreadUtil.execute(new Runnable() {
      @Override
      public final void run() {
        BoxAPI.getPlugin(AdDataManager.class).updateMaterial();
      }
    });
    Logger2.info("getTask", kwaiAppTask == null ? "null"
        : "task_id:" + kwaiAppTask.taskId + " action:" + kwaiAppTask.taskAction);
    return kwaiAppTask;
  }

  /**
   * Bridges download events to the shared dialog: completion and errors dismiss and forget it,
   * pending and started show the waiting text, and progress shows a percent. Each event calls
   * super first.
   */
  private DownloadTaskListener2 taskListener = new DownloadTaskListener2() {
    @Override
    public final void completed(TaskInfo info) {
      super.completed(info);
      if (downloadDialog != null) {
        downloadDialog.dismiss();
        downloadDialog = null;
      }
    }

    @Override
    public final void error(TaskInfo info, Throwable e) {
      super.error(info, e);
      if (downloadDialog != null) {
        downloadDialog.dismiss();
        downloadDialog = null;
      }
    }

    @Override
    public final void paused(TaskInfo info, long length, long fileOffset) {
      super.paused(info, length, fileOffset);
    }

    @Override
    public final void pending(TaskInfo info, long length, long fileOffset) {
      super.pending(info, length, fileOffset);
      if (downloadDialog != null) {
        downloadDialog.showWaiting();
      }
    }

    @Override
    public final void progress(TaskInfo info, long fileOffset, long length) {
      super.progress(info, fileOffset, length);
      if (downloadDialog != null) {
        // The multiplication is done in long before dividing, so 512 of 2048 bytes gives 51200 /
        // 2048 = 25.
        int percent = (int) (fileOffset * 100 / length);
        downloadDialog.updateProgress(percent);
      }
    }

    @Override
    public final void started(TaskInfo info) {
      super.started(info);
      if (downloadDialog != null) {
        downloadDialog.showWaiting();
      }
    }
  };

  @Override
  public final void reportExposure(final String from, final KwaiAppTask task) {
    ThreadUtil.execute(new Runnable() {
      @Override
      public final void run() {
        Map<String, String> map = new HashMap<>();
        map.put("exposure_type", from);
        map.put("app_id", task.appId);
        map.put("ad_id", task.adId);
        map.put("task_type", task.taskAction);
        map.put("task_id", task.taskId);
        if ("all".equals(from)) {
          GlobalConfig.getGlobalCallBack().reportAction("box_video_exposure", map);
          GlobalConfig.getGlobalCallBack().reportAction("box_task_exposure", map);
        }
        if ("gameTask".equals(from)) {
          GlobalConfig.getGlobalCallBack().reportAction("box_task_exposure", map);
        }
        if ("smallWindow".equals(from)) {
          GlobalConfig.getGlobalCallBack().reportAction("box_video_exposure", map);
        }
      }
    });
  }
}
