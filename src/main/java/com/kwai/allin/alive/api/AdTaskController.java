/*
 * Plugin contract for running ad tasks. doTask and doTaskImpl take a KwaiAppTask and an ignore
 * flag, and doTaskImpl also takes an action string. The other methods supply config, style, new
 * tasks by type, exposure reports, and an IVideo view built with a click listener.
 */
package com.kwai.allin.alive.api;

import android.view.View;

import com.kwai.allin.alive.core.plugin.BasePlugin;
import com.kwai.allin.alive.listener.IVideo;
import com.kwai.allin.alive.model.ADConfig;
import com.kwai.allin.alive.model.ADStyle;
import com.kwai.allin.alive.model.KwaiAppTask;

import java.util.Map;

public interface AdTaskController extends BasePlugin {

    void doTask(KwaiAppTask taskInfo, boolean taskIgnore);

    void doTaskImpl(KwaiAppTask taskInfo, boolean taskIgnore, String action);

    ADConfig getADConfig();

    KwaiAppTask getNewTask(String type);

    ADStyle getABStyle();

    void reportExposure(String from, KwaiAppTask taskInfo);

    IVideo createView(KwaiAppTask taskInfo, Map<String, String> params, View.OnClickListener listener);

}
