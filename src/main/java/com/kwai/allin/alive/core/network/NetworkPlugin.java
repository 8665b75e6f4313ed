/*
 * Supplies the box's HTTP client. getHttpProxy returns the host's HttpProxy once setHttpProxy has
 * been given one, and a built-in client otherwise. The built-in's four methods differ only in how
 * they shape the request: query string, JSON body, form body or raw bytes. All of them end in
 * request, which blocks the caller and returns the UTF-8 body for a 2xx status, or null for any
 * other status or exception.
 */
package com.kwai.allin.alive.core.network;

import android.net.Uri;

import com.kwai.allin.alive.api.HttpProxySettable;
import com.kwai.allin.alive.core.log.Logger2;
import com.kwai.allin.alive.listener.HttpProxy;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The box's HTTP: the host's HttpProxy once set, else a plain HttpURLConnection one. Calls block
 * and give the body, or null on failure.
 */
public final class NetworkPlugin implements HttpProxySettable {
    private static final NetworkPlugin INSTANCE = new NetworkPlugin();
    /**
     * Applied separately to connecting and to each read, so a slow but steady response can take
     * longer than 15 s in total.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * volatile, so a proxy set on one thread is seen by requests on other threads; setting null
     * brings back the built-in client.
     */
    private volatile HttpProxy proxy;

    private final HttpProxy defaultProxy = new HttpProxy() {
        @Override
        public String postFormJSON(String url, Map<String, String> header, Map<String, String> json) {
            // A null map is sent as an empty JSON object, and each value is written as a JSON
            // string.
            String body = json == null ? "{}" : new JSONObject(json).toString();
            return request("POST", url, header, "application/json; charset=utf-8", body);
        }

        @Override
        public String get(String url, Map<String, String> header, Map<String, String> params) {
            return request("GET", withQuery(url, params), header, null, null);
        }

        @Override
        public String postFrom(String url, Map<String, String> header, Map<String, String> params) {
            // Encodes the pairs with withQuery on an empty url, which gives a string starting with
            // "?"; the "?" is then cut off for the form body. With no params the body is "" and is
            // still posted.
            String body = withQuery("", params);
            return request("POST", url, header, "application/x-www-form-urlencoded",
                    body.startsWith("?") ? body.substring(1) : body);
        }

        @Override
        public String postData(String url, Map<String, String> header, String data, Map<String, String> params) {
            // params go into the url's query and data becomes the raw body.
            return request("POST", withQuery(url, params), header, "application/octet-stream", data);
        }
    };

    private NetworkPlugin() {
    }

    public static NetworkPlugin getInstance() {
        return INSTANCE;
    }

    @Override
    public void setHttpProxy(HttpProxy proxy) {
        this.proxy = proxy;
    }

    public HttpProxy getHttpProxy() {
        HttpProxy p = proxy;
        return p != null ? p : defaultProxy;
    }

    private static String withQuery(String url, Map<String, String> params) {
        // Null or empty params return the url unchanged, with no parsing.
        if (params == null || params.isEmpty()) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // A null value becomes an empty parameter; Uri.Builder percent-encodes keys and
            // values.
            builder.appendQueryParameter(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        return builder.build().toString();
    }

    private static String request(String method, String url, Map<String, String> header, String type, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (header != null) {
                for (Map.Entry<String, String> e : header.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            // Only a non-null body turns on output and sets Content-Type, so GET sends none.
            // Caller headers are applied first, so this Content-Type replaces any the caller gave.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", type);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // Any non-2xx status gives null, just like a network error; for example 304 gives
            // 304/100 = 3 and 404 gives 4.
            if (conn.getResponseCode() / 100 != 2) {
                Logger2.warn("http", method + " " + url + " -> " + conn.getResponseCode());
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, read);
                }
                return bytes.toString("UTF-8");
            }
        } catch (Exception e) {
            Logger2.warn("http", method + " " + url + " " + e);
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early null returns.
                conn.disconnect();
            }
        }
    }
}
