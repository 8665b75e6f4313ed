/*
 * Starts the task library and serves its plugins from one lazily created registry. startWithConfig
 * stores the config and host callback in GlobalConfig, prepares notices and download state, then
 * builds the registry and starts every plugin that implements InitListener. Each such plugin gets
 * a ResultCallback that folds its result into a shared code and message and counts down; the
 * callback that reaches zero posts onInitFinish to the UI thread. getPlugin maps an interface
 * class to the implementation registered under it.
 */
package com.kwai.allin.alive;

import android.content.Context;
import android.text.TextUtils;

import com.kwai.allin.alive.api.ActivityLifeManager;
import com.kwai.allin.alive.api.AdDataManager;
import com.kwai.allin.alive.api.AdTaskController;
import com.kwai.allin.alive.api.AppManager;
import com.kwai.allin.alive.api.HttpProxySettable;
import com.kwai.allin.alive.api.LoggerSettable;
import com.kwai.allin.alive.api.RequestHandler;
import com.kwai.allin.alive.api.TaskManager;
import com.kwai.allin.alive.core.app.AppInfoPlugin;
import com.kwai.allin.alive.core.app.DownloadStatus;
import com.kwai.allin.alive.core.plugin.BasePlugin;
import com.kwai.allin.alive.core.plugin.InitListener;
import com.kwai.allin.alive.core.activity.ActivityStack;
import com.kwai.allin.alive.core.callback.ResultCallback;
import com.kwai.allin.alive.core.log.Logger2;
import com.kwai.allin.alive.core.network.NetworkPlugin;
import com.kwai.allin.alive.core.recommend.RecommendPluginImpl;
import com.kwai.allin.alive.core.server.ServerPluginImpl;
import com.kwai.allin.alive.video.AdManager;
import com.kwai.allin.alive.listener.OnGlobalCallBack;
import com.kwai.allin.alive.notice.NoticeManager;
import com.kwai.allin.alive.storage.AdTaskManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 任务API 统一接口
 */
public class BoxAPI {
    public static final String TAG = "API";
    private static BoxAPI api;
    /**
     * Keyed by the interface class callers look up, with the implementation as value.
     */
    private Map<Class<? extends BasePlugin>, BasePlugin> plugins = new HashMap<>();


    /**
     * Answers null when nothing is stored under that exact class object.
     */
    private <T extends BasePlugin> T find(Class<T> api) {
        if (plugins.containsKey(api)) {
            return api.cast(plugins.get(api));
        }
        return null;
    }

    /**
     * Builds the registry with its defaults on first use, so a lookup before startWithConfig still
     * finds the default plugins.
     */
    public static <T extends BasePlugin> T getPlugin(Class<T> api) {
        initPlugin();
        return BoxAPI.api.find(api);
    }

    /**
     * Shared by all callbacks of one start: the callback list, the outstanding count, the combined
     * code and the joined failure text.
     */
    private List<ResultCallback> mInitCallBacks = new ArrayList<>();
    private int mInitCallBackCount = 0;
    private int mInitErrorCode = Code.SUCCESS;
    private String mInitErrorMsg = "";

    private void initData() {

        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Set<Map.Entry<Class<? extends BasePlugin>, BasePlugin>> es = plugins.entrySet();
                // A later start counts only its own callbacks and results.
                mInitCallBacks.clear();
                mInitErrorCode = Code.SUCCESS;
                mInitErrorMsg = "";
                List<InitListener> mInitInterList = new ArrayList<>();
                for (Map.Entry plugin : es) {
                    if (plugin.getValue() instanceof InitListener) {
                        mInitInterList.add((InitListener) plugin.getValue());

                        mInitCallBacks.add(new ResultCallback() {
                            @Override
                            public void onResult(int code, String msg) {
                                // Stays SUCCESS only while every result so far is SUCCESS. One
                                // failure makes it INIT_FAIL for the rest of this start.
                                mInitErrorCode = mInitErrorCode == Code.SUCCESS && code == Code.SUCCESS ? Code.SUCCESS : Code.INIT_FAIL;
                                if (code != Code.SUCCESS) {
                                    // Failure messages are appended in arrival order with no
                                    // separator, so "a" then "b" gives "ab".
                                    mInitErrorMsg += msg;
                                    Logger2.warn(TAG, "init fail msg:" + msg);
                                }
                                // The count is set to the full total before any init call, so a
                                // callback answering inside init still counts down from that
                                // total; the one reaching zero posts onInitFinish, with "init
                                // finish" when no message was gathered.
                                mInitCallBackCount--;
                                if (mInitCallBackCount <= 0) {
                                    ThreadUtil.executeUI(new Runnable() {
                                        @Override
                                        public void run() {
                                            GlobalConfig.getGlobalCallBack().onInitFinish(mInitErrorCode == Code.SUCCESS ? mInitErrorCode : Code.INIT_FAIL, TextUtils.isEmpty(mInitErrorMsg) ? "init finish" : mInitErrorMsg);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
                // Sorted by descending priority while the loop below walks from the end, so the
                // lowest priority initialises first: priorities 5, 1, 3 sort to 5, 3, 1 and run as
                // 1, 3, 5.
                Collections.sort(mInitInterList, new Comparator<InitListener>() {
                    @Override
                    public int compare(InitListener l1, InitListener l2) {
                        return l2.getPriority() - l1.getPriority();

                    }
                });
                mInitCallBackCount = mInitCallBacks.size();
                for (int i = mInitInterList.size() - 1; i >= 0; i--) {
                    InitListener listener = mInitInterList.get(i);
                    try {
                        // Listener i takes callback i; the callbacks all behave alike, so the
                        // index only keeps one callback per listener.
                        listener.init(mInitCallBacks.get(i));
                    } catch (Exception e) {
                        // An exception from init becomes an INIT_FAIL result carrying the
                        // listener's toString, so the countdown still advances.
                        mInitCallBacks.get(i).onResult(Code.INIT_FAIL, "fail:" + listener);
                    }
                }
            }
        });
    }

    private void initDefaultPlugin() {
        //日志
        plugins.put(LoggerSettable.class, new Logger2());
        //定制activity生命周期
        plugins.put(ActivityLifeManager.class, ActivityStack.getInstance());

        //应用信息
        plugins.put(AppManager.class, AppInfoPlugin.getInstance());
        //下载网络
        plugins.put(HttpProxySettable.class, NetworkPlugin.getInstance());
        //任务数据处理
        plugins.put(AdDataManager.class, AdTaskManager.getInstance());
        //http 请求
        plugins.put(RequestHandler.class, ServerPluginImpl.getInstance());
        plugins.put(AdTaskController.class, AdManager.getInstance());
        //推荐列表
        plugins.put(TaskManager.class, RecommendPluginImpl.getInstance());
    }

    /**
     * Synchronized so concurrent first calls build one registry; api is assigned only here, once.
     */
    private static synchronized void initPlugin() {
        if (api == null) {
            api = new BoxAPI();
            api.initDefaultPlugin();
        }
    }

    public static void startWithConfig(Context context, Map<String, String> config, OnGlobalCallBack callBack) {
        // Runs before the callback check, so a null callBack throws after GlobalConfig already
        // holds the context and config.
        GlobalConfig.getInstance().init(context, config);
        if (callBack == null) {
            throw new IllegalArgumentException(" call back is null");
        }
        GlobalConfig.getInstance().setGlobalCallBack(callBack);
        // Download notifications, install and reconnect broadcasts need the context set above.
        NoticeManager.getInstance().init();
        //下载数据加载
        DownloadStatus.init();
        initPlugin();
        // Each call reruns plugin init with fresh shared state, while the registry is built only
        // once.
        api.initData();

    }

    /**
     * Keys by the plugin's runtime class, so getPlugin finds it only when asked for that class,
     * not for an interface it implements.
     */
    public void addPlugin(BasePlugin plugin) {
        plugins.put(plugin.getClass(), plugin);
    }


}
