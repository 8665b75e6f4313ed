package com.kwai.opensdk.allin.internal.abtest.processor;

/**
 * Policy 0 (also a missing policy): the latest value from any source takes effect at once.
 */
public class PrimaryConfigProcessor extends ABConfigProcessor {
    @Override
    public boolean acceptsPolicy(int policy) {
        return policy == 0;
    }
}
