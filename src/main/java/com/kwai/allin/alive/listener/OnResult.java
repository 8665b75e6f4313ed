/*
 * Generic single-method callback that delivers a result of type T.
 */
package com.kwai.allin.alive.listener;

public interface OnResult<T> {

    /**
     * 查询结果回调
     */
    public void onResult(T result);
}
