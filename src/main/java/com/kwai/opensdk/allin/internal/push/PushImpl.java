package com.kwai.opensdk.allin.internal.push;

import com.kwai.opensdk.allin.internal.log.Flog;

/**
 * Push token reporting after a login. No push channel ships with the SDK, so there is no token to
 * report; a channel that gets one reports it through its IPushCallback.
 */
public class PushImpl {
    public static void reportToken() {
        Flog.v("Push", "reportToken: no push channel");
    }
}
