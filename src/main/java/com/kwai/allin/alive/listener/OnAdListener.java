/*
 * Ad lifecycle callbacks: load delivers a code, a message and an AdHandler, and completion
 * delivers a code and a message.
 */
package com.kwai.allin.alive.listener;

/**
 * 广告监听器
 */
public interface OnAdListener {

    public void onAdLoad(int code, String msg, AdHandler adHandler);

    public void onAdClick();

    public void onAdShow();

    public void onAdClose();

    public void onAdCompletion(int code, String msg);
}
