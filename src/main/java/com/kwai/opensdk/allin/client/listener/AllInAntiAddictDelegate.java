package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.model.AntiAddictInfo;

/**
 * The game's side of anti-addiction hosting, set through AntiAddictClient.setupAntiAddictDelegate.
 */
public interface AllInAntiAddictDelegate {
    /**
     * Each status the server sends; called on a worker thread.
     */
    void didAddictInfoUpdate(AntiAddictInfo antiAddictInfo);

    /**
     * The user must stop playing: the game ends its session and returns to its start screen.
     */
    void forceLogout();

    /**
     * True while a round is running, so that the SDK does not interrupt it with its tip.
     */
    boolean isGaming();
}
