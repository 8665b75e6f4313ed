/*
 * Tests AllInWebViewClient in both window styles. In full screen, openUrl starts
 * AllInWebViewActivity from an intent holding a webview id, and the test builds that activity and
 * drives the page's WebViewClient by hand. There, allinbridge URLs call registered bridges and
 * answer through a script callback, callJS evaluates script and relays its value, and close
 * finishes the activity. In float style the view gets the configured size, supported schemes open
 * outside, listener denials are blocked, and SSL errors ask the user. The last test checks that
 * the feedback page opens only while the server's switch is on.
 */
package com.kwai.opensdk.allin.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kwai.allin.alive.BoxTestHost;
import com.kwai.opensdk.allin.client.enums.FeaturesListType;
import com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption;
import com.kwai.opensdk.allin.client.enums.AllInWebViewWindowStyle;
import com.kwai.opensdk.allin.client.listener.AllInWebViewClientListener;
import com.kwai.opensdk.allin.client.listener.AllInWebViewJSBridgeCallListener;
import com.kwai.opensdk.allin.client.listener.AllInWebViewListener;
import com.kwai.opensdk.allin.client.model.AllInWebViewConfig;
import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.view.container.BaseWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AllInApplication.class)
public class AllInWebViewClientTest {

    /**
     * Records listener callbacks, bridge calls and SSL choices in order; synchronized since
     * callbacks may come from other threads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void fullScreenPageCallsBridgesAnswersScriptsAndCloses() throws Exception {
        Activity game = SdkTestGame.init();
        // With a null config, openUrl starts the full-screen activity, as the next assertion
        // checks.
        AllInWebViewClient client = new AllInWebViewClient(game, null, listener(null));
        client.registerJSBridge("pay", new AllInWebViewListener() {
            @Override
            public String onCall(String params) {
                events.add("pay " + params);
                return "paid";
            }
        });
        client.openUrl("https://page.example/a");
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(AllInWebViewActivity.class.getName(), started.getComponent().getClassName());
        // The activity must be built from the started intent for the page's WebView to exist;
        // setup takes it to resumed.
        Activity page = Robolectric.buildActivity(AllInWebViewActivity.class, started).setup().get();
        WebView web = ((BaseWebView) client.getCurrentWebView()).getWebView();
        assertEquals("https://page.example/a", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://page.example/a", client.getCurrentWebViewUrl());

        WebViewClient pageClient = shadowOf(web).getWebViewClient();
        // Robolectric loads no page, so onPageFinished is called by hand; it produces the "finish"
        // event.
        pageClient.onPageFinished(web, "https://page.example/a");
        // The host names the bridge, params is the URL-encoded {"n":1}, and callback names the
        // script function. Returning true keeps the WebView from navigating, and the bridge's
        // "paid" is quoted into done("paid").
        assertTrue(pageClient.shouldOverrideUrlLoading(web,
                request("allinbridge://pay?params=%7B%22n%22%3A1%7D&callback=done")));
        assertEquals("javascript:done(\"paid\")", shadowOf(web).getLastEvaluatedJavascript());

        client.callJS("add", new JSONObject("{\"a\":1}"), new AllInWebViewJSBridgeCallListener() {
            @Override
            public void onResult(String result) {
                events.add("js " + result);
            }
        });
        assertEquals("javascript:add({\"a\":1})", shadowOf(web).getLastEvaluatedJavascript());
        // Passing "2" to the captured callback delivers the script's result, which the listener
        // records as "js 2".
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        // "start" is absent because onPageStarted was never called.
        assertEquals("[finish, pay {\"n\":1}, js 2]", events.toString());

        client.close();
        assertTrue(page.isFinishing());
        assertNull(client.getCurrentWebView());
    }

    @Test
    public void pageDestroyedBeforeItIsShownFreesItsContainer() throws Exception {
        Activity game = SdkTestGame.init();
        AllInWebViewClient client = new AllInWebViewClient(game, null, listener(null));
        client.openUrl("https://page.example/b");
        Intent started = shadowOf(game).getNextStartedActivity();
        // The container is registered under this id; 0 is only the default when the extra is
        // absent.
        int id = started.getIntExtra("game_webview_id", 0);
        // The activity is created and destroyed without ever starting, yet the container
        // registered under the id must still be released.
        Robolectric.buildActivity(AllInWebViewActivity.class, started).create().destroy();
        assertNull(BaseWebView.getByWebViewId(id));
    }

    @Test
    public void floatingPageOpensGameSchemesDeniesWhatTheGameRefusesAndAsksOnSslErrors() throws Exception {
        Activity game = SdkTestGame.init();
        AllInWebViewConfig config = new AllInWebViewConfig();
        config.windowStyle = AllInWebViewWindowStyle.Float;
        config.setFloatingWindowSize(new AllInWebViewConfig.FloatingWindowSize(300, 200));
        // The scheme list is static, so it applies to every client created after this call.
        AllInWebViewClient.addSupportSchemes(new String[]{"mygame", "https"});
        // This listener denies exactly one URL.
        AllInWebViewClient client = new AllInWebViewClient(game, config, listener("https://deny.example/x"));
        client.openUrl("https://page.example/float");
        View view = client.getCurrentWebView();
        // The view takes its width of 300 from the floating size in the config.
        assertEquals(300, view.getLayoutParams().width);
        WebView web = ((BaseWebView) view).getWebView();
        assertEquals("https://page.example/float", shadowOf(web).getLastLoadedUrl());

        WebViewClient pageClient = shadowOf(web).getWebViewClient();
        // A supported scheme is handled by starting an activity on the game with the same URI, and
        // true blocks loading it in the page.
        assertTrue(pageClient.shouldOverrideUrlLoading(web, request("mygame://open?x=1")));
        assertEquals(Uri.parse("mygame://open?x=1"), shadowOf(game).getNextStartedActivity().getData());
        // The denied URL is also swallowed, while another https URL returns false and so loads in
        // the page.
        assertTrue(pageClient.shouldOverrideUrlLoading(web, request("https://deny.example/x")));
        assertFalse(pageClient.shouldOverrideUrlLoading(web, request("https://page.example/next")));

        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                events.add("proceed");
            }

            @Override
            public void cancel() {
                events.add("cancel");
            }
        };
        // The error is null and only the handler matters; the SDK shows a dialog and waits for the
        // user's choice.
        pageClient.onReceivedSslError(web, handler, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Certificate error", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the click's posted work finish before proceed is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("proceed"));

        // The parent is read before close, since afterwards index -1 shows the view was removed
        // from it.
        ViewGroup parent = (ViewGroup) view.getParent();
        client.close();
        assertEquals(-1, parent.indexOfChild(view));
    }

    @Test
    public void feedbackPageOpensOnlyWhileTheServerSwitchIsOn() throws Exception {
        final Activity game = SdkTestGame.init();
        Map<String, String> user = Collections.singletonMap("GAME_USER_ID", "42");
        AllInSDKClient.registerFeatures(FeaturesListType.FEED_BACK, user);
        // Switches feedback off on the server's side.
        StandInServer.data().setProperty("config.feedback", "false");
        try {
            // a fetch left in flight (the start's, the ads') may land with the old switch: fetch until it holds
            BoxTestHost.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !ConfigManager.refresh().optBoolean("feedback") && !AllInFeedBackClient.showUserFeedback(game);
                }
            });
        } finally {
            // Restored in finally so a failed wait does not leave the switch off for other tests.
            StandInServer.data().setProperty("config.feedback", "true");
        }
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends only when a fresh config shows the switch on and the page really
                // opens.
                return ConfigManager.refresh().optBoolean("feedback") && AllInFeedBackClient.showUserFeedback(game);
            }
        });
        Intent started = shadowOf(game).getNextStartedActivity();
        // The started activity carries the page URL, which must point at the feedback path and
        // carry game_user_id=42.
        String url = started.getStringExtra("webview_url");
        assertTrue(url, url.contains("/allin/feedback?") && url.contains("game_user_id=42"));
        // the server's page shows the user and posts back to it
        String page = new String(StandInServer.readAll(new URL(url).openStream()), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("User 42") && page.contains("action=\"/allin/feedback\""));
    }

    private AllInWebViewClientListener listener(final String denied) {
        return new AllInWebViewClientListener() {
            @Override
            public void didStartLoad(AllInWebViewClient client) {
                events.add("start");
            }

            @Override
            public void didFinishLoad(AllInWebViewClient client) {
                events.add("finish");
            }

            @Override
            public void didClickWebViewShareOption(AllInWebViewClient client, AllInWebViewShareOption option) {
                events.add("share " + option);
            }

            @Override
            public boolean shouldDenyRequest(AllInWebViewClient client, String url) {
                // With a null argument this returns false for every URL, so nothing is denied.
                return url.equals(denied);
            }
        };
    }

    /**
     * A minimal request: a main-frame GET with a user gesture, no redirect and no headers.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
