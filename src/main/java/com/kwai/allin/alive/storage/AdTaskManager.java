/*
 * Keeps, as one shared instance, the ad state for the app being promoted: the parsed ad config and
 * style, the install, active and activity ad slots, the current ad app's details, and a list of
 * executing tasks mirrored into TaskDatabase. updateMaterial parses a server material response
 * into the current app info and the three ad slots, and getShowType and getShowAd then read those
 * to pick what to display. Tasks enter through loadLocalData (rows read back from the database) or
 * addExecutingActId (marked "create"). syncTaskStatus settles each task as "finish" or "fail" from
 * server activity status, package presence or an app-status request. finishExecutingAct then
 * reports each task to the global callback on a worker thread and either deletes or updates its
 * stored row. Several methods reach the manager through BoxAPI.getPlugin(AdDataManager.class)
 * rather than this, so their results depend on what that lookup returns.
 */
package com.kwai.allin.alive.storage;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.kwai.allin.alive.BoxAPI;
import com.kwai.allin.alive.Code;
import com.kwai.allin.alive.GlobalConfig;
import com.kwai.allin.alive.PluginStore;
import com.kwai.allin.alive.api.AdDataManager;
import com.kwai.allin.alive.api.RequestHandler;
import com.kwai.allin.alive.core.plugin.InitListener;
import com.kwai.allin.alive.core.callback.ResultCallback;
import com.kwai.allin.alive.core.log.Logger2;
import com.kwai.allin.alive.core.server.ServerPluginImpl;
import com.kwai.allin.alive.model.ADConfig;
import com.kwai.allin.alive.model.ADStyle;
import com.kwai.allin.alive.model.ActInfo;
import com.kwai.allin.alive.model.AdInfo;
import com.kwai.allin.alive.model.AppInfo;
import com.kwai.allin.alive.model.KwaiAppTask;
import com.kwai.allin.alive.provider.BoxProvider;
import com.kwai.allin.alive.util.AppUtils;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告数据存储与返回管理
 */
public final class AdTaskManager implements AdDataManager, InitListener {

    /**
     * Created eagerly; updateMaterial writes its parsed results into this instance's fields
     * through getInstance, even when it is invoked on another instance made with the public
     * constructor.
     */
    private static final AdTaskManager instance = new AdTaskManager();
    /**
     * After updateMaterial this holds zero or one entry, because the list is cleared and at most
     * the single activity ad is added; getShowType looks only at index 0.
     */
    private List<AdInfo> activityAds;
    /**
     * 广告配置
     */
    private ADConfig adConfig;
    /**
     * Set to a new AdInfo or to null on every successful updateMaterial, so an ad missing from the
     * latest response is no longer shown.
     */
    private AdInfo activeAd;
    private AdInfo installAd;
    private ADStyle adStyle;
    /**
     * Null until parseAppInfo runs; isCurrentAppInstall, isCurrentAppActive, cleanData and the
     * updateMaterial flag updates all check for null before using it.
     */
    private AppInfo currentAdApp;
    /**
     * Tasks are matched by their taskId string in most lookups, while contains and remove rely on
     * KwaiAppTask equality.
     */
    private ArrayList<KwaiAppTask> executingTasks;

    /**
     * The list and config are created here and never reassigned, so getAdActivity and getADConfig
     * return non-null objects before any server data arrives.
     */
    public AdTaskManager() {
        this.executingTasks = new ArrayList();
        this.activityAds = new ArrayList();
        this.adConfig = new ADConfig();
    }

    public static AdTaskManager getInstance() {
        return instance;
    }

    /**
     * 解析广告配置
     */
    private void parseAdConfig(JSONObject jsonObject) {
        // adStyle is replaced only when ab_config.ad_style is present; otherwise the previously
        // parsed style stays in place.
        JSONObject adABConfig = jsonObject.optJSONObject("ab_config");
        if (adABConfig != null) {
            JSONObject jsonAdStyle = adABConfig.optJSONObject("ad_style");
            if (jsonAdStyle != null) {
                adStyle = new ADStyle();
                adStyle.value = jsonAdStyle.optString("value");
                adStyle.policy = jsonAdStyle.optString("policy");
            }
        }

        // Builds a map from position name to ad type. Entries with an empty name are dropped, and
        // a later entry with the same name overwrites an earlier one:
        // [{name:"a",ad_type:"x"},{name:"a",ad_type:"y"}] gives a→y.
        JSONArray jsonPositionConfig = jsonObject.optJSONArray("ad_position_config");
        if (jsonPositionConfig != null) {
            HashMap<String, String> adType = new HashMap<>();

            int posLen = jsonPositionConfig.length();
            for (int i = 0; i < posLen; i++) {
                // A non-object element throws here; updateAdConfig catches it, and because
                // setAdType runs only after the loop, the old ad type map stays.
                JSONObject position = (JSONObject) jsonPositionConfig.opt(i);
                String positionName = position.optString("name");
                String positionAdType = position.optString("ad_type");
                if (!TextUtils.isEmpty(positionName)) {
                    adType.put(positionName, positionAdType);
                }
            }

            adConfig.setAdType(adType);
        }
    }

    /**
     * Maps a task onto TaskDatabase's column names. taskIgnore is stored as the text "true" or
     * "false", which loadLocalData turns back into a boolean with Boolean.valueOf.
     */
    private static ContentValues buildContentValues(final KwaiAppTask task, final String taskStatus) {
        ContentValues rowData = new ContentValues();
        rowData.put("ad_app_id", task.getAppId());
        rowData.put("ad_size_h", task.getSrcHeight());
        rowData.put("ad_size_w", task.getSrcWidth());
        rowData.put("key_ad_thumb", task.getThumb());
        rowData.put("ad_url", task.getAdUrl());
        rowData.put("task_expire", task.getExpireDate());
        rowData.put("task_id", task.getTaskId());
        rowData.put("task_url", task.getTaskUrl());
        rowData.put("task_extension", task.getExtension());
        rowData.put("task_type", task.taskAction);
        rowData.put("key_task_des", task.taskDes);
        rowData.put("key_task_ignore", String.valueOf(task.taskIgnore));
        rowData.put("task_status", taskStatus);

        return rowData;
    }


    /**
     * 活动信息
     */
    private static ActInfo parseActInfo(JSONObject jsonObject) {
        ActInfo res = new ActInfo();
        res.id = jsonObject.optString("id");
        res.deeplink = jsonObject.optString("deeplink");
        res.detail = jsonObject.optString("detail");
        res.expireAt = jsonObject.optString("expire_at");
        res.exposure = jsonObject.optBoolean("exposure");
        res.desc = jsonObject.optString("desc");
        return res;
    }

    /**
     * Linear scan that returns the first executing task whose taskId equals the given id, or null.
     */
    private KwaiAppTask findTaskById(String id) {
        for (KwaiAppTask appTask : executingTasks) {
            if (appTask.taskId.equals(id))
                return appTask;
        }
        return null;
    }

    /**
     * 应用信息
     */
    private void parseAppInfo(JSONObject jsonObject) {
        AppInfo info = new AppInfo();

        // A non-empty ad_app_id replaces the global id. The global id is then saved as
        // last_ad_app_id, or, if it is still empty, restored from that saved value. A response
        // without the id therefore keeps the previous one, though info.appId itself stays empty.
        info.appId = jsonObject.optString("ad_app_id");
        if (!TextUtils.isEmpty(info.appId)) {
            GlobalConfig.getInstance().setAdAppId(info.appId);
        }

        if (!TextUtils.isEmpty(GlobalConfig.getInstance().getAdAppId())) {
            DeviceUtil.putConfig("last_ad_app_id", GlobalConfig.getInstance().getAdAppId());
        } else {
            GlobalConfig.getInstance().setAdAppId(DeviceUtil.getConfig("last_ad_app_id", ""));
        }

        info.appName = jsonObject.optString("name");
        info.appType = jsonObject.optString("type");
        info.downloadUrl = jsonObject.optString("download_link");
        info.md5 = jsonObject.optString("md5");
        info.packageName = jsonObject.optString("android_package");

        // download_direct defaults to true when the key is absent.
        info.downloadDirect = jsonObject.optBoolean("download_direct", true);
        JSONObject schema = jsonObject.optJSONObject("schema");
        if (schema != null) {
            info.schemaStart = schema.optString("start_up");
            info.schemaActive = schema.optString("active");
        }

        // For each store link, the first entry whose app package is installed sets isInstall and
        // switches packageName to that package. Until then, the first entry whose store package is
        // installed records its app package in existPkg. Example: a single link whose app is
        // missing but whose store app is present ends with packageName set to that link's app
        // package.
        JSONArray storeLink = jsonObject.optJSONArray("store_link");
        if (storeLink != null && storeLink.length() > 0) {
            String existPkg = null;

            int len = storeLink.length();
            for (int i = 0; i < len; i++) {
                JSONObject link = storeLink.optJSONObject(i);
                AppInfo.StoreInfo s = new AppInfo.StoreInfo();
                s.store = link.optString("store");
                s.url = link.optString("url");
                s.packageNameApp = link.optString("app_package");
                s.packageNameStore = link.optString("store_package");
                info.storeInfo.add(s);

                if (!info.isInstall) {
                    info.isInstall = AppUtils.isPackageExist(GlobalConfig.getContext(), s.packageNameApp);
                    if (info.isInstall) {
                        info.packageName = s.packageNameApp;
                    }
                }

                if (!info.isInstall && TextUtils.isEmpty(existPkg)) {
                    if (AppUtils.isPackageExist(GlobalConfig.getContext(), s.packageNameStore)) {
                        existPkg = s.packageNameApp;
                    }
                }
            }

            if (!TextUtils.isEmpty(existPkg)) {
                info.packageName = existPkg;
            }
        }

        // currentAdApp is replaced only after all package checks, so readers never see a
        // half-filled AppInfo from this call.
        currentAdApp = info;
    }

    /**
     * 加载本地缓存数据
     */
    @Override
    public void loadLocalData(ResultCallback callback) {
        final String TAG = "local";
        Logger2.debug("init", "DataStore");
        // Each stored row becomes a task appended to executingTasks with no check for tasks
        // already in the list, so calling this twice adds the rows again.
        List<ContentValues> local = TaskDatabase.getInstance().queryTasks(TaskDatabase.columnNames);
        Logger2.debug(TAG, "cache:" + (local == null ? "null" : local.size()));

        if (local != null && local.size() > 0) {
            for (ContentValues row : local) {
                KwaiAppTask task = new KwaiAppTask();
                task.appId = row.getAsString("ad_app_id");
                task.adSrcHeight = row.getAsString("ad_size_h");
                task.adSrcWidth = row.getAsString("ad_size_w");
                task.adThumb = row.getAsString("key_ad_thumb");
                task.adUrl = row.getAsString("ad_url");
                task.taskExpireDate = row.getAsString("task_expire");
                task.taskId = row.getAsString("task_id");
                task.taskUrl = row.getAsString("task_url");
                task.extension = row.getAsString("task_extension");
                task.taskAction = row.getAsString("task_type");
                task.taskDes = row.getAsString("key_task_des");
                task.taskStatus = row.getAsString("task_status");
                // Boolean.valueOf yields false for anything other than "true" (case-insensitive),
                // including a null column.
                task.taskIgnore = Boolean.valueOf(row.getAsString("key_task_ignore"));
                executingTasks.add(task);
            }
        }

        // A task expires when its stored timestamp is positive and earlier than
        // System.currentTimeMillis. A value of 0 means no expiry. An expired task's row is
        // deleted, but the task stays in executingTasks for this session.
        if (executingTasks.size() > 0) {
            for (KwaiAppTask task : executingTasks) {
                if (!TextUtils.isEmpty(task.taskExpireDate)) {
                    long expire = Long.parseLong(task.taskExpireDate);
                    if (0 < expire && expire < System.currentTimeMillis()) {
                        Logger2.info("task", "fail task:" + task.taskId + " with time");
                        TaskDatabase.getInstance().deleteTask(Long.parseLong(task.taskId), task.appId);
                    }
                }
            }
        }

        DeviceUtil.getImei();
        DeviceUtil.getDeviceId();

        // Success is reported whenever the method gets this far, even with an empty database.
        callback.onResult(Code.SUCCESS, "DataStore local data read finish");
    }

    /**
     * 同步广告状态
     */
    public void syncTaskStatus(final String bindApps) {

        // Collects the tasks to report at the end. Every add is guarded by contains, so each task
        // is reported once per call.
        List<KwaiAppTask> needSync = new ArrayList<>();

        if (!TextUtils.isEmpty(bindApps)) {

            try {

                // Any parse failure, including a missing activity_status array, is swallowed by
                // the catch below. needSync then keeps whatever was added before the failure, and
                // the local checks that follow still run.
                JSONObject jsonObject = new JSONObject(bindApps);

                int result = jsonObject.optInt("result");
                if (result == 1) {

                    JSONArray activityStatus = jsonObject.optJSONArray("activity_status");

                    int len = activityStatus.length();
                    for (int i = 0; i < len; i++) {

                        JSONObject item = activityStatus.optJSONObject(i);
                        if (item == null) {
                            continue;
                        }

                        // act_id is read as an int and matched as a string. act_id 42 matches
                        // taskId "42", and a missing act_id becomes "0".
                        int actId = item.optInt("act_id");
                        boolean completeStatus = item.optBoolean("complete_status");

                        KwaiAppTask task = findTaskById(String.valueOf(actId));

                        if (task != null) {
                            // A completed activity becomes "finish". An incomplete one with a past
                            // expiry becomes "fail". An incomplete one with a future expiry keeps
                            // its status but is still queued. One with no expiry date is dropped
                            // by nulling task.
                            if (completeStatus) {
                                Logger2.info("task", "finish task:" + actId + " with finish");
                                task.taskStatus = "finish";
                            } else {

                                if (!TextUtils.isEmpty(task.taskExpireDate)) {
                                    long expire = Long.parseLong(task.taskExpireDate);
                                    if (0 < expire && expire < System.currentTimeMillis()) {
                                        Logger2.info("task", "fail task:" + actId + " with time");
                                        task.taskStatus = "fail";
                                    }
                                } else {
                                    task = null;
                                }
                            }
                        }

                        if (task != null && !needSync.contains(task)) {
                            needSync.add(task);
                        }

                    }
                }

            } catch (Exception ignored) {
            }
        }


        KwaiAppTask active = null;

        if (executingTasks.size() > 0) {
            for (KwaiAppTask task : executingTasks) {
                if (task != null) {
                    // Install tasks that have left "create" get their status from whether the
                    // current ad app's package is installed. They are skipped when there is no
                    // current app or package name, and the continue keeps them out of the
                    // active-task choice.
                    if ("install".equals(task.taskAction) && !"create".equals(task.taskStatus)) {

                        AppInfo curApp = BoxAPI.getPlugin(AdDataManager.class).getCurrentAdApp();


                        if (curApp != null && !TextUtils.isEmpty(curApp.packageName)) {
                            task.taskStatus = AppUtils.isPackageExist(GlobalConfig.getContext(), curApp.packageName) ? "finish" : "fail";
                            Logger2.info("task", "local task:" + task.taskId);
                            if (!needSync.contains(task)) {
                                needSync.add(task);
                            }
                        }

                        continue;
                    }

                    // Only the last matching active task of the ad app is kept, and only that one
                    // gets the server status check below; other apps' tasks (recommended ones)
                    // keep the activity status read above.
                    if ("active".equals(task.taskAction) && !"create".equals(task.taskStatus)
                            && (currentAdApp == null || TextUtils.equals(currentAdApp.appId, task.appId))) {
                        active = task;
                    }
                }
            }
        }

        // A single app-status request decides the active task. Only result 1 sets its status and
        // the current app's isActive. Any other result is only logged, and a null or unparsable
        // response is swallowed, but the task is still queued below with its status unchanged.
        if (active != null) {
            final String TAG = "active";
            String statusResponse = BoxAPI.getPlugin(PluginStore.SERVER).requestAppStatus();
            try {
                JSONObject resOld = new JSONObject(statusResponse);
                int resultOld = resOld.optInt("result");
                if (resultOld == 1) {
                    boolean active_status = resOld.optBoolean("active_status");
                    active.taskStatus = active_status ? "finish" : "fail";
                    if (currentAdApp != null) {
                        currentAdApp.isActive = active_status;
                    }
                } else {
                    Logger2.debug(TAG, "request: error" + resOld.optString("msg") + " " + resultOld);
                }
            } catch (Exception ignored) {
            }
            Logger2.debug(TAG, "request: finish");
        }

        if (active != null && !needSync.contains(active)) {
            needSync.add(active);
        }

        //callback task
        if (needSync.size() > 0) {
            for (KwaiAppTask task : needSync) {
                if (task != null) {

                    Logger2.debug("ad", "id:" + task.taskId + " action:" + task.taskAction);

                    AppInfo curApp = BoxAPI.getPlugin(AdDataManager.class).getCurrentAdApp();
                    // With login-based activation enabled, active tasks are not reported while the
                    // current app's package equals the hard-coded package name. They stay in
                    // executingTasks and the database.
                    if (GlobalConfig.getInstance().useLoginForActive()) {
                        if ("active".equals(task.taskAction) && curApp != null && "com.smile.gifmaker".equals(curApp.packageName)) {
                            continue;
                        }
                    }

                    // Each report runs on a worker thread, so this method returns before the
                    // callbacks finish.
                    finishExecutingAct(task);
                }
            }
        }
    }

    /**
     * 添加执行中的激活方案
     */
    @Override
    public void addExecutingActId(final KwaiAppTask task) {

        if (task == null)
            return;

        // The status is forced to "create" before storing, so getExecutingActIds and
        // syncTaskStatus ignore the task until its status is changed.
        task.taskStatus = "create";
        // If an equal task is already listed, every entry with the same taskId is reset to
        // "create". A database row is inserted in both cases.
        if (!executingTasks.contains(task)) {
            executingTasks.add(task);
        } else {
            for (KwaiAppTask exist : executingTasks) {
                if (exist.taskId.equals(task.taskId)) {
                    exist.taskStatus = task.taskStatus;
                }
            }
        }

        ContentValues rowData = buildContentValues(task, task.taskStatus);
        TaskDatabase database = TaskDatabase.getInstance();
        // Prefer the content provider, fall back to the local database helper
        long newRowId = database.resolver != null
                ? ContentUris.parseId(database.resolver.insert(BoxProvider.getUri(), rowData))
                : database.dbHelper != null && TaskDatabase.isDatabaseAccessible(GlobalConfig.getContext())
                ? database.dbHelper.getWritableDatabase().insert("BoxTask", null, rowData) : 0L;

        Logger2.debug("db", "insert:" + newRowId);
    }

    @Override
    public int getPriority() {
        return -2;
    }

    /**
     * 删除缓存
     */
    @Override
    public void cleanData() {
        // Runs on a worker thread and deletes each executing task's row using the current ad app's
        // id rather than the task's own appId. Nothing happens when there is no current app, and
        // the in-memory list is left unchanged.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {

                final AppInfo currentAdApp = getCurrentAdApp();
                if (currentAdApp != null) {
                    final String appId = currentAdApp.appId;

                    if (executingTasks != null && executingTasks.size() > 0) {
                        for (KwaiAppTask task : executingTasks) {
                            TaskDatabase.getInstance().deleteTask(Long.parseLong(task.taskId), appId);
                        }
                    }
                }

            }
        });
    }

    /**
     * 完成正在进行中的广告活动
     */
    @Override
    public void finishExecutingAct(final KwaiAppTask task) {

        if (task == null)
            return;

        // The whole report runs off the calling thread, so the status read here is whatever the
        // task holds when the runnable starts.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {

                Logger2.debug("callback", "task:" + task.taskId + " /ignore:" + task.taskIgnore);

                // Defaults to true, so ignored tasks skip the global callback and are removed
                // straight away.
                boolean callback = true;
                if (!task.taskIgnore) {
                    // Only the status "finish" maps to Code.SUCCESS; any other status, including
                    // "create", is reported as Code.TASK_FAIL.
                    callback = GlobalConfig.getGlobalCallBack().onTaskDone(task, "finish".equals(task.taskStatus) ? Code.SUCCESS : Code.TASK_FAIL);
                } else {
                    if (GlobalConfig.getInstance().isDebug()) {
                        // The debug toast is posted to the UI thread because this runnable runs on
                        // a worker thread.
                        ThreadUtil.executeUI(new Runnable(){
                            @Override
                            public void run() {
                                Toast.makeText(GlobalConfig.getContext(), "task " + task.taskStatus + " " + task.taskId + ":" + task.taskAction, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }



                // When the callback accepts the result, the task leaves memory and the database.
                // Otherwise its current status is written back, so the task remains stored for a
                // later sync.
                if (callback) {
                    //删除激活方案
                    removeFinishActId(task);
                } else {
                    ContentValues rowData = buildContentValues(task, task.taskStatus);
                    TaskDatabase.getInstance().updateTask(Long.parseLong(task.taskId), task.appId, rowData);
                }

            }
        });
    }

    /**
     * 获取广告配置信息
     */
    @Override
    public ADConfig getADConfig() {
        return adConfig;
    }

    /**
     * 激活广告
     */
    @Override
    public AdInfo getAdActive() {
        return activeAd;
    }

    /**
     * 活动广告
     */
    @Override
    public List<AdInfo> getAdActivity() {
        return activityAds;
    }

    /**
     * 安装广告
     */
    @Override
    public AdInfo getAdInstall() {
        return installAd;
    }

    /**
     * 获取应用广告信息
     */
    @Override
    public AppInfo getCurrentAdApp() {
        return currentAdApp;
    }

    /**
     * 获取正在执行的广告活动ID
     */
    @Override
    public List<String> getExecutingActIds() {
        List<String> taskIds = new ArrayList<>();
        for (KwaiAppTask task : executingTasks) {
            try {
                // Keeps only tasks that are past "create" and whose id parses as a non-negative
                // int. "12" is kept, while "-1" is skipped. "abc", an id beyond int range or a
                // null status throws, is caught and is skipped too.
                if (!task.taskStatus.equals("create") && Integer.parseInt(task.taskId) >= 0) {
                    taskIds.add(task.taskId);
                }
            } catch (Exception ignored) {
            }

        }
        return taskIds;
    }

    /**
     * 获取多任务任务
     */
    @Override
    public ArrayList<KwaiAppTask> getMultiTasks(String configTaskType, int num) {
        // Calls the server plugin implementation directly instead of going through BoxAPI.
        String response = ServerPluginImpl.getInstance().requestMultiTasks(num);
        ArrayList<KwaiAppTask> multiTask = new ArrayList<>();

        try {
            JSONObject jsonObject = null;
            int result = 0;
            // An empty response leaves result at 0, which yields an empty list.
            if (!TextUtils.isEmpty(response)) {
                jsonObject = new JSONObject(response);
                result = jsonObject.optInt("result");
            }

            if (result == 1) {

                JSONArray data = jsonObject.optJSONArray("data");

                int len = data != null ? data.length() : 0;

                for (int i = 0; i < len; i++) {
                    JSONObject item = (JSONObject) data.opt(i);
                    KwaiAppTask task = new KwaiAppTask();
                    task.adType = item.optString("res_type");
                    task.adUrl = item.optString("res_url");
                    task.adGuideText = item.optString("desc");
                    task.appId = item.optString("app_id");
                    task.appName = item.optString("name");
                    task.appMd5 = item.optString("md5");
                    task.appPackage = item.optString("package_name");
                    task.appInstall = AppUtils.isPackageExist(GlobalConfig.getContext(), task.appPackage);
                    task.taskUrl = item.optString("download_link");
                    String actId = item.optString("act_id");
                    if (!TextUtils.isEmpty(actId)) {
                        // taskId is set only when act_id is non-empty; otherwise it keeps the
                        // value KwaiAppTask gives it by default.
                        task.taskId = actId;
                    }

                    // The action follows installation: an installed app gets "active", a missing
                    // one gets "install".
                    task.taskAction = task.appInstall ? "active" : "install";

                    if (task.appInstall) {
                        // configTaskType is matched by substring. "install,active" admits both
                        // kinds, "all" admits everything, and "activity" also admits installed
                        // apps. A null type throws, and the catch returns the tasks collected so
                        // far.
                        if (configTaskType.contains("active") || configTaskType.contains("activity") || configTaskType.contains("all")) {
                            multiTask.add(task);
                        }
                    } else {
                        if (configTaskType.contains("install") || configTaskType.contains("all")) {
                            multiTask.add(task);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return multiTask;
    }

    /**
     * 获取应该展示的广告
     */
    @Override
    public List<AdInfo> getShowAd() {
        // The type comes from getShowType through the plugin lookup. A null or unknown type gives
        // an empty list, and "activity" copies every entry of the activity list.
        String mType = BoxAPI.getPlugin(AdDataManager.class).getShowType();
        List<AdInfo> res = new ArrayList<>();

        if ("install".equals(mType)) {
            if (BoxAPI.getPlugin(AdDataManager.class).getAdInstall() != null) {
                res.add(BoxAPI.getPlugin(AdDataManager.class).getAdInstall());
            }
        } else if ("active".equals(mType)) {
            if (BoxAPI.getPlugin(AdDataManager.class).getAdActive() != null) {
                res.add(BoxAPI.getPlugin(AdDataManager.class).getAdActive());
            }
        } else if ("activity".equals(mType)) {
            if (BoxAPI.getPlugin(AdDataManager.class).getAdActivity() != null && !BoxAPI.getPlugin(AdDataManager.class).getAdActivity().isEmpty()) {
                res.addAll(BoxAPI.getPlugin(AdDataManager.class).getAdActivity());
            }
        }
        return res;
    }

    /**
     * 获取应该展示的广告类型
     */
    @Override
    public String getShowType() {
        final String TAG = "AD";
        boolean isInstall = BoxAPI.getPlugin(AdDataManager.class).isCurrentAppInstall();

        Logger2.debug(TAG, "current app is install:" + isInstall);

        // Priority order: the install ad while the app is missing, then the active ad while it is
        // installed but not active, then the first activity ad while it is installed. Any ad whose
        // actInfo is null or already exposed is passed over. Example: installed, active, and
        // activityAds[0] unexposed gives "activity".
        if (!isInstall) {
            if (installAd != null && installAd.actInfo != null && !installAd.actInfo.exposure) {
                return "install";
            } else {
                Logger2.debug(TAG, "current app is exposure with exposure");
            }
        }

        boolean isActive = BoxAPI.getPlugin(AdDataManager.class).isCurrentAppActive();

        Logger2.debug(TAG, "current app is active:" + isActive);

        // When the app is not installed, only the install ad can be chosen, because both later
        // branches require isInstall.
        if (isInstall && !isActive) {
            if (activeAd != null && activeAd.actInfo != null && !activeAd.actInfo.exposure) {
                return "active";
            }
        }

        if (isInstall) {
            if (activityAds.size() > 0) {
                AdInfo tmp = activityAds.get(0);
                if (tmp != null && tmp.actInfo != null && !tmp.actInfo.exposure) {
                    return "activity";
                }

            }
        }

        // Null when nothing qualifies; getShowAd then returns an empty list.
        return null;
    }

    @Override
    public ADStyle getStyle() {
        return adStyle;
    }

    @Override
    public boolean isCurrentAppActive() {
        // Reflects the last active_status from updateMaterial or from the app-status request in
        // syncTaskStatus.
        return currentAdApp != null && currentAdApp.isActive;
    }

    /**
     * 当前应用是否安装
     */
    @Override
    public boolean isCurrentAppInstall() {
        // Re-checks the package on every call, so this changes as soon as the app is installed or
        // removed.
        return currentAdApp != null && AppUtils.isPackageExist(GlobalConfig.getContext(), currentAdApp.packageName);
    }

    /**
     * 判断当前任务是否执行
     */
    @Override
    public KwaiAppTask isRunning(KwaiAppTask task) {

        // Returns the first executing task with the same taskId whose status is not "finish", so
        // "create" and "fail" tasks count as running. Returns null otherwise.
        if (executingTasks == null || executingTasks.size() <= 0 || task == null)
            return null;

        for (KwaiAppTask exist : executingTasks) {
            if (!exist.taskId.equals(task.taskId) || "finish".equals(exist.taskStatus))
                continue;

            return exist;
        }

        return null;
    }

    @Override
    public void query() {

        // Debug dump of the stored rows on a worker thread. Only the content-provider path yields
        // a cursor; with only the helper, accessibility is checked and the method returns without
        // querying.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {

                TaskDatabase database = TaskDatabase.getInstance();
                String[] columns = TaskDatabase.columnNames;
                Cursor c;
                if (database.resolver != null) {
                    c = database.resolver.query(BoxProvider.getUri(), columns, null, null, null);
                } else {
                    if (database.dbHelper != null) {
                        TaskDatabase.isDatabaseAccessible(GlobalConfig.getContext());
                    }
                    c = null;
                }
                if (c == null) {
                    return;
                }

                String[] columnNames = c.getColumnNames();
                // A fresh cursor starts before the first row, so this block is normally skipped
                // and the loop below logs every row. If the cursor was already positioned, this
                // block logs the first row and the loop continues from the second.
                if (!c.isBeforeFirst()) {
                    c.moveToFirst();
                    StringBuilder tag = new StringBuilder();
                    for (int i = 0; i < columnNames.length; i++) {
                        tag.append("\n")
                                .append(columnNames[i])
                                .append("=")
                                .append(c.getString(i));
                    }
                    Log.e("db", "be query:" + tag.toString());
                }

                while (c.moveToNext()) {
                    StringBuilder tag = new StringBuilder();

                    for (int i = 0; i < columnNames.length; i++) {
                        tag.append("\t")
                                .append(columnNames[i])
                                .append("=")
                                .append(c.getString(i));
                    }
                    Log.e("box_db", "query:" + tag.toString());
                }
                c.close();

                Log.e("box_db", "query:finish");
            }
        });

    }

    /**
     * 移除已完成的激活方案
     */
    @Override
    public void removeFinishActId(KwaiAppTask task) {
        if (task != null) {
            Logger2.info("task", "remove task:" + task.taskId);
            // Removes by equality from memory, then deletes by numeric id and the task's own
            // appId; a non-numeric taskId throws from parseLong.
            executingTasks.remove(task);
            TaskDatabase.getInstance().deleteTask(Long.parseLong(task.taskId), task.appId);
        }

    }

    @Override
    public void updateAdConfig() {
        String response = BoxAPI.getPlugin(RequestHandler.class).requestAdConfig();
        try {
            // A null or invalid response or a parse error is swallowed. Fields that parseAdConfig
            // set before the failure, such as adStyle, keep their new values.
            parseAdConfig(new JSONObject(response));
        } catch (Exception e) {
            return;
        }
    }

    /**
     * 更新执行中的广告活动
     */
    @Override
    public void updateExecutingActId(final KwaiAppTask task) {
        // Copies the status to every same-id entry only when an equal task is listed. The database
        // row is updated either way, and the update count is only logged.
        if (executingTasks.contains(task)) {
            for (KwaiAppTask exist : executingTasks) {
                if (exist.taskId.equals(task.taskId)) {
                    exist.taskStatus = task.taskStatus;
                }
            }
        }

        ContentValues rowData = buildContentValues(task, task.taskStatus);
        int count = TaskDatabase.getInstance().updateTask(Long.parseLong(task.taskId), task.appId, rowData);

        Logger2.debug("db", "update:" + count);
    }

    /**
     * 更新应用素材
     */
    @Override
    public int updateMaterial() {
        String response = BoxAPI.getPlugin(RequestHandler.class).requestAdMaterial();
        // 101 is returned when the response is empty or cannot be read; otherwise the server's own
        // result code is returned.
        int res = 101;
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                res = jsonObject.optInt("result");
                if (res == 1) {
                    response = "request ad success:" + response;

                    // Results always go into the shared instance, so this method and the getters
                    // agree whichever instance is called.
                    AdTaskManager manager = AdTaskManager.getInstance();
                    JSONObject appInfoObj = jsonObject.optJSONObject("ad_app_info");
                    if (appInfoObj != null) {
                        manager.parseAppInfo(appInfoObj);
                    }
                    // Missing flags read as false. They are copied into both the current app and
                    // adConfig only when a current app exists, so adConfig keeps its old flags
                    // otherwise.
                    boolean activeStatus = jsonObject.optBoolean("active_status");
                    if (manager.currentAdApp != null) {
                        manager.currentAdApp.isActive = activeStatus;
                        manager.adConfig.isActive = activeStatus;
                    }
                    boolean yesterdayFirstActive = jsonObject.optBoolean("yestoday_first_active");
                    if (manager.currentAdApp != null) {
                        manager.currentAdApp.isYesterdayActive = yesterdayFirstActive;
                        manager.adConfig.isYesterdayActive = yesterdayFirstActive;
                    }
                    boolean silenceExceed = jsonObject.optBoolean("silence_exceed");
                    if (manager.currentAdApp != null) {
                        manager.currentAdApp.isSilence = silenceExceed;
                        manager.adConfig.isSilence = silenceExceed;
                    }

                    JSONObject ads = jsonObject.optJSONObject("ads");
                    // A response without "ads" throws here and ends with 101. App info and flags
                    // parsed above stay applied, while the three ad slots keep their previous
                    // values.
                    JSONObject installObj = ads.optJSONObject("install_ad");
                    if (installObj != null) {
                        AdInfo info = new AdInfo();
                        info.id = installObj.optString("id");
                        info.type = installObj.optString("type");
                        info.cover = installObj.optString("cover");
                        info.url = installObj.optString("url");
                        info.guide = installObj.optString("guide_txt");
                        info.width = installObj.optInt("width");
                        info.height = installObj.optInt("height");
                        JSONObject activityObj = installObj.optJSONObject("activity");
                        if (activityObj != null) {
                            info.actInfo = parseActInfo(activityObj);
                        }

                        info.action = "install";
                        // Reading currentAdApp.appName requires a current app. If none exists, the
                        // exception sends the method to the catch and it returns 101.
                        info.appName = manager.currentAdApp.appName;
                        manager.installAd = info;
                    } else {
                        manager.installAd = null;
                    }

                    JSONObject activeObj = ads.optJSONObject("active_ad");
                    if (activeObj != null) {
                        AdInfo info = new AdInfo();
                        info.id = activeObj.optString("id");
                        info.type = activeObj.optString("type");
                        info.url = activeObj.optString("url");
                        info.cover = activeObj.optString("cover");
                        info.guide = activeObj.optString("guide_txt");
                        info.width = activeObj.optInt("width");
                        info.height = activeObj.optInt("height");
                        JSONObject activityObj = activeObj.optJSONObject("activity");
                        if (activityObj != null) {
                            info.actInfo = parseActInfo(activityObj);
                        }

                        info.appName = manager.currentAdApp.appName;
                        info.action = "active";
                        manager.activeAd = info;
                    } else {
                        manager.activeAd = null;
                    }

                    JSONObject acObj = ads.optJSONObject("activity_ad");
                    // The list is cleared before parsing, so a response without activity_ad leaves
                    // no activity ads.
                    manager.activityAds.clear();
                    if (acObj != null) {
                        AdInfo info = new AdInfo();
                        info.id = acObj.optString("id");
                        info.type = acObj.optString("type");
                        info.url = acObj.optString("url");
                        info.cover = acObj.optString("cover");
                        info.guide = acObj.optString("guide_txt");
                        info.width = acObj.optInt("width");
                        info.height = acObj.optInt("height");
                        info.action = "activity";
                        info.appName = manager.currentAdApp.appName;
                        JSONObject activityObj = acObj.optJSONObject("activity");
                        if (activityObj != null) {
                            info.actInfo = parseActInfo(activityObj);
                        }
                        manager.activityAds.add(info);
                    }

                    res = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception forces 101, even if the server sent result 1, and the raw response
                // is logged.
                res = 101;

                Logger2.info("server", response + "\n");
            }
        }

        // Logs "success" for result 1; for any other result it logs the raw response text.
        Logger2.debug("server", (res == 1 ? "success" : response));
        return res;
    }
}
