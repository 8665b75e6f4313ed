package com.kwai.opensdk.allin.internal.abtest.processor;

/**
 * Any other policy: treated like policy 0.
 */
public class FallbackConfigProcessor extends ABConfigProcessor {
    @Override
    public boolean acceptsPolicy(int policy) {
        return true;
    }
}
