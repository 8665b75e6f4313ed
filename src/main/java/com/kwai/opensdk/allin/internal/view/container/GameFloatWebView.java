/*
 * Shows a web page as a floating overlay on the activity's content frame, with only a WebView and
 * a progress bar. Closing removes it from that frame without finishing the activity. It never
 * requests cookie sync, and title and right-button requests are ignored.
 */
package com.kwai.opensdk.allin.internal.view.container;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

public class GameFloatWebView extends BaseWebView {

    WebView webView;
    ProgressBar progressBar;
    /**
     * Read from the hide_progress extra. When true, progress updates never show the bar; when the
     * extra is missing it is false.
     */
    boolean hideProgress;

    public GameFloatWebView(Activity activity, Intent intent) {
        super(activity, intent);
    }

    @Override
    protected void initViews() {
        webView = findViewById(ResUtil.getId(activity, "webview"));
        progressBar = findViewById(ResUtil.getId(activity, "progressBar"));
    }

    @Override
    protected void updateProgress(int progress) {
        if (hideProgress) {
            return;
        }
        progressBar.setProgress(progress);
        progressBar.setVisibility(VISIBLE);
    }

    @Override
    protected void parseArguments(Bundle bundle) {
        if (bundle != null) {
            hideProgress = bundle.getBoolean("hide_progress");
        }
    }

    @Override
    protected void loadContent() {
        // The bridge manager is asked first, with the container URL as both base and target. The
        // page is loaded directly only when the bridge reports it did not handle the URL.
        if (!bridgeManager.iFrameJSParser(getWebView(), getTitleBarListener(), activity, url, url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void hideProgressBar() {
        progressBar.setVisibility(GONE);
    }

    @Override
    public boolean shouldSyncCookie() {
        return false;
    }

    @Override
    public void closeView() {
        FrameLayout contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        contentView.removeView(this);
    }

    @Override
    protected String getLayoutName() {
        return "allin_game_float_webview";
    }

    @Override
    protected WebViewJsBridgeProxyManager.TitleBarListener getTitleBarListener() {
        // A fresh no-op listener is returned on each call, since this overlay has no title bar or
        // right-hand button.
        return new WebViewJsBridgeProxyManager.TitleBarListener() {

            @Override
            public void setRightBtnText(String text, View.OnClickListener listener) {

            }

            @Override
            public void setRightRedDotVisible(boolean isVisible) {

            }
        };
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void setTitle(String title) {

    }
}
