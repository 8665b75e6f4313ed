/*
 * Shows a web page inside its own activity, with an optional title bar, a back button, a
 * right-hand text button with a red dot, and a progress bar. Intent extras are parsed before
 * initViews and decide the title, whether the bar shows, and whether the URL is fetched by GET or
 * POST. Closing finishes the activity, and cookie syncing is always requested.
 */
package com.kwai.opensdk.allin.internal.view.container;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

public class DefaultWebView extends BaseWebView {

    private ImageView backButton;
    private TextView titleView;
    private RelativeLayout titleBar;
    private TextView rightButton;
    private ImageView redDotView;
    private WebView webView;
    private ProgressBar progressBar;

    private String title;
    /**
     * Stays false when the intent has no extras, so the bar is hidden; with extras but no flag it
     * defaults to true.
     */
    private boolean needShowTitle;
    /**
     * 0 loads the URL with GET and 1 posts postParam; any other value loads nothing.
     */
    private int loadMethod = 0;
    private String postParam = "";

    public DefaultWebView(Activity activity, Intent intent) {
        super(activity, intent);
    }

    @Override
    protected void initViews() {
        webView = findViewById(ResUtil.getId(activity, "webview"));
        backButton = findViewById(ResUtil.getId(activity, "back_iv"));
        titleView = findViewById(ResUtil.getId(activity, "title_tv"));
        titleBar = findViewById(ResUtil.getId(activity, "title_bar"));
        progressBar = findViewById(ResUtil.getId(activity, "progressBar"));
        rightButton = findViewById(ResUtil.getId(activity, "right_tv"));
        redDotView = findViewById(ResUtil.getId(activity, "red_dot_iv"));
        progressBar.setVisibility(VISIBLE);
        // title and needShowTitle were filled by parseArguments, which the base class runs just
        // before this method.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        if (needShowTitle) {
            titleBar.setVisibility(VISIBLE);
        } else {
            titleBar.setVisibility(GONE);
        }
        // Back presses are handed to the bridge manager through goBack rather than handled here.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
    }

    @Override
    protected void updateProgress(int progress) {
        progressBar.setProgress(progress);
        progressBar.setVisibility(VISIBLE);
    }

    @Override
    protected void parseArguments(Bundle bundle) {
        if (bundle != null) {
            title = bundle.getString("extra_title");
            needShowTitle = bundle.getBoolean("extra_need_show_title", true);
            loadMethod = bundle.getInt("extra_load_url_method");
            postParam = bundle.getString("extra_post_param", "");
        }
    }

    @Override
    protected void loadContent() {
        if (loadMethod == 0) { // GET
            webView.loadUrl(url);
        } else if (loadMethod == 1) { // POST
            try {
                // The post body is the UTF-8 bytes of postParam, which is an empty string when the
                // extra is absent. A failure here is only logged.
                webView.postUrl(url, postParam.getBytes("utf-8"));
            } catch (Exception e) {
                Log.e("AllInDefaultWebView", e.toString());
            }
        }
    }

    @Override
    protected void hideProgressBar() {
        progressBar.setVisibility(GONE);
    }

    @Override
    public boolean shouldSyncCookie() {
        return true;
    }

    @Override
    public void closeView() {
        activity.finish();
    }

    @Override
    protected String getLayoutName() {
        return "allin_default_webview";
    }

    @Override
    protected WebViewJsBridgeProxyManager.TitleBarListener getTitleBarListener() {
        return titleBarListener;
    }

    /**
     * Lets bridge pages control the right-hand button. Empty or null text hides the button, drops
     * its listener and also hides the red dot.
     */
    private WebViewJsBridgeProxyManager.TitleBarListener titleBarListener = new WebViewJsBridgeProxyManager.TitleBarListener() {

        @Override
        public void setRightBtnText(String text, View.OnClickListener listener) {
            if (TextUtils.isEmpty(text)) {
                rightButton.setVisibility(GONE);
                rightButton.setOnClickListener(null);
                redDotView.setVisibility(GONE);
            } else {
                rightButton.setVisibility(VISIBLE);
                rightButton.setText(text);
                rightButton.setOnClickListener(listener);
            }
        }

        @Override
        public void setRightRedDotVisible(boolean isVisible) {
            if (isVisible) {
                redDotView.setVisibility(VISIBLE);
            } else {
                redDotView.setVisibility(GONE);
            }
        }
    };

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void setTitle(String title) {
        // Page titles are applied only after initViews has bound the views and only while the
        // title bar is visible; otherwise the text stays unchanged.
        if (titleView != null && titleBar != null) {
            if (titleBar.getVisibility() == VISIBLE) {
                titleView.setText(title);
            }
        }
    }
}
