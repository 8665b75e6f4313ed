/*
 * Pluggable HTTP transport: each method takes a URL, a header map and request data, and returns
 * the reply as a String.
 */
package com.kwai.allin.alive.listener;

import java.util.Map;

/**
 * common http
 */

public interface HttpProxy {

    public String postFormJSON(String url,Map<String,String> header,Map<String,String> json);

    public String get(String url,Map<String,String> header,Map<String,String> params);

    public String postFrom(String url,Map<String,String> header,Map<String,String> params);

    /**
     * Takes the payload as a raw String, kept separate from the params map.
     */
    public String postData(String url,Map<String,String> header,String data,Map<String,String> params);

}
