package com.kwai.opensdk.allin.client.listener;

/**
 * Told when an A/B value the SDK holds changes; runs on the thread that loaded the value.
 */
public interface ABConfigChangeListener {
    void onConfigChanged(String key, Object value);
}
