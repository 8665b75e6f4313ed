package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.kwai.kanas.KanasJsInterface;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.AllInWebViewClient;
import com.kwai.opensdk.allin.client.listener.AllInWebViewListener;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;

import org.json.JSONObject;

/**
 * One per web container: joins the page to the game's bridges (AllInWebViewClient.registerJSBridge),
 * the logging SDK's JS interface, the title bar and the SDK login cookies.
 */
public class WebViewJsBridgeProxyManager {
    private static final String TAG = "WebViewJsBridge";
    /**
     * Name of the JS object, and scheme of the iframe-style bridge URL
     * (allinbridge://name?params=...&callback=...).
     */
    public static final String BRIDGE_NAME = "AllInBridge";
    public static final String BRIDGE_SCHEME = "allinbridge";

    private int webViewId;
    private WebView webView;
    private TitleBarListener titleBarListener;

    public interface TitleBarListener {
        void setRightBtnText(String text, View.OnClickListener listener);

        void setRightRedDotVisible(boolean isVisible);
    }

    public WebViewJsBridgeProxyManager() {
    }

    public void onActivityResult(WebView webView, Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(WebView webView, Activity activity, int requestCode,
                                           String[] permissions, int[] grantResults) {
    }

    /**
     * Gives the page the SDK login (game id and token) as cookies for its URL.
     */
    public void syncCookie(String url, boolean shouldSync) {
        if (!shouldSync || TextUtils.isEmpty(url)) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String gameId = AllInSDKClient.getGameId();
        String gameToken = AllInSDKClient.getGameToken();
        if (!TextUtils.isEmpty(gameId)) {
            cookieManager.setCookie(url, "game_id=" + gameId);
        }
        if (!TextUtils.isEmpty(gameToken)) {
            cookieManager.setCookie(url, "game_token=" + gameToken);
        }
    }

    public void addJavaInterface(Activity activity, String url, WebView webView, int webViewId) {
        this.webViewId = webViewId;
        this.webView = webView;
        webView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        webView.addJavascriptInterface(new KanasJsInterface(webView), KanasJsInterface.NAME);
    }

    public void onBackPress(WebView webView, Activity activity) {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (activity != null) {
            activity.finish();
        }
    }

    public void onDestory(String url) {
        titleBarListener = null;
        webView = null;
    }

    /**
     * @return true when the navigation to targetUrl was handled here: a bridge URL, a scheme the
     * game supports (opened with ACTION_VIEW), or a URL the game denies
     */
    public boolean iFrameJSParser(WebView webView, TitleBarListener titleBarListener, Activity activity,
                                  String pageUrl, String targetUrl) {
        if (TextUtils.isEmpty(targetUrl)) {
            return false;
        }
        Uri uri = Uri.parse(targetUrl);
        String scheme = uri.getScheme();
        if (BRIDGE_SCHEME.equals(scheme)) {
            dispatch(uri.getHost(), uri.getQueryParameter("params"), uri.getQueryParameter("callback"));
            return true;
        }
        if (scheme != null && AllInWebViewClient.sGameSchemes.contains(scheme)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception e) {
                Flog.e(TAG, "no activity for " + targetUrl);
            }
            return true;
        }
        WebViewController controller = WebViewController.getById(webViewId);
        return controller != null && controller.getCallbacks().shouldDenyRequest(targetUrl);
    }

    /**
     * From here on the page may set the title bar's right button through the bridge.
     */
    public void onPageLoaded(WebView webView, TitleBarListener titleBarListener) {
        this.titleBarListener = titleBarListener;
    }

    /**
     * Calls the game's bridge on the UI thread and hands a non-null answer to the page's callback.
     */
    private void dispatch(final String name, final String params, final String callback) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                WebViewController controller = WebViewController.getById(webViewId);
                AllInWebViewListener listener = controller == null || name == null
                        ? null : controller.getBridgeMap().get(name);
                if (listener == null) {
                    Flog.w(TAG, "no bridge " + name);
                    return;
                }
                String result = listener.onCall(params);
                if (result != null) {
                    callJs(callback, JSONObject.quote(result));
                }
            }
        });
    }

    private void callJs(String callback, String argument) {
        if (webView != null && !TextUtils.isEmpty(callback)) {
            webView.evaluateJavascript("javascript:" + callback + "(" + argument + ")", null);
        }
    }

    /**
     * The page's AllInBridge object; its methods run on the WebView's bridge thread.
     */
    private class Bridge {
        @JavascriptInterface
        public void invoke(String name, String params, String callback) {
            dispatch(name, params, callback);
        }

        /**
         * Shows the title bar's right button with text (empty hides it); a tap calls callback().
         */
        @JavascriptInterface
        public void setRightButton(final String text, final String callback) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    if (titleBarListener != null) {
                        titleBarListener.setRightBtnText(text, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callJs(callback, "");
                            }
                        });
                    }
                }
            });
        }

        @JavascriptInterface
        public void setRightRedDot(final boolean visible) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    if (titleBarListener != null) {
                        titleBarListener.setRightRedDotVisible(visible);
                    }
                }
            });
        }
    }
}
