package com.kwai.opensdk.allin.client.listener;

public interface AllInInitListener {
    void onSuccess(String s);

    void onError(int code, String msg);
}
