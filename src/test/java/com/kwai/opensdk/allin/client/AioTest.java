package com.kwai.opensdk.allin.client;

import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = AllInApplication.class)
public class AioTest {

    @Test
    public void registerReplaysTheKnownIdsOnly() {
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
                calls.add("error");
            }
        };
        DataUtil.saveSPValue("GlobalId", "g-1");
        Aio.register(callback);
        DataUtil.saveSPValue("OaId", "o-1");
        Aio.register(callback);
        assertEquals("[gid g-1, gid g-1, oaid o-1]", calls.toString());
        assertSame(callback, Aio.getCallBack());
    }
}
