/*
 * Checks that share keys passed through AllInSDKClient.setChannelParams end up in PlatformConfig's
 * per-platform Param objects. The p1, p2 and p3 fields hold the key, the secret and, for the
 * share_sina_* entries, the redirect, in that order.
 */
package com.kwai.opensdk.allin.client.model;

import com.kwai.opensdk.allin.client.AllInApplication;
import com.kwai.opensdk.allin.client.AllInSDKClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = AllInApplication.class)
public class PlatformConfigTest {

    @Test
    public void shareParamsComeFromTheProperties() {
        // With no params set the wx entry is null, so the values read below can only come from
        // setChannelParams.
        assertNull(PlatformConfig.getInstance().getWeiXinParam());
        Map<String, String> params = new HashMap<>();
        params.put("share_sina_app_key", "sina-key");
        params.put("share_sina_app_secret", "sina-secret");
        params.put("share_sina_app_direct", "https://share.example/back");
        params.put("share_wx_app_key", "wx-id");
        params.put("share_wx_app_secret", "wx-secret");
        AllInSDKClient.setChannelParams(params);
        PlatformConfig.Param sina = PlatformConfig.getInstance().getSinaParam();
        assertEquals("sina-key sina-secret https://share.example/back", sina.p1 + " " + sina.p2 + " " + sina.p3);
        PlatformConfig.Param wx = PlatformConfig.getInstance().getWeiXinParam();
        // No redirect key is given for wx, so only p1 and p2 are checked.
        assertEquals("wx-id wx-secret", wx.p1 + " " + wx.p2);
    }
}
