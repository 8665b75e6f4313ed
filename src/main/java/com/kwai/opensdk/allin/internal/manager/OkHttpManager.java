/*
 * Keeps one lazily built OkHttpClient with 15-second timeouts and a MonitorInterceptor on the
 * network layer. It adds helpers that stamp the app, device, SDK and user headers and build query
 * URLs. OkHttpCallBack wraps asynchronous callbacks so delegate errors are caught and the response
 * is always closed. HttpProxyImpl offers blocking GET and POST calls on the shared client that
 * return the body text of a 2xx answer, or null in every other case.
 */
package com.kwai.opensdk.allin.internal.manager;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.monitor.MonitorInterceptor;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The SDK's one HTTP client and its request helpers.
 */
public class OkHttpManager {
    private static final String TAG = "OkHttpManager";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Created on first use and shared by every request from then on.
     */
    private static OkHttpClient sClient;

    /**
     * Synchronized so two threads asking at once still get one client.
     */
    private static synchronized OkHttpClient shared() {
        if (sClient == null) {
            // The three timeouts apply separately, each 15 seconds. MonitorInterceptor sits on the
            // network layer, so it sees each request actually sent over the wire.
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .addNetworkInterceptor(new MonitorInterceptor())
                    .build();
        }
        return sClient;
    }

    /**
     * @param extra an interceptor for this use only, or null for the shared client
     */
    public static OkHttpClient getOkHttpClient(Interceptor extra) {
        // newBuilder shares the connection pool and dispatcher with the shared client. Only the
        // per-use interceptor is added, as an application interceptor.
        return extra == null ? shared() : shared().newBuilder().addInterceptor(extra).build();
    }

    /**
     * A request builder with the app, device, SDK and user headers.
     */
    public static Request.Builder getDefaultRequestBuild() {
        // Each value is read at call time, so a later login changes game_id and game_token on the
        // next request.
        Request.Builder builder = new Request.Builder();
        header(builder, "app_id", GlobalData.getProperties().getProperty("kwai_app_id"));
        header(builder, "device_id", DataUtil.getDeviceId());
        header(builder, "sdk_version", AllInSDKClient.getVersion());
        header(builder, "channel", AllInSDKClient.getChannel());
        header(builder, "game_id", AllInSDKClient.getGameId());
        header(builder, "game_token", AllInSDKClient.getGameToken());
        return builder;
    }

    private static void header(Request.Builder builder, String name, String value) {
        // Null or empty values are not sent, so the header is simply absent.
        if (value != null && value.length() > 0) {
            try {
                // header() replaces any earlier value with the same name. OkHttp rejects names or
                // values with characters it does not allow by throwing IllegalArgumentException,
                // which drops only this header.
                builder.header(name, value);
            } catch (IllegalArgumentException e) {
                Flog.w(TAG, "header " + name + " dropped");
            }
        }
    }

    /**
     * Appends the URL-encoded non-null parameters with ? or &.
     */
    public static String buildUrl(String baseUrl, Map<String, String> params) {
        StringBuilder url = new StringBuilder(baseUrl);
        if (params == null) {
            return url.toString();
        }
        // An existing "?" in the base means parameters are joined with "&" instead of starting a
        // query.
        boolean hasQuery = baseUrl.indexOf('?') >= 0;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Entries with a null key or value are skipped, so they never appear as "key=null".
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            char last = url.charAt(url.length() - 1);
            if (!hasQuery) {
                url.append('?');
                hasQuery = true;
            } else if (last != '?' && last != '&') {
                url.append('&');
            }
            url.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return url.toString();
    }

    /**
     * Form encoding: a space becomes "+" and "&" becomes "%26". The fallback returns the raw text,
     * but UTF-8 is always available.
     */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Forwards to the delegate, logs failures, keeps the delegate's exceptions in, and closes the
     * response.
     */
    public static class OkHttpCallBack implements Callback {
        private final String tag;
        private final Callback delegate;

        public OkHttpCallBack(String tag, Callback delegate) {
            this.tag = tag;
            this.delegate = delegate;
        }

        /**
         * The failure is logged before the delegate runs, so it is logged even when delegate is
         * null.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            Flog.e(tag, "request failed: " + e.getMessage());
            try {
                if (delegate != null) {
                    delegate.onFailure(call, e);
                }
            } catch (Exception ex) {
                Flog.logException(ex);
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            try {
                if (delegate != null) {
                    delegate.onResponse(call, response);
                }
            } catch (Exception ex) {
                Flog.logException(ex);
            } finally {
                // The response is closed as soon as the delegate returns, so the delegate must
                // read the body inside onResponse and not keep it for later.
                response.close();
            }
        }
    }

    /**
     * Blocking HTTP for the box SDK: each call returns the body of a 2xx answer, else null.
     */
    public static class HttpProxyImpl {

        /**
         * Parameters go into the query string through buildUrl.
         */
        public static String get(String url, Map<String, String> header, Map<String, String> params) {
            return execute(request(buildUrl(url, params), header).get());
        }

        public static String postFormJSON(String url, Map<String, String> header, Map<String, String> json) {
            // A null map sends "{}". Otherwise each entry becomes a JSON string field.
            String body = json == null ? "{}" : new JSONObject(json).toString();
            return execute(request(url, header).post(RequestBody.create(JSON, body)));
        }

        /**
         * Pairs with a null key or value are left out of the form.
         */
        public static String postFrom(String url, Map<String, String> header, Map<String, String> params) {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        form.add(entry.getKey(), entry.getValue());
                    }
                }
            }
            return execute(request(url, header).post(form.build()));
        }

        public static String postData(String url, Map<String, String> header, String data, Map<String, String> params) {
            // A null data sends an empty body, still labeled as JSON.
            return execute(request(buildUrl(url, params), header).post(RequestBody.create(JSON, data == null ? "" : data)));
        }

        private static Request.Builder request(String url, Map<String, String> header) {
            // The caller's headers are applied after the defaults, so a header with the same name
            // replaces the default value.
            Request.Builder builder = getDefaultRequestBuild().url(url);
            if (header != null) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    OkHttpManager.header(builder, entry.getKey(), entry.getValue());
                }
            }
            return builder;
        }

        /**
         * A network exception, a non-2xx status and a missing body all give null, so the caller
         * cannot tell them apart.
         */
        private static String execute(Request.Builder builder) {
            try {
                Response response = getOkHttpClient(null).newCall(builder.build()).execute();
                try {
                    // string() reads the whole body into memory before the response is closed.
                    return response.isSuccessful() && response.body() != null ? response.body().string() : null;
                } finally {
                    response.close();
                }
            } catch (Exception e) {
                Flog.e(TAG, "request failed: " + e.getMessage());
                return null;
            }
        }
    }
}
