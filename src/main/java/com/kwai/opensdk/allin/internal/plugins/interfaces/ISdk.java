package com.kwai.opensdk.allin.internal.plugins.interfaces;

import android.app.Application;

import com.kwai.opensdk.allin.client.listener.AllInExitListener;

/**
 * The channel SDK itself.
 */
public interface ISdk {
    void onInit();

    void initSDK(Application application);

    boolean needHostingAddictionByAllIn();

    /**
     * @return true when the channel shows its own exit UI and answers the listener itself
     */
    boolean onExit(AllInExitListener listener);

    String getChannel();

    String getVersion();
}
