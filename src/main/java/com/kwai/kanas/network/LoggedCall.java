/*
 * OkHttp Call decorator that times each request and reports an ApiCostDetailStatEvent through
 * Kanas. execute() and enqueue() note the start time with SystemClock.elapsedRealtime. A response
 * goes to recordResponse and an IOException to recordFailure, and both then pass to reportStat,
 * which fills the shared fields and decides whether the event is sent. The other Call methods pass
 * straight to the wrapped call, and clone() wraps the copy so it is measured too.
 */
package com.kwai.kanas.network;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import com.kuaishou.protobuf.log.stat.nano.ClientStat;
import com.kwai.kanas.Kanas;
import com.kwai.kanas.device.Preconditions;
import com.kwai.kanas.device.StringUtils;

import java.io.IOException;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Timeout;

public class LoggedCall implements Call {

    public final Call mRawCall;

    /**
     * One Random shared by all instances draws the numbers for sampling successful calls.
     */
    private static final Random random = new Random();

    public LoggedCall(Call rawCall) {
        mRawCall = rawCall;
    }

    /**
     * A failure has no response, so httpCode stays 0. reportStat therefore sends every failure
     * unsampled, with ratio 1 and the stack trace as the error message.
     */
    private void recordFailure(Exception e, long startTime, long endTime) {
        ClientStat.ApiCostDetailStatEvent resultPackage = new ClientStat.ApiCostDetailStatEvent();
        Request request = request();
        resultPackage.url = request.url().toString();
        resultPackage.host = request.url().host();
        resultPackage.httpCode = 0;
        resultPackage.errorMessage = Log.getStackTraceString(e);
        resultPackage.responseSize = 0L;
        resultPackage.keepAlive = false;
        reportStat(request, startTime, endTime, resultPackage);
    }

    /**
     * Shared final step for both outcomes. HTTP 200 events are sampled: with a configured ratio of
     * 0.1, nextFloat() is at most 0.1 about one time in ten, and the ratio is stored so counts can
     * be scaled back. Any other code, including 0 for failures, is always sent with ratio 1.
     */
    private void reportStat(Request request, long startTime, long endTime, ClientStat.ApiCostDetailStatEvent resultPackage) {
        resultPackage.errorDomain = "";
        RequestBody requestBody = request.body();
        if (requestBody != null) {
            try {
                // contentLength() may throw IOException, in which case requestSize keeps its
                // default.
                resultPackage.requestSize = requestBody.contentLength();
            } catch (IOException e) {
                // Consider the size as 0 when the size of rawRequest can't be got successfully
            }
        }
        resultPackage.waitingResponseCost = 0L;
        // Both times come from elapsedRealtime, in milliseconds; a start of 1000 and an end of
        // 1350 give a totalCost of 350.
        resultPackage.totalCost = endTime - startTime;
        resultPackage.proxyUsed = false;

        String requestIdHeader = request.header("X-REQUESTID");
        // A missing header is stored as an empty string rather than null; the same holds for
        // X-KSLOGID.
        resultPackage.requestId = StringUtils.nullToEmpty(requestIdHeader);

        String xKslogidHeader = request.header("X-KSLOGID");
        resultPackage.xKslogid = StringUtils.nullToEmpty(xKslogidHeader);

        ClientStat.StatPackage statPackage = new ClientStat.StatPackage();
        statPackage.apiCostDetailStatEvent = resultPackage;

        if (resultPackage.httpCode == 200) {
            //sample success api
            float sampleRatio = Kanas.get().getConfig().apiSuccessSampleRatio();
            if (random.nextFloat() <= sampleRatio) {
                statPackage.apiCostDetailStatEvent.ratio = sampleRatio;
                Kanas.get().addStatEvent(statPackage);
            }
        } else {
            statPackage.apiCostDetailStatEvent.ratio = 1f;
            Kanas.get().addStatEvent(statPackage);
        }
    }

    /**
     * The request is taken from the response, not from this call, and the per-phase timings are
     * looked up for it by key in RequestTimings.
     */
    private void recordResponse(Response response, long startTime, long endTime) {
        Request rawRequest = response.request();

        ClientStat.ApiCostDetailStatEvent resultPackage = new ClientStat.ApiCostDetailStatEvent();
        resultPackage.url = rawRequest.url().toString();
        resultPackage.host = rawRequest.url().host();
        resultPackage.httpCode = response.code();
        resultPackage.errorCode = 0;
        // A timing that was never recorded for this request becomes 0 instead of null.
        resultPackage.requestCost = Preconditions.firstNonNull(RequestTimings.getTiming(rawRequest, "request-time-cost"), 0L);
        resultPackage.dnsStart = Preconditions.firstNonNull(RequestTimings.getTiming(rawRequest, "dns-time-start"), 0L);
        resultPackage.dnsCost = Preconditions.firstNonNull(RequestTimings.getTiming(rawRequest, "dns-time-cost"), 0L);
        resultPackage.connectEstablishStart = Preconditions.firstNonNull(RequestTimings.getTiming(rawRequest, "connect-time-start"), 0L);
        resultPackage.connectEstablishCost = Preconditions.firstNonNull(RequestTimings.getTiming(rawRequest, "connect-time-cost"), 0L);
        resultPackage.requestStart = Preconditions.firstNonNull(RequestTimings.getTiming(rawRequest, "request-time-start"), 0L);
        resultPackage.responseStart = Preconditions.firstNonNull(RequestTimings.getTiming(rawRequest, "response-time-start"), 0L);
        long responseSize = 0;
        ResponseBody responseBody = response.body();
        if (responseBody != null) {
            responseSize = responseBody.contentLength();
        }
        // OkHttp reports an unknown body length as -1, which is stored as 0, as is a missing body.
        resultPackage.responseSize = responseSize != -1 ? responseSize : 0L;
        String connectionHeader = response.header("connection");
        // keepAlive is true only when the Connection header contains "keep-alive" in lower case; a
        // missing header gives false.
        resultPackage.keepAlive = StringUtils.nullToEmpty(connectionHeader).contains("keep-alive");
        // Measured from the recorded response start to the end time; for example, a responseStart
        // of 4800 and an endTime of 5000 give 200.
        resultPackage.responseCost = endTime - resultPackage.responseStart;
        reportStat(rawRequest, startTime, endTime, resultPackage);
    }

    @Override
    public Request request() {
        return mRawCall.request();
    }

    @Override
    public Response execute() throws IOException {
        // The start is taken before execute() so totalCost covers the whole blocking call.
        long startTime = SystemClock.elapsedRealtime();
        try {
            Response result = mRawCall.execute();
            long endTime = SystemClock.elapsedRealtime();
            recordResponse(result, startTime, endTime);
            return result;
        } catch (IOException e) {
            long endTime = SystemClock.elapsedRealtime();
            recordFailure(e, startTime, endTime);
            // The same exception is rethrown after recording, so callers see no change. Only
            // IOException is recorded; other exceptions pass through unreported.
            throw e;
        }
    }

    @Override
    public void enqueue(@NonNull Callback callback) {
        // The start is captured at enqueue time, so totalCost for async calls also includes time
        // spent waiting in the dispatcher queue.
        final long startTime = SystemClock.elapsedRealtime();
        mRawCall.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                long endTime = SystemClock.elapsedRealtime();
                recordFailure(e, startTime, endTime);
                // The stat is recorded before the caller's callback runs, so it is reported even
                // if that callback throws.
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                long endTime = SystemClock.elapsedRealtime();
                recordResponse(response, startTime, endTime);
                callback.onResponse(call, response);
            }
        });
    }

    @Override
    public void cancel() {
        mRawCall.cancel();
    }

    @Override
    public boolean isExecuted() {
        return mRawCall.isExecuted();
    }

    @Override
    public boolean isCanceled() {
        return mRawCall.isCanceled();
    }

    @Override
    public Timeout timeout() {
        return mRawCall.timeout();
    }

    @Override
    public Call clone() {
        // The fresh copy is wrapped again so retries made by cloning are also timed and reported.
        return new LoggedCall(mRawCall.clone());
    }
}
