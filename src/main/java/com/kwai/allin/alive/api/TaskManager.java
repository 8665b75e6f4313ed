/*
 * Plugin contract for tasks. doTask runs one KwaiAppTask, and getMultiTasks delivers its list
 * through an OnResult callback instead of a return value. Tasks can also be looked up by ad app id
 * or paused.
 */
package com.kwai.allin.alive.api;

import com.kwai.allin.alive.core.plugin.BasePlugin;
import com.kwai.allin.alive.listener.AppInstallListener;
import com.kwai.allin.alive.listener.OnResult;
import com.kwai.allin.alive.model.KwaiAppTask;

import java.util.List;

public interface TaskManager extends BasePlugin {
    /**
     * @param task  任务
     * @param force 0，1
     */
    void doTask(KwaiAppTask task, boolean force);

    void getMultiTasks(String[] taskTypes, int limit, OnResult<List<KwaiAppTask>> callback);

    void registerInstallListener(AppInstallListener listener);

    KwaiAppTask getAppTask(String adAppId);

    void pause(KwaiAppTask oldTask);
}
