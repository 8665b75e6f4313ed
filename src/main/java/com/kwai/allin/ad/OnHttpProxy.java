package com.kwai.allin.ad;

/**
 * Performs the SDK's GET requests for it. The body goes to the callback, or "" on failure. It may
 * be called on the main thread, so it should not block there.
 */
public interface OnHttpProxy {

    void onRequest(String url, OnProxyResult callBack);

    interface OnProxyResult {
        void onResult(String result);
    }
}
