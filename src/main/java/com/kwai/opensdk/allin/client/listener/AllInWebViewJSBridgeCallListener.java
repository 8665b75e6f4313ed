package com.kwai.opensdk.allin.client.listener;

public interface AllInWebViewJSBridgeCallListener {
    /**
     * The script's result, or "FAIL" when no page is open.
     */
    void onResult(String result);
}
