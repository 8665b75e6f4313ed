package com.kwai.opensdk.allin.client.listener;

/**
 * A bridge the game registers under a name with AllInWebViewClient.registerJSBridge. The page
 * calls it as AllInBridge.invoke(name, params, callback), or by loading
 * allinbridge://name?params=...&callback=...
 */
public interface AllInWebViewListener {
    /**
     * Runs on the UI thread. A non-null result is handed to the page's callback function, if the
     * page named one.
     */
    String onCall(String params);
}
