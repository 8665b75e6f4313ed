/*
 * Plugin contract for the ad data layer. It hands out KwaiAppTask lists filtered by a type string
 * and a limit, and tracks executing activity ids through add, update, remove and finish calls. It
 * also exposes config, style, material and ad info lookups, plus query, refresh and cleanData
 * operations.
 */
package com.kwai.allin.alive.api;

import com.kwai.allin.alive.core.plugin.BasePlugin;
import com.kwai.allin.alive.model.ADConfig;
import com.kwai.allin.alive.model.ADStyle;
import com.kwai.allin.alive.model.AdInfo;
import com.kwai.allin.alive.model.AppInfo;
import com.kwai.allin.alive.model.KwaiAppTask;

import java.util.ArrayList;
import java.util.List;

public interface AdDataManager extends BasePlugin {
    boolean isCurrentAppActive();

    boolean isCurrentAppInstall();

    /**
     * taskTypes is a single String here, while TaskManager.getMultiTasks takes a String array.
     */
    ArrayList<KwaiAppTask> getMultiTasks(String taskTypes, int limit);

    void addExecutingActId(KwaiAppTask taskInfo);

    void removeFinishActId(KwaiAppTask taskInfo);

    void finishExecutingAct(KwaiAppTask taskInfo);

    List<String> getExecutingActIds();

    ADConfig getADConfig();

    int updateMaterial();

    KwaiAppTask isRunning(KwaiAppTask taskInfo);

    List<AdInfo> getAdActivity();

    List<AdInfo> getShowAd();

    String getShowType();

    AdInfo getAdActive();

    AdInfo getAdInstall();

    void query();

    void updateAdConfig();

    ADStyle getStyle();

    void updateExecutingActId(KwaiAppTask taskInfo);

    void cleanData();

    AppInfo getCurrentAdApp();
}
