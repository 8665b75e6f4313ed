package com.kwai.opensdk.allin.internal.push.face;

/**
 * Told the push token once a push channel has one.
 */
public interface IPushCallback {
    void onToken(String pushType, String token);
}
