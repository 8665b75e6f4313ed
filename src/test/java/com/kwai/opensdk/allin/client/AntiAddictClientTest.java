/*
 * Drives the anti-addiction flow under Robolectric. StandInServer properties set the addiction
 * status, message and can_close flag that the SDK reads after login. A delegate installed before
 * each test records its callbacks into a shared event list. Each test then polls with
 * BoxTestHost.await until the delegate, or the per-activity frame held by ActivityFrameManager,
 * reflects the status. tearDown removes the delegate, turns custom UI off and puts the server back
 * to status 0.
 */
package com.kwai.opensdk.allin.client;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.kwai.allin.alive.BoxTestHost;
import com.kwai.opensdk.allin.client.listener.AllInAntiAddictDelegate;
import com.kwai.opensdk.allin.client.model.AntiAddictInfo;
import com.kwai.opensdk.allin.internal.AllInSdkManager;
import com.kwai.opensdk.allin.internal.antiaddict.ActivityFrameManager;
import com.kwai.opensdk.allin.internal.antiaddict.AntiAddictionFrame;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = AllInApplication.class)
public class AntiAddictClientTest {

    /**
     * Callbacks arrive on SDK threads while the test thread polls, so the list is synchronized; it
     * holds 'status N' from didAddictInfoUpdate and 'force logout' from forceLogout.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        // Clears the cached addiction info so a status left by an earlier test is not read back
        // before the server's answer arrives.
        AllInSdkManager.getInstance().setAddictionInfo(null);
        AntiAddictClient.setupAntiAddictDelegate(new AllInAntiAddictDelegate() {
            @Override
            public void didAddictInfoUpdate(AntiAddictInfo info) {
                events.add("status " + info.getStatus());
            }

            @Override
            public void forceLogout() {
                events.add("force logout");
            }

            @Override
            public boolean isGaming() {
                return false;
            }
        });
    }

    @After
    public void tearDown() {
        AntiAddictClient.setupAntiAddictDelegate(null);
        AntiAddictClient.enableCustomUI(false);
        // Status 0, an empty message and a closable tip are the values the next test finds on the
        // shared server.
        StandInServer.data().setProperty("status.addiction.status", "0");
        StandInServer.data().setProperty("status.addiction.message", "");
        StandInServer.data().setProperty("status.addiction.can_close", "true");
    }

    @Test
    public void aLockedStatusShowsTheTipAndForcesLogoutAndANormalOneClosesIt() throws Exception {
        StandInServer.start();
        // Status 1 with can_close false is the locked case: the SDK must call forceLogout and also
        // show a tip that has no close button.
        StandInServer.data().setProperty("status.addiction.status", "1");
        StandInServer.data().setProperty("status.addiction.message", "Play time is over");
        StandInServer.data().setProperty("status.addiction.can_close", "false");
        final Activity game = SdkTestGame.init();
        SdkTestGame.login();
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for both, since neither the logout callback nor the frame's creation
                // proves that the other has happened.
                return events.contains("force logout") && ActivityFrameManager.get(game) != null;
            }
        });
        AntiAddictionFrame frame = ActivityFrameManager.get(game).getFrame();
        TextView tip = frame.findViewById(ResUtil.getId(game, "tip_tv"));
        assertEquals("Play time is over", tip.getText().toString());
        // can_close false must hide the close button entirely, as GONE rather than INVISIBLE.
        assertEquals(View.GONE, frame.findViewById(ResUtil.getId(game, "close_btn")).getVisibility());
        assertEquals(1, AllInSDKClient.getAddictionInfo().getStatus());

        StandInServer.data().setProperty("status.addiction.status", "0");
        // Asks the server again instead of waiting for a later poll; the await below calls
        // getFrame on the manager entry, so the entry is expected to outlive its frame.
        AntiAddictClient.syncAntiAddictStatus();
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ActivityFrameManager.get(game).getFrame() == null;
            }
        });
        // Status 0 must not log the player out again, so there is exactly one force logout across
        // both answers.
        assertEquals(1, Collections.frequency(events, "force logout"));
    }

    @Test
    public void withCustomUiOnlyTheDelegateHears() throws Exception {
        StandInServer.start();
        // Status 2 with custom UI on: the delegate still hears didAddictInfoUpdate.
        StandInServer.data().setProperty("status.addiction.status", "2");
        AntiAddictClient.enableCustomUI(true);
        Activity game = SdkTestGame.init();
        SdkTestGame.login();
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains("status 2");
            }
        });
        // No manager entry at all, so no frame was built for this activity.
        assertNull(ActivityFrameManager.get(game));
    }
}
