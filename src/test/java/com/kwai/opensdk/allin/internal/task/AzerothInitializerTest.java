/*
 * Checks the state left by AllInApplication's start. Azeroth's common params carry the Robolectric
 * application, the android platform and the product name, and a KwaiLoggerWrapper exists. A custom
 * stat event sent through Azeroth's logger must then appear under the 'kanas' log tag.
 */
package com.kwai.opensdk.allin.internal.task;

import com.kwai.middleware.KwaiLoggerWrapper;
import com.kwai.middleware.azeroth.Azeroth;
import com.kwai.middleware.azeroth.configs.InitCommonParams;
import com.kwai.opensdk.allin.client.AllInApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AllInApplication.class)
public class AzerothInitializerTest {

    @Test
    public void theMiddlewareGetsTheAppsParametersAndLogsThroughKanas() {
        // The test does no setup, so these values come from the application class named in
        // @Config.
        InitCommonParams common = Azeroth.get().getInitParams().getCommonParams();
        assertSame(RuntimeEnvironment.getApplication(), common.getContext());
        assertEquals("android", common.getPlatform());
        assertEquals("ks_game_demo", common.getProductName());
        assertNotNull(KwaiLoggerWrapper.get());

        Azeroth.get().getLogger().addCustomStatEvent("app", "module", "azeroth_event", "{\"a\":1}");
        boolean logged = false;
        // Any one log item with both the action and the JSON payload is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("kanas")) {
            logged |= item.msg.contains("action=azeroth_event") && item.msg.contains("{\"a\":1}");
        }
        assertTrue(logged);
    }
}
