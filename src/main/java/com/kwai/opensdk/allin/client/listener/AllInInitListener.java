/*
 * Told how SDK init ends: the channel name on success, or a code and message.
 */
package com.kwai.opensdk.allin.client.listener;

public interface AllInInitListener {
    void onSuccess(String channel);

    void onError(int code, String msg);
}
