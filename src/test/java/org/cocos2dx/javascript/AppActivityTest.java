/*
 * JUnit tests that build AppActivity under Robolectric and call its static bridge methods, as the
 * game script would. A local server starts once for the class. Before each test, setUp resets the
 * static state that outlives a test in the same process: evaluated scripts, login status, recorded
 * SDK calls and the ad slot pool. Work posted to the main looper runs only when idle() is called.
 * Answers that come later are polled with await, which searches the bridge's list of evaluated
 * scripts by prefix through scriptStartingWith.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.kwai.allin.ad.ADControl;
import com.kwai.allin.alive.BoxTestHost;
import com.kwai.opensdk.allin.client.enums.LoginStatusType;
import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.nearme.game.sdk.GameCenterSDK;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.server.StandInServer;

/**
 * AppActivity as the engine drives it: the activity comes up under AllInApplication, then the game
 * script calls its static bridge methods and reads the scripts sent back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * Used as a prefix of evaluated scripts, so any text the app appends after it still matches.
     */
    private static final String LOGGED_IN = "window.loginKwai && window.loginKwai(true)";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Application app;

    /**
     * Started once for the class, before any activity is built, so that requests made during
     * start-up reach it.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Online by default; online(false) leaves no active network until it is set again.
        online(true);
        // Granted by default; tests that need to see a permission request deny STORAGE first.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, STORAGE);
        BoxTestHost.downloads(app);
        // These statics survive from one test to the next, so they are reset to keep logins,
        // recorded calls, scripts and ad slots from leaking across tests.
        GameCenterSDK.reset();
        UserPlugin.getInstance().setLoginStatus(LoginStatusType.NONE_LOGIN);
        Cocos2dxJavascriptJavaBridge.clear();
        freshAdPool();
    }

    private void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, or null for no active network at all.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private AppActivity start() throws Exception {
        // setup() runs create, start and resume, and visible() attaches the window so that dialogs
        // can show; idle then runs what start-up posted to the main looper.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().visible().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper; delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(final String script) throws Exception {
        // Polls rather than idles, because some answers come from other threads or delayed posts
        // that idle() would not run.
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return scriptStartingWith(script) != null;
            }
        });
    }

    private static String scriptStartingWith(String prefix) {
        // Returns the first match in evaluation order, or null, so a later script with the same
        // prefix is never returned.
        for (String script : Cocos2dxJavascriptJavaBridge.evaluated()) {
            if (script.startsWith(prefix)) {
                return script;
            }
        }
        return null;
    }

    @Test
    public void startsAsTaskRootAndASecondInstanceReturnsEarly() throws Exception {
        // Denied so that start-up has to ask; the test expects request code 1 for that request.
        shadowOf(app).denyPermissions(STORAGE);
        AppActivity activity = start();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("oppo", AppActivity.getCurChannel());
        assertEquals("1.0.0", AppActivity.getPackageInfo());
        assertFalse(AppActivity.hasNotchInScreen());
        // Counted after the first instance starts, to show that the second instance adds no
        // receiver.
        int receivers = shadowOf(app).getRegisteredReceivers().size();

        ActivityController<AppActivity> second = Robolectric.buildActivity(AppActivity.class);
        // A second instance that is not the task root is expected to return early without
        // registering anything.
        shadowOf(second.get()).setIsTaskRoot(false);
        second.setup();
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
        // the bridge still answers through the first instance
        AppActivity.downloadFormURL("https://market.example/app");
        // The view intent is recorded on the first activity's shadow, which shows that the static
        // call used that instance.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://market.example/app"), view.getData());
    }

    @Test
    public void networkLossShowsADialogThatTheNetworksReturnDismisses() throws Exception {
        AppActivity activity = start();
        online(false);
        // The receiver runs on the main looper, so idle() is needed before the dialog exists.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // a second loss while the dialog shows stacks no other dialog
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        online(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(dialog.isShowing());
        // Had the second loss made a new dialog, it would be the latest here; this checks that it
        // is closed too.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        online(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // The negative button of a fresh loss dialog is expected to finish the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginWaitsForStorageThenAnswersTheGameAndLogoutExits() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        AppActivity activity = start();
        AppActivity.kwaiLogin();
        idle();
        // No login script yet, because login is held until storage is granted.
        assertNull(scriptStartingWith(LOGGED_IN));
        // the permission answer reaches the SDK through the activity's forward
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(10021, new String[]{STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        await(LOGGED_IN);
        // a successful login goes on to the real-name query
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The search runs on the string form of the recorded calls, so a name appearing
                // anywhere in the list counts.
                return GameCenterSDK.calls().toString().contains("doGetVerifiedInfo");
            }
        });

        // Logout is expected to finish the activity.
        AppActivity.logout();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeCallsReachTheSdkAndTheGame() throws Exception {
        AppActivity activity = start();
        // the calls that only log
        AppActivity.getPermissionResult();
        AppActivity.showBannerAd("pos");
        AppActivity.hideBannerAd();
        AppActivity.showInterstitialAd("pos");
        AppActivity.changeIsLoading(true);
        AppActivity.killApps(activity, "com.example.other");
        AppActivity.showVideoAd("pos");
        idle();
        // Of the calls above, only the video call sends a script back to the game.
        assertNotNull(scriptStartingWith("window.allScreenVideoCallBack()"));

        AppActivity.reportData("LevelEnd", "{\"level\":\"3\"}");
        AppActivity.reportAdPathData("AdPath", "{\"step\":\"10\"}", 1);
        // Reports are expected to be logged as the event name, a space, and key=value text.
        assertTrue(logged("LevelEnd", "level=3"));
        assertTrue(logged("AdPath", "AdType=3"));

        AppActivity.showAccountCenter();
        idle();
        // Unlike the string search above, List.contains needs an exact entry here.
        assertTrue(GameCenterSDK.calls().contains("jumpLeisureSubject"));

        // Feedback is initialised first; opening it is expected to start the SDK's web-view
        // activity.
        AppActivity.initUserFeedback("10086");
        AppActivity.openUserFeedBack();
        idle();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(AllInWebViewActivity.class.getName(), page.getComponent().getClassName());
    }

    /**
     * The required space after the event name stops, for example, LevelEnd from matching a longer
     * event name that starts with it.
     */
    private static boolean logged(String event, String value) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith(event + " ") && item.msg.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts across the whole test, so the count grows with each attempt the code logs.
     */
    private static int logCount(String prefix) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void recommendedAppsReachTheGameAndATaskRuns() throws Exception {
        start();
        // Before initKsRecommend there is no list, so index 0 is refused.
        assertFalse(AppActivity.doKsRecommend("0"));
        AppActivity.initKsRecommend();
        await("window.onRecommandFromKs(");
        String list = scriptStartingWith("window.onRecommandFromKs(");
        // The test expects an entry for the package, with ";" after the index and the package
        // name, and a "|" after the entry.
        assertTrue(list, list.contains("0;") && list.contains(";com.example.demo;|"));
        // A negative index is refused even once the list exists.
        assertFalse(AppActivity.doKsRecommend("-1"));

        // A valid index starts the task; the install broadcast is sent only after the progress
        // script arrives.
        assertTrue(AppActivity.doKsRecommend("0"));
        await("window.refreshDownloadProgress(\"100,5001\")");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.demo")));
        await("window.onTaskDone()");
    }

    @Test
    public void rewardedVideoWithNothingLoadedIsRetriedThenAPreloadedOneShowsAtOnce() throws Exception {
        start();
        // Taken before the call, so the test can show later that the retry waited at least 5000
        // ms.
        long asked = System.currentTimeMillis();
        AppActivity.showRewardVideoAd("3", "pos", "u1", "{\"slot\":\"oppo\"}", "{\"0\":\"slot\"}");
        idle();
        // Nothing has been loaded yet, so no show report follows the first attempt.
        assertNull(scriptStartingWith("window.reportEventVideoAdShow"));
        // the retry waits for the UI thread, where the loads store their handlers
        Thread.sleep(5500);
        // Thread.sleep runs no main-looper task, so only the first attempt has logged by now.
        assertEquals(1, logCount("showRewardVideoAd channelType"));
        // The await lets the queued retry run, and the retry logs a second attempt.
        await("window.receiveJavaCodeMessage(true)");
        assertEquals(2, logCount("showRewardVideoAd channelType"));
        assertTrue(System.currentTimeMillis() - asked >= 5000);
        List<String> scripts = Cocos2dxJavascriptJavaBridge.evaluated();
        // indexOf gives -1 for a missing script, and the chained comparisons then fail, so the
        // check proves both that each script is present and that show report, result and final
        // message come in that order.
        int shown = scripts.indexOf("window.reportEventVideoAdShow(false)");
        int result = scripts.indexOf("window.rewardVideoRes(\"resCode:0,resMsg:complete\")");
        assertTrue(scripts.toString(), shown >= 0 && shown < result
                && result < scripts.indexOf("window.receiveJavaCodeMessage(true)"));

        // the close loaded the slot again: the next show needs no wait
        Cocos2dxJavascriptJavaBridge.clear();
        AppActivity.initOtherRewardVideo("{\"slot\":\"oppo\"}");
        AppActivity.showRewardVideoAd("3", "pos", "u1", "{\"slot\":\"oppo\"}", "{\"0\":\"slot\"}");
        idle();
        assertEquals("window.reportEventVideoAdShow(false)", Cocos2dxJavascriptJavaBridge.evaluated().get(0));
    }

    /** A new process: the ad SDK's slot pool is static and outlives an earlier test's activity. */
    private static void freshAdPool() throws Exception {
        // The fields are found by name, so renaming either one makes every test fail in setUp with
        // NoSuchFieldException.
        for (String name : new String[]{"slotIds", "cells"}) {
            Field field = ADControl.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
    }
}
