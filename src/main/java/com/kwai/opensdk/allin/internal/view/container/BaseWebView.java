/*
 * Holds the shared lifecycle for an in-app web container. A subclass supplies the layout, the
 * views and the WebView, while this class connects the WebView to a JS bridge manager, to page and
 * chrome clients, and to cookie handling. Construction reads the id and URL from the intent and
 * registers the instance in a static id map. Attaching to a window then runs parseArguments,
 * initViews, setupWebView and loadContent in that order. A static instance counter shared by all
 * containers decides whether cookies are synced on setup, and whether the WebView is destroyed and
 * cookies cleared on teardown; destroyWebView performs that teardown once, on the UI thread.
 */
package com.kwai.opensdk.allin.internal.view.container;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.kwai.opensdk.allin.client.enums.AllInWebViewOrientation;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.manager.WebViewController;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseWebView extends FrameLayout {

    public BaseWebView(Activity activity, Intent intent) {
        super(activity);
        this.activity = activity;
        this.intent = intent;
        initFromIntent(intent);
    }

    /**
     * Counts the instance and registers it under its intent id. An id of 0 or a missing extras
     * bundle leaves it unregistered, and a later container with the same id replaces this one in
     * the map.
     */
    private void initFromIntent(Intent intent) {
        instanceCount++;
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            webViewId = bundle.getInt("game_webview_id", 0);
            url = bundle.getString("webview_url");
            if (webViewId != 0) {
                webViewsById.put(webViewId, this);
            }
        }
        bridgeManager = new WebViewJsBridgeProxyManager();
        // getLayoutName runs here, inside the superclass constructor and before subclass fields
        // are initialised, so implementations must return a constant rather than read their own
        // fields. Inflating with this as root attaches the layout as children, which the later
        // findViewById calls in initViews rely on.
        contentView = LayoutInflater.from(activity).inflate(
                ResUtil.getLayout(activity, getLayoutName()),
                this
        );
        // Records the current orientation once; onConfigurationChanged and setWebViewOrientation
        // keep it updated afterwards.
        if (activity.getResources() != null
                && activity.getResources().getConfiguration() != null) {
            orientation = activity.getResources().getConfiguration().orientation;
        }
    }


    /**
     * Returns null for an id that was never registered or whose container has already been
     * destroyed.
     */
    public static BaseWebView getByWebViewId(int curWebId) {
        return webViewsById.get(curWebId);
    }

    protected abstract void initViews();
    protected abstract void updateProgress(int progress);

    /**
     * Forwards results to the bridge manager together with the current WebView, which is null in
     * the subclasses here until initViews has bound it.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        bridgeManager.onActivityResult(getWebView(), activity, requestCode, resultCode, data);
    }

    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        bridgeManager.onRequestPermissionsResult(getWebView(), activity, requestCode, permissions, grantResults);
    }

    protected abstract void parseArguments(Bundle bundle);

    public void loadUrl(String url) {
        if (getWebView() != null) {
            getWebView().loadUrl(url);
        }
    }

    /**
     * Invokes a global JavaScript function with an optional JSON argument. For example, method
     * "show" with params {"a":1} runs javascript:show({"a":1}), and null params give show(). The
     * callback gets "FAIL" when no WebView is bound, the evaluation result on KitKat and later,
     * and "SUCCESS" right after loadUrl on older releases, where no result is returned.
     */
    public void callJavaScript(final String method, final JSONObject params, final ValueCallback<String> callback) {
        if (getWebView() == null) {
            if (callback != null) {
                callback.onReceiveValue("FAIL");
            }
            return;
        }
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread because the WebView may have been unbound between
                // posting this runnable and running it.
                if (getWebView() == null) {
                    if (callback != null) {
                        callback.onReceiveValue("FAIL");
                    }
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String p = "";
                    if (params != null) {
                        p = params.toString();
                    }
                    getWebView().evaluateJavascript("javascript:" + method + "(" + p + ")", callback);
                } else {
                    getWebView().loadUrl("javascript:" + method + "(" + (params != null ? params.toString() : "") + ");");
                    if (callback != null) {
                        callback.onReceiveValue("SUCCESS");
                    }
                }
            }
        });
    }

    public void onShowStateChanged(boolean isShow) {

    }

    protected abstract void loadContent();

    public void onHideStateChanged(boolean isHide) {

    }

    protected abstract void hideProgressBar();

    /**
     * 是否需要sync cookie
     */
    public abstract boolean shouldSyncCookie();

    /**
     * 关闭view
     */
    public abstract void closeView();

    /**
     * Must run after initViews, since every call here dereferences getWebView without a null
     * check.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebView() {
        getWebView().setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        getWebView().setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        getWebView().getSettings().setJavaScriptEnabled(true);
        getWebView().getSettings().setPluginState(WebSettings.PluginState.ON);
        getWebView().getSettings().setSupportZoom(true);
        getWebView().getSettings().setBuiltInZoomControls(false);
        getWebView().getSettings().setUseWideViewPort(true);
        getWebView().getSettings().setLoadWithOverviewMode(true);
        getWebView().getSettings().setDefaultTextEncodingName("UTF-8");
        getWebView().getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        // Caching is disabled and the existing cache cleared, so each container fetches its pages
        // fresh.
        getWebView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        getWebView().clearCache(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWebView().getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Remote debugging of web contents is switched on only in user-test builds on KitKat or
        // newer.
        if (Constant.isUserTest && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The page client reports page start and finish back through notifyPageStarted and
        // notifyPageFinished, and it switches the loading view through setCanShowLoadingView.
        getWebView().setWebViewClient(new WebPageClient(activity, bridgeManager, getTitleBarListener(), this, url));
        getWebView().setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                closeView();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar hides at 100 or whenever the page client has disabled the loading view.
                // For example, progress 40 after a bridge-handled URL hides the bar instead of
                // showing 40.
                if (newProgress == 100 || !canShowLoadingView) {
                    hideProgressBar();
                } else {
                    updateProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (!TextUtils.isEmpty(title)) {
                    setTitle(title);
                }
            }

        });
        // Cookies are synced only when the subclass asks for it and this is the sole live
        // container; a second concurrent container passes false.
        bridgeManager.syncCookie(url, shouldSyncCookie() && instanceCount <= 1);
        bridgeManager.addJavaInterface(activity, url, getWebView(), webViewId);
    }

    /**
     * Closes the container (finishes its activity or removes the floating view) and frees it.
     */
    public void close() {
        // closeView finishes or detaches the container first; the WebView teardown then runs
        // asynchronously on the UI thread.
        closeView();
        destroyWebView();
    }

    public void goBack() {
        bridgeManager.onBackPress(getWebView(), activity);
    }

    protected abstract String getLayoutName();

    protected abstract WebViewJsBridgeProxyManager.TitleBarListener getTitleBarListener();

    public abstract WebView getWebView();

    public void destroyWebView() {
        // Runs on the UI thread. The destroyed flag turns repeated calls into no-ops, so the
        // shared instance counter drops at most once per container.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                instanceCount--;
                destroyed = true;

				// An IllegalArgumentException from the teardown calls is swallowed so that the
				// registry, bridge and cookie cleanup below still runs.
				try {
					WebView webView = getWebView();
					// A container never attached to a window has no WebView bound yet.
					if (webView != null) {
						if(webView.getParent() != null) {
							((ViewGroup) webView.getParent()).removeView(webView);
						}
						webView.clearHistory();
						webView.clearCache(true);
						// Loading a blank page and freeing memory stops the current content even
						// when the WebView is kept. It is destroyed only when no other container
						// remains: with two open, closing the first leaves the count at 1 and
						// skips destroy.
						webView.loadUrl("about:blank");
						webView.freeMemory();
						if (instanceCount <= 0) {
							webView.destroy();
						}
					}
				} catch (IllegalArgumentException ignore) {}


                // Unregisters the id and releases the matching controller, so lookups by this id
                // no longer reach this container's state.
                webViewsById.remove(webViewId);
                bridgeManager.onDestory(url);
                if (WebViewController.getById(webViewId) != null) {
                    WebViewController.getById(webViewId).release();
                }

                // When the last cookie-syncing container goes away, session cookies and all other
                // cookies are removed. They are kept when this container's URL contains
                // realName/identification.
                if (shouldSyncCookie() && instanceCount <= 0) {
                    CookieSyncManager.createInstance(GlobalData.getContext());
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    if (!url.contains("realName/identification")) {
                        cookieManager.removeSessionCookie();
                        cookieManager.removeAllCookie();
                    }
                }

            }
        });
    }

    /**
     * Forwards the event to the controller registered under the same id, if that controller has
     * callbacks set.
     */
    public void notifyPageFinished() {
        WebViewController controller = WebViewController.getById(webViewId);
        if (controller != null && controller.getCallbacks() != null) {
            controller.getCallbacks().onPageFinish();
        }
    }

    public void notifyPageStarted() {
        WebViewController controller = WebViewController.getById(webViewId);
        if (controller != null && controller.getCallbacks() != null) {
            controller.getCallbacks().onPageStart();
        }
    }

    /**
     * parseArguments must precede initViews because subclasses read parsed extras there.
     * loadContent comes last so the clients installed in setupWebView see the first load.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (intent != null) {
            parseArguments(intent.getExtras());
        }
        initViews();
        setupWebView();
        loadContent();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (activity.getResources() != null
                && activity.getResources().getConfiguration() != null) {
            orientation = activity.getResources().getConfiguration().orientation;
        }
    }

    public void setCanShowLoadingView(boolean canShowLoadingView) {
        this.canShowLoadingView = canShowLoadingView;
    }

    public abstract void setTitle(String title);

    /**
     * Requests a rotation only when the current orientation differs from the wanted one. Asking
     * for Landscape while in portrait calls setRequestedOrientation and records landscape; asking
     * while already in landscape only records the current value.
     */
    public void setWebViewOrientation(AllInWebViewOrientation webViewOrientation) {
        if (activity.getResources() != null && activity.getResources().getConfiguration() != null) {
            orientation = activity.getResources().getConfiguration().orientation;
            switch (webViewOrientation) {
                case Portrait:
                    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        orientation = Configuration.ORIENTATION_PORTRAIT;
                    }
                    break;
                case Landscape:
                    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        orientation = Configuration.ORIENTATION_LANDSCAPE;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    protected Activity activity;
    protected Intent intent;
    /**
     * Last known Configuration orientation value, refreshed on configuration changes and on
     * orientation requests.
     */
    protected int orientation;
    /**
     * Cleared by the page client when the bridge consumes a URL, so progress updates then hide the
     * bar instead of showing it.
     */
    protected boolean canShowLoadingView = true;

    protected View contentView;
    protected String url;
    protected int webViewId;
    protected WebViewJsBridgeProxyManager bridgeManager;

    /**
     * Shared across all containers: incremented in each constructor and decremented once per
     * destroyWebView. It gates both cookie sync and WebView destroy.
     */
    private static int instanceCount = 0;
    private boolean destroyed;
    /**
     * Static id-to-container registry. Entries are added in the constructor for non-zero ids and
     * removed in destroyWebView.
     */
    private static Map<Integer, BaseWebView> webViewsById = new HashMap<Integer, BaseWebView>();
}
