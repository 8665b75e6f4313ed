/*
 * Runs the box the way a game would reach it through KBoxAPI, against StandInServer, with the SDK
 * created by the Robolectric application. setUp resets the SDK's static login, account, HTTP proxy
 * and receiver flag, then builds a resumed Activity and takes the KBoxAPI singleton. initSdk and
 * startBox then run in that order where a test needs them. Both block on the shared events list,
 * which the init listener and the box callback fill with short strings such as "init 1" or "done
 * active 1". Progress is therefore checked by exact string match, not by return values.
 */
package com.kwai.allin.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;

import com.kwai.allin.alive.BoxAPI;
import com.kwai.allin.alive.BoxTestHost;
import com.kwai.allin.alive.PluginStore;
import com.kwai.allin.alive.core.network.NetworkPlugin;
import com.kwai.allin.alive.listener.HttpProxy;
import com.kwai.allin.alive.listener.OnGlobalCallBack;
import com.kwai.allin.alive.model.KwaiAppTask;
import com.kwai.allin.alive.notice.NoticeReceive;
import com.kwai.opensdk.allin.client.AllInApplication;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.KBoxAPI;
import com.kwai.opensdk.allin.client.enums.LoginStatusType;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
 * The box as the SDK makes it and a game calls it through KBoxAPI, against the channel stand-in and
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AllInApplication.class)
public class KBoxTest {
    private Application app;
    private Activity game;
    private KBoxAPI box;
    /**
     * Appended from SDK and box callbacks, which may run off the test thread, hence the
     * synchronized list; await looks for one exact entry.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The callback startBox passes; onInitFinish logs "init <code>", so startBox's wait for "init
     * 1" only ends when init reports code 1.
     */
    private final KBoxCallBack callBack = new KBoxCallBack() {
        @Override
        public void onInitFinish(int code, String msg) {
            events.add("init " + code);
        }

        @Override
        public boolean onTaskDone(KwaiAppTask task, int code) {
            // Logs the task's action and result code, so a test can wait for a line such as "done
            // active 1".
            events.add("done " + task.taskAction + " " + code);
            return true;
        }
    };

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        BoxTestHost.online(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The SDK keeps its state in statics, which outlive one test's application.
        UserPlugin.getInstance().setLoginStatus(LoginStatusType.NONE_LOGIN);
        UserPlugin.getInstance().clearAccount();
        NetworkPlugin.getInstance().setHttpProxy(null);
        // The receiver's registration flag is private, so reflection sets it back to false on the
        // shared instance before each test.
        Field registered = NoticeReceive.class.getDeclaredField("isRegister");
        registered.setAccessible(true);
        registered.set(NoticeReceive.getInstance(), false);
        BoxTestHost.downloads(app);
        // setup() drives the Activity to resumed, and this Activity is what startWithConfig
        // receives as the game.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        box = KBoxAPI.getInstance();
    }

    @After
    public void tearDown() {
        // StandInServer keeps its base URL in the system property named by BASE_URL_KEY; clearing
        // it stops the value from carrying into the next test.
        System.clearProperty(StandInServer.BASE_URL_KEY);
    }

    /**
     * Initialises the SDK and waits for the success line; onError logs "sdk error <code>", which
     * await never matches, so a failed init shows up as BoxTestHost.await giving up.
     */
    private void initSdk() throws Exception {
        AllInSDKClient.init(true, new AllInInitListener() {
            @Override
            public void onSuccess(String channel) {
                events.add("sdk " + channel);
            }

            @Override
            public void onError(int code, String msg) {
                events.add("sdk error " + code);
            }
        }, "ttkpz", new int[]{1});
        await("sdk oppo");
    }

    /**
     * Starts the box with app_id as the only config entry and waits until onInitFinish has
     * reported code 1.
     */
    private void startBox() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put("app_id", "box-app");
        box.startWithConfig(game, config, callBack);
        await("init 1");
    }

    @Test
    public void theSdkMakesTheBoxWhichHooksItsHttpAndRefusesOtherCallbacks() throws Exception {
        // The box is already a registered plugin before initSdk runs, so creating it does not
        // depend on SDK init.
        assertTrue(PluginsManager.getInstance().getPlugins().contains(box));
        HttpProxy plain = NetworkPlugin.getInstance().getHttpProxy();
        initSdk();
        HttpProxy sdk = NetworkPlugin.getInstance().getHttpProxy();
        // A different proxy instance after init shows that init installed its own HttpProxy.
        assertNotSame(plain, sdk);
        assertSame(box, KBoxAPI.getInstance());

        Map<String, String> config = new HashMap<>();
        config.put("app_id", "box-app");
        // startWithConfig must throw IllegalArgumentException for a callback that is only an
        // OnGlobalCallBack, and reaching fail means it was accepted; a KBoxCallBack then succeeds.
        try {
            box.startWithConfig(game, config, new OnGlobalCallBack() {
                @Override
                public void reportAction(String action, Map<String, String> params) {
                }

                @Override
                public boolean onTaskDone(KwaiAppTask task, int code) {
                    return true;
                }
            });
            fail("a plain OnGlobalCallBack accepted");
        } catch (IllegalArgumentException expected) {
        }
        startBox();
        // The box's server calls now go through the SDK's HTTP client.
        assertTrue(BoxAPI.getPlugin(PluginStore.SERVER).requestMultiTasks(1).contains("\"act_id\":\"1001\""));
    }

    @Test
    public void activeTaskOfTheAdAppLogsInWithoutGameIdAndThenHasOne() throws Exception {
        initSdk();
        // An empty saved game id leaves getGameID empty, so the id has to come from the task flow
        // below.
        DataUtil.saveSPValue("ALLIN_GAME_ID", "");
        PackageInfo ks = new PackageInfo();
        ks.packageName = "com.smile.gifmaker";
        // Registering the package with the package-manager shadow makes the app count as installed
        // for the box.
        shadowOf(app.getPackageManager()).installPackage(ks);
        startBox();
        assertEquals("", box.getGameID());

        // Installed but not authorized: "all" gives the activation task, which signs in.
        KwaiAppTask task = (KwaiAppTask) box.getNewTask("all");
        assertEquals("active", task.taskAction);
        box.doTask(task, false);
        await("done active 1");
        // The message argument shows the actual id if the prefix check fails; the next line
        // requires the box and the SDK to agree on it.
        assertTrue(box.getGameID(), box.getGameID().startsWith("g"));
        assertEquals(AllInSDKClient.getGameId(), box.getGameID());
        // the box's reports keep the task's app id
        final String appId = task.appId;
        // The reports are logged asynchronously, so this polls until both events appear carrying
        // the task's app id.
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reported("box_task_click", appId) && reported("box_open_app", appId);
            }
        });
    }

    @Test
    public void gameIdFallsBackToTheSavedOne() throws Exception {
        // No SDK init in this test: with nothing else set, getGameID returns the value saved under
        // ALLIN_GAME_ID.
        DataUtil.saveSPValue("ALLIN_GAME_ID", "saved-game");
        assertEquals("saved-game", box.getGameID());
    }

    /**
     * Looks through all logs for a message that starts with the event name and " {" and holds
     * app_id as a whole entry. The regex needs "{" or a space before it and "," or "}" after, so
     * for appId 1 the message "box_task_click {app_id=12}" fails, because "2" follows.
     */
    private static boolean reported(String event, String appId) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith(event + " {") && item.msg.matches(".*[{ ]app_id=" + appId + "[,}].*")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polls through BoxTestHost.await until the exact event string is in events.
     */
    private void await(final String event) throws Exception {
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains(event);
            }
        });
    }
}
