/*
 * Process-wide static store shared across the SDK: the Application context, app name, main-thread
 * Handler, init listener, a weak handle to the main Activity, two listener lists and the developer
 * properties. The properties load lazily from allin_developer_config.properties on first use, with
 * empty values dropped. setProperties can seed or extend them, and calling it before the first
 * lookup stops the file from ever being read. Activity lifecycle listeners change through the UI
 * thread, while application listeners change on the caller's thread.
 */
package com.kwai.opensdk.allin.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;
import com.kwai.opensdk.allin.internal.fusion.IApplicationListener;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.AppMarketManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 存放所有的全局的变量
 */
public class GlobalData {

  private static Application sContext;
  private static String sAppName;
  private static Handler sMainThreadHanlder;
  private static AllInInitListener sAllInSdkListener;
  private static WeakReference<Activity> weakMainActivity;
  /**
   * Copy-on-write lists let callers iterate over listeners while others are added or removed,
   * without a ConcurrentModificationException.
   */
  private static List<IApplicationListener> sApplicationListeners = new CopyOnWriteArrayList<>();
  private static List<ActivityLifeCycleListener> sActivityLifeCycleListener = new CopyOnWriteArrayList<>();

  public static void addActivityLifeCycleListener(final ActivityLifeCycleListener listener) {
    // The add goes through ThreadUtil.executeUI, so the listener may not be in the list yet when
    // this method returns; the contains check keeps each listener at most once.
    ThreadUtil.executeUI(new Runnable() {
      @Override
      public void run() {
        if (!sActivityLifeCycleListener.contains(listener)) {
          sActivityLifeCycleListener.add(listener);
        }
      }
    });
  }

  public static void addApplication(IApplicationListener listener) {
    // Adding the same listener twice leaves a single entry.
    if (!sApplicationListeners.contains(listener)) {
      sApplicationListeners.add(listener);
    }
  }

  /**
   * Only application listeners are cleared; activity lifecycle listeners stay registered.
   */
  public static void clean() {
    sApplicationListeners.clear();
  }

  public static List<ActivityLifeCycleListener> getActivityLifeCycleListener() {
    // Returns the shared list itself, not a copy.
    return sActivityLifeCycleListener;
  }

  public static AllInInitListener getAllInSdkListener() {
    return sAllInSdkListener;
  }

  public static String getAppName() {
    return sAppName;
  }

  public static List<IApplicationListener> getApplications() {
    return sApplicationListeners;
  }

  public static Application getContext() {
    return sContext;
  }

  public static Activity getMainActivity() {
    // Null if initMain was never called, if it captured no activity, or once the activity has been
    // garbage-collected.
    return weakMainActivity == null ? null : weakMainActivity.get();
  }


  public static Handler getMainThreadHanlder() {
    return sMainThreadHanlder;
  }

  public static String getMetaDataByKey(String key) {
    return AllInSdkUtil.getMetaDataByKey(key);
  }

  public static String getPropertieByKey(String key, String defaultValue) {
    // The first lookup triggers the file load through getProperties. Non-empty results are
    // trimmed, so a stored "abc " gives "abc"; a returned default is trimmed the same way.
    String propertie = getProperties().getProperty(key, defaultValue);
    if (!TextUtils.isEmpty(propertie)) {
      propertie = propertie.trim();
    }
    return propertie;
  }

  private static Properties sProperties;

  public static Properties getProperties() {
    if (sProperties == null) {
      // The file read uses the context stored by setContext, so that call must come first.
      sProperties = AllInSdkUtil.getProperties(getContext(), "allin_developer_config.properties");
      if (sProperties != null) {
        Iterator<Map.Entry<Object, Object>> iterator = sProperties.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry entry = iterator.next();
          // Empty values are removed, so a line written as name= acts as if the key were absent
          // and getPropertieByKey falls back to its default.
          if (entry.getValue() instanceof String) {
            if (TextUtils.isEmpty((String) entry.getValue())) {
              iterator.remove();
              Flog.d("properties", entry.getKey() + "=" + entry.getValue());
            }
          }
        }
      }
    }
    // Loading is retried on the next call while no properties are available
    return sProperties == null ? new Properties() : sProperties;
  }

  public static String getPublishAppMarket() {
    return AppMarketManager.getAppMarket();
  }

  public static String getScreen() {
    Properties properties = getProperties();
    // An explicit allin_app_orientation entry wins and is returned as written; otherwise the
    // answer comes from the default display's current rotation.
    if (properties.containsKey("allin_app_orientation")) {
      return properties.getProperty("allin_app_orientation", "landscape");
    } else {
      try {
        WindowManager windowManager = (WindowManager) getContext()
            .getSystemService(Context.WINDOW_SERVICE);
        int orientation = windowManager.getDefaultDisplay().getOrientation();
        // A rotation of 90 or 270 degrees gives "landscape"; 0 or 180 gives "portrait".
        if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
          return "landscape";
        } else {
          return "portrait";
        }
      } catch (Exception e) {
        // Any failure, such as no context having been set yet, yields an empty string.
        return "";
      }

    }

  }


  public static void initMain(String appName) {
    sAppName = appName;
    // The latest activity known to ActivityLifeCycleManager becomes the main activity; it is held
    // weakly so this store never keeps it alive.
    Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
    weakMainActivity = new WeakReference<>(activity);
  }

  public static void removeActivityLifeCycleListener(final ActivityLifeCycleListener listener) {
    // Removal goes through ThreadUtil.executeUI like the add, so it may take effect after this
    // method returns.
    ThreadUtil.executeUI(new Runnable() {
      @Override
      public void run() {
        if (sActivityLifeCycleListener.contains(listener)) {
          sActivityLifeCycleListener.remove(listener);
        }
      }
    });
  }

  public static void removeApplication(IApplicationListener listener) {
    if (sApplicationListeners.contains(listener)) {
      sApplicationListeners.remove(listener);
    }
  }

  public static void setAllInSdkListener(AllInInitListener allInSdkListener) {
    GlobalData.sAllInSdkListener = allInSdkListener;
  }

  public static void setContext(Application context) {
    GlobalData.sContext = context;
  }

  public static void setMainThreadHanlder(Handler mainThreadHanlder) {
    GlobalData.sMainThreadHanlder = mainThreadHanlder;
  }

  public static void setProperties(Map<String, String> properties) {
    // A call made before any lookup creates an empty set, and the file is then never read; later
    // calls add keys to or overwrite keys in whatever is already loaded.
    if (sProperties == null) {
      sProperties = new Properties();
    }
    sProperties.putAll(properties);
  }

  public static void setPublishAppMarket(String publishAppMarket) {
  }
}
