/*
 * Tests BoxAPI as a game drives it, against StandInServer, a local HTTP server started for each
 * test. It covers start-up and config checks, listing recommended tasks, downloading an APK with a
 * checksum check and installing it, opening an installed app until the server counts the task
 * done, and a data query with no content resolver. OnGlobalCallBack events become short strings in
 * events. Tests wait on those strings with BoxTestHost.await, because the box answers
 * asynchronously. setUp resets the box's singletons by reflection.
 */
package com.kwai.allin.alive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.kwai.allin.alive.listener.OnGlobalCallBack;
import com.kwai.allin.alive.listener.OnResult;
import com.kwai.allin.alive.model.KwaiAppTask;
import com.kwai.allin.alive.model.TaskInfo;
import com.kwai.allin.alive.notice.NoticeReceive;
import com.kwai.allin.alive.storage.AdTaskManager;
import com.kwai.allin.alive.storage.TaskDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.server.StandInServer;

/**
 * The box as the game drives it (AppActivity): start, list recommended apps, run a task, against
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BoxAPITest {
    private Application app;
    private ActivityController<Activity> game;
    /**
     * Filled by the box's callbacks and polled by the await conditions.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<KwaiAppTask> done = Collections.synchronizedList(new ArrayList<KwaiAppTask>());

    private final OnGlobalCallBack callBack = new OnGlobalCallBack() {
        @Override
        public void onInitFinish(int code, String msg) {
            events.add("init " + code + " " + msg);
        }

        @Override
        public void onDownloadChange(TaskInfo task) {
            events.add("progress " + task.appId + " " + task.progress);
        }

        @Override
        public void onDownLoadFail(TaskInfo task, String errorMsg) {
            events.add("failed " + task.appId);
        }

        @Override
        public void onInstalled(TaskInfo task) {
            events.add("installed " + task.appId + " " + task.packageName);
        }

        @Override
        public void reportAction(String action, Map<String, String> params) {
            events.add("report " + action);
        }

        @Override
        public boolean onTaskDone(KwaiAppTask task, int code) {
            done.add(task);
            events.add("done " + task.taskId + " " + code);
            return true;
        }
    };

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Empty, so the server counts no task as done until a test names one.
        StandInServer.data().setProperty("box.done_acts", "");
        app = RuntimeEnvironment.getApplication();
        // The controller is kept so a test can pause and resume the game as a user returning to
        // it.
        game = Robolectric.buildActivity(Activity.class).setup();
        // The box keeps its state in singletons, which outlive one Robolectric application.
        set(NoticeReceive.getInstance(), "isRegister", false);
        ((List<?>) get(AdTaskManager.getInstance(), "executingTasks")).clear();
    }

    @After
    public void tearDown() {
        // Clears the dead-server URL set by listsRecommendedApps, so later tests reach the started
        // server.
        System.clearProperty(StandInServer.BASE_URL_KEY);
    }

    private void start() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put("app_id", "box-app");
        BoxAPI.startWithConfig(game.get(), config, callBack);
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // start() returns only after onInitFinish reports code 1.
                return events.contains("init 1 init finish");
            }
        });
    }

    private List<KwaiAppTask> list(String... types) throws Exception {
        final List<List<KwaiAppTask>> result = new ArrayList<>();
        BoxAPI.getPlugin(PluginStore.RECOMMEND).getMultiTasks(types, 10, new OnResult<List<KwaiAppTask>>() {
            @Override
            public void onResult(List<KwaiAppTask> tasks) {
                result.add(tasks);
            }
        });
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !result.isEmpty();
            }
        });
        // Only the first answer is used.
        return result.get(0);
    }

    @Test
    public void startReachesOnInitFinishAndRefusesBadConfig() throws Exception {
        start();
        // The start-up refresh has read the ad app from the server.
        assertEquals("com.smile.gifmaker", BoxAPI.getPlugin(PluginStore.DATA).getCurrentAdApp().packageName);
        assertEquals("install,active", BoxAPI.getPlugin(PluginStore.DATA).getADConfig().getAdType().get("gameTask"));

        // A second start finishes too.
        events.clear();
        start();

        // A null map and an empty map both lack app_id and must be refused with
        // IllegalArgumentException.
        for (Map<String, String> config : new Map[]{null, new HashMap<String, String>()}) {
            try {
                BoxAPI.startWithConfig(app, config, callBack);
                fail("no app_id accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
        Map<String, String> config = new HashMap<>();
        config.put("app_id", "box-app");
        try {
            // A valid config with no callback is refused the same way.
            BoxAPI.startWithConfig(app, config, null);
            fail("no callback accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void listsRecommendedAppsFromServer() throws Exception {
        start();
        List<KwaiAppTask> tasks = list("all");
        assertEquals(2, tasks.size());
        KwaiAppTask first = tasks.get(0);
        assertEquals("1001", first.taskId);
        assertEquals("5001", first.appId);
        assertEquals("install", first.taskAction);
        // The download URL points at the server's own /box/files/ path.
        assertTrue(first.taskUrl, first.taskUrl.startsWith(StandInServer.baseUrl() + "/box/files/"));
        // Looking the task up by app id returns an equal task.
        assertEquals(first, BoxAPI.getPlugin(PluginStore.RECOMMEND).getAppTask("5001"));

        // Only installed apps are "active" tasks; a server that cannot be reached gives an empty list.
        assertEquals(0, list("active").size());
        // Nothing listens on port 1, so the connection fails and the list comes back empty rather
        // than throwing.
        System.setProperty(StandInServer.BASE_URL_KEY, "http://127.0.0.1:1");
        assertEquals(0, list("all").size());
    }

    @Test
    public void runTaskDownloadsInstallsAndReportsTheInstall() throws Exception {
        BoxTestHost.downloads(app);
        start();
        final KwaiAppTask task = list("all").get(0);
        // The APK is named app id plus checksum. It is deleted first so a file left by an earlier
        // run cannot pass as this download.
        final File apk = new File(app.getExternalCacheDir(), task.appId + task.appMd5 + ".apk");
        apk.delete();

        BoxAPI.getPlugin(PluginStore.RECOMMEND).doTask(task, false);
        final Intent[] installer = new Intent[1];
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity consumes each intent, so polling stops at the first one
                // started.
                installer[0] = shadowOf(app).getNextStartedActivity();
                return installer[0] != null;
            }
        });
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertTrue(apk.isFile());
        // Progress reached 100 before the installer was opened.
        assertTrue(events.toString(), events.contains("progress 5001 100"));
        assertTrue(events.toString(), events.contains("report box_task_click"));

        // The user installs it: the system tells the app.
        PackageInfo info = new PackageInfo();
        info.packageName = task.appPackage;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Installing through the shadow and sending PACKAGE_ADDED with a package: URI reproduces
        // what the system does after a real install.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + task.appPackage)));
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains("installed 5001 " + task.appPackage);
            }
        });
        // After the install is reported, the downloaded APK is removed.
        assertFalse(apk.exists());
    }

    @Test
    public void apkWithAnotherChecksumIsDeletedAndNotInstalled() throws Exception {
        BoxTestHost.downloads(app);
        start();
        KwaiAppTask task = list("all").get(1);
        // A checksum the download cannot match makes the box delete the file, report failure and
        // start no installer.
        task.appMd5 = "00000000000000000000000000000000";
        final File apk = new File(app.getExternalCacheDir(), task.appId + task.appMd5 + ".apk");

        BoxAPI.getPlugin(PluginStore.RECOMMEND).doTask(task, false);
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains("failed 5002");
            }
        });
        assertFalse(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void installedAppIsOpenedAndServerCompletionReachesOnTaskDone() throws Exception {
        String pkg = "com.example.puzzle";
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher activity makes the package installed and launchable, so its task 1002 is
        // listed as active.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        start();
        KwaiAppTask task = list("active").get(0);
        assertEquals("1002", task.taskId);

        BoxAPI.getPlugin(PluginStore.RECOMMEND).doTask(task, false);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(pkg, opened.getComponent().getPackageName());
        // Opening the app marks the task as started.
        assertEquals("start", task.taskStatus);
        // The task is tracked under its own id only.
        KwaiAppTask other = new KwaiAppTask();
        other.taskId = "1001";
        other.appId = "5001";
        // Tracking is by task id, so a task with another id for an installed app is not running.
        assertNull(BoxAPI.getPlugin(PluginStore.DATA).isRunning(other));
        assertSame(task, BoxAPI.getPlugin(PluginStore.DATA).isRunning(task));

        // Back in the game before the server counts it: the task keeps waiting.
        game.pause().resume();
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StandInServer.requests().toString().contains("/box/activity_status");
            }
        });
        // The sleep and idle let the server's answer reach the main thread before asserting that
        // nothing completed.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), done.isEmpty());

        // Back in the game once the server counts the task done.
        StandInServer.data().setProperty("box.done_acts", "1002");
        game.pause().resume();
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains("done 1002 1");
            }
        });
        assertEquals(task, done.get(0));
        // Completion also removes the task from the executing ids.
        assertTrue(BoxAPI.getPlugin(PluginStore.DATA).getExecutingActIds().isEmpty());
    }

    @Test
    public void taskDumpWithoutProviderEndsQuietly() throws Exception {
        start();
        final List<Throwable> thrown = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Crashes on the box's background threads would otherwise go unseen, so they are collected
        // here and the old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                thrown.add(e);
            }
        });
        // The local database stands in for the provider.
        TaskDatabase database = TaskDatabase.getInstance();
        Object resolver = get(database, "resolver");
        set(database, "resolver", null);
        try {
            BoxAPI.getPlugin(PluginStore.DATA).query();
            BoxTestHost.settle(500);
            assertTrue(thrown.toString(), thrown.isEmpty());
        } finally {
            set(database, "resolver", resolver);
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    private static Object get(Object target, String name) throws Exception {
        // Only fields declared on the object's own class are found, not inherited ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
