/*
 * Exercises the public AllInSDKClient entry points end to end under Robolectric. The GameCenterSDK
 * class records channel calls and lets each test set the login failure code, ssoid, age and pay
 * outcome, while StandInServer answers network requests. One Recorder implements every listener,
 * turns each callback into a text event, and tests poll it for a prefix with BoxTestHost.await.
 * setUp resets the channel record and forces logged-out status because SDK state is static. init
 * must run before login, and login grants storage permission first so no permission request holds
 * it up.
 */
package com.kwai.opensdk.allin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.kwai.allin.alive.BoxTestHost;
import com.kwai.opensdk.allin.client.enums.FeaturesListType;
import com.kwai.opensdk.allin.client.enums.LoginStatusType;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInExitListener;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.listener.AllInRealNameListener;
import com.kwai.opensdk.allin.client.listener.AllInUserInfoListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.allin.client.model.User;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListenerImpl;
import com.kwai.opensdk.allin.internal.log.ILog;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.nearme.game.sdk.GameCenterSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.server.StandInServer;

/**
 * The SDK as a game drives it: AllInApplication, then AllInSDKClient against the game-centre stand-in
 * and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AllInApplication.class)
public class AllInSDKClientTest {
    /**
     * This is the permission login asks for. When it is granted, login goes straight to the
     * channel; a denial resumes login too, as loginWaitsForStoragePermissionResult shows.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Application app;
    private ActivityController<Activity> controller;
    private Activity activity;
    private final Recorder rec = new Recorder();
    /**
     * Read before the reset below. initStartsChannelAndAnswersChannel expects it to still hold the
     * channel init done when the application started.
     */
    private List<String> startCalls;

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void setUp() {
        startCalls = GameCenterSDK.calls();
        // After this, calls() is expected to list only what the current test triggers;
        // exitUsesTheCentreDialogElseExitsAtOnce relies on that.
        GameCenterSDK.reset();
        app = RuntimeEnvironment.getApplication();
        BoxTestHost.online(app);
        // The SDK's state is static and outlives one test's application: start logged out.
        UserPlugin.getInstance().setLoginStatus(LoginStatusType.NONE_LOGIN);
        // setup() takes the activity through create, start and resume, so a live activity exists
        // for dialogs and permission requests.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Puts the refused-ssoid value back, which failedSignInRefusedAccountAndNoServerGiveErrors
        // uses to get its account refused.
        StandInServer.data().setProperty("refused_ssoids", "refused-ssoid");
    }

    private void init() {
        // Init is done once the init listener has reported the channel name "oppo".
        AllInSDKClient.init(true, rec, "ttkpz", new int[]{1});
        BoxTestHost.await(new Callable<Boolean>() {
            public Boolean call() {
                return rec.has("init oppo");
            }
        });
    }

    private void login() {
        // Granted before init so that login does not stop at a permission request.
        shadowOf(app).grantPermissions(STORAGE);
        init();
        AllInSDKClient.login(rec);
        // The trailing space makes the prefix match only "login <id>" events, never "logout".
        await("login ");
    }

    private void await(final String event) {
        BoxTestHost.await(new Callable<Boolean>() {
            public Boolean call() {
                return rec.has(event);
            }
        });
    }

    @Test
    public void initStartsChannelAndAnswersChannel() {
        init();
        assertEquals("oppo", AllInSDKClient.getChannel());
        assertEquals("1.9.10", AllInSDKClient.getVersion());
        // The channel SDK version is an empty string, not null.
        assertEquals("", AllInSDKClient.getChannelSdkVersion());
        assertTrue(startCalls.contains("init op_secret_demo"));
        // The version check is sent in the background, so the test polls the server's request log
        // until it appears.
        BoxTestHost.await(new Callable<Boolean>() {
            public Boolean call() {
                return StandInServer.requests().toString().contains("GET /allin/version?app_id=ks_game_demo");
            }
        });
        assertTrue(StandInServer.requests().toString().contains("GET /allin/version?app_id=ks_game_demo"));
    }

    @Test
    public void loginGivesAccountUserInfoThenLogout() {
        login();
        String gameId = AllInSDKClient.getGameId();
        // Game ids from the server begin with "g", and the same id arrives in the login event.
        assertTrue(gameId.startsWith("g"));
        assertTrue(rec.has("login " + gameId));
        assertFalse(AllInSDKClient.getGameToken().isEmpty());
        final User[] user = new User[1];
        AllInSDKClient.getUserInfo(new AllInUserInfoListener() {
            public void onResult(User u) {
                user[0] = u;
            }
        });
        BoxTestHost.await(new Callable<Boolean>() {
            public Boolean call() {
                return user[0] != null;
            }
        });
        assertEquals("player1000001", user[0].getName());

        AllInSDKClient.logoff(rec);
        await("logout");
        // After logoff the game id is an empty string rather than null.
        assertEquals("", AllInSDKClient.getGameId());
    }

    @Test
    public void failedSignInRefusedAccountAndNoServerGiveErrors() {
        login();
        // First failure: the channel rejects sign-in, which surfaces as error 2002.
        GameCenterSDK.loginFailureCode = GameCenterSDK.NOT_SIGNED_IN;
        AllInSDKClient.login(rec);
        await("error 2002");

        GameCenterSDK.loginFailureCode = 0;
        // Second failure: the server refuses this ssoid, which gives error 4 "account refused".
        GameCenterSDK.ssoid = "refused-ssoid";
        AllInSDKClient.login(rec);
        await("error 4 account refused");

        String base = System.getProperty("allin_base_url");
        // Nothing listens on loopback port 1, so the SDK's server call fails and login reports
        // 2010. The finally restores the URL so later tests reach the server.
        System.setProperty("allin_base_url", "http://127.0.0.1:1");
        try {
            AllInSDKClient.login(rec);
            await("error 2010");
        } finally {
            System.setProperty("allin_base_url", base);
        }
        // None of the three failures leaves the user logged in.
        assertEquals(LoginStatusType.NONE_LOGIN, UserPlugin.getInstance().getLoginStatus());
    }

    @Test
    public void loginWaitsForStoragePermissionResult() {
        init();
        AllInSDKClient.login(rec);
        // Letting queued work run for 300 ms shows that login is waiting on the permission answer:
        // doLogin has not reached the channel.
        BoxTestHost.settle(300);
        assertFalse(GameCenterSDK.calls().contains("doLogin"));
        // The request code is taken from the activity's last permission request and passed back
        // unchanged so the SDK can match its own request.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;

        // Even a denial lets login carry on to a login event.
        AllInSDKClient.onRequestPermissionsResult(activity, code, new String[]{STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        await("login ");
    }

    @Test
    public void switchRefreshAndBindAreUnsupported() {
        login();
        // Cleared so that only the replies to the calls below remain.
        rec.events.clear();
        AllInSDKClient.switchLogin();
        AllInSDKClient.switchLogin(UserType.Login.CHANNEL);
        AllInSDKClient.refreshToken(rec);
        AllInSDKClient.bind(UserType.Login.CHANNEL);
        assertFalse(AllInSDKClient.bind());
        AllInSDKClient.showFloat(activity);
        AllInSDKClient.closeFloat();
        BoxTestHost.settle(200);
        // nCopies builds a list of five identical entries, so exactly five 1004 errors, and
        // nothing else, must have been recorded. bind() answers through its false return.
        assertEquals(Collections.nCopies(5, "error 1004 This method does not support"), rec.events);
    }

    @Test
    public void payIsUnpaidUnlessTheCentrePays() {
        login();
        PayModel model = new PayModel();
        model.setData("{\"order\":\"o1\",\"amount\":600,\"productName\":\"gem\"}");
        AllInSDKClient.pay(model, rec);
        // The Recorder joins code and message with a space, so the message itself starts with a
        // space, giving two spaces before "pay cancel".
        await("error 3003  pay cancel");

        GameCenterSDK.paid = true;
        AllInSDKClient.pay(model, rec);
        // Prefix match: the pay result JSON opens with an extension string that holds ssoid
        // 1000001, its inner quotes escaped.
        await("paid {\"extension\":\"{\\\"ssoid\\\":\\\"1000001\\\"");
        assertTrue(GameCenterSDK.calls().toString().contains("doPay"));

        // a later real-name success is the game's, not a second pay
        AllInSDKClient.realNameRegister(rec);
        await("realname ok");
        // Two doPay calls come from the two pays above, so the real-name success must not have
        // started a third.
        int pays = 0;
        for (String call : GameCenterSDK.calls()) {
            pays += call.startsWith("doPay") ? 1 : 0;
        }
        assertEquals(2, pays);
    }

    @Test
    public void realNameAndAgeQueryFollowTheAge() {
        // The age is set before login. The expected reply follows the age: 16 gives status 1, 30
        // gives status 2, and 0 gives error 5001.
        GameCenterSDK.age = 16;
        login();
        AllInSDKClient.realNameRegister(rec);
        await("realname ok");
        // The real-name success is followed by a query result without any query call from the
        // test.
        await("query {\"status\":\"1\"}");

        GameCenterSDK.age = 30;
        rec.events.clear();
        AllInSDKClient.queryAntiAddiction(rec);
        await("query {\"status\":\"2\"}");

        GameCenterSDK.age = 0;
        rec.events.clear();
        AllInSDKClient.queryAntiAddiction(rec);
        await("error 5001 real name not verified");
    }

    @Test
    public void exitUsesTheCentreDialogElseExitsAtOnce() {
        init();
        // With a live activity the exit goes through the channel's onExit and ends with code 4001.
        AllInSDKClient.exitApp(rec);
        await("exit 4001");
        assertTrue(GameCenterSDK.calls().contains("onExit"));

        GameCenterSDK.reset();
        rec.events.clear();
        // With the activity destroyed, exit still answers 4001 but never reaches the channel's
        // onExit.
        controller.pause().stop().destroy();
        AllInSDKClient.exitApp(rec);
        await("exit 4001");
        assertFalse(GameCenterSDK.calls().contains("onExit"));
    }

    @Test
    public void channelParamsAddToTheAssetSettings() {
        init();
        Map<String, String> params = new HashMap<>();
        params.put("app_key_op", "k1");
        // Channel params are merged into the asset properties: the new key becomes readable and
        // the existing kwai_app_id is kept.
        AllInSDKClient.setChannelParams(params);
        assertEquals("k1", GlobalData.getPropertieByKey("app_key_op", null));
        assertEquals("ks_game_demo", GlobalData.getPropertieByKey("kwai_app_id", null));
    }

    @Test
    public void activityEventsReachTheListeners() {
        init();
        final List<String> seen = new ArrayList<>();
        GlobalData.addActivityLifeCycleListener(new ActivityLifeCycleListenerImpl() {
            public void onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
                seen.add("result " + requestCode);
            }

            public void onNewIntent(Activity a, Intent intent) {
                seen.add("intent");
            }

            public void onConfigurationChanged(Activity a, Configuration newConfig) {
                seen.add("config");
            }

            public void onRestart(Activity a) {
                seen.add("restart");
            }

            public void onRequestPermissionsResult(Activity a, int requestCode, String[] p, int[] g) {
                seen.add("permission " + requestCode);
            }
        });
        BoxTestHost.settle(50);
        AllInSDKClient.onActivityResult(activity, 7, 0, null);
        AllInSDKClient.onNewIntent(activity, new Intent());
        AllInSDKClient.onConfigurationChanged(activity, new Configuration());
        AllInSDKClient.onRestart(activity);
        AllInSDKClient.onRequestPermissionsResult(activity, 9, new String[0], new int[0]);
        // There is no wait between the forwarding calls and this check, so each event must reach
        // the listener at once and in call order.
        assertEquals("[result 7, intent, config, restart, permission 9]", seen.toString());
    }

    @Test
    public void logPassthroughAndReports() {
        init();
        AllInSDKClient.printlnLog(ILog.LogLevel.WARN, "Game", "hello");
        // Of these many arguments only the event name is checked, through the log below.
        AllInSDKClient.onCDNResourceDownloadReport("r1", "map", "3", "http://cdn/x", null, "ok", 5, null, 10, 10, 2, 200, "h");
        Report.report("AdPath", Collections.singletonMap("step", "1"));
        // ShadowLog holds android.util.Log output, so each check shows that its call wrote to the
        // log.
        String log = ShadowLog.getLogs().toString();
        assertTrue(log.contains("hello"));
        assertTrue(log.contains("allin_sdk_cdn_resource_download"));
        assertTrue(log.contains("AdPath"));
    }

    @Test
    public void feedbackRegistrationReportsTheGameUser() throws Exception {
        // a new process: the registration is static, and another test's game may have made one
        Field registered = AllInFeedBackClient.class.getDeclaredField("sHasRegisterSuccess");
        registered.setAccessible(true);
        registered.set(null, false);
        login();
        // Feedback stays off after login until a registration succeeds.
        assertFalse(AllInFeedBackClient.isFeedBackEnable());
        AllInSDKClient.registerFeatures(FeaturesListType.FEED_BACK, Collections.singletonMap("GAME_USER_ID", "42"));
        BoxTestHost.await(new Callable<Boolean>() {
            public Boolean call() {
                // The registration posts the game user to the server in the background, so the
                // test polls the server's request log.
                return StandInServer.requests().contains("POST /allin/feedback/user");
            }
        });
        assertTrue(StandInServer.requests().contains("POST /allin/feedback/user"));
        assertTrue(AllInFeedBackClient.isFeedBackEnable());
    }

    /** Every listener the game gives, noting each answer. */
    private static class Recorder implements AllInInitListener, AllInUserListener, AllInPayListener,
            AllInRealNameListener, AllInExitListener {
        /**
         * Synchronized because callbacks may arrive on SDK threads while the test polls.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        /**
         * The loop holds the list's own lock, because iterating a synchronizedList is not guarded
         * otherwise.
         */
        boolean has(String prefix) {
            synchronized (events) {
                for (String e : events) {
                    if (e.startsWith(prefix)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Three listeners each declare an onSuccess, told apart by parameter: a channel name for
         * init, an account for login, and none for real name.
         */
        public void onSuccess(String channel) {
            events.add("init " + channel);
        }

        /**
         * One onError serves every listener, so all failures read as "error <code> <msg>".
         */
        public void onError(int code, String msg) {
            events.add("error " + code + " " + msg);
        }

        public void onSuccess(AccountModel account) {
            // Every successful login must carry a token sign before it is recorded.
            assertNotNull(account.getSdkTokenSign());
            events.add("login " + account.getSdkUserId());
        }

        public void onSwitchAccount(AccountModel account) {
            events.add("switch " + account.getSdkUserId());
        }

        public void onLogout() {
            events.add("logout");
        }

        public void onQueryResult(String result) {
            events.add("query " + result);
        }

        public void finish(PayResultModel result) {
            events.add("paid " + result.toJSON());
        }

        public void onSuccess() {
            events.add("realname ok");
        }

        public void onExit(int code) {
            events.add("exit " + code);
        }
    }
}
