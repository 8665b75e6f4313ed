package com.kwai.opensdk.allin.client.listener;

import java.util.Map;

public interface AllInSchemeListener {
    /**
     * @param params  the link's query parameters
     * @param path    the link's path, e.g. "/a/b"
     * @param baseUrl scheme and host, e.g. "game://open"
     */
    void onResult(Map<String, String> params, String path, String baseUrl);
}
