/*
 * Download state callbacks for a TaskInfo, covering pending, start, pause, progress, error,
 * install, over and completion.
 */
package com.kwai.allin.alive.listener;

import com.kwai.allin.alive.model.TaskInfo;

public interface DownloadTaskListener {

    void pending(TaskInfo task, long totalBytes, long currentBytes);

    void started(TaskInfo task);

    void paused(TaskInfo task, long totalBytes, long currentBytes);

    /**
     * Unlike pending and paused, this method takes current bytes first and total second, so
     * swapping them inverts any percentage.
     */
    void progress(TaskInfo task, long currentBytes, long totalBytes);

    void error(TaskInfo task, Throwable e);

    void onInstall(TaskInfo task);

    void over(TaskInfo task);

    void completed(TaskInfo task);

}
