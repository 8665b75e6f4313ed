/*
 * Checks that after init and login the SDK polls /allin/user/status and acts on a nonzero
 * upload_log value in the answer by posting to /allin/log/upload. The property is set before init
 * and reset to 0 afterwards.
 */
package com.kwai.opensdk.allin.internal.task;

import com.kwai.allin.alive.BoxTestHost;
import com.kwai.opensdk.allin.client.AllInApplication;
import com.kwai.opensdk.allin.client.SdkTestGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import standin.server.StandInServer;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AllInApplication.class)
public class ActionTaskTest {

    @After
    public void tearDown() {
        StandInServer.data().setProperty("status.upload_log", "0");
    }

    @Test
    public void afterLoginTheStatusPollRunsAndItsLogUploadActionIsCarriedOut() throws Exception {
        StandInServer.start();
        StandInServer.data().setProperty("status.upload_log", "20");
        SdkTestGame.init();
        SdkTestGame.login();
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the upload first, then checks that the status poll was made; the
                // assertion message prints the whole request log.
                return StandInServer.requests().contains("POST /allin/log/upload");
            }
        });
        assertTrue(StandInServer.requests().toString(),
                StandInServer.requests().contains("GET /allin/user/status?app_id=ks_game_demo"));
    }
}
