package com.kwai.allin.ad;

/**
 * The listener of the facade's loads: every event of every ad type (load, show, click, close,
 * completion, reward).
 */
public abstract class OnADSceneListener extends OnADRewardListener {
}
