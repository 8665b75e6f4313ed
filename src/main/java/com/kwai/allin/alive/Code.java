package com.kwai.allin.alive;

/**
 * 响应码
 */

public class Code {
    /**
     * 成功
     */
    public static final int SUCCESS = 1;

    /**
     * 初始化失败
     */
    public static final int INIT_FAIL = 101;
    /**
     * 各个任务执行结果的失败
     */
    public static final int TASK_FAIL = 102;
}
