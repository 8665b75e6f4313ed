/*
 * Host-side callback hub for download, install and init events. Every event hook has an empty
 * default body, so a subclass overrides only the hooks it needs. reportAction and onTaskDone are
 * abstract and must always be implemented.
 */
package com.kwai.allin.alive.listener;

import com.kwai.allin.alive.model.KwaiAppTask;
import com.kwai.allin.alive.model.TaskInfo;

import java.util.Map;

public abstract class OnGlobalCallBack {

    public void onShowTip(String tip) {

    }

    public void onDownLoadComplete(TaskInfo task) {

    }

    public void onDownloadChange(TaskInfo task) {
    }

    public void onDownloadStart(TaskInfo task) {

    }

    public void onDownLoadFail(TaskInfo task,String errorMsg){

    }

    public void onInstalled(TaskInfo task){

    }

    public void onInitFinish(int code,String msg) {

    }

    public abstract void reportAction(String action, Map<String, String> params);

    public abstract boolean onTaskDone(KwaiAppTask task, int code);

}
