/*
 * Lets the game open and drive a web page through a WebViewController that is created on demand
 * and found again by a numeric id. Every call passes through getOrCreateController, which makes a
 * new controller when none is recorded or when the registry no longer knows the recorded id. The
 * controller receives this client, and the fields here hold the config, listener, activity and the
 * JS bridge handlers registered by name.
 */
package com.kwai.opensdk.allin.client;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.kwai.opensdk.allin.client.listener.AllInWebViewClientListener;
import com.kwai.opensdk.allin.client.listener.AllInWebViewJSBridgeCallListener;
import com.kwai.opensdk.allin.client.listener.AllInWebViewListener;
import com.kwai.opensdk.allin.client.model.AllInWebViewConfig;
import com.kwai.opensdk.allin.internal.manager.WebViewController;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 游戏展示webview的组件
 *
 */

public class AllInWebViewClient {
  String url;
  public AllInWebViewConfig config;
  public Map<String, AllInWebViewListener> bridgeMap = new HashMap<>();
  public Activity activity;
  /**
   * Shared by all clients; only replaced through addSupportSchemes.
   */
  public static List<String> sGameSchemes = new ArrayList<>();
  public AllInWebViewClientListener webViewListener;


  public static void addSupportSchemes(String[] schemes) {
    if (schemes != null && schemes.length > 0) {
      // The old list is cleared only when a non-empty array arrives; a null or empty array keeps
      // the current schemes.
      sGameSchemes.clear();
      for (String scheme : schemes) {
        // Plain http and https are never stored, so only custom schemes end up in the list.
        if (scheme.equals("http") || scheme.equals("https")) {
          continue;
        }
        sGameSchemes.add(scheme);
      }
    }
  }

  /**
   * Zero means no controller has been created for this client yet.
   */
  int gameClientId = 0;

  private WebViewController getOrCreateController() {
    // A fresh controller is also made when the registry lookup for the saved id fails, and the new
    // id replaces the old one.
    if (gameClientId == 0 || WebViewController.getById(gameClientId) == null) {
      WebViewController controller = new WebViewController(this);
      gameClientId = controller.getId();
      return controller;
    } else {
      return WebViewController.getById(gameClientId);
    }
  }

  public AllInWebViewClient(Activity activity, AllInWebViewConfig config, AllInWebViewClientListener listener) {
    this.activity = activity;
    this.config = config;
    this.webViewListener = listener;
  }


  public void openUrl(String url) {
    this.url = url;
    this.getOrCreateController().openWebView(url);
  }

  public void close() {
    // close delegates to the controller's close.
    this.getOrCreateController().close();
  }

  public void registerJSBridge(final String bridge, final AllInWebViewListener listener) {
    if (TextUtils.isEmpty(bridge) || listener == null) {
      return;
    }
    // The map is a plain HashMap and is written only on the UI thread; a second handler with the
    // same bridge name replaces the first.
    ThreadUtil.executeUI(new Runnable() {
      @Override
      public void run() {
        bridgeMap.put(bridge, listener);
      }
    });
  }


  public void callJS(String method, JSONObject data, AllInWebViewJSBridgeCallListener listener) {
    this.getOrCreateController().evaluateJs(method, data, listener);
  }

  public String getCurrentWebViewUrl() {
    return this.getOrCreateController().getCurrentUrl();
  }

  public View getCurrentWebView() {
    return this.getOrCreateController().getView();
  }
}
