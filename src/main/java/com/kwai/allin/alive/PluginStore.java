/*
 * Short aliases for the interface classes BoxAPI registers its default plugins under, so
 * BoxAPI.getPlugin(PluginStore.APP) returns whatever was put under AppManager.class.
 * ActivityLifeManager is registered there but has no alias here.
 */
package com.kwai.allin.alive;

import com.kwai.allin.alive.api.AdDataManager;
import com.kwai.allin.alive.api.AdTaskController;
import com.kwai.allin.alive.api.AppManager;
import com.kwai.allin.alive.api.HttpProxySettable;
import com.kwai.allin.alive.api.LoggerSettable;
import com.kwai.allin.alive.api.RequestHandler;
import com.kwai.allin.alive.api.TaskManager;

/**
 * 插件类，方便获取插件。
 */

public final class PluginStore {
    public static final Class<AppManager> APP = AppManager.class;
    public static final Class<LoggerSettable> LOG = LoggerSettable.class;
    public static final Class<HttpProxySettable> HTTP = HttpProxySettable.class;
    public static final Class<AdDataManager> DATA = AdDataManager.class;
    public static final Class<RequestHandler> SERVER = RequestHandler.class;
    /**
     * Resolves to the AdManager instance in the default registry.
     */
    public static final Class<AdTaskController> AD = AdTaskController.class;
    //推荐列表
    public static final Class<TaskManager> RECOMMEND = TaskManager.class;
}
