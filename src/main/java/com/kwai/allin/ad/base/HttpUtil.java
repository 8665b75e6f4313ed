/*
 * Fetches a URL with a blocking GET on the caller's thread and hands the body to an OnProxyResult
 * callback as a string, answering "" on each failure path instead. One shared instance serves all
 * callers through getInstance. The public onRequest starts the private overload at redirect depth
 * 0; each 301 re-enters it with the Location target and depth plus one. Any other non-200 status
 * logs the status line and answers empty. Streams are closed in finally whether the read succeeded
 * or failed.
 */
package com.kwai.allin.ad.base;

import android.text.TextUtils;

import com.kwai.allin.ad.OnHttpProxy;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil implements OnHttpProxy {
    /**
     * Built eagerly; every field of the class is static and final, so one instance serves all
     * requests.
     */
    private static final HttpUtil util = new HttpUtil();
    private static final String TAG = "HttpUtil";
    /** How many 301 answers one request follows before it gives up. */
    private static final int MAX_REDIRECTS = 20;

    public static HttpUtil getInstance() {
        return util;
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequest(final String url, final OnHttpProxy.OnProxyResult callBack) {
        onRequest(url, callBack, 0);
    }

    /**
     * redirects counts 301 hops already followed, and it is checked before following, so at most
     * 20 hops are taken: a 301 received at depth 20 ends with "".
     */
    private void onRequest(final String url, final OnHttpProxy.OnProxyResult callBack, int redirects) {
        if (TextUtils.isEmpty(url)) {
            callBack.onResult("");
            return;
        }
        InputStream is = null;
        ByteArrayOutputStream os = null;
        boolean answered = false;
        try {
            URL requestUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            // Read timeout 5 s and connect timeout 10 s, in milliseconds; a timeout surfaces as an
            // exception and so as an empty result.
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");
            Log.d(TAG, "url:" + requestUrl.toString());
            int code = connection.getResponseCode();
            // Only status 301 is followed, by re-issuing the request to the Location target. A
            // Location equal to the requested URL, or more than MAX_REDIRECTS in a row, ends with
            // an empty result instead of repeating the request.
            if (code == 301/*重定向*/) {
                String locationUrl = connection.getHeaderField("Location");
                if (locationUrl.equals(url) || redirects >= MAX_REDIRECTS) {
                    Log.e("requestImpl", "重定向问题：url和重定向url相同");
                    if (callBack != null) {
                        callBack.onResult("");
                    }
                    return;
                }
                // The nested call answers the callback itself, and this frame returns before
                // opening any stream, so its finally finds both streams null.
                onRequest(locationUrl, callBack, redirects + 1);
                return;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                StringBuilder builder = new StringBuilder();
                builder.append(code)
                        .append(" ")
                        .append(connection.getRequestMethod())
                        .append(" ")
                        .append(connection.getResponseMessage()).append(" ");
                String errorMsg = builder.toString();
                Log.w(TAG, errorMsg);
                if (callBack != null) {
                    callBack.onResult("");
                }
                return;
            }

            is = connection.getInputStream();

            os = new ByteArrayOutputStream();
            // The body is copied in 4096-byte chunks until read returns -1; toString then decodes
            // the bytes with the platform default charset.
            byte[] buffers = new byte[4096];
            int len = -1;
            while ((len = is.read(buffers)) != -1) {
                os.write(buffers, 0, len);
            }
            String response = os.toString();
            if (callBack != null) {
                answered = true;
                callBack.onResult(response);
            }
        } catch (Exception e) {
            // A failure inside the callback itself is not answered a second time.
            if (callBack != null && !answered) {
                callBack.onResult("");
            }
            e.printStackTrace();
            Log.e(TAG, "网络请求失败" + e.getMessage());
        } finally {
            close(is);
            close(os);
        }
    }
}
