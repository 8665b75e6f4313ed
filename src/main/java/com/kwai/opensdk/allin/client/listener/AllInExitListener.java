package com.kwai.opensdk.allin.client.listener;

public interface AllInExitListener {
    /**
     * @param code 4001 means exit
     */
    void onExit(int code);
}
