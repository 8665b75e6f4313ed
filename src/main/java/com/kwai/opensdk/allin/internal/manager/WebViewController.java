/*
 * Binds an AllInWebViewClient to a numeric id so that web views created elsewhere can find it.
 * Each controller registers itself in a static map under an id taken from a counter that starts at
 * 100, and the id travels in the launch Intent as "game_webview_id". openWebView reloads an
 * existing BaseWebView with that id, or else starts a full-screen activity or adds a floating view
 * over the activity's content. The other methods look up the live view by the same id to run
 * JavaScript, read the URL or close it, and the callbacks field forwards page events to the
 * client's listener until release drops the client and the map entry.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.kwai.opensdk.allin.client.AllInWebViewClient;
import com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption;
import com.kwai.opensdk.allin.client.enums.AllInWebViewWindowStyle;
import com.kwai.opensdk.allin.client.listener.AllInWebViewJSBridgeCallListener;
import com.kwai.opensdk.allin.client.listener.AllInWebViewListener;
import com.kwai.opensdk.allin.client.model.AllInWebViewConfig;
import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.view.container.BaseWebView;
import com.kwai.opensdk.allin.internal.view.container.GameFloatWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class WebViewController {
    private AllInWebViewClient client;

    /**
     * getAndIncrement gives each new controller a distinct id even when constructors run at the
     * same time: 100, 101, and so on.
     */
    private static AtomicInteger idGenerator = new AtomicInteger(100);
    private int webViewId = 0;

    /**
     * Keeps each controller reachable by id until release removes it.
     */
    private static Map<Integer, WebViewController> instances = new HashMap<>();

    public WebViewController(AllInWebViewClient client) {
        webViewId = idGenerator.getAndIncrement();
        this.client = client;
        instances.put(webViewId, this);
    }

    /**
     * Returns null for an unknown id or one already released.
     */
    public static WebViewController getById(int id) {
        return instances.get(id);
    }

    public int getId() {
        return webViewId;
    }

    public void openWebView(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (client == null || client.activity == null) {
            return;
        }
        // If a view for this id is already alive, it only loads the new URL and does not open a
        // second window.
        BaseWebView webView = BaseWebView.getByWebViewId(webViewId);
        if (webView != null) {
            webView.loadUrl(url);
            return;
        }
        AllInWebViewConfig config = client.config;
        // A missing config or the FullScreen style opens the activity; every other style opens a
        // floating window.
        if (config == null || AllInWebViewWindowStyle.FullScreen.equals(config.windowStyle)) {
            //全屏打开webView
            Intent intent = new Intent(client.activity, AllInWebViewActivity.class);
            intent.putExtra("webview_url", url);
            intent.putExtra("game_webview_id", webViewId);
            if (config != null) {
                intent.putExtra("hide_toolbar", config.hideToolBar);
                intent.putExtra("share_options", config.shareValue);
                if (config.orientation != null) {
                    intent.putExtra("orientation", config.orientation.getValue());

                }
                intent.putExtra("hide_progress", config.hideProgressBar);
            }
            client.activity.startActivity(intent);
            return;
        }

        Intent floatIntent = new Intent();
        floatIntent.putExtra("game_webview_id", webViewId);
        floatIntent.putExtra("webview_url", url);
        if (config != null) {
            floatIntent.putExtra("hide_progress", config.hideProgressBar);
        }
        GameFloatWebView floatWebView = new GameFloatWebView(client.activity, floatIntent);
        // Default size: half the shorter screen edge, square, centered. For a 1920x1080 screen
        // that gives 540x540 at left 690, top 270.
        int recWidth = client.activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        int recHeight = client.activity.getWindow().getWindowManager().getDefaultDisplay().getHeight();

        // by default a square window whose side is half of the shorter screen edge
        int centerWidth = recWidth / 2;
        int centerHeight = recHeight / 2;

        if (centerWidth > centerHeight) {
            centerWidth = centerHeight;
        }
        // A configured size replaces both dimensions, and the centering below uses it.
        if (client.config != null && client.config.getFloatingWindowSize() != null) {
            centerWidth = client.config.getFloatingWindowSize().width;
            centerHeight = client.config.getFloatingWindowSize().height;
        } else {
            centerHeight = centerWidth;
        }
        // centered on screen by default
        int fromXDelta = (recWidth - centerWidth) / 2;
        int fromYDelta = (recHeight - centerHeight) / 2;

        //根据接口配置，微调float window的位置
        if (client.config != null && client.config.getFloatWindowTopLeftCornerPoint() != null) {
            // The corner point is read as percentages of the screen, so an x value of 10 on a
            // 1920-pixel width puts the left edge at 192.
            fromXDelta = recWidth * client.config.getFloatWindowTopLeftCornerPoint().xAxisComparison / 100;
            fromYDelta = recHeight * client.config.getFloatWindowTopLeftCornerPoint().yAxisComparision / 100;
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(centerWidth, centerHeight);
        lp.leftMargin = fromXDelta;
        lp.topMargin = fromYDelta;

        // The float view is added over the activity's content frame, not in a separate window.
        FrameLayout parent = client.activity.getWindow().getDecorView().findViewById(android.R.id.content);
        parent.addView(floatWebView, lp);
    }

    /**
     * Reports "FAIL" when no live view exists for this id; otherwise it passes on whatever value
     * the page's JavaScript returns.
     */
    public void evaluateJs(String methodName, JSONObject params, final AllInWebViewJSBridgeCallListener listener) {
        BaseWebView webView = BaseWebView.getByWebViewId(webViewId);
        if (webView == null) {
            if (listener != null) {
                listener.onResult("FAIL");
            }
            return;
        }
        webView.callJavaScript(methodName, params, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                notifyResult(value);
            }


            private void notifyResult(final String s) {
                if (listener != null) {
                    listener.onResult(s);
                }
            }
        });
    }

    public WebViewCallback getCallbacks() {
        return callbacks;
    }

    /**
     * After release, every callback does nothing and getBridgeMap returns an empty map, because
     * client is null.
     */
    public void release() {
        client = null;
        instances.remove(webViewId);
    }

    public String getCurrentUrl() {
        BaseWebView webView = BaseWebView.getByWebViewId(webViewId);
        if (webView != null && webView.getWebView() != null) {
            return webView.getWebView().getUrl();
        } else {
            return "";
        }
    }

    public View getView() {
        return BaseWebView.getByWebViewId(webViewId);
    }

    public void close() {
        BaseWebView webView = BaseWebView.getByWebViewId(webViewId);
        if (webView != null) {
            webView.close();
        }
    }

    /**
     * Without a client, a new empty map is returned each time, so anything put into it is lost.
     */
    public Map<String, AllInWebViewListener> getBridgeMap() {
        if (client != null && client.bridgeMap != null) {
            return client.bridgeMap;
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Every method checks client first because release may already have cleared it while the view
     * is still reporting events.
     */
    public WebViewCallback callbacks = new WebViewCallback() {
        @Override
        public void onPageStart() {
            if (client != null && client.webViewListener != null) {
                client.webViewListener.didStartLoad(client);
            }
        }

        @Override
        public void onPageFinish() {
            if (client != null && client.webViewListener != null) {
                client.webViewListener.didFinishLoad(client);
            }
        }

        @Override
        public void onShareOptionClick(AllInWebViewShareOption shareOption) {
            if (client != null && client.webViewListener != null) {
                client.webViewListener.didClickWebViewShareOption(client, shareOption);
            }
        }

        @Override
        public boolean shouldDenyRequest(String url) {
            if (client != null && client.webViewListener != null) {
                return client.webViewListener.shouldDenyRequest(client, url);
            }
            // Requests are allowed when no listener can decide.
            return false;
        }
    };

    /**
     * Page events a web view reports back to its controller.
     */
    public interface WebViewCallback {
        void onPageStart();

        void onPageFinish();

        void onShareOptionClick(AllInWebViewShareOption shareOption);

        boolean shouldDenyRequest(String url);
    }
}
