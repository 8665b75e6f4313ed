/*
 * Adapts the box ad-task framework to the KBoxAPI plugin interface. Configuration is forwarded to
 * BoxAPI, and onInitWithActivity installs an OkHttp-backed HTTP proxy and an Flog-backed logger
 * into the BoxAPI plugins. Task lookup, view creation, exposure and execution are delegated to the
 * AD and DATA plugins. For the two package constants, an "active" task with no game ID runs
 * through an SDK channel login whose result marks the task finished or failed, while click and
 * open actions are reported on a worker thread. getGameID decides whether the user counts as
 * authorized.
 */
package com.kwai.allin.box;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.kwai.allin.alive.BoxAPI;
import com.kwai.allin.alive.GlobalConfig;
import com.kwai.allin.alive.Logger;
import com.kwai.allin.alive.PluginStore;
import com.kwai.allin.alive.listener.HttpProxy;
import com.kwai.allin.alive.listener.OnGlobalCallBack;
import com.kwai.allin.alive.model.AppInfo;
import com.kwai.allin.alive.model.KwaiAppTask;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.KBoxAPI;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPlugin;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NoneUtil;

import java.util.HashMap;
import java.util.Map;

public class KBox extends KBoxAPI implements IPlugin {
    private static final String ALLIN_GAME_ID = "ALLIN_GAME_ID";
    private static final String PACKAGE_NAME = "com.smile.gifmaker";
    private static final String PACKAGE_NAME_KS_NEBULA = "com.kuaishou.nebula";


    /**
     * Forwards each HTTP method unchanged to OkHttpManager.HttpProxyImpl; onInitWithActivity hands
     * it to the HTTP plugin.
     */
    private HttpProxy mHttpProxy = new HttpProxy() {
        @Override
        public String get(String url, Map<String, String> header, Map<String, String> params) {
            return OkHttpManager.HttpProxyImpl.get(url, header, params);
        }

        @Override
        public String postFormJSON(String url, Map<String, String> header, Map<String, String> json) {
            return OkHttpManager.HttpProxyImpl.postFormJSON(url, header, json);
        }

        @Override
        public String postFrom(String url, Map<String, String> header, Map<String, String> params) {
            return OkHttpManager.HttpProxyImpl.postFrom(url, header, params);
        }

        @Override
        public String postData(String url, Map<String, String> header, String data, Map<String, String> params) {
            return OkHttpManager.HttpProxyImpl.postData(url, header, data, params);
        }
    };

    public KBox() {
        // Stores this object in the inherited api field, so a later construction, including one
        // through newInstance, overwrites it.
        api = this;
    }

    public static KBoxAPI newInstance() {
        return new KBox();
    }

    @Override
    public void startWithConfig(Context context, Map<String, String> map, Object callback) {
        // Only a KBoxCallBack is accepted, which pins reportAction to SDKReport. Anything else,
        // null included, throws before BoxAPI is configured.
        if (!(callback instanceof KBoxCallBack)) {
            throw new IllegalArgumentException(" call back need be KBoxCallBack");
        }
        BoxAPI.startWithConfig(context, map, (OnGlobalCallBack)callback);
    }

    @Override
    public void onInitWithActivity() {
        // A non-empty stored global ID is copied into GlobalConfig; an empty one leaves any
        // existing value untouched.
        String globalId = DataUtil.getGlobalId();
        if (!TextUtils.isEmpty(globalId)) {
            GlobalConfig.getInstance().setGlobalId(globalId);
        }
        BoxAPI.getPlugin(PluginStore.HTTP).setHttpProxy(mHttpProxy);
        BoxAPI.getPlugin(PluginStore.LOG).setLogger(new Logger() {
            @Override
            public void d(String tag, String msg) {
                Flog.d(tag, msg);
            }

            @Override
            public void e(String tag, String msg) {
                Flog.e(tag, msg);
            }
        });
    }

    @Override
    public void onAppCreate(Application app) {

    }

    @Override
    public boolean isRuning() {
        return false;
    }

    private boolean isKs() {
        // True only when the current ad app's package matches one of the two package constants; a
        // null app gives false.
        AppInfo appInfo =  BoxAPI.getPlugin(PluginStore.DATA).getCurrentAdApp();
        return appInfo != null && (PACKAGE_NAME.equals(appInfo.packageName) || PACKAGE_NAME_KS_NEBULA.equals(appInfo.packageName));
    }

    public static String getAppPackage() {
        AppInfo appInfo =  BoxAPI.getPlugin(PluginStore.DATA).getCurrentAdApp();
        // Returns an empty string, not null, when there is no current ad app.
        return appInfo == null ? "" : appInfo.packageName;

    }

    @Override
    public Object getNewTask(String requestedType) {
        // Loads the global ID here too, in case onInitWithActivity has not filled it yet.
        if (TextUtils.isEmpty(GlobalConfig.getInstance().getGlobalId())) {
            String globalId = DataUtil.getGlobalId();
            if (!TextUtils.isEmpty(globalId)) {
                GlobalConfig.getInstance().setGlobalId(globalId);
            }
        }
        boolean havingInstalled = BoxAPI.getPlugin(PluginStore.DATA).isCurrentAppInstall();
        boolean isAuthorized = !TextUtils.isEmpty(getGameID());
        String type = requestedType;
        // An installed app with no game ID that asks for "all" is narrowed to "active". For
        // example, installed with an empty game ID and "all" gives "active"; with a game ID, "all"
        // is kept.
        if (havingInstalled && !isAuthorized && "all".equals(requestedType)) {
            type = "active";
        }
        KwaiAppTask task = BoxAPI.getPlugin(PluginStore.AD).getNewTask(type);
        // When the AD plugin finds nothing and the app is one of the two packages, the request is
        // retried with a type chosen by state. Installed and authorized gives "activity",
        // installed only gives "active", not installed gives "install". The result may still be
        // null.
        if (task == null && isKs()) {
            if (havingInstalled) {
                if (isAuthorized) {
                    task = BoxAPI.getPlugin(PluginStore.AD).getNewTask("activity");
                } else {
                    task = BoxAPI.getPlugin(PluginStore.AD).getNewTask("active");
                }
            } else {
                task = BoxAPI.getPlugin(PluginStore.AD).getNewTask("install");
            }
        }
        return task;
    }

    @Override
    public Object createUI(Object obj, Map<String,String> data, View.OnClickListener listener) {
        KwaiAppTask task = (KwaiAppTask)obj;
        // A task already marked as exposed gets no view, and the caller receives null.
        if (Boolean.valueOf(task.exposure)) {
            return null;
        }
        return BoxAPI.getPlugin(PluginStore.AD).createView(task, data, listener);
    }

    @Override
    public void reportExposure(String from, Object task) {
        // A null task is logged and dropped before any cast or plugin call.
        if (task == null) {
            Log.e("report", "KwaiAppTask is null");
            return;
        }
        BoxAPI.getPlugin(PluginStore.AD).reportExposure(from, (KwaiAppTask)task);
    }

    @Override
    public void doTask(Object obj, boolean taskIgnore) {
        KwaiAppTask task = (KwaiAppTask)obj;
        // Clicks coming through doTask are reported under the action name "box_task_click".
        doTaskImpl(task, taskIgnore, "box_task_click");
    }

    private void doTaskImpl(final KwaiAppTask task, boolean taskIgnore, final String action) {
        // The login path applies only to one of the two packages, an "active" task and an empty
        // game ID. Every other task goes to the AD plugin unchanged.
        if (isKs() && "active".equals(task.taskAction) && TextUtils.isEmpty(getGameID())) {
            task.taskIgnore = taskIgnore;
            // The task is recorded as the executing activity before login. The login callbacks
            // later close it through finishExecutingAct with status "finish" or "fail".
            BoxAPI.getPlugin(PluginStore.DATA).updateExecutingActId(task);

            AllInSDKClient.login(new AllInUserListener() {
                @Override
                public void onLogout() {
                }

                @Override
                public void onQueryResult(String message) {
                }

                @Override
                public void onSuccess(AccountModel account) {
                    task.taskStatus = "finish";
                    Flog.d("box", "ks_ad_login:success" +
                            account.getSdkUserId());
                    BoxAPI.getPlugin(PluginStore.DATA).finishExecutingAct(task);
                }

                @Override
                public void onError(int code, String message) {
                    task.taskStatus = "fail";
                    Flog.d("box", "ks_ad_login:failcode:" + code + " msg:"
                            + message);
                    BoxAPI.getPlugin(PluginStore.DATA).finishExecutingAct(task);
                }

                @Override
                public void onSwitchAccount(AccountModel account) {
                }
            }, UserType.Login.CHANNEL);

            // Runs on a worker thread without waiting for the login result. It reports the
            // activity status to the SERVER plugin, then the click action with app, ad, type and
            // task IDs, then "box_open_app" with app and ad IDs.
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    BoxAPI.getPlugin(PluginStore.SERVER).reportActivityStatus(task.taskId);
                    Map<String, String> data = new HashMap<>();
                    data.put("app_id", task.appId);
                    data.put("ad_id", task.adId);
                    data.put("task_type", task.taskAction);
                    data.put("task_id", task.taskId);
                    GlobalConfig.getGlobalCallBack().reportAction(action, data);
                    Log.d("report", "action:"+action);
                    Map<String, String> openData = new HashMap<>();
                    openData.put("app_id", task.appId);
                    openData.put("ad_id", task.adId);
                    GlobalConfig.getGlobalCallBack().reportAction("box_open_app", openData);
                    Log.d("report", "action:box_open_app");
                }
            });
        } else {
            BoxAPI.getPlugin(PluginStore.AD).doTaskImpl(task, taskIgnore, action);
        }
    }

    @Override
    public String getGameID() {
        // Prefers the SDK client's game ID when it is valid, otherwise the value stored under
        // ALLIN_GAME_ID. An empty result makes getNewTask and doTaskImpl treat the user as
        // unauthorized.
        if (NoneUtil.isValidString(AllInSDKClient.getGameId())) {
            return AllInSDKClient.getGameId();
        }
        return DataUtil.getSPValue(ALLIN_GAME_ID);
    }
}
