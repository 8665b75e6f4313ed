/*
 * Download callbacks for a KwaiAppTask: start, byte progress given as current of total, error and
 * completion.
 */
package com.kwai.allin.alive.listener;

import com.kwai.allin.alive.model.KwaiAppTask;

public interface DownloadTaskCallBack {

    void start(KwaiAppTask appTask);

    void progress(KwaiAppTask appTask, long current, long total);

    void error(KwaiAppTask appTask, Throwable e);

    void completed(KwaiAppTask appTask);
}
