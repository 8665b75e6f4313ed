package com.kwai.kanas;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import com.google.protobuf.nano.MessageNano;
import com.kuaishou.protobuf.log.stat.nano.ClientStat;
import com.kwai.kanas.device.DeviceInfo;
import com.kwai.kanas.device.WifiStatReporter;
import com.kwai.kanas.interfaces.Element;
import com.kwai.kanas.interfaces.KanasConfig;
import com.kwai.kanas.interfaces.Page;
import com.kwai.kanas.interfaces.PageTag;
import com.kwai.kanas.interfaces.Task;
import com.kwai.kanas.page.PageItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The logging SDK's entry. Each event it makes is written to Logcat under the tag "kanas", one
 * line an event: its type, the session id, its number in the session, the current page and the
 * event's values. No upload server is named; a reader of the log sees the events.
 */
public class Kanas implements StatCallback {
  public static final String TAG = "kanas";

  private static final String PREFERENCES = "KanasSharedPreference";
  private static final String KEY_SNAPSHOT = "app_usage_snapshot";
  private static final String KEY_SNAPSHOT_DURATION = "app_usage_snapshot_duration";

  private volatile KanasConfig mConfig;
  private volatile LifecycleCallbacks mLifecycleCallbacks;
  private Application mApplication;
  private ForegroundDriver mForegroundDriver;
  private long mColdStartTime;
  private String mSequenceSession = "";
  private long mSequence;
  private Handler mMainHandler;

  Kanas() {
  }

  public static Kanas get() {
    return Holder.INSTANCE;
  }

  /**
   * Starts Kanas. Call it in Application.onCreate, before the first activity is created: the page
   * records begin with the activity callbacks, and LoggedCall needs the config. It recovers the
   * app usage saved by a process that died in the foreground, then follows the activities. A later
   * call replaces the earlier start.
   */
  public synchronized void startWithConfig(Application application, KanasConfig config) {
    if (mApplication != null) {
      mApplication.unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
      mApplication.unregisterActivityLifecycleCallbacks(mForegroundDriver);
      mLifecycleCallbacks.stopWifiStateCollector();
    }
    mConfig = config;
    mLifecycleCallbacks = new LifecycleCallbacks(this);
    recoverAppUsageSnapshot(config.context());
    mColdStartTime = SystemClock.elapsedRealtime();
    mApplication = application;
    mForegroundDriver = new ForegroundDriver(mLifecycleCallbacks);
    application.registerActivityLifecycleCallbacks(mLifecycleCallbacks);
    application.registerActivityLifecycleCallbacks(mForegroundDriver);
  }

  /**
   * Null until startWithConfig.
   */
  @Nullable
  public KanasConfig getConfig() {
    return mConfig;
  }

  public String getSessionId() {
    return mLifecycleCallbacks.getSessionId();
  }

  public void setSessionIdAutoUpdate(boolean flag) {
    mLifecycleCallbacks.setSessionIdAutoUpdate(flag);
  }

  public boolean isForeground() {
    return mLifecycleCallbacks.isForeground();
  }

  @Nullable
  public PageItem getCurrentPage() {
    LifecycleCallbacks callbacks = mLifecycleCallbacks;
    return callbacks != null ? callbacks.getCurrentPage() : null;
  }

  /**
   * The current activity gets no automatic page named after its class.
   */
  public void disableAutoPageView() {
    mLifecycleCallbacks.disableAutoPageView();
  }

  /**
   * The page with the tag's name and identity in the tag's activity, else the current page.
   */
  public PageItem getPageByTag(PageTag tag) {
    return mLifecycleCallbacks.getPageByTag(tag);
  }

  /**
   * Shows the page in the current activity. The page state lives on the main thread, so a call
   * from another thread (e.g. the JS bridge) is handed to it.
   */
  public void setCurrentPage(Page page) {
    LifecycleCallbacks callbacks = mLifecycleCallbacks;
    if (Looper.myLooper() == Looper.getMainLooper()) {
      callbacks.switchPageTo(page);
    } else {
      getMainHandler().post(() -> callbacks.switchPageTo(page));
    }
  }

  public void addTaskEvent(Task task) {
    addEvent("task", task.toString());
  }

  public void addElementShowEvent(Element element) {
    addEvent("element_show", element.toString());
  }

  public void addAppLaunchEvent(ClientStat.LaunchEvent event) {
    addEvent("launch", toText(event));
  }

  public void addStatEvent(ClientStat.StatPackage statPackage) {
    addEvent("stat", toText(statPackage));
  }

  @Override
  public void onPageShow(@NonNull PageItem page) {
    addEvent("page_show", "name=" + page.name + " identity=" + page.identity
        + " type=" + page.pageType + " params=" + page.params
        + " refer=" + (page.referPage != null ? page.referPage.name : ""));
  }

  /**
   * The app came to the foreground.
   */
  void onAppForeground(boolean isNewSession) {
    addEvent("foreground", "new_session=" + isNewSession);
  }

  /**
   * The start time the first time it is asked after a start, then 0: only the first activity of a
   * started process makes a cold launch.
   */
  synchronized long takeColdStartTime() {
    long time = mColdStartTime;
    mColdStartTime = 0;
    return time;
  }

  void addAppUsageEvent(long durationMs, @Nullable PageItem page) {
    addStatEvent(buildAppUsageStatPackage(durationMs, page));
  }

  /**
   * The usage event for the time in the foreground, not logged.
   */
  ClientStat.StatPackage buildAppUsageStatPackage(long durationMs, @Nullable PageItem page) {
    ClientStat.AppUsageStatEvent usage = new ClientStat.AppUsageStatEvent();
    usage.duration = durationMs;
    usage.page = page != null ? page.name : "";
    ClientStat.StatPackage statPackage = new ClientStat.StatPackage();
    statPackage.appUsageStatEvent = usage;
    return statPackage;
  }

  /**
   * The app went to the background.
   */
  void onAppBackground() {
    addEvent("background", "");
  }

  /**
   * The Wi-Fi interval ticked.
   */
  void reportWifiStat() {
    WifiStatReporter.getInstance().scanWifi();
  }

  private void addEvent(String type, String values) {
    PageItem page = getCurrentPage();
    Log.i(TAG, type + " " + stamp() + " page=" + (page != null ? page.name : "") + " " + values);
  }

  /**
   * The session id and the event's number in that session, counted from 1.
   */
  private synchronized String stamp() {
    LifecycleCallbacks callbacks = mLifecycleCallbacks;
    String session = callbacks != null ? callbacks.getSessionId() : "";
    if (!session.equals(mSequenceSession)) {
      mSequenceSession = session;
      mSequence = 0;
    }
    return "session=" + session + " seq=" + ++mSequence;
  }

  private static String toText(MessageNano message) {
    return message.toString().trim().replaceAll("\\s*\\n\\s*", " ");
  }

  /**
   * A usage snapshot still saved was written by a process that ended in the foreground: it is
   * reported now and cleared, so its time is not added to this process's usage.
   */
  private void recoverAppUsageSnapshot(Context context) {
    if (!DeviceInfo.isMainProcess(context)) {
      return;
    }
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    String snapshot = preferences.getString(KEY_SNAPSHOT, null);
    if (snapshot != null) {
      try {
        addStatEvent(MessageNano.mergeFrom(new ClientStat.StatPackage(),
            Base64.decode(snapshot, Base64.NO_WRAP)));
      } catch (Exception e) {
        Log.w(TAG, "Dropped an unreadable app usage snapshot", e);
      }
    }
    preferences.edit().remove(KEY_SNAPSHOT_DURATION).remove(KEY_SNAPSHOT).apply();
  }

  private Handler getMainHandler() {
    if (mMainHandler == null) {
      mMainHandler = new Handler(Looper.getMainLooper());
    }
    return mMainHandler;
  }

  private static class Holder {
    private static final Kanas INSTANCE = new Kanas();
  }

  /**
   * Tells the observer's @OnLifecycleEvent(ON_START) methods when the first activity starts and its
   * ON_STOP methods when the last one stops, leaving out the stop and start of an activity that is
   * recreated for a configuration change.
   */
  private static final class ForegroundDriver implements Application.ActivityLifecycleCallbacks {
    private final Object mObserver;
    private int mStarted;
    private boolean mChangingConfigurations;

    ForegroundDriver(Object observer) {
      mObserver = observer;
    }

    @Override
    public void onActivityStarted(Activity activity) {
      if (mStarted++ == 0) {
        if (mChangingConfigurations) {
          mChangingConfigurations = false;
        } else {
          dispatch(Lifecycle.Event.ON_START);
        }
      }
    }

    @Override
    public void onActivityStopped(Activity activity) {
      if (mStarted > 0 && --mStarted == 0) {
        if (activity.isChangingConfigurations()) {
          mChangingConfigurations = true;
        } else {
          dispatch(Lifecycle.Event.ON_STOP);
        }
      }
    }

    private void dispatch(Lifecycle.Event event) {
      for (Method method : mObserver.getClass().getDeclaredMethods()) {
        OnLifecycleEvent annotation = method.getAnnotation(OnLifecycleEvent.class);
        if (annotation == null || annotation.value() != event) {
          continue;
        }
        try {
          method.setAccessible(true);
          method.invoke(mObserver);
        } catch (InvocationTargetException e) {
          throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
  }
}
