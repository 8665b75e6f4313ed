package com.kwai.kanas.network;

import android.support.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Request;

/**
 * The phase timings of one request, in ms (starts from SystemClock.elapsedRealtime()). It travels
 * as the request's tag, set with {@code Request.Builder.tag(RequestTimings.class, timings)}, so it
 * survives newBuilder() copies; whoever measures the phases records them with setTiming.
 */
public final class RequestTimings {

    private final Map<String, Long> mTimings = new ConcurrentHashMap<>();

    public void setTiming(String key, long value) {
        mTimings.put(key, value);
    }

    /**
     * Null when the request carries no timings or this one was not recorded.
     */
    @Nullable
    public static Long getTiming(Request request, String key) {
        RequestTimings timings = request.tag(RequestTimings.class);
        return timings != null ? timings.mTimings.get(key) : null;
    }
}
