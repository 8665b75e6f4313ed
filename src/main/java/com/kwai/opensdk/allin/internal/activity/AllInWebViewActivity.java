/*
 * Opens the page its intent describes: it reads the web view id and share bitmask, puts a
 * DefaultWebView into the layout's placeholder and applies the orientation. Each toolbar button
 * acts on the inner web view or finishes the page. Activity results, permission results, back
 * presses and destruction are handed to the same DefaultWebView. The share dialog turns each set
 * bit of the mask into an entry and reports a tap through the WebViewController found by id when
 * the tap happens.
 */
package com.kwai.opensdk.allin.internal.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kwai.opensdk.allin.client.enums.AllInWebViewOrientation;
import com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption;
import com.kwai.opensdk.allin.internal.manager.WebViewController;
import com.kwai.opensdk.allin.internal.utils.ResUtil;
import com.kwai.opensdk.allin.internal.view.container.DefaultWebView;

/**
 * Full-screen page of AllInWebViewClient: a DefaultWebView over a bottom toolbar (back, forward,
 * reload, share, back to game). Extras as WebViewController.openWebView puts them.
 */
public class AllInWebViewActivity extends Activity {

    /**
     * String and icon names of each AllInWebViewShareOption, in declaration order.
     */
    private static final String[][] SHARE_RES = {
            {"allin_webview_kwai_share", "webview_btn_shareks_narmal"},
            {"allin_webview_kwai_wechat", "webview_btn_sharewx_narmal"},
            {"allin_webview_kwai_friend", "webview_btn_sharepyq_narmal"},
            {"allin_webview_kwai_qq", "webview_btn_shareqq_narmal"},
            {"allin_webview_kwai_qzone", "webview_btn_shareqzone_narmal"},
            {"allin_webview_kwai_weibo", "webview_btn_sharewb_narmal"},
    };

    /**
     * Created in onCreate and used by every later callback, so the lifecycle methods below rely on
     * onCreate having run.
     */
    private DefaultWebView webView;
    /**
     * Key for WebViewController.getById; 0 when the extra is missing.
     */
    private int webViewId;
    /**
     * Bitmask of AllInWebViewShareOption values; 0 hides the share button.
     */
    private int shareOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        webViewId = intent.getIntExtra("game_webview_id", 0);
        shareOptions = intent.getIntExtra("share_options", 0);
        setContentView(ResUtil.getLayout(this, "allin_game_webview"));

        // The DefaultWebView is given the same intent, so it reads its own extras from it.
        webView = new DefaultWebView(this, intent);
        FrameLayout holder = findViewById(ResUtil.getId(this, "place_holder_view"));
        holder.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A null result leaves setWebViewOrientation uncalled.
        AllInWebViewOrientation orientation =
                AllInWebViewOrientation.valueOf(intent.getIntExtra("orientation", 0));
        if (orientation != null) {
            webView.setWebViewOrientation(orientation);
        }

        View toolbar = findViewById(ResUtil.getId(this, "toolbar_area"));
        toolbar.setVisibility(intent.getBooleanExtra("hide_toolbar", false) ? View.GONE : View.VISIBLE);
        View share = findViewById(ResUtil.getId(this, "shareArea"));
        // With no option bits set the share area is gone, so showShareDialog is only reached with
        // a nonzero mask.
        share.setVisibility(shareOptions == 0 ? View.GONE : View.VISIBLE);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });
        findViewById(ResUtil.getId(this, "backArea")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getWebView may return null, so every button checks it; back and forward do
                // nothing when history has no entry in that direction.
                if (webView.getWebView() != null && webView.getWebView().canGoBack()) {
                    webView.getWebView().goBack();
                }
            }
        });
        findViewById(ResUtil.getId(this, "forwardArea")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.getWebView() != null && webView.getWebView().canGoForward()) {
                    webView.getWebView().goForward();
                }
            }
        });
        findViewById(ResUtil.getId(this, "reloadArea")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.getWebView() != null) {
                    webView.getWebView().reload();
                }
            }
        });
        // Leaves the page for the game; onDestroy then tears the web view down.
        findViewById(ResUtil.getId(this, "backgame")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * A bottom dialog with one entry per offered option; a tap tells the game's listener.
     */
    private void showShareDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(ResUtil.getLayout(this, "allin_webview_share_dialog"));
        LinearLayout content = dialog.findViewById(ResUtil.getId(this, "share_content"));
        AllInWebViewShareOption[] options = AllInWebViewShareOption.values();
        // SHARE_RES is read by the option's position, so its rows must follow the enum's
        // declaration order, one row per option.
        for (int i = 0; i < options.length; i++) {
            final AllInWebViewShareOption option = options[i];
            // An option is listed only when its value's bits are in the mask, e.g. a mask of 5
            // lists an option valued 4 and skips one valued 2.
            if ((shareOptions & option.getValue()) == 0) {
                continue;
            }
            TextView item = new TextView(this);
            item.setText(ResUtil.getString(this, SHARE_RES[i][0]));
            item.setCompoundDrawablesWithIntrinsicBounds(0, ResUtil.getDrawable(this, SHARE_RES[i][1]), 0, 0);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The controller is looked up at tap time; if it no longer exists the tap is
                    // dropped.
                    WebViewController controller = WebViewController.getById(webViewId);
                    if (controller != null) {
                        controller.getCallbacks().onShareOptionClick(option);
                    }
                }
            });
            // Width 0 with weight 1 gives every listed entry an equal share of the row.
            content.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        dialog.findViewById(ResUtil.getId(this, "cancel_tv")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started from the page are passed to the web view after the default
        // handling.
        webView.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        webView.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default back handling that would finish the activity does
        // not run; DefaultWebView decides what back does.
        webView.goBack();
    }

    @Override
    protected void onDestroy() {
        // The web view is torn down before the activity's own destruction.
        webView.destroyWebView();
        super.onDestroy();
    }
}
