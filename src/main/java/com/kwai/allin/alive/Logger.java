package com.kwai.allin.alive;

/**
 * Minimal logging contract with only debug and error levels.
 */
public interface  Logger {

    /**
     * 调试
     *
     * @param info 调试日志
     * @param tag  tag标识
     */
    void d(String tag, String info);

    /**
     * 异常信息
     *
     * @param info 异常信息
     * @param tag  模块
     */
    void e(String tag, String info);
}
