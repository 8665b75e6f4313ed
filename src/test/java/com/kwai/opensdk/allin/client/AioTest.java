/*
 * Checks the order and replay of Aio callbacks. A callback registered before SdkTestGame.init is
 * told the OAID first and then the server's global id. Registering it again at once repeats both
 * kept ids, this time global id first. The expected strings are built from DataUtil, so they
 * follow whatever ids the start stored.
 */
package com.kwai.opensdk.allin.client;

import com.kwai.allin.alive.BoxTestHost;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AllInApplication.class)
public class AioTest {

    @Test
    public void theStartTellsTheOaidAndTheServersGlobalIdAndALaterRegisterReplaysThem() throws Exception {
        final List<String> calls = new ArrayList<>();
        Aio.AioCallback callback = new Aio.AioCallback() {
            @Override
            public void onInitSuccess(String globalId) {
                calls.add("gid " + globalId);
            }

            @Override
            public void onOaidGet(String oaid) {
                calls.add("oaid " + oaid);
            }

            @Override
            public void onError(int code, String msg) {
                calls.add("error " + code + " " + msg);
            }
        };
        Aio.register(callback);
        SdkTestGame.init();
        // The wait ends at two entries of any kind; an error entry would also count and then fail
        // the equality check below.
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return calls.size() >= 2;
            }
        });
        String gid = DataUtil.getGlobalId();
        String oaid = DataUtil.getOaId();
        // The server's global id must begin with "G".
        assertTrue(gid, gid.startsWith("G"));
        assertEquals("[oaid " + oaid + ", gid " + gid + "]", calls.toString());

        // a later register is told the kept ids at once
        calls.clear();
        // There is no wait here, so both entries must be added before register returns.
        Aio.register(callback);
        assertEquals("[gid " + gid + ", oaid " + oaid + "]", calls.toString());
    }
}
