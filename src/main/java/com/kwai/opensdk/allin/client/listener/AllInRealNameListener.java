package com.kwai.opensdk.allin.client.listener;

public interface AllInRealNameListener {
    void onSuccess();

    void onError(int code, String msg);

    /**
     * @param result JSON such as {"status":"2"}: 0 unknown age, 1 minor, 2 adult
     */
    void onQueryResult(String result);
}
