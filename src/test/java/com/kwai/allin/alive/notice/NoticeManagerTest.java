/*
 * Drives the box's recommend plugin from start to finish under Robolectric. setUp starts
 * StandInServer, resets the receiver's registration flag and wires FileDownloader through
 * BoxTestHost. It then starts the box with a callback that records event names in a shared list,
 * lists tasks and keeps the first one. Each test starts that task with doTask and watches
 * NoticeManager.DownloadNotice for its app id, polling through BoxTestHost.await, which steps the
 * main looper while the SDK's threads work. Notification intents are replayed with deliver, and
 * awaitInstaller takes an activity started with the APK MIME type as the end of a download.
 */
package com.kwai.allin.alive.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.kwai.allin.alive.BoxAPI;
import com.kwai.allin.alive.BoxTestHost;
import com.kwai.allin.alive.PluginStore;
import com.kwai.allin.alive.listener.OnGlobalCallBack;
import com.kwai.allin.alive.listener.OnResult;
import com.kwai.allin.alive.model.KwaiAppTask;
import com.kwai.allin.alive.model.TaskInfo;
import com.kwai.allin.alive.util.ResUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.server.StandInServer;

/**
 * Download notifications of recommended apps, their actions, and the resume on reconnect, as the
 * box runs them against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoticeManagerTest {
    private Application app;
    private KwaiAppTask task;
    /**
     * The SDK's callbacks add to this list while await polls it on the test thread, so it is
     * synchronized. Entries are event or action names, "installed <appId>" or "listed".
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // startWithConfig is given a fully set-up activity to stand for the game.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test's application is a new process to the box's receiver, which registers once.
        Field registered = NoticeReceive.class.getDeclaredField("isRegister");
        registered.setAccessible(true);
        // The flag is cleared before BoxTestHost.downloads and startWithConfig run, so the
        // receiver can register again against this test's application.
        registered.set(NoticeReceive.getInstance(), false);
        // FileProvider's cached roots are cleared and the download service is bound before the box
        // starts.
        BoxTestHost.downloads(app);

        Map<String, String> config = new HashMap<>();
        config.put("app_id", "box-app");
        // onTaskDone returns true for every task. The other callbacks add "init", "installed
        // <appId>" or the reported action name to events.
        BoxAPI.startWithConfig(game, config, new OnGlobalCallBack() {
            @Override
            public void onInitFinish(int code, String msg) {
                events.add("init");
            }

            @Override
            public void onInstalled(TaskInfo task) {
                events.add("installed " + task.appId);
            }

            @Override
            public void reportAction(String action, Map<String, String> params) {
                events.add(action);
            }

            @Override
            public boolean onTaskDone(KwaiAppTask task, int code) {
                return true;
            }
        });
        final List<KwaiAppTask> tasks = new ArrayList<>();
        // Asks for up to 10 tasks of type "all". The callback fills tasks before it adds "listed",
        // so once await sees "listed" the list is complete.
        BoxAPI.getPlugin(PluginStore.RECOMMEND).getMultiTasks(new String[]{"all"}, 10, new OnResult<List<KwaiAppTask>>() {
            @Override
            public void onResult(List<KwaiAppTask> result) {
                tasks.addAll(result);
                events.add("listed");
            }
        });
        await("listed");
        // Throws if the listing came back empty, which fails setUp before any test body runs.
        task = tasks.get(0);
        // Notices are kept by app id in the process, beyond one Robolectric application.
        NoticeManager.getInstance().onNoticeDelete(app, task.appId);
    }

    @After
    public void tearDown() throws Exception {
        // A test may leave the server stopped (downloadWithoutNetwork stops it), so it is started
        // again. Then the system property named by BASE_URL_KEY is cleared.
        StandInServer.start();
        System.clearProperty(StandInServer.BASE_URL_KEY);
    }

    @Test
    public void downloadNotificationInstallActionAndInstalledAppClearsIt() throws Exception {
        // Starts the first listed task. awaitInstaller then blocks until an activity with the APK
        // MIME type has been started.
        BoxAPI.getPlugin(PluginStore.RECOMMEND).doTask(task, false);
        awaitInstaller();
        NoticeManager.DownloadNotice notice = NoticeManager.DownloadNotice.find(task.appId);
        // After the installer launch, the notice for this app id holds status -3.
        assertEquals(-3, notice.status);
        // A finished download's notification can be swiped away.
        assertEquals(0, posted().flags & Notification.FLAG_ONGOING_EVENT);
        // The notification must use the box_notification_download layout and have a small icon
        // with a non-zero resource id.
        assertEquals(ResUtil.getLayout(app, "box_notification_download"), posted().contentView.getLayoutId());
        assertTrue(posted().getSmallIcon().getResId() != 0);
        // The events list is the failure message, so a missing report shows which ones did arrive.
        assertTrue(events.toString(), events.containsAll(Arrays.asList(
                "box_begin_to_download", "box_finish_download", "box_begin_to_install")));

        // "安装" on the notification installs the downloaded APK again.
        deliver(notice.intent);
        // awaitInstaller removes started activities from the queue as it polls, so this wait needs
        // a second installer launch, not the first one already consumed.
        awaitInstaller();

        PackageInfo info = new PackageInfo();
        info.packageName = task.appPackage;
        // The package is registered with the shadow PackageManager and PACKAGE_ADDED is broadcast
        // for it. The test then waits for the callback's "installed <appId>".
        shadowOf(app.getPackageManager()).installPackage(info);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + task.appPackage)));
        await("installed " + task.appId);
        // Once installed, the notice is gone and no notification is left posted.
        assertEquals(null, NoticeManager.DownloadNotice.find(task.appId));
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
    }

    @Test
    public void lostNetworkPausesTheDownloadAndContinueOrReconnectResumesIt() throws Exception {
        // "继续" on the notification resumes it.
        NoticeManager.DownloadNotice paused = downloadWithoutNetwork();
        // A notice left by the lost server carries the action notice_action_change.
        assertEquals("notice_action_change", paused.intent.getAction());
        // The server is up again before the intent is delivered, so the resumed download has
        // something to reach.
        StandInServer.start();
        deliver(paused.intent);
        awaitInstaller();

        // So does the network coming back.
        new File(app.getExternalCacheDir(), task.appId + task.appMd5 + ".apk").delete();
        // The APK from the first half, named from app id plus MD5 in the external cache dir, was
        // just deleted, so this run starts with no file.
        downloadWithoutNetwork();
        StandInServer.start();
        // Here only a CONNECTIVITY_ACTION broadcast with the server back drives the resume; no
        // notification intent is delivered.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitInstaller();
    }

    /**
     * Stops the server, starts the task and waits until the notice reaches status -2. It returns
     * the notice looked up again after the wait.
     */
    private NoticeManager.DownloadNotice downloadWithoutNetwork() throws Exception {
        StandInServer.stop();
        BoxAPI.getPlugin(PluginStore.RECOMMEND).doTask(task, false);
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                NoticeManager.DownloadNotice notice = NoticeManager.DownloadNotice.find(task.appId);
                return notice != null && notice.status == -2;
            }
        });
        return NoticeManager.DownloadNotice.find(task.appId);
    }

    @Test
    public void failedDownloadOffersRetryAndSwipeRemovesTheNotice() throws Exception {
        String url = task.taskUrl;
        // Points the task at a path the server is expected not to serve, then waits for notice
        // status -1.
        task.taskUrl = StandInServer.baseUrl() + "/gone.apk";
        BoxAPI.getPlugin(PluginStore.RECOMMEND).doTask(task, false);
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                NoticeManager.DownloadNotice notice = NoticeManager.DownloadNotice.find(task.appId);
                return notice != null && notice.status == -1;
            }
        });
        NoticeManager.DownloadNotice notice = NoticeManager.DownloadNotice.find(task.appId);
        assertEquals("notice_action_retry", notice.intent.getAction());

        // The working URL is restored before the retry intent goes out, so the retried download
        // can reach the installer.
        task.taskUrl = url;
        deliver(notice.intent);
        awaitInstaller();

        // posted() is read before delivery because it looks the notice up. The saved delete
        // intent, the one sent on a swipe, then goes to the receiver.
        deliver(shadowOf(posted().deleteIntent).getSavedIntent());
        assertEquals(null, NoticeManager.DownloadNotice.find(task.appId));
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
    }

    /** The system hands a notification's intent to the manifest's NoticeReceive. */
    private void deliver(Intent intent) {
        // Fails unless the intent names NoticeReceive explicitly. Idling the main looper
        // afterwards runs the receiver before the caller checks state.
        assertEquals(NoticeReceive.class.getName(), intent.getComponent().getClassName());
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification posted() {
        // Looks the notice up on each call, so it throws NullPointerException once no notice
        // exists for the app id.
        return shadowOf(manager()).getNotification(NoticeManager.DownloadNotice.find(task.appId).notificationId);
    }

    /**
     * Each poll takes one started activity off Robolectric's queue, so activities of other types
     * are dropped while waiting.
     */
    private void awaitInstaller() throws Exception {
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent started = shadowOf(app).getNextStartedActivity();
                return started != null && "application/vnd.android.package-archive".equals(started.getType());
            }
        });
    }

    /**
     * Matches an exact entry, and any entry added earlier in the same test also satisfies it.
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
