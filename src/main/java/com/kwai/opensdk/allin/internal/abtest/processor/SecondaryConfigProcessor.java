package com.kwai.opensdk.allin.internal.abtest.processor;

/**
 * Policy 1: a value takes effect at the next app start, so only the global cache read then is
 * applied; fresh responses only fill that cache.
 */
public class SecondaryConfigProcessor extends ABConfigProcessor {
    @Override
    public boolean acceptsPolicy(int policy) {
        return policy == 1;
    }

    @Override
    public void updateFromServer(String key, Object value) {
    }

    @Override
    public void updateFromServerLocal(String key, Object value) {
    }
}
