/*
 * Follows app foreground and background through process lifecycle events, and per-activity pages
 * through activity callbacks, feeding the Kanas singleton with launch, app-usage and Wi-Fi stat
 * events plus a session id. Each activity gets a PageRecord keyed by its hashCode.
 * mCurrentActivityPage follows the activity most recently created, started or resumed.
 * switchPageTo queues pages while the current activity is marked unreliable, that is after a
 * pause, and the next create, start or resume flushes them in order. While the app is in the
 * foreground, an RxJava interval saves a usage snapshot to SharedPreferences, and onBackground
 * reports the total and clears it. The synchronized onBackground method and the snapshot block
 * both lock this instance.
 */
package com.kwai.kanas;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.google.protobuf.nano.MessageNano;
import com.kuaishou.protobuf.log.stat.nano.ClientStat;
import com.kwai.kanas.base.R;
import com.kwai.kanas.debug.PageInfoView;
import com.kwai.kanas.device.DeviceInfo;
import com.kwai.kanas.interfaces.KanasConfig;
import com.kwai.kanas.interfaces.Page;
import com.kwai.kanas.interfaces.PageTag;
import com.kwai.kanas.page.PageItem;
import com.kwai.kanas.page.PageRecord;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
  /**
   * Holds live activities only, keyed by activity.hashCode(). onActivityDestroyed moves each entry
   * into mDestroyedPageRecords.
   */
  private SparseArray<PageRecord> mPageRecords = new SparseArray<>();
  private PageRecord mCurrentActivityPage;
  /**
   * 记录destroy了的activity的页面记录，只保留最近的20条
   */
  private LinkedHashMap<Integer, PageRecord> mDestroyedPageRecords = new LinkedHashMap<Integer, PageRecord>(20) {
    // Returning true once the size passes 20 evicts the eldest inserted entry, so the 21st put
    // drops the first.
    @Override
    protected boolean removeEldestEntry(Map.Entry<Integer, PageRecord> eldest) {
      return size() > 20;
    }
  };

  private boolean mSessionIdAutoUpdate = true;
  /**
   * All three times are SystemClock.elapsedRealtime milliseconds. A value of -1 means not yet set,
   * so the first foreground counts zero time in the background.
   */
  private long mLeaveApplicationTime = -1;
  private long mEnterApplicationTime = -1;
  private long mLastAppUsageSnapshotTime = -1; // 上一次App使用时长的快照时间戳（毫秒）
  /**
   * 定时保存App使用时长快照的任务
   */
  private Disposable mAppUsageSnapshotDisposable = null;
  /**
   * 是否前台
   */
  private boolean mIsForeground = false;
  private StatCallback mCallback;
  /**
   * 上一次前台可见Activity
   */
  private Activity mTopActivity;
  private Disposable mWifiStateReportDisposable = null;

  private Handler mUIHandler;

  private boolean mCurrentActivityReliable = false;  // 标记当前activity对象是否可靠，默认位false,表示不可靠
  private Queue<Page> mPendingPages = new LinkedBlockingQueue<>();  // 做activity切换的时候，来不及查看当前的activity对象，需要使用
// pendingQueue记录准备添加的数据，保证时序的正确性

  private String mSessionId = UUID.randomUUID().toString();
  private SharedPreferences mPreferences;
  /**
   * 5 × 1000 = 5000 ms delay before the first Wi-Fi stat tick.
   */
  private static final int DELAY_WIFI_STAT_COLLECT = 5 * (int) DateUtils.SECOND_IN_MILLIS;//5秒

  public LifecycleCallbacks(StatCallback callback) {
    mCallback = callback;
    // This preference file stores the app_usage_snapshot_duration and app_usage_snapshot keys
    // between ticks and across process restarts.
    mPreferences = Kanas.get().getConfig().context().getSharedPreferences("KanasSharedPreference", Context.MODE_PRIVATE);
  }

  private void refreshPageInfoView() {
    // Only an explicit FALSE disables the overlay. A null setting counts as enabled.
    if (Boolean.FALSE.equals(Kanas.get().getConfig().showPageInfoView())) {
      return;
    }

    // Runs on the main thread and re-reads mTopActivity at run time, since it may have changed or
    // be finishing by then.
    getUIHandler().post(() -> {
      if (mTopActivity == null || mTopActivity.isFinishing()) {
        return;
      }

      View decoreView = mTopActivity.getWindow().getDecorView();
      if (decoreView == null) {
        return;
      }
      PageInfoView pageInfoView = decoreView.findViewById(R.id.kanas_debug_layout_page_info);
      if (pageInfoView != null) {
        pageInfoView.refresh();
      }
    });
  }

  private void showPageInfoView(Activity activity) {
    if (Boolean.FALSE.equals(Kanas.get().getConfig().showPageInfoView())) {
      return;
    }

    getUIHandler().post(() -> {
      if (activity == null || activity.isFinishing()) {
        return;
      }

      View decoreView = activity.getWindow().getDecorView();
      if (decoreView == null) {
        return;
      }

      PageInfoView view = new PageInfoView(activity);
      ((ViewGroup) decoreView).addView(view);
      // The fixed id lets refreshPageInfoView find this overlay later through findViewById on the
      // decor view.
      view.setId(R.id.kanas_debug_layout_page_info);
      view.bringToFront();
    });
  }

  private Handler getUIHandler() {
    if (mUIHandler == null) {
      mUIHandler = new Handler(Looper.getMainLooper());
    }
    return mUIHandler;
  }

  /**
   * Marks the current activity reliable and replays queued pages into mCurrentActivityPage in FIFO
   * order. Callers point mCurrentActivityPage at a record first, because the loop calls addPage on
   * it for each queued page.
   */
  private void doSwitchToPendingPages() {
    mCurrentActivityReliable = true;
    while (mPendingPages.size() > 0) {
      Page p = mPendingPages.remove();
      mCurrentActivityPage.addPage(p);
    }
    refreshPageInfoView();
  }

  public boolean isForeground() {
    return mIsForeground;
  }

  public String getSessionId() {
    return mSessionId;
  }

  /** 设置是否自动更新sessionId */
  public void setSessionIdAutoUpdate(boolean flag) {
    mSessionIdAutoUpdate = flag;
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  private void onForeground() {
    mEnterApplicationTime = SystemClock.elapsedRealtime();
    mLastAppUsageSnapshotTime = mEnterApplicationTime;

    mIsForeground = true;
    long timeInBkg = 0;
    // Example: left at 10,000 and returned at 70,000 gives timeInBkg 60,000. If that exceeds
    // newSessionBkgIntervalMs and auto-update is on, a new UUID session starts. The first
    // foreground has timeInBkg 0.
    if (mLeaveApplicationTime >= 0) {
      timeInBkg = mEnterApplicationTime - mLeaveApplicationTime;
    }
    boolean isNewSession = false;
    if (mSessionIdAutoUpdate
        && timeInBkg > Kanas.get().getConfig().newSessionBkgIntervalMs()) {
      mSessionId = UUID.randomUUID().toString();
      mEnterApplicationTime = SystemClock.elapsedRealtime();
      isNewSession = true;
    }

    // A hot launch (cold false, mode 2) is recorded only in the main process and only after a
    // background stay longer than hotLaunchBkgIntervalMs.
    if (Kanas.get().getConfig().autoLaunchEvent()
        && timeInBkg > Kanas.get().getConfig().hotLaunchBkgIntervalMs()
        && DeviceInfo.isMainProcess(Kanas.get().getConfig().context())) {
      ClientStat.LaunchEvent event = new ClientStat.LaunchEvent();
      event.cold = false;
      event.mode = 2;
      Kanas.get().addAppLaunchEvent(event);
    }
    Kanas.get().onAppForeground(isNewSession);
    schedulerAppUsageSnapshot();
    schedulerWifiStateCollector();
  }

  void schedulerAppUsageSnapshot() {
    if (!Kanas.get().getConfig().autoAddAppUsageEvent()
        || !DeviceInfo.isMainProcess(Kanas.get().getConfig().context())) {
      return;
    }

    long interval = Kanas.get().getConfig().appUsageSaveInterval();
    // A non-positive interval disables snapshots. mLastAppUsageSnapshotTime below 0 means
    // onForeground has not set a start time yet.
    if (interval <= 0 || mLastAppUsageSnapshotTime < 0) {
      return;
    }

    // Any previous timer is disposed first, so only one snapshot interval runs at a time.
    if (mAppUsageSnapshotDisposable != null && !mAppUsageSnapshotDisposable.isDisposed()) {
      mAppUsageSnapshotDisposable.dispose();
    }

    // Each tick adds the time since the last tick to the stored total. Example: stored 5,000, last
    // tick 100,000, now 160,000 gives 65,000 saved, with the last tick set to 160,000. An error
    // ends the timer silently through the empty error consumer.
    mAppUsageSnapshotDisposable = Observable.interval(Kanas.get().getConfig().appUsageSaveInterval(), TimeUnit.MILLISECONDS)
        .doOnNext((Long aLong) -> {
          // 与onBackground互斥；已进入后台时快照已上报并清除，不再写回
          synchronized (this) {
            if (!mIsForeground) {
              return;
            }
            long now = SystemClock.elapsedRealtime();
            long duration = now - mLastAppUsageSnapshotTime + mPreferences.getLong("app_usage_snapshot_duration", 0);
            mLastAppUsageSnapshotTime = now;
            MessageNano snapshot = Kanas.get().buildAppUsageStatPackage(duration, mCurrentActivityPage.getCurrentPage());
            // The protobuf snapshot is stored as Base64 text with no line breaks so it fits in a
            // string preference.
            String base64 = Base64.encodeToString(MessageNano.toByteArray(snapshot), Base64.NO_WRAP);
            mPreferences.edit()
                .putLong("app_usage_snapshot_duration", duration)
                .putString("app_usage_snapshot", base64)
                .apply();
          }
        })
        .subscribeOn(Schedulers.io())
        .subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
  }

  void schedulerWifiStateCollector() {
    KanasConfig config = Kanas.get().getConfig();
    if (!config.autoWifiStatEvent()
        || !DeviceInfo.isMainProcess(config.context())) {
      return;
    }
    stopWifiStateCollector();
    // The first tick comes after 5000 ms, then one every wifiStatIntervalMs on the io scheduler.
    // The earlier subscription is stopped above so restarts never stack timers.
    mWifiStateReportDisposable = Observable.interval(DELAY_WIFI_STAT_COLLECT, config.wifiStatIntervalMs(), TimeUnit.MILLISECONDS)
        .subscribeOn(Schedulers.io())
        .subscribe((v) -> Kanas.get().reportWifiStat(),
            Functions.emptyConsumer()
        );
  }

  void stopWifiStateCollector() {
    if (mWifiStateReportDisposable != null && !mWifiStateReportDisposable.isDisposed()) {
      mWifiStateReportDisposable.dispose();
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  private synchronized void onBackground() {
    mLeaveApplicationTime = SystemClock.elapsedRealtime();
    if (Kanas.get().getConfig().autoAddAppUsageEvent()
        && DeviceInfo.isMainProcess(Kanas.get().getConfig().context())) {
      // 上报应用使用时长，并清除保存的快照
      if (mAppUsageSnapshotDisposable != null && !mAppUsageSnapshotDisposable.isDisposed()) {
        mAppUsageSnapshotDisposable.dispose();
      }
      // Following the example above, backgrounding at 170,000 reports 170,000 − 160,000 + 65,000 =
      // 75,000 ms. The keys are then removed so the next foreground starts again from 0.
      Kanas.get().addAppUsageEvent(mLeaveApplicationTime - mLastAppUsageSnapshotTime
          + mPreferences.getLong("app_usage_snapshot_duration", 0), mCurrentActivityPage.getCurrentPage());
      mPreferences.edit().remove("app_usage_snapshot_duration").remove("app_usage_snapshot").apply();
    }
    mIsForeground = false;
    Kanas.get().onAppBackground();
    stopWifiStateCollector();
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    mTopActivity = activity;
    // An empty mPageRecords marks the first activity since no activity was alive. A positive
    // takeColdStartTime picks a cold launch (mode 1); otherwise it is recorded as mode 2.
    if (mPageRecords.size() == 0
        && Kanas.get().getConfig().autoLaunchEvent()
        && DeviceInfo.isMainProcess(activity)) {
      ClientStat.LaunchEvent event = new ClientStat.LaunchEvent();
      if (Kanas.get().takeColdStartTime() > 0) {
        event.cold = true;
        event.mode = 1;
        Kanas.get().addAppLaunchEvent(event);
      } else {
        event.cold = false;
        event.mode = 2;
        Kanas.get().addAppLaunchEvent(event);
      }
    }

    // If an earlier activity record exists, queued pages are flushed into it before the switch.
    // Otherwise they are discarded, since there is no record to attach them to.
    if (mCurrentActivityPage != null) {
      doSwitchToPendingPages();
    } else {
      mCurrentActivityReliable = true;
      mPendingPages.clear();
    }

    // 存储activity信息
    int key = activity.hashCode();
    if (mPageRecords.get(key) == null) {
      PageItem baseItem = null;
      // A new record is seeded with the previous activity's current page as its base item, but
      // only while that previous record is still live.
      if (mCurrentActivityPage != null
          && mPageRecords.get(mCurrentActivityPage.activityHash) != null) {
        baseItem = mCurrentActivityPage.getCurrentPage();
      }
      PageRecord pageRecord = new PageRecord(activity, baseItem, mCallback);
      mPageRecords.append(key, pageRecord);
    }
    // 多Activity，mCurrentActivityPage根据情况手动切换
    mCurrentActivityPage = mPageRecords.get(key);

    showPageInfoView(activity);
  }

  @Override
  public void onActivityStarted(Activity activity) {
    mCurrentActivityPage = mPageRecords.get(activity.hashCode());
    doSwitchToPendingPages();
  }

  @Override
  public void onActivityResumed(Activity activity) {
    mTopActivity = activity;
    int key = activity.hashCode();
    mCurrentActivityPage = mPageRecords.get(key);
    doSwitchToPendingPages();
    // This throws if the activity never passed through onActivityCreated, because the lookup then
    // returns null.
    mPageRecords.get(key).onResume();
  }

  @Override
  public void onActivityPaused(Activity activity) {
    mPageRecords.get(activity.hashCode()).onPause();
    // From here until the next create, start or resume, switchPageTo queues pages instead of
    // adding them.
    mCurrentActivityReliable = false;
  }

  @Override
  public void onActivityStopped(Activity activity) {

  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    if (mTopActivity == activity) {
      mTopActivity = null;
    }
    int key = activity.hashCode();
    // Keeping the record in the bounded destroyed map lets getPageByTag still resolve tags from
    // recently closed activities.
    mDestroyedPageRecords.put(key, mPageRecords.get(key));
    mPageRecords.remove(key);
  }

  @Nullable
  public PageItem getCurrentPage() {
    // Returns null until the first activity has been created.
    return mCurrentActivityPage != null ? mCurrentActivityPage.getCurrentPage() : null;
  }

  public void disableAutoPageView() {
    mCurrentActivityPage.disableAutoPageView();
  }

  public void switchPageTo(Page page) {
    // Queued pages keep their order and are applied by doSwitchToPendingPages, so a page set
    // during an activity switch lands in the next activity.
    if (!mCurrentActivityReliable) {
      mPendingPages.add(page);
    } else {
      mCurrentActivityPage.addPage(page);
      refreshPageInfoView();
    }
  }

  /**
   * 获取对应tag的page信息
   */
  public PageItem getPageByTag(PageTag tag) {
    // Lookup order is live records, then destroyed records, then the current page. The result is
    // still null when nothing matches and no activity exists.
    PageRecord pageRecord = mPageRecords.get(tag.activityHash());
    if (pageRecord == null) {
      //  为null时表明该页面已经销毁，从已销毁的记录中查找；仍找不到时使用当前的page
      pageRecord = mDestroyedPageRecords.get(tag.activityHash());
    }

    PageItem page = null;
    if (pageRecord != null) {
      page = pageRecord.findPage(tag);
    }

    if (page == null) {
      page = getCurrentPage();
    }
    return page;
  }
}
