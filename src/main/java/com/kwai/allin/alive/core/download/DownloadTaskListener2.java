/*
 * A DownloadTaskListener in which every callback does nothing, so a subclass overrides only the
 * events it needs, as RecommendPluginImpl does for an ad image's completion.
 */
package com.kwai.allin.alive.core.download;

import com.kwai.allin.alive.listener.DownloadTaskListener;
import com.kwai.allin.alive.model.TaskInfo;

/**
 * A DownloadTaskListener with empty bodies: override what you need.
 */
public abstract class DownloadTaskListener2 implements DownloadTaskListener {

    /**
     * Note the parameter order: pending and paused give total bytes first, while progress gives
     * current bytes first.
     */
    @Override
    public void pending(TaskInfo task, long totalBytes, long currentBytes) {
    }

    @Override
    public void started(TaskInfo task) {
    }

    @Override
    public void paused(TaskInfo task, long totalBytes, long currentBytes) {
    }

    @Override
    public void progress(TaskInfo task, long currentBytes, long totalBytes) {
    }

    @Override
    public void error(TaskInfo task, Throwable e) {
    }

    @Override
    public void onInstall(TaskInfo task) {
    }

    @Override
    public void over(TaskInfo task) {
    }

    @Override
    public void completed(TaskInfo task) {
    }
}
