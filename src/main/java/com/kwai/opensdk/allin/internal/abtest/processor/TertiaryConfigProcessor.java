package com.kwai.opensdk.allin.internal.abtest.processor;

/**
 * Policy 2: a per-user value, applied only from the logged-in game's cache after login.
 */
public class TertiaryConfigProcessor extends ABConfigProcessor {
    @Override
    public boolean acceptsPolicy(int policy) {
        return policy == 2;
    }

    @Override
    public void updateFromServer(String key, Object value) {
    }

    @Override
    public void updateFromLocal(String key, Object value) {
    }
}
