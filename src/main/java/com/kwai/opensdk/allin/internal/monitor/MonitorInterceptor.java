/*
 * Records one row of timing data for each HTTP call that passes through this OkHttp interceptor,
 * and hands the row to MonitorUploader.enqueueValues, which stores it on the upload thread. The
 * row is built in the finally block, so calls that throw are recorded too, with errorCode and cost
 * left at 0.
 */
package com.kwai.opensdk.allin.internal.monitor;

import android.content.ContentValues;

import com.kwai.opensdk.allin.internal.log.Flog;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class MonitorInterceptor implements Interceptor {

    private static final Charset utf8Charset = Charset.forName("UTF-8");
    /**
     * Seeded from the wall clock when the class loads and incremented once per call, so call_id
     * values in one process rise in request order; the uploader deletes acknowledged rows by
     * call_id.
     */
    private static final AtomicLong requestCounter =
            new AtomicLong(System.currentTimeMillis());

    public MonitorInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String cmd = chain.request().url().encodedPath();
        ContentValues values = new ContentValues();

        long callId = requestCounter.getAndIncrement();
        long requestTime = System.currentTimeMillis();
        long consumeTime = 0;
        int errorCode = 0;
        Response response = null;

        try {
            long startTimeNs = System.nanoTime();
            response = chain.proceed(request);
            // nanoTime is monotonic, so clock changes can't skew cost; for example, 250,000,000 ns
            // becomes 250 ms.
            consumeTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNs);
            errorCode = response.code();
            return response;
        } catch (Exception ex) {
            Flog.d("monitor", "HTTP FAILED: " + ex);
            // Every failure, IOException included, is rethrown wrapped in a new IOException, so
            // callers only ever see IOException from here.
            throw new IOException(ex);
        } finally {
            try {
                String encodedCmd = URLEncoder.encode(cmd, "UTF-8");

                // Requests whose encoded path ends with "monitor" are not recorded.
                if (!encodedCmd.endsWith("monitor")) {
                    values.put("call_id", callId);
                    values.put("clientTimestamp", requestTime);
                    values.put("cmd", encodedCmd);
                    values.put("errorCode", errorCode);
                    values.put("cost", consumeTime);
                    // OkHttp gives a connection only to network interceptors; in an application
                    // interceptor chain.connection() is null and remoteip is stored empty.
                    if (chain != null && chain.connection() != null
                        && chain.connection().socket() != null
                        && chain.connection().socket().getInetAddress() != null
                    ) {
                        values.put("remoteip",
                            chain.connection().socket().getInetAddress().getHostAddress());
                    } else {
                        values.put("remoteip", "");
                    }

                    // Errors here are swallowed, so a recording failure doesn't replace the
                    // response or exception given to the caller.
                    MonitorUploader.enqueueValues(values);
                }
            } catch (Exception ex) {
                //ignore
            }
        }
    }
}
