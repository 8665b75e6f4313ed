/*
 * Single-method callback that delivers an app status query result as a String.
 */
package com.kwai.allin.alive.listener;

public interface OnAppStatusQuery {

    /**
     * 查询结果回调
     */
    public void OnAppStatusQuery(String result);
}
