/*
 * Central singleton that starts the SDK and relays the game's calls to the channel SDK and
 * plug-ins. onAppCreate runs once per Application object: it records the context and a main-thread
 * handler, starts activity tracking and logging, and in the main process only sets up the
 * downloader, channel SDK, plug-ins and dispatched tasks. init can run before onAppCreate and then
 * finds an Application itself; it does its setup once per context, reports, and answers on the UI
 * thread. Account and pay methods pass straight to UserPlugin or PayPlugin, and lifecycle
 * callbacks fan out to the listeners GlobalData holds.
 */
package com.kwai.opensdk.allin.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.kwai.kanas.Kanas;
import com.kwai.kanas.interfaces.KanasConfig;
import com.kwai.middleware.KanasKwaiLogger;
import com.kwai.middleware.KwaiLoggerWrapper;
import com.kwai.opensdk.allin.client.Aio;
import com.kwai.opensdk.allin.client.AllInFeedBackClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.AllInWebViewClient;
import com.kwai.opensdk.allin.client.enums.DownloadResourceType;
import com.kwai.opensdk.allin.client.enums.DownloadStatusType;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInExitListener;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.listener.AllInRealNameListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AntiAddictInfo;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.ReportModel;
import com.kwai.opensdk.allin.internal.antiaddict.AntiAddictManager;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;
import com.kwai.opensdk.allin.internal.fusion.IApplicationListener;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.AppUpgradeManager;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.monitor.MonitorUploader;
import com.kwai.opensdk.allin.internal.plugins.PayPlugin;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPlugin;
import com.kwai.opensdk.allin.internal.plugins.interfaces.ISdk;
import com.kwai.opensdk.allin.internal.push.MyPushManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.task.ABConfigTask;
import com.kwai.opensdk.allin.internal.task.ActionTask;
import com.kwai.opensdk.allin.internal.task.AntiAddictionTask;
import com.kwai.opensdk.allin.internal.task.AzerothInitializer;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.liulishuo.filedownloader.FileDownloader;

import standin.oaid.OaidService;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's hub behind AllInSDKClient. onAppCreate (from AllInApplication) sets up the context,
 * the main-thread handler and activity tracking, and starts the channel (found by name through
 * PluginsManager) and the plug-ins; init(...) brings the SDK up for the game and answers
 * AllInInitListener.onSuccess with the channel.
 */
public class AllInSdkManager {
    private static final String TAG = "AllInSdkManager";
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final AllInSdkManager instance = new AllInSdkManager();

    /**
     * The Application onAppCreate last ran for; a repeat call with the same object returns at
     * once, and init calls onAppCreate itself while this is still null.
     */
    private Application createdApp;
    /**
     * The context init last ran its one-time setup for; a second init on the same context skips
     * the setup and only reports and answers again.
     */
    private Application initializedApp;
    /**
     * Last anti-addiction state given to setAddictionInfo; null until then.
     */
    private AntiAddictInfo addictionInfo;
    /**
     * Made once, in the main process, by onAppCreate and shared with AntiAddictManager; the null
     * check there keeps a second onAppCreate from queuing the tasks twice.
     */
    private ActionTask actionTask;

    public static AllInSdkManager getInstance() {
        return instance;
    }

    /**
     * The channel SDK among the loaded plug-ins, or null; every caller in this class checks for
     * null.
     */
    private static ISdk getSdk() {
        return PluginsManager.getInstance().getPluginInstance(ISdk.class);
    }

    /**
     * An empty string rather than null when no channel SDK is loaded; getChannelSdkVersion below
     * does the same for the version.
     */
    public static String getChannel() {
        ISdk sdk = getSdk();
        return sdk == null ? "" : sdk.getChannel();
    }

    public static String getChannelSdkVersion() {
        ISdk sdk = getSdk();
        return sdk == null ? "" : sdk.getVersion();
    }

    /**
     * Flattens one resource download into string fields and sends them as a single event: enums
     * become their codes, a null enum becomes "", and numbers become decimal text, e.g.
     * DownloadStatusType.FAIL gives download_status "2" and 1500 ms gives "1500".
     */
    public static void onCDNResourceDownloadReport(String resId, String resName, String resVersion, String resUrl,
                                                   DownloadStatusType downloadStatus, String downloadLog,
                                                   long downloadCostTime, DownloadResourceType downloadType,
                                                   long totalBytes, long downloadBytes, long averageSpeed,
                                                   int httpCode, String resHash, String extra1, String extra2) {
        Map<String, String> map = new HashMap<>();
        map.put("res_id", resId);
        map.put("res_name", resName);
        map.put("res_version", resVersion);
        map.put("res_url", resUrl);
        map.put("download_status", downloadStatus == null ? "" : String.valueOf(downloadStatus.getCode()));
        // String arguments go in as given, so a null one is stored as a null value in the HashMap.
        map.put("download_log", downloadLog);
        map.put("download_cost_time", String.valueOf(downloadCostTime));
        map.put("download_type", downloadType == null ? "" : String.valueOf(downloadType.getCode()));
        map.put("total_bytes", String.valueOf(totalBytes));
        map.put("download_bytes", String.valueOf(downloadBytes));
        map.put("average_speed", String.valueOf(averageSpeed));
        map.put("http_code", String.valueOf(httpCode));
        map.put("res_hash", resHash);
        map.put("extra1", extra1);
        map.put("extra2", extra2);
        SDKReport.report("allin_sdk_cdn_resource_download", map);
    }

    /**
     * Sets the debug flag and listener, makes sure onAppCreate has run, does the per-context setup
     * once, and then always reports the init and hands onSuccess to the UI thread.
     */
    public void init(boolean debugMode, final AllInInitListener listener, String oAppId, int[] oClientID) {
        Constant.DEBUG = debugMode;
        GlobalData.setAllInSdkListener(listener);
        // Without an earlier onAppCreate the Application comes from GlobalData, or else from the
        // last tracked activity.
        if (createdApp == null) {
            Application app = GlobalData.getContext();
            Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
            if (app == null && activity != null) {
                app = activity.getApplication();
            }
            // Having no context at all is the only early exit: error 1001 goes to a non-null
            // listener and nothing else is set up or reported.
            if (app == null) {
                if (listener != null) {
                    listener.onError(1001, "context is null");
                }
                return;
            }
            onAppCreate(app);
        }
        // Runs on every init call, before the once-per-context check below.
        GlobalData.initMain(oAppId);
        // A reference comparison: the first init, or one after GlobalData's context changed, runs
        // the setup; later calls on the same context go straight to the report.
        if (initializedApp != GlobalData.getContext()) {
            initializedApp = GlobalData.getContext();
            UserPlugin.getInstance().init();
            PayPlugin.getInstance().init();
            ISdk sdk = getSdk();
            if (sdk != null) {
                sdk.onInit();
            }
            for (IPlugin plugin : PluginsManager.getInstance().getPlugins()) {
                // Each plug-in is guarded on its own, so one that throws is logged and the rest
                // still get onInitWithActivity.
                try {
                    plugin.onInitWithActivity();
                } catch (Exception e) {
                    Flog.logException(e);
                }
            }
            // Anti-addiction hosting is on only when a channel SDK is loaded and asks for it; with
            // no channel SDK it stays off.
            AntiAddictManager.setEnabled(sdk != null && sdk.needHostingAddictionByAllIn());
            TaskDespatchManager.onInitSuccess();
            // The id lookup and the update check run on a ThreadUtil worker, after the plug-ins
            // have been started here.
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    obtainIds(GlobalData.getContext());
                    AppUpgradeManager.getInstance().checkUpdate();
                }
            });
        }
        // This report goes out on every init call with result "1", including calls that skipped
        // the setup.
        Map<String, String> map = new HashMap<>();
        map.put("result", "1");
        map.put("debug", String.valueOf(debugMode));
        SDKReport.report("allin_sdk_init", map);
        // The channel is read when the runnable runs, so with no channel SDK the listener gets "".
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(getChannel());
                }
            }
        });
    }

    /**
     * Keeps the device's OAID and the global id that the server's switches carry, and tells Aio's
     * callback: onOaidGet, then onInitSuccess, or onError when the server gave no good answer.
     */
    private static void obtainIds(Context context) {
        // The OAID is saved first and is still handed to the callback when the config fetch fails.
        final String oaid = OaidService.getOaid(context);
        DataUtil.saveSPValue(DataUtil.KEY_OAID, oaid);
        String globalId = null;
        String error = null;
        // Any exception from fetching the config or reading global_id is caught; its message
        // becomes the error, and String.valueOf turns a null message into "null", so the error is
        // never null once something was caught.
        try {
            globalId = ConfigManager.fetch().getString("global_id");
            // Saved only when the read succeeds; on failure this call stores no global id.
            DataUtil.saveSPValue(DataUtil.KEY_GLOBAL_ID, globalId);
        } catch (Exception e) {
            Flog.e(TAG, "config fetch failed: " + e.getMessage());
            error = String.valueOf(e.getMessage());
        }
        // Copied into finals so the UI runnable can read them.
        final String gid = globalId;
        final String msg = error;
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // Without a registered Aio callback the results are dropped, though both ids were
                // already saved where the reads succeeded.
                Aio.AioCallback callback = Aio.getCallBack();
                if (callback != null) {
                    callback.onOaidGet(oaid);
                    // Success is decided by whether an exception was caught, not by the id's
                    // value, so onInitSuccess may receive whatever global_id held.
                    if (msg == null) {
                        callback.onInitSuccess(gid);
                    } else {
                        callback.onError(-1, msg);
                    }
                }
            }
        });
    }

    /**
     * Both login forms call UserPlugin with the last argument true; this one passes a null login
     * type and drops the plug-in's boolean answer.
     */
    public void login(AllInUserListener listener) {
        UserPlugin.getInstance().login(listener, null, true);
    }

    public boolean login(AllInUserListener listener, UserType.Login type) {
        return UserPlugin.getInstance().login(listener, type, true);
    }

    public void refreshToken(AllInUserListener listener) {
        // A refresh the plug-in reports as unsupported becomes error 1004 for a non-null listener;
        // a null listener hears nothing.
        if (!UserPlugin.getInstance().refreshToken(listener) && listener != null) {
            listener.onError(1004, "This method does not support");
        }
    }

    public void bind(UserType.Login type) {
        UserPlugin.getInstance().bind(type);
    }

    public boolean shouldBind() {
        return UserPlugin.getInstance().bind();
    }

    public void switchLogin() {
        UserPlugin.getInstance().switchAccount();
    }

    public void switchLogin(UserType.Login type) {
        UserPlugin.getInstance().switchLogin(type);
    }

    public void logoff(AllInUserListener listener) {
        UserPlugin.getInstance().logoffWithListener(listener);
    }

    public void pay(PayModel model, AllInPayListener listener) {
        PayPlugin.getInstance().pay(model, listener);
    }

    public void reportExtraData(ReportModel model) {
        UserPlugin.getInstance().reportExtraData(model);
    }

    public void hideFloat(Activity activity) {
        UserPlugin.getInstance().hideFloat(activity);
    }

    public void showFloat(Activity activity) {
        UserPlugin.getInstance().showFloat(activity);
    }

    public void closeFloat() {
        UserPlugin.getInstance().closeFloat();
    }

    public void showAccountCenter(Activity activity) {
        UserPlugin.getInstance().showAccountCenter(activity);
    }

    public void realNameRegister(AllInRealNameListener listener) {
        UserPlugin.getInstance().registerRealName(listener);
    }

    public void queryAntiAddiction(AllInRealNameListener listener) {
        UserPlugin.getInstance().queryAntiAddiction(listener);
    }

    /**
     * The channel's exit dialog when it has one (it answers the listener); else exit at once with
     * 4001.
     */
    public void exitApp(final AllInExitListener listener) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                ISdk sdk = getSdk();
                if (sdk != null && sdk.onExit(listener)) {
                    return;
                }
                // With a null listener the fallback sends nothing, so the game learns of no exit.
                if (listener != null) {
                    listener.onExit(4001);
                }
            }
        });
    }

    /**
     * The last anti-addiction state the server sent, null before any.
     */
    public AntiAddictInfo getAddictionInfo() {
        return addictionInfo;
    }

    /**
     * Stores the reference given, with no copy or check; passing null clears it.
     */
    public void setAddictionInfo(AntiAddictInfo info) {
        addictionInfo = info;
    }

    /**
     * Opens the feedback page for the registered game user; false without an activity.
     */
    public boolean showUserFeedback(Activity activity) {
        if (activity == null) {
            return false;
        }
        Map<String, String> params = new HashMap<>();
        // The feedback URL's query carries the app id, the game id and the game user id, the last
        // turned into text by String.valueOf.
        params.put("app_id", DataUtil.getAppId());
        params.put("game_id", AllInSDKClient.getGameId());
        params.put("game_user_id", String.valueOf(AllInFeedBackClient.getGameUserId()));
        // Opens the page through a new AllInWebViewClient on the given activity with the other two
        // arguments null; returning true means only that the open was started.
        new AllInWebViewClient(activity, null, null)
                .openUrl(OkHttpManager.buildUrl(Constant.getFeedbackUrl(), params));
        return true;
    }

    public void setChannelParams(Map<String, String> params) {
        if (params == null) {
            return;
        }
        // load the asset first: setProperties on an empty holder would keep it from loading
        GlobalData.getProperties();
        GlobalData.setProperties(params);
    }

    /**
     * This and the activity callbacks below fan out to every listener GlobalData holds, in its
     * order; nothing catches, so a listener that throws stops the ones after it.
     */
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        for (ActivityLifeCycleListener l : GlobalData.getActivityLifeCycleListener()) {
            l.onConfigurationChanged(activity, newConfig);
        }
    }

    public void onRestart(Activity activity) {
        for (ActivityLifeCycleListener l : GlobalData.getActivityLifeCycleListener()) {
            l.onRestart(activity);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityLifeCycleListener l : GlobalData.getActivityLifeCycleListener()) {
            l.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        for (ActivityLifeCycleListener l : GlobalData.getActivityLifeCycleListener()) {
            l.onNewIntent(activity, intent);
        }
    }

    /**
     * UserPlugin is told before the registered listeners.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        UserPlugin.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        for (ActivityLifeCycleListener l : GlobalData.getActivityLifeCycleListener()) {
            l.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    /**
     * Sets the context only when none is set yet, so an earlier context wins; the listeners are
     * told on every call.
     */
    public void onAppAttachBaseContext(Application app, Context base) {
        if (GlobalData.getContext() == null) {
            GlobalData.setContext(app);
        }
        for (IApplicationListener l : GlobalData.getApplications()) {
            l.onAppAttachBaseContext(app, base);
        }
    }

    /**
     * synchronized plus the identity check make repeated calls for the same Application no-ops; a
     * different Application runs the whole setup again, though the tasks below are queued only
     * once.
     */
    public synchronized void onAppCreate(Application app) {
        if (createdApp == app) {
            return;
        }
        createdApp = app;
        GlobalData.setContext(app);
        GlobalData.setMainThreadHanlder(new Handler(Looper.getMainLooper()));
        ActivityLifeCycleManager.getInstance().init(app);
        // the log SDK first: the middleware's logger writes through it
        Kanas.get().startWithConfig(app, KanasConfig.builder(app).build());
        KwaiLoggerWrapper.init(new KanasKwaiLogger());
        AzerothInitializer.init(app);
        MonitorUploader.init(app);
        // Everything above runs in every process; the downloader, channel SDK, plug-ins, tasks and
        // push registration below run only in the main process.
        if (AllInSdkUtil.isMainProcess(app)) {
            FileDownloader.setup(app);
            ISdk sdk = getSdk();
            if (sdk != null) {
                sdk.initSDK(app);
            }
            for (IPlugin plugin : PluginsManager.getInstance().getPlugins()) {
                // As in init, a plug-in that throws is logged and the others still get
                // onAppCreate.
                try {
                    plugin.onAppCreate(app);
                } catch (Exception e) {
                    Flog.logException(e);
                }
            }
            // The ActionTask is handed to AntiAddictManager before it is queued, and the three
            // tasks are queued in this order.
            if (actionTask == null) {
                actionTask = new ActionTask();
                AntiAddictManager.setActionTask(actionTask);
                TaskDespatchManager.addTask(ABConfigTask.getInstance());
                TaskDespatchManager.addTask(actionTask);
                TaskDespatchManager.addTask(new AntiAddictionTask());
            }
            // Called on every main-process onAppCreate, including one for a new Application,
            // unlike the task queuing above.
            TaskDespatchManager.onAppStartMainProcess(app);
            MyPushManager.getInstance().register(app);
        }
        // Application listeners are told in every process, after the setup above.
        for (IApplicationListener l : GlobalData.getApplications()) {
            l.onAppCreate(app);
        }
    }

    public void onAppConfigurationChanged(Configuration newConfig) {
        for (IApplicationListener l : GlobalData.getApplications()) {
            l.onAppConfigurationChanged(newConfig);
        }
    }

    /**
     * Listeners are told first, then push is unregistered using GlobalData's context, and
     * GlobalData is cleared last so that the unregister still has the context.
     */
    public void onAppTerminate() {
        for (IApplicationListener l : GlobalData.getApplications()) {
            l.onAppTerminate();
        }
        MyPushManager.getInstance().unregister(GlobalData.getContext());
        GlobalData.clean();
    }
}
