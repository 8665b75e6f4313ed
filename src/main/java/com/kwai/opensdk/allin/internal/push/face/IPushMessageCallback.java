package com.kwai.opensdk.allin.internal.push.face;

/**
 * Told each push message.
 */
public interface IPushMessageCallback {
    void onMessage(String pushType, String message);
}
