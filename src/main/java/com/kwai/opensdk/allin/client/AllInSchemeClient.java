package com.kwai.opensdk.allin.client;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.listener.AllInSchemeListener;
import com.kwai.opensdk.allin.internal.log.Flog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class AllInSchemeClient {
  private static CopyOnWriteArrayList<String> sSchemeList = new CopyOnWriteArrayList<>();
  private static final String TAG = "AllInSchemeClient";

  /**
   * 初始化，在application或者activity中初始化
   *
  */
  public static void init(List<String> scheme) {
    if (scheme != null && scheme.size() > 0) {
      sSchemeList.addAll(scheme);
    }
  }


  /**
   * 解析intent
   */
  public static void parseScheme(Intent newIntent, AllInSchemeListener allInSchemeListener) {
    // Nothing happens without an intent, its data URI and a listener.
    if (newIntent != null && newIntent.getData() != null && allInSchemeListener != null) {
      try {
        Uri uri = newIntent.getData();
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        String baseUrl = scheme + "://" + host;
        // Intents whose prefix was never registered are dropped with no callback.
        if (!sSchemeList.contains(baseUrl)) {
          return;
        }
        Set<String> keySet = uri.getQueryParameterNames();
        if (keySet == null || keySet.size() < 0) {
          return;
        }
        // If the URI has no query, the map stays empty and the listener is still called.
        Map<String, String> map = new HashMap<>();
        for (String key : keySet) {
          if (TextUtils.isEmpty(key)) {
            continue;
          }
          map.put(key, uri.getQueryParameter(key));
        }
        allInSchemeListener.onResult(map, path, baseUrl);
      } catch (Throwable t) {
        Flog.e(TAG, t.getMessage());
      }
    }
  }

}
