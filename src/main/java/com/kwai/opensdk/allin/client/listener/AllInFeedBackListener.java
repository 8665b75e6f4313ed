/*
 * A marker interface with no methods for feedback listeners.
 */
package com.kwai.opensdk.allin.client.listener;

public interface AllInFeedBackListener {
}
