package com.kwai.allin.alive.listener;

import android.view.View;

/**
 * 广告view
 */
public interface AdHandler {

    /**
     * 获取广告view
     */
    View getView();

}
