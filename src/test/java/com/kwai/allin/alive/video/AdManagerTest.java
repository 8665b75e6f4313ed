/*
 * Runs the box's video ad the way a game would through KBoxAPI under Robolectric. setUp starts
 * StandInServer, captures log reports through KwaiLoggerWrapper, resets the notice receiver, sets
 * up FileDownloader and free space, and waits until startWithConfig reports code 1. Each test gets
 * a task with getNewTask, builds its view with createUI and adds it to the game activity's content
 * view, then checks layout, media, clicks and reports. Reports and onTaskDone results go into
 * synchronized lists, because the SDK's threads add to them while the test thread polls through
 * BoxTestHost.await.
 */
package com.kwai.allin.alive.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.kwai.allin.alive.BoxTestHost;
import com.kwai.allin.alive.listener.IVideo;
import com.kwai.allin.alive.notice.NoticeReceive;
import com.kwai.allin.alive.model.KwaiAppTask;
import com.kwai.allin.alive.util.ResUtil;
import com.kwai.allin.box.KBoxCallBack;
import com.kwai.middleware.IKwaiLogger;
import com.kwai.middleware.KwaiLoggerWrapper;
import com.kwai.opensdk.allin.client.KBoxAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.server.StandInServer;

/**
 * The box's video task ad as a game calls it through KBoxAPI, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdManagerTest {
    private Application app;
    private ActivityController<Activity> game;
    private KBoxAPI box;
    /** "event exposure_type" of every report, as the log SDK gets them. */
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds each onTaskDone call as taskId, taskStatus and code joined by spaces.
     */
    private final List<String> done = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        game = Robolectric.buildActivity(Activity.class).setup();
        // Only the Map overload records anything. A report with no exposure_type value is recorded
        // as, for example, "box_video_click null".
        KwaiLoggerWrapper.init(new IKwaiLogger() {
            @Override
            public void addCustomStatEvent(String key, String value) {
            }

            @Override
            public void addCustomStatEvent(String key, JsonObject value) {
            }

            @Override
            public void addCustomStatEvent(String key, Map<String, String> value) {
                reports.add(key + " " + value.get("exposure_type"));
            }

            @Override
            public void addExceptionEvent(String tag, int code) {
            }

            @Override
            public void addExceptionEvent(Throwable throwable) {
            }
        });
        // Each test's application is a new process to the box's receiver, which registers once.
        Field registered = NoticeReceive.class.getDeclaredField("isRegister");
        registered.setAccessible(true);
        registered.set(NoticeReceive.getInstance(), false);
        BoxTestHost.downloads(app);
        // Room where FileDownloader saves by default (the cache dir: no external storage here).
        ShadowStatFs.registerStats(app.getCacheDir(), 1024, 1024, 1024);
        // A one-element array so the anonymous callback can set it. It turns true only for code 1;
        // any other code leaves the wait below to fail after 20 s.
        final boolean[] started = new boolean[1];
        box = KBoxAPI.getInstance();
        Map<String, String> config = new HashMap<>();
        config.put("app_id", "box-app");
        box.startWithConfig(game.get(), config, new KBoxCallBack() {
            @Override
            public void onInitFinish(int code, String msg) {
                started[0] = code == 1;
            }

            @Override
            public boolean onTaskDone(KwaiAppTask task, int code) {
                done.add(task.taskId + " " + task.taskStatus + " " + code);
                return true;
            }
        });
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return started[0];
            }
        });
    }

    @After
    public void tearDown() {
        // Only the base URL property is cleared here; the server is left as the test left it.
        System.clearProperty(StandInServer.BASE_URL_KEY);
    }

    @Test
    public void videoAdPlaysMutedAndAClickInstallsTheAdApp() throws Exception {
        // The ad app is not installed, so the game gets its install task.
        KwaiAppTask task = (KwaiAppTask) box.getNewTask("all");
        assertEquals("install", task.taskAction);
        assertEquals("2001", task.taskId);

        final boolean[] hidden = new boolean[1];
        // Extra parameters here are pos=p1. The listener is run by the root click further down,
        // which sets hidden[0].
        final IVideo video = (IVideo) box.createUI(task, Collections.singletonMap("pos", "p1"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidden[0] = true;
            }
        });
        final View root = video.getView();
        // The view is built invisible and turns VISIBLE only once it is added to the activity's
        // view tree.
        assertEquals(View.INVISIBLE, root.getVisibility());
        assertEquals("Demo Video", text(root, "tv_guide"));
        assertEquals("Open Demo Video", text(root, "tv_bt"));

        // Attached: shown, the video area at the ad's 720x1280 ratio.
        ((ViewGroup) game.get().findViewById(android.R.id.content)).addView(root);
        assertEquals(View.VISIBLE, root.getVisibility());
        ViewGroup.LayoutParams area = find(root, "video_group").getLayoutParams();
        assertTrue(area.width > 0);
        // The height follows width × 1280 / 720, with a delta of 1 for integer rounding. For
        // example, a width of 720 gives 1280 and a width of 1080 gives 1920.
        assertEquals(area.width * 1280 / 720, area.height, 1);

        // Cover and video arrive; the video plays from the app's file provider.
        final VideoView videoView = (VideoView) find(root, "video");
        // The cover bitmap and the video URI arrive only after the box's background loading, so
        // both are polled rather than asserted at once.
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) find(root, "iv_cover")).getDrawable() instanceof BitmapDrawable
                        && shadowOf(videoView).getVideoURIString() != null;
            }
        });
        // The URI string serves as the failure message if it is not under the app's fileprovider
        // authority.
        assertTrue(shadowOf(videoView).getVideoURIString(),
                shadowOf(videoView).getVideoURIString().startsWith("content://" + app.getPackageName() + ".fileprovider/"));

        // Robolectric's MediaPlayer needs media info registered for a data source before prepare.
        // A 1000 ms clip with no preparation delay is registered under "ad", and the box's
        // prepared listener is then called by hand with that player.
        DataSource source = DataSource.toDataSource("ad");
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("ad");
        player.prepare();
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        // The box's prepared listener must have started playback on the player it was given.
        assertTrue(player.isPlaying());
        ImageView voice = (ImageView) find(root, "iv_voice");
        // The drawables are compared by resource id: box_btn_off before the click and box_btn_on
        // after it, both resolved by name through ResUtil.
        assertEquals(drawable("box_btn_off"), shadowOf(voice.getDrawable()).getCreatedFromResId());
        voice.performClick();
        assertEquals(drawable("box_btn_on"), shadowOf(voice.getDrawable()).getCreatedFromResId());

        // A click runs the task: the download dialog over the game, then the installer.
        root.performClick();
        // The click runs the listener passed to createUI and shows a dialog, which must exist
        // before the installer is awaited.
        assertTrue(hidden[0]);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        final Intent[] installer = new Intent[1];
        // The first started activity of any type ends this wait; its MIME type is asserted
        // afterwards.
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                installer[0] = shadowOf(app).getNextStartedActivity();
                return installer[0] != null;
            }
        });
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // By the time the installer starts, the dialog is dismissed and the task's status is
        // "start".
        assertFalse(dialog.isShowing());
        assertEquals("start", task.taskStatus);
        // The click report can land after the installer starts, so it is polled on its own.
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reports.contains("box_video_click null");
            }
        });

        // The game closes with the video shown: its VideoView releases the player, once.
        game.pause().stop().destroy();
        // Destroying the activity leaves the VideoView in STOP, and the player handed to
        // onPrepared must not have reached END.
        assertEquals(ShadowVideoView.STOP, shadowOf(videoView).getCurrentVideoState());
        assertNotEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // stop removes the view, so root ends with no parent.
        video.stop();
        assertNull(root.getParent());
    }

    @Test
    public void adWithoutSizeKeepsTheLayoutSize() throws Exception {
        KwaiAppTask task = (KwaiAppTask) box.getNewTask("install");
        // Source width and height of "0" give no ratio to apply. The video area must still get a
        // positive height from its layout.
        task.adSrcWidth = "0";
        task.adSrcHeight = "0";
        View root = ((IVideo) box.createUI(task, null, null)).getView();
        ((ViewGroup) game.get().findViewById(android.R.id.content)).addView(root);
        assertEquals(View.VISIBLE, root.getVisibility());
        assertTrue(find(root, "video_group").getLayoutParams().height > 0);
    }

    @Test
    public void exposureIsReportedByWhereTheAdShowedAndExposedTasksGetNoView() throws Exception {
        KwaiAppTask task = (KwaiAppTask) box.getNewTask("all");
        // Five calls, four reports expected. "all" adds both a task and a video exposure,
        // "gameTask" only a task exposure and "smallWindow" only a video exposure. "elsewhere" and
        // the null task add nothing.
        box.reportExposure("elsewhere", task);
        box.reportExposure("all", task);
        box.reportExposure("gameTask", task);
        box.reportExposure("smallWindow", task);
        box.reportExposure("all", null);
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reports.size() >= 4;
            }
        });
        // The extra 200 ms lets a stray fifth report arrive, so the exact-list assert would catch
        // it. Reports come in no fixed order, so they are sorted first.
        Thread.sleep(200);
        List<String> sorted = new ArrayList<>(reports);
        Collections.sort(sorted);
        assertEquals("[box_task_exposure all, box_task_exposure gameTask, box_video_exposure all, "
                + "box_video_exposure smallWindow]", sorted.toString());

        // With exposure set to "true", createUI returns null instead of a view.
        task.exposure = "true";
        assertNull(box.createUI(task, null, null));
    }

    private View find(View root, String id) {
        // Looks a view up by the id that ResUtil resolves for the name in this application.
        return root.findViewById(ResUtil.getId(app, id));
    }

    private String text(View root, String id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    private int drawable(String name) {
        return ResUtil.getDrawable(app, name);
    }

}
