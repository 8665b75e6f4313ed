/*
 * Exercises the ad SDK's ADApi under Robolectric. It covers start-up, loading and showing reward,
 * banner and interstitial ads through MobAdManager (whose sFill and sLatencyMs switches tests
 * flip), scene-based loads, server config fetched through the app's HTTP proxy, report and log
 * hooks, drift-config parsing, and HttpUtil on a redirect loop. A @Before resets the SDK's static
 * state by reflection. startSdk then makes the app's calls in the app's order. Recorder turns
 * listener callbacks into strings. The main looper only runs when idle() or idleFor() is called,
 * so each assertion follows one of them.
 */
package com.kwai.allin.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ixtavio.mobad.api.MobAdManager;
import com.kwai.allin.ad.api.OPPOApi;
import com.kwai.allin.ad.base.HttpUtil;
import com.kwai.allin.ad.base.IAD;
import com.kwai.allin.ad.base.Log;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class ADApiTest {
    /**
     * Init waits until both are granted; the permission-request check reads index 1 of this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Application app;
    private Activity activity;
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Read by the proxy callback, so the next config answer can be changed between requests; ""
     * until a test sets one.
     */
    private volatile String configAnswer = "";

    /** The SDK keeps its state in statics, which outlive one Robolectric test: start each test from a fresh process state. */
    @Before
    public void freshProcess() throws Exception {
        setStatic(LifeUtil.class, "util", new LifeUtil());
        setStatic(AdConfigManager.class, "manager", new AdConfigManager());
        setStatic(ADApi.class, "DEF_CHANNEL", null);
        setStatic(ADApi.class, "IMEI", "");
        // These maps are cleared in place rather than replaced, so the objects ADControl holds
        // stay the same.
        for (String name : new String[]{"slotIds", "cells"}) {
            ((ConcurrentHashMap<?, ?>) getStatic(ADControl.class, name)).clear();
        }
        setStatic(OPPOApi.class, "mInit", false);
        setStatic(OPPOApi.class, "mAppId", null);
        setStatic(OPPOApi.class, "mParam", null);
        setStatic(OPPOApi.class, "mTime", 1);
        // Drops the second channel that serverConfigThroughProxy registers, and puts back a fresh
        // default channel instance.
        ADApi.CHANNEL.remove("vivo");
        ADApi.CHANNEL.put("oppo", new OPPOApi());
        ADApi.params.clear();
        ADApi.mHasLocalFile = false;
        ADApi.api = new ADApi();
        ADApi.getApi().setDefault("oppo");
        ADApi.getApi().setCanRequestPermission(true);
        // As after an earlier setAppId: the config request then goes through the app's proxy only.
        ADApi.mAppId = "app1";
        // By default every ad fills at once; tests needing failure or delay change these two
        // values.
        MobAdManager.sFill = true;
        MobAdManager.sLatencyMs = 0;

        Log.setReport(new Log.Report() {
            @Override
            public void report(String action, Map<String, String> data) {
                reports.add(action + " " + data.get("ad_product") + " " + data.get("ad_slot") + " src=" + data.get("ad_source"));
            }
        });
        Log.setLogger(new Log.Logger() {
            @Override public void v(String tag, String msg) { logs.add(tag + " " + msg); }
            @Override public void i(String tag, String msg) { logs.add(tag + " " + msg); }
            @Override public void d(String tag, String msg) { logs.add(tag + " " + msg); }
            @Override public void w(String tag, String msg) { logs.add(tag + " " + msg); }
            @Override public void e(String tag, String msg) { logs.add(tag + " " + msg); }
        });
        app = RuntimeEnvironment.getApplication();
        // setup() drives create, start and resume, so the activity can host shown ads.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** What the app does: start with the application, hand in its proxy and app id, then init with the activity. */
    private void startSdk(boolean grant) {
        if (grant) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        ADApi api = ADApi.getApi();
        api.onAppCreate(app);
        api.setHttpProxy(new OnHttpProxy() {
            @Override
            public void onRequest(String url, OnProxyResult callBack) {
                requests.add(url);
                callBack.onResult(configAnswer);
            }
        });
        api.setAppId("app1");
        // Given in seconds; getTimeout reports it as 5000 ms.
        api.setTimeout(5);
        api.init(activity, "u1");
        // Runs the init work that was posted to the main looper.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Unlike idle(), this advances the clock, so delayed posts become due and run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startAndConfigure_assetGivesOppoAppIdAndSlots() {
        startSdk(true);
        ADApi api = ADApi.getApi();
        api.addParams(new Param("other", "key", "oppo"));
        // Both calls come after init; the assertions show the channel and the asset's Param stay
        // as they were.
        api.setDefault("kwai");

        assertEquals("oppo", api.getChannel());
        assertTrue(ADApi.isChannelInit("oppo"));
        assertEquals(5000, api.getTimeout());
        assertEquals("the asset's entry is the oppo Param, a later one is ignored", "30000001", ADApi.params.get("oppo").getAppId());

        Recorder l = new Recorder();
        // An empty slot id with type 3 (reward, as the later events show) falls back to the
        // asset's reward slot.
        api.loadAdByType("", 3, null, l);
        idle();
        assertEquals("load 0 oppo_reward_1", l.events.get(0));
        assertNotNull(l.handler);
    }

    @Test
    public void withoutPermissions_initWaitsAndRetriesOnceGranted() {
        startSdk(false);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        Recorder l = new Recorder();
        ADApi.loadADAutoByType(3, map("oppo", "x"), null, l);
        idle();
        // 102 is what a load gets while the channel has not initialised; the scene test sees it
        // too.
        assertEquals("load 102 oppo_reward_1", l.events.get(0));

        shadowOf(app).grantPermissions(PERMISSIONS);
        // Twenty seconds of looper time let the SDK's delayed permission re-check run, so init
        // completes.
        idleFor(20000);
        assertTrue(ADApi.isChannelInit("oppo"));
    }

    @Test
    public void autoLoad_usesAssetSlotAndReportsAutoSource() {
        startSdk(true);
        Recorder l = new Recorder();
        // Auto loads ignore the caller's slot in favour of the asset's. The load is reported with
        // src=1.
        ADApi.loadADAutoByType(3, map("oppo", "caller_slot"), null, l);
        idle();

        assertEquals("load 0 oppo_reward_1", l.events.get(0));
        assertNotNull(l.handler);
        assertTrue(reports.contains("allin_sdk_ad_load_result oppo oppo_reward_1 src=1"));
    }

    @Test
    public void autoLoad_failureAndFetchTimeoutReachListener_retryWaitsForSdkTimeout() {
        startSdk(true);
        MobAdManager.sFill = false;
        Recorder l = new Recorder();
        ADApi.loadADAutoByType(3, map("oppo", ""), null, l);
        idle();
        // With no fill, the listener gets code 101, the library's message and no handler.
        assertEquals("load 101 oppo_reward_1 no fill", l.events.get(0) + " " + l.msg);
        assertNull(l.handler);
        assertTrue(reports.contains("allin_sdk_ad_load_failure oppo oppo_reward_1 src=1"));

        // A new load of the slot within setTimeout(5) is dropped; after it, the load goes out.
        MobAdManager.sFill = true;
        // Trace: the failure happened at t=0. A load at 4.5 s with 4 s latency would already have
        // answered, so the empty list shows the load was dropped.
        MobAdManager.sLatencyMs = 4000;
        Recorder again = new Recorder();
        ADApi.loadADAutoByType(3, map("oppo", ""), null, again);
        idleFor(4500);
        assertTrue(again.events.isEmpty());

        idleFor(1000);
        // At 5.5 s the 5 s wait is over and the load goes out. "fetch timeout" arrives within 3.1
        // s, before the 4 s ad could.
        ADApi.loadADAutoByType(3, map("oppo", ""), null, again);
        idleFor(3100);
        assertEquals("load 101 oppo_reward_1 fetch timeout", again.events.get(0) + " " + again.msg);
    }

    @Test
    public void autoLoad_againWhileFirstStillLoading_reportsOnlyTheReadyAd() {
        startSdk(true);
        // With a 1 s timeout and 2 s latency, the second load at 1.5 s overlaps the first, which
        // is still loading.
        ADApi.getApi().setTimeout(1);
        MobAdManager.sLatencyMs = 2000;
        Recorder l = new Recorder();
        ADApi.loadADAutoByType(3, map("oppo", ""), null, l);
        idleFor(1500);
        ADApi.loadADAutoByType(3, map("oppo", ""), null, l);
        idleFor(100);
        assertTrue("no success before the ad is loaded", l.events.isEmpty());

        // The first load answers by about 2 s. At 4.6 s there is one success, and its handler
        // shows the ready ad.
        idleFor(3000);
        assertEquals("load 0 oppo_reward_1", l.events.get(0));
        assertTrue(l.handler.show(activity));
        idle();
        assertTrue(l.events.contains("reward 0"));
    }

    @Test
    public void rewardedVideoShow_callbacksInOrder() {
        startSdk(true);
        Recorder l = new Recorder();
        ADApi.loadADAutoByType(3, map("oppo", ""), null, l);
        idle();
        Map<String, String> extra = new HashMap<>();
        // With skip_video, one idle plays the video out, so all callbacks arrive together in the
        // asserted order.
        extra.put("skip_video", "true");

        assertTrue(l.handler.show(activity, extra));
        idle();
        assertEquals("[load 0 oppo_reward_1, show, reward 0, complete 0, close]", l.events.toString());
        assertTrue(reports.contains("allin_sdk_ad_reward oppo oppo_reward_1 src=1"));

        // A loaded ad shows once: a second show does nothing until the slot loads again.
        l.events.clear();
        // The show is consumed, so this second call records no callback.
        l.handler.show(activity, extra);
        idle();
        assertTrue(l.events.isEmpty());
    }

    @Test
    public void banner_showHideDismiss() {
        startSdk(true);
        Recorder l = new Recorder();
        Map<String, Object> params = new HashMap<>();
        params.put("position", new Position(ADConstant.AD_BANNER_LOCATION_BOTTOM));
        ADApi.getApi().loadAdByType("bn_7", 0, params, l);
        idle();
        ADHandler handler = l.handler;
        assertTrue(handler.show(activity));
        idle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The banner is attached as the last child of the activity's decor view.
        View banner = decor.getChildAt(decor.getChildCount() - 1);
        assertEquals("[load 0 bn_7, show]", l.events.toString());
        assertEquals("AD bn_7", ((android.widget.TextView) banner).getText().toString());
        assertFalse(handler.isHidden());

        // Hiding only sets GONE; the view stays attached until dismiss.
        handler.setHidden(true);
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(handler.isHidden());
        // performClick still fires on a GONE view, so the click is recorded while hidden.
        banner.performClick();
        // Dismiss detaches the view and reports close.
        handler.dismiss();
        idle();
        assertNull(banner.getParent());
        assertEquals("[load 0 bn_7, show, click, close]", l.events.toString());
    }

    @Test
    public void interstitial_loadHandsBackHandlerThatShows() {
        startSdk(true);
        Recorder l = new Recorder();
        ADApi.getApi().loadAdByType("it_1", 1, null, l);
        idle();
        assertNotNull(l.handler);
        assertTrue(l.handler.show(activity));
        idle();
        // The interstitial is a Dialog. Dismissing it is what produces the close event.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        idle();
        assertEquals("[load 0 it_1, show, close]", l.events.toString());
    }

    @Test
    public void sceneLoad_throughSceneListener_unknownSceneOrChannelAnswers102() {
        startSdk(true);
        ADApi.getApi().setSceneListener(new SceneListener() {
            @Override
            public Info getInfo(String tag) {
                // A null Info stands for an unknown scene.
                if (tag.equals("nowhere")) {
                    return null;
                }
                Info info = new Info();
                // Any tag other than level_end maps to a channel that was never registered.
                info.channel = tag.equals("level_end") ? "oppo" : "gdt";
                info.adType = 3;
                return info;
            }
        });
        Recorder l = new Recorder();
        ADApi.getApi().loadAdByScene("level_end", l);
        idle();
        assertEquals("load 0 oppo_reward_1", l.events.get(0));
        // Scene loads are reported with src=2.
        assertTrue(reports.contains("allin_sdk_ad_load_result oppo oppo_reward_1 src=2"));

        Recorder none = new Recorder();
        ADApi.getApi().loadAdByScene("nowhere", none);
        ADApi.getApi().loadAdByScene("gdt_scene", none);
        idle();
        // The unknown scene answers 102 with an empty slot. The unregistered channel answers 102
        // with a null slot.
        assertEquals("[load 102 , load 102 null]", none.events.toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void serverConfigThroughProxy_switchesChannelAndSlot() {
        startSdk(true);
        Param vivo = new Param("v1", "", "vivo");
        // Registers a second channel the way an app does, by naming its IAD class on a Param.
        vivo.setClazzName((Class<IAD>) (Class<?>) FakeChannel.class);
        ADApi.getApi().addParams(vivo);
        Recorder before = new Recorder();
        ADApi.loadADAutoByType(3, map("vivo", "v_slot"), null, before);
        idle();
        // Before any server config, the load still goes to the default channel and the asset slot.
        assertEquals("load 0 oppo_reward_1", before.events.get(0));

        // ad_product 7 becomes the default channel and ad_priority [7,6] the fallback list.
        // ad_drift gives each product a type-3 slot.
        configAnswer = "{\"result\":1,\"ad_product\":7,\"ad_priority\":[7,6],\"ad_drift\":{\"7\":{\"3\":\"vivo_drift\"},\"6\":{\"3\":\"oppo_drift\"}}}";
        // Setting the proxy again makes the SDK fetch the server config through it, which the
        // assertions below rely on.
        ADApi.getApi().setHttpProxy(ADApi.getApi().getHttpProxy());
        ConfigChannel config = AdConfigManager.getInstance().getServerConfig();
        assertEquals("vivo", config.defChannel);
        assertEquals("[vivo, oppo]", config.defaultList.toString());
        assertEquals("oppo_drift", AdConfigManager.getInstance().getAdDriftSlotId("oppo", 3, "d"));
        assertTrue(requests.get(0).endsWith("app_id=app1"));

        Recorder after = new Recorder();
        ADApi.loadADAutoByType(3, map("vivo", "v_slot"), null, after);
        idle();
        // The added channel now serves the load, with the drift slot instead of the caller's.
        assertEquals("load 0 vivo_drift", after.events.get(0));
        // The saved value is the default channel, then the priority list, joined with colons.
        assertEquals("vivo:vivo:oppo", app.getSharedPreferences("KEY_SP_ALL_AD", 0).getString("KEY_AD_CHANNEL", ""));
    }

    @Test
    public void reportAndLogHooksReceiveEvents() {
        startSdk(true);
        Recorder l = new Recorder();
        ADApi.getApi().loadAdByType("r_9", 3, null, l);
        idle();
        // Direct loadAdByType calls are reported with src=0.
        assertTrue(reports.contains("allin_sdk_ad_load_start oppo r_9 src=0"));
        assertTrue(reports.contains("allin_sdk_ad_load_result oppo r_9 src=0"));
        assertTrue(logs.contains("ad_2.3.0_oppo init success"));

        // Null hooks silence the SDK; the unchanged count proves no report or log got through.
        ADApi.getApi().setLogger(null);
        ADApi.getApi().setReport(null);
        int count = logs.size() + reports.size();
        ADApi.getApi().loadAdByType("r_10", 3, null, new Recorder());
        idle();
        assertEquals(count, logs.size() + reports.size());
    }

    @Test
    public void configDrift_parsesTypeKeysSkipsBadOnes() throws Exception {
        // Keys are ad types. The non-numeric "x" is skipped, and an array value yields one pair
        // per entry.
        ConfigADDrift drift = new ConfigADDrift(6, new org.json.JSONObject("{\"0\":\"b\",\"x\":\"bad\",\"3\":[\"r1\",\"r2\"]}"));
        List<String> got = new ArrayList<>();
        for (android.util.Pair<Integer, String> p : drift.getAdDetails()) {
            got.add(p.first + "=" + p.second);
        }
        // Sorted because the pair order is not fixed.
        Collections.sort(got);
        assertEquals("[0=b, 3=r1, 3=r2]", got.toString());
        assertTrue(new ConfigADDrift(6, null).getAdDetails().isEmpty());
    }

    @Test
    public void httpUtil_redirectLoopEndsWithOneEmptyAnswer() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // /a redirects to /b and every other path to /a, so the redirects never end.
                ex.getResponseHeaders().add("Location", base + (ex.getRequestURI().getPath().equals("/a") ? "/b" : "/a"));
                // Length -1 sends the 301 with no body.
                ex.sendResponseHeaders(301, -1);
                ex.close();
            }
        });
        server.start();
        // The 301 reaches the caller, as a redirect between http and https does.
        HttpURLConnection.setFollowRedirects(false);
        final List<Object> got = Collections.synchronizedList(new ArrayList<Object>());
        try {
            // The small 256 KB stack means unbounded recursion while following redirects would end
            // in a StackOverflowError, which lands in got and fails the check.
            Thread t = new Thread(null, new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpUtil.getInstance().onRequest(base + "/a", new OnHttpProxy.OnProxyResult() {
                            @Override
                            public void onResult(String result) {
                                got.add(result);
                            }
                        });
                    } catch (Throwable e) {
                        got.add(e);
                    }
                }
            }, "http", 256 * 1024);
            t.start();
            // The join is bounded, so a hang fails the assertion instead of blocking the run.
            t.join(60000);
        } finally {
            HttpURLConnection.setFollowRedirects(true);
            server.stop(0);
        }
        // Exactly one callback, carrying "", and no throwable.
        assertEquals(Collections.<Object>singletonList(""), got);
    }

    private static Map<String, String> map(String k, String v) {
        Map<String, String> m = new HashMap<>();
        m.put(k, v);
        return m;
    }

    private static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on c itself, not inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Records the listener's events in arrival order. */
    static class Recorder extends OnADSceneListener {
        final List<String> events = new ArrayList<>();
        ADHandler handler;
        String msg;

        @Override
        public void onAdLoad(String channel, String slotId, int errorCode, String errorMsg, ADHandler handler) {
            events.add("load " + errorCode + " " + slotId);
            this.handler = handler;
            this.msg = errorMsg;
        }

        @Override public void onAdClick(String channel, String slotId) { events.add("click"); }
        @Override public void onAdShow(String channel, String slotId) { events.add("show"); }
        @Override public void onAdClose(String channel, String slotId) { events.add("close"); }
        @Override public void onAdCompletion(String channel, int errorCode, String msg) { events.add("complete " + errorCode); }
        @Override public void onAdReward(String channel, String slotId, int errorCode, String msg) { events.add("reward " + errorCode); }
    }

    /** A second channel, added the way an app adds one (Param.setClazzName), answering every load at once. */
    public static class FakeChannel implements IAD {
        @Override public void initParams(Map<String, Param> params) { }
        @Override public String getSDKVersion() { return "1"; }
        @Override public String getSDKChannel() { return "vivo"; }
        @Override public void initWithActivity(Activity activity, String mediaId) { }
        @Override public void initWithActivity(Activity activity) { }
        @Override public boolean checkSlotIdIllegal(String slotId, int type) { return slotId == null || slotId.isEmpty(); }
        @Override public boolean loadAd(String slotId, int type, ADCell cell) {
            // Answers synchronously with success and a null handler.
            cell.listener.onAdDidLoad(type, cell.callFrom, "vivo", slotId, 0, "success", null);
            return true;
        }
        @Override public void loadBanner(int callFrom, String slotId, Map<String, Object> extra, OnADListener listener) { }
        @Override public void loadInterstitial(int callFrom, String slotId, Map<String, Object> extra, OnADListener listener) { }
        @Override public void loadVideo(int callFrom, String slotId, Map<String, Object> extra, OnADVideoListener listener) { }
        @Override public void loadRewardVideo(int callFrom, String slotId, Map<String, Object> extra, OnADRewardListener listener) { }
        @Override public boolean showInterstitialAd(String slotId, Activity activity) { return false; }
        @Override public boolean showVideoAd(String slotId, Activity activity) { return false; }
        @Override public boolean showRewardVideoAd(String slotId, Activity activity) { return false; }
        @Override public boolean showBannerAd(String slotId, Activity activity) { return false; }
        @Override public boolean isInit() { return true; }
        @Override public void onAppCreate(Context context) { }
    }
}
