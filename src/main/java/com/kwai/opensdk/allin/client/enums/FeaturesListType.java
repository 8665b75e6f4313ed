/*
 * A one-constant enum of feature kinds, holding only FEED_BACK.
 */
package com.kwai.opensdk.allin.client.enums;

public enum FeaturesListType {
    FEED_BACK
}
