package com.kwai.allin.alive.core.callback;

/**
 * Result of one step, with a code from {@link com.kwai.allin.alive.Code}.
 */
public interface ResultCallback {

    void onResult(int code, String msg);
}
