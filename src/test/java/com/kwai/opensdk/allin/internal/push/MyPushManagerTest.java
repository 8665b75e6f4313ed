/*
 * Checks that MyPushManager forwards register, subscribeTopic, unsubscribeTopic and unregister to
 * each IPush added with addPush. Removing a push by the key addPush returned stops the forwarding.
 * tearDown removes all pushes because the manager is a process-wide singleton.
 */
package com.kwai.opensdk.allin.internal.push;

import android.app.Application;
import android.content.Context;

import com.kwai.opensdk.allin.internal.push.face.IPush;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MyPushManagerTest {

    @After
    public void tearDown() {
        MyPushManager.getInstance().removeAllPush();
    }

    @Test
    public void everyCallGoesToEachRegisteredPushUntilItIsRemoved() {
        // Records each forwarded call in order, so the final string shows both the order and that
        // the second register never arrived.
        final List<String> calls = new ArrayList<>();
        IPush push = new IPush() {
            @Override
            public void register(Application application) {
                calls.add("register");
            }

            @Override
            public void unregister(Context context) {
                calls.add("unregister");
            }

            @Override
            public void subscribeTopic(Context context, String topic) {
                calls.add("subscribe " + topic);
            }

            @Override
            public void unsubscribeTopic(Context context, String topic) {
                calls.add("unsubscribe " + topic);
            }
        };
        MyPushManager manager = MyPushManager.getInstance();
        Application app = RuntimeEnvironment.getApplication();
        int key = manager.addPush(push);
        // A null push is refused with key -1.
        assertEquals(-1, manager.addPush(null));
        manager.register(app);
        manager.subscribeTopic(app, "news");
        manager.unsubscribeTopic(app, "news");
        manager.unregister(app);
        manager.removePush(key);
        // After removal this register must not reach the push, so the list ends at unregister.
        manager.register(app);
        assertEquals("[register, subscribe news, unsubscribe news, unregister]", calls.toString());
    }
}
