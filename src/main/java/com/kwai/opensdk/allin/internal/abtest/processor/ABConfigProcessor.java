package com.kwai.opensdk.allin.internal.abtest.processor;

import com.kwai.opensdk.allin.client.ABConfigClient;
import com.kwai.opensdk.allin.client.listener.ABConfigChangeListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the A/B values of the policies it accepts. Each source (fresh server response, global
 * cache at app start, per-game cache after login) is applied only where the subclass takes it.
 */
public abstract class ABConfigProcessor {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public abstract boolean acceptsPolicy(int policy);

    /**
     * Mode 0: a fresh server response.
     */
    public void updateFromServer(String key, Object value) {
        put(key, value);
    }

    /**
     * Mode 1: the global cache read at app start.
     */
    public void updateFromLocal(String key, Object value) {
        put(key, value);
    }

    /**
     * Mode 2: the per-game cache read after login.
     */
    public void updateFromServerLocal(String key, Object value) {
        put(key, value);
    }

    public Object getValue(String key) {
        return key == null ? null : values.get(key);
    }

    public void clear() {
        values.clear();
    }

    /**
     * A null value removes the key. The change listener hears of every change, not of repeats.
     */
    protected void put(String key, Object value) {
        Object old = value == null ? values.remove(key) : values.put(key, value);
        if (old == null ? value == null : old.equals(value)) {
            return;
        }
        ABConfigChangeListener listener = ABConfigClient.getInstance().getChangeListener();
        if (listener != null) {
            listener.onConfigChanged(key, value);
        }
    }
}
