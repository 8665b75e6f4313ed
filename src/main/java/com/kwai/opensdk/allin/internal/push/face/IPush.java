/*
 * Contract for a push channel: register or unregister it and subscribe or unsubscribe named
 * topics.
 */
package com.kwai.opensdk.allin.internal.push.face;

import android.app.Application;
import android.content.Context;

/**
 * A push channel MyPushManager forwards to.
 */
public interface IPush {
    void register(Application application);

    void unregister(Context context);

    void subscribeTopic(Context context, String topic);

    void unsubscribeTopic(Context context, String topic);
}
