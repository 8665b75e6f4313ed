/*
 * Task callbacks: start carries the task id and app id, and finish carries a content array.
 */
package com.kwai.allin.alive.listener;

public interface OnTaskFinishListener {

    public void onTaskStart(String taskId, String appid);

    public void onTaskFinish(String taskId, String[] content);

}
