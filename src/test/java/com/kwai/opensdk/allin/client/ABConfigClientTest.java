/*
 * Drives ABConfigClient through login, the next app start and logout. StandInServer serves the
 * login AB payload from the "ab.config.login" property. Of the two keys, the policy 0 key applies
 * at once and fires the change listener. The policy 1 key is only stored in shared preferences and
 * becomes readable after ABConfigTask's main-process start runs. Logoff must then clear both
 * values. tearDown empties the property and drops the listener because the client is a singleton
 * that outlives the test.
 */
package com.kwai.opensdk.allin.client;

import com.kwai.allin.alive.BoxTestHost;
import com.kwai.opensdk.allin.client.listener.ABConfigChangeListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.internal.task.ABConfigTask;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.junit.After;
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
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AllInApplication.class)
public class ABConfigClientTest {

    /**
     * The list is synchronized because the listener may fire on an SDK thread while the test reads
     * the list.
     */
    private final List<String> changes = Collections.synchronizedList(new ArrayList<String>());

    @After
    public void tearDown() {
        StandInServer.data().setProperty("ab.config.login", "");
        ABConfigClient.getInstance().setABConfigChangeListener(null);
    }

    @Test
    public void loginFetchesTheValuesLaterPoliciesWaitForTheNextStartAndLogoutClears() throws Exception {
        SdkTestGame.init();
        final ABConfigClient ab = ABConfigClient.getInstance();
        ab.setABConfigChangeListener(new ABConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, Object value) {
                changes.add(key + "=" + value);
            }
        });
        // Two entries: channel_adType with value oppo_7 under policy 0, and later with value 5
        // under policy 1.
        StandInServer.data().setProperty("ab.config.login",
                "{\"channel_adType\":{\"value\":\"oppo_7\",\"policy\":0},\"later\":{\"value\":5,\"policy\":1}}");
        SdkTestGame.login();
        // Login completes asynchronously, so the test polls until the policy 0 value is readable.
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "oppo_7".equals(ab.getValue("channel_adType"));
            }
        });
        assertTrue(ab.isEnable());
        assertTrue(changes.toString(), changes.contains("channel_adType=oppo_7"));
        // The policy 1 key is already in the stored global config even though getValue does not
        // return it yet.
        assertTrue(DataUtil.getSPValue("PF_KET_AB_TEST_GLOABL_CONFIG").contains("later"));

        // policy 1 takes effect at the next app start, from the cache
        assertNull(ab.getValue("later"));
        // Running the start hook loads the cached entry, so "later" now reads as the number 5.
        ABConfigTask.getInstance().onAppStartMainProcess();
        assertEquals(5, ab.getValue("later"));

        // The listener is empty because the test checks only that the values are cleared, not the
        // callbacks.
        AllInSDKClient.logoff(new AllInUserListener() {
            @Override
            public void onSuccess(AccountModel accountModel) {
            }

            @Override
            public void onSwitchAccount(AccountModel accountModel) {
            }

            @Override
            public void onLogout() {
            }

            @Override
            public void onError(int code, String msg) {
            }

            @Override
            public void onQueryResult(String result) {
            }
        });
        // Both keys must go: the one applied at login and the one loaded from the cache.
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ab.getValue("channel_adType") == null && ab.getValue("later") == null;
            }
        });
    }
}
