/*
 * Relays WebView page events back to the hosting container and its bridge manager. On page finish
 * it passes the title, then the bridge's onPageLoaded step, then the container notification; page
 * start is relayed as a container notification. Navigations are first offered to the bridge, which
 * may consume them. SSL errors become a dialog that lets the user proceed or cancel.
 */
package com.kwai.opensdk.allin.internal.view.container;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

public class WebPageClient extends WebViewClient {

    private WebViewJsBridgeProxyManager bridgeManager;
    private WebViewJsBridgeProxyManager.TitleBarListener titleBarListener;
    private Activity activity;
    private BaseWebView webViewLayout;
    private String url;
    private boolean sslAccepted;

    public WebPageClient(Activity activity,
                         WebViewJsBridgeProxyManager manager,
                         WebViewJsBridgeProxyManager.TitleBarListener titleBarListener,
                         BaseWebView webViewLayout,
                         String url) {
        this.activity = activity;
        this.bridgeManager = manager;
        this.titleBarListener = titleBarListener;
        this.webViewLayout = webViewLayout;
        this.url = url;
    }


    /**
     * Each button resolves the pending SSL handler: the positive one proceeds with the load and
     * the negative one cancels it.
     */
    private void showSslErrorDialog(Context context, final SslErrorHandler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ResUtil.getString(context, "kwai_opensdk_ssl_error_tip_tile"));
        builder.setMessage(ResUtil.getString(context, "kwai_opensdk_ssl_error_tip_content"));
        builder.setPositiveButton(ResUtil.getString(context,
                "kwai_opensdk_ssl_error_positive_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sslAccepted = true;
                handler.proceed();
            }
        });
        builder.setNegativeButton(ResUtil.getString(context,
                "kwai_opensdk_ssl_error_negative_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sslAccepted = false;
                handler.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The document title reaches the container before the bridge's onPageLoaded, and the
        // controller callbacks fire last through notifyPageFinished.
        String title = view.getTitle();
        if (!TextUtils.isEmpty(title) && webViewLayout != null) {
            webViewLayout.setTitle(title);
        }
        bridgeManager.onPageLoaded(view, titleBarListener);
        if (webViewLayout != null) {
            webViewLayout.notifyPageFinished();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (webViewLayout != null) {
            webViewLayout.notifyPageStarted();
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        try {
            // If the dialog cannot be built or shown, the request is cancelled so the handler
            // still gets a decision.
            showSslErrorDialog(view.getContext(), handler);
        } catch (Exception e) {
            e.printStackTrace();
            handler.cancel();
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Acts only on N and newer. On those releases, the super call below forwards to the String
        // overload, whose own SDK guard stops the bridge from being asked twice for the same
        // navigation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Offers the target URL, along with the container's initial URL, to the bridge.
            // Returning true stops the WebView from loading it and keeps the progress bar hidden;
            // otherwise the loading view is re-enabled and default handling applies.
            if (bridgeManager != null
                    && bridgeManager.iFrameJSParser(view, titleBarListener, activity, url, request.getUrl().toString())) {
                if (webViewLayout != null) {
                    webViewLayout.setCanShowLoadingView(false);
                }
                return true;
            } else {
                if (webViewLayout != null) {
                    webViewLayout.setCanShowLoadingView(true);
                }
            }
        }
        return super.shouldOverrideUrlLoading(view,request);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Counterpart of the request-based overload for releases below N. this.url is the
        // container's initial URL, while url is the navigation target.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (bridgeManager != null && bridgeManager.iFrameJSParser(view, titleBarListener, activity, this.url, url)) {
                if (webViewLayout != null) {
                    webViewLayout.setCanShowLoadingView(false);
                }
                return true;
            } else {
                if (webViewLayout != null) {
                    webViewLayout.setCanShowLoadingView(true);
                }
            }
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
