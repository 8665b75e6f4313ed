/*
 * Hosts the Cocos2d-x game activity and bridges its script to the native account, ad, reporting,
 * app recommendation and feedback SDKs. onCreate initializes the account SDK, stores the running
 * instance in the static _ins, configures the ad channels and anti-addiction, and registers a
 * network receiver. The static methods that dereference _ins therefore assume onCreate has reached
 * that assignment. UI work is posted with runOnUiThread, and every result sent back to script goes
 * through runOnGLThread and Cocos2dxJavascriptJavaBridge.evalString, with string payloads quoted
 * by toJsString. Rewarded videos are loaded per slot id into rewardVideoList, shown from it and
 * reloaded after each close, while each step is reported as an AdPath event built from shared
 * fields such as adId, adProduct, curLevel and adPosition.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.ADCode;
import com.kwai.allin.ad.ADConstant;
import com.kwai.allin.ad.ADHandler;
import com.kwai.allin.ad.OnADSceneListener;
import com.kwai.allin.ad.Param;
import com.kwai.allin.ad.Position;
import com.kwai.allin.alive.BoxAPI;
import com.kwai.allin.alive.GlobalConfig;
import com.kwai.allin.alive.PluginStore;
import com.kwai.allin.alive.listener.OnResult;
import com.kwai.allin.alive.model.KwaiAppTask;
import com.kwai.allin.alive.model.TaskInfo;
import com.kwai.allin.box.KBoxCallBack;
import com.kwai.opensdk.allin.client.AllInFeedBackClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.AntiAddictClient;
import com.kwai.opensdk.allin.client.KBoxAPI;
import com.kwai.opensdk.allin.client.Report;
import com.kwai.opensdk.allin.client.enums.FeaturesListType;
import com.kwai.opensdk.allin.client.listener.AllInAntiAddictDelegate;
import com.kwai.opensdk.allin.client.listener.AllInExitListener;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInRealNameListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.client.model.AntiAddictInfo;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.talretia.game.mpsdk.utils.MpsdkNativeUtils;

import io.reactivex.annotations.NonNull;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity {

    // 广告点位id
    final static String APPID = "YOUR_BYTEDANCE_APP_ID";
    final static String INTERACT_SLOTID_1 = "945064468"; // 插屏1
    final static String INTERACT_SLOTID_2 = "945064476"; // 插屏2
    final static String INTERACT_SLOTID_3 = "945064477"; // 插屏3
    final static String VIDEO_SLOTID = "945064408";
    final static String VIDEO_SLOTID_1 = "945064406";
    final static String BANNER_SLOTID = "945063521";
    final static String REWARD_VIDEO_SLOTID = "945064523";
    final static String GAME_ID = "YOUR_GAME_ID"; // 游戏ID

    /**
     * Instance stored by onCreate, but only when the activity is the task root. Static methods
     * read and write activity state through it, so calling them before that assignment
     * dereferences null.
     */
    private static AppActivity _ins;

    private static ADHandler mBannerHandler;
    private static ADHandler mBannerHandlerNew;
    private static ADHandler mInteractHandler;
    private static ADHandler mVideoHandler;
    private static ADHandler mRewardVideoHandler;

    private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static int REQUEST_PERMISSION_CODE = 1;

    // 初始化快手SDK
    private int[] sdkPlugins = {1};
    /**
     * -1 means no result is recorded for the current playback. onAdReward and onAdCompletion write
     * it only while it is still -1, so the first code of a playback wins. onAdClose reads it to
     * decide the outcome and then resets it to -1.
     */
    private int rewardVideoResCode = -1;
    /**
     * Latest completion code and message from onAdCompletion, sent to script as the text
     * resCode:<code>,resMsg:<msg>.
     */
    public int resCode = -1;
    public String resMsg = "";
    /**
     * channel and market are filled only in the account SDK's init success callback. Until then
     * getCurChannel returns the empty string and every report carries an empty PackageChannel.
     */
    private String channel = "";
    private String market = "";
    private String adSource = "";
    /**
     * curLevel and adPosition are set for each rewarded request by showRewardVideoAd and are read
     * by reportAdPath for type 3.
     */
    private String curLevel = "";
    private String adPosition = "";
    /**
     * Composite id of the current rewarded playback, rebuilt in onAdShow as openId_slot_showADTime
     * and sent as AdId in AdPath reports.
     */
    private String  adId = "";
    /**
     * Epoch milliseconds of the latest rewarded show request; it becomes the last part of adId.
     */
    private long showADTime = 0;
    private String openId = "";
    /**
     * Channel code set by setAdSource, a single digit per known channel. Reports send it as both
     * AdSource and AdProduct.
     */
    private String adProduct = "";
    /**
     * The positions for the other ad types; reportAdPath picks one of them by its type argument.
     */
    private String videoPosition = "";
    private String bannerPosition = "";
    private String interPosition = "";
    private boolean isShowEnd = true;
    private boolean isLoading = false;

    private boolean isOverTime = false;
    private int permissionResult = 0;
    private List<String> interactIds = new ArrayList<>();
    private List<String> videoIds = new ArrayList<>();
    private List<String> rewardVideoIds = new ArrayList<>();

    private View mBannerView = null;

    /**
     * Last recommend list fetched. It stays null until the first fetch returns, and
     * initKsRecommend treats null as not yet started. The indices that doKsRecommend receives
     * refer to positions in this list.
     */
    private List<KwaiAppTask> kwaiAppTasks = null;

    private List<String> kwaiRewardId = new ArrayList<>();
    private List<String> gdtRewardId = new ArrayList<>();
    private List<String> bytedanceRewardId = new ArrayList<>();
    /**
     * Loaded rewarded video handlers keyed by slot id. onAdLoad stores or replaces an entry, and
     * showRewardVideo shows the first present one. Nothing removes an entry after it is shown; the
     * reload after close replaces it.
     */
    private Map<String,ADHandler> rewardVideoList = new HashMap<>();

    private boolean isAutoByType = true;

    public static void getPermissionResult () {
    }

    // 快手注销
    private void kwaiLogoff() {
        // Logs the account out with a fresh listener. Its onLogout callback then asks the SDK to
        // exit the app.
        AllInSDKClient.logoff(userListener());
    }

    /**
     * Each call builds a new listener. Login and logoff both use it, so their results are handled
     * the same way whichever call produced them.
     */
    private AllInUserListener userListener() {
        return new AllInUserListener() {
            @Override
            public void onSwitchAccount( AccountModel accountInfo) {
                Log.i(_ins.LOG_TAG, "Kwai onSwitchAccount");
            }
            @Override
            public void onLogout() {
                Log.i(_ins.LOG_TAG, "Kwai LoginOut Success");
                // The exit is requested through the SDK. The activity finishes only when the
                // callback code is 4001; unlike exitApp, the process is not ended here.
                AllInSDKClient.exitApp(new AllInExitListener() {
                    @Override
                    public void onExit(int code) {

                        if (code == 4001) {
                            _ins.finish();
                        }

                    }
                });
            }

            @Override
            public void onSuccess(AccountModel accountInfo) {
                Log.i(_ins.LOG_TAG, "Kwai Login Success");
                // Real-name registration starts before script hears about the login. Its outcome
                // only reaches the separate listener in realNameRegister.
                _ins.realNameRegister();

            //    登录成功，给cocos发送信息
                _ins.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString("window.loginKwai && window.loginKwai(true)");
                    }
                });
            }

            @Override
            public void onError(int i, String s) {
                Log.i(_ins.LOG_TAG, "Kwai Login Error i = " + i + " : " + s);
            }

            @Override
            public void onQueryResult(String s) {
                // The age group is read from a status field when the payload is a JSON object.
                // {"status":"2"} maps to 成人, {"status":"1"} maps to 未成年, and any other status maps
                // to 未知. An object without status uses the whole text, which then maps to 未知. Text
                // that is not a JSON object throws, and the raw text is kept instead. The result
                // is only logged.
                String ageGroup  = null;
                try {
                    JSONObject jsonObject = new JSONObject(s);

                    if(jsonObject.isNull("status")){
                        ageGroup = s;
                    }else{
                        ageGroup = jsonObject.getString("status");
                    }

                    if("2".equals(ageGroup)){
                        ageGroup = "成人";
                    } else if("1".equals(ageGroup)){
                        ageGroup = "未成年";
                    } else {
                        ageGroup = "未知";
                    }
                } catch (JSONException e) {
                    ageGroup = s;
                    e.printStackTrace();
                }

                Log.i(_ins.LOG_TAG, "onQueryResult" + s + " 年龄：" + ageGroup);
            }
        };
    }

    //    快手登录接口
    private String LOG_TAG = "ttkpz_log";
    /**
     * Starts the account login. The outcome arrives in userListener, and only onSuccess forwards
     * anything to script.
     */
    static public void kwaiLogin(){
        Log.i(_ins.LOG_TAG, "快手登录相应");
        AllInSDKClient.login(_ins.userListener());
    }

    //注销
    static public void logout(){
      Log.i(_ins.LOG_TAG, "start logoff");
      _ins.kwaiLogoff();
    }

    //    获取当前渠道
    static public String getCurChannel(){
        // Stays empty until the account SDK init callback in onCreate has stored the channel.
        String channel = _ins.channel;
        Log.i("ttkpz_log", "curChannel = " + channel);
        return channel;
    }

        /**
         * 退出app
         */
        public static void exitApp () {
            Log.i("exitApp", "onExitApp");

            // Runs on the UI thread. On callback code 4001 the activity finishes and
            // System.exit(0) ends the whole process right after, so later lifecycle callbacks may
            // not get to run.
            _ins.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AllInSDKClient.exitApp(new AllInExitListener() {
                        @Override
                        public void onExit(int code) {
                            if (code == 4001) {
                                _ins.finish();
                                System.exit(0);
                            }
                        }
                    });
                }
            });

        }

        /**
         * 快手初始化完成之后，需要掉用方法，上传日志信息
         *
         * @param id 快手的ID
         **/
        public static void initUserFeedback (String id) {
            Log.e("AndroidAd", "openUserFeedBack start 1 ");

            // Runs setLogConfig on the UI thread, passing the given id as GAME_USER_ID.
            _ins.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _ins.setLogConfig(id);

                }
            });

        }

        /**
         * 打开快手反馈
         */
        public static void openUserFeedBack () {
            Log.e("AndroidAd", "openUserFeedBack start ");
            _ins.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When the feature is off, only a log line is written. Script gets no callback
                    // in either case.
                    boolean b = AllInFeedBackClient.isFeedBackEnable();

                    Log.e("AndroidAd", "openUserFeedBack isFeedBackEnable =  " + b);

                    if (b) {
                        AllInFeedBackClient.showUserFeedback(_ins);
                    } else {
                        Log.e("AndroidAd", " 未开通反馈功能 ");
                    }
                }
            });

        }



    /**
     * 隐藏广告
     */
    static public void hideBannerAd() {
        Log.i("AndroidAd","hide banner ad start");
    }

    /**
     * 显示插屏广告
     */
    static public void showInterstitialAd(String position) {
        Log.i("AndroidAd","show 插屏 ad start");
    }

    /**
     * 显示视频广告
     */
    static public void showVideoAd(String position){
        Log.e("AndroidAd","mVideoHandler = " + mVideoHandler);

        // The script callback window.allScreenVideoCallBack() is invoked at once on the GL thread;
        // mVideoHandler is only logged.
        _ins.runOnGLThread(new Runnable(){
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.allScreenVideoCallBack()");
            }
        });
    }

    /**
     * 显示banner
     */
    static public void showBannerAd(String position) {
        Log.i("AndroidAd","show banner ad start");
    }



    /**
     * 设置加载视频中
     */
    public static void changeIsLoading (final boolean loading) {
        Log.e("AndroidAd","广告加载超时，不再播放该次视频 ");
        // Both flags take the same value on the UI thread. The log text is the same whether
        // loading is true or false.
        _ins.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _ins.isLoading = loading;
                _ins.isOverTime = loading;
            }
        });


    }

    /**
     * 调用快手操作的相应
     */
    static public boolean doKsRecommend(String idx) {

        if (idx != null) {
            // idx must be a decimal index into the list last sent by formatRecommand, below
            // kwaiAppTasks.size(). Returns false when idx is null, when the list is empty or not
            // loaded, when idx is out of range, or when the task at idx is null.
            int index = Integer.parseInt(idx);
            if (index >= 0 && _ins.kwaiAppTasks != null && _ins.kwaiAppTasks.isEmpty() == false
                    && index < _ins.kwaiAppTasks.size()) {
                KwaiAppTask task = _ins.kwaiAppTasks.get(index) ;
                if (task != null) {
                    BoxAPI.getPlugin(PluginStore.RECOMMEND).doTask(task, false);
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * 0下载列表视图
     */
    static public void initKsRecommend() {
        // A cached list means the box SDK was already started, because the list is only set inside
        // its callbacks. The cached list is re-sent to script without a new init or fetch.
        if (_ins.kwaiAppTasks != null) {
            _ins.formatRecommand();
            return;
        }

        // The config map passed to startWithConfig carries only app_id.
        Map<String, String> map = new HashMap<>();
        map.put("app_id", "YOUR_KBOX_APP_ID");

        GlobalConfig.getInstance().setEnv(false);    //是否是测试版，false是正式站
        //初始化，必须传递context，尽量用Application Context；msg是包含渠道号、账号id等的一组信息
        KBoxAPI.getInstance().startWithConfig(_ins,  map,
                // 初始化成功的回调
                new KBoxCallBack() {
                    @Override
                    public void onInitFinish(int i, String s) {
                        // The init code i and message s are not checked. The task request runs on
                        // every call, and its result replaces kwaiAppTasks before being formatted
                        // for script.
                        Log.e("KS_RE", "sdfs--done");
                        // 初始化成功后才能请求接口支持的任务类型，并传入结果回调
                        BoxAPI.getPlugin(PluginStore.RECOMMEND).getMultiTasks(new String[]{"all"}, 10, new OnResult<List<KwaiAppTask>>() {
                            @Override
                            public void onResult(List<KwaiAppTask> kwaiAppTasks) {
                                // 3、kwaiAppTasks就是接口返回的列表数据，使用该数据进行列表的展示And根据warmDownloadingList中进度信息更新列表数据

                                _ins.kwaiAppTasks = kwaiAppTasks;


                                _ins.formatRecommand();
                            }
                        });

                    }

                    @Override
                    public void onInstalled(TaskInfo taskInfo) {

                        // The list is reloaded on every install event, even when taskInfo is null.
                        // Script's onTaskDone is called only when the appId is non-empty.
                        _ins.loadRecommondList();

                        // 需要刷新列表的安装task，更新数据后刷新列表
                        if (taskInfo != null && taskInfo.appId.isEmpty() == false) {
                            Log.e("KS_RE", "sdfs--onInstalled appId = " + taskInfo.appId + ", packageName = " + taskInfo.packageName);

                            final String func = "window.onTaskDone()";
                            Log.e("KS_RE", "func = " + func);
                            _ins.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Cocos2dxJavascriptJavaBridge.evalString(func);
                                }
                            });
                        }

                    }

                    @Override
                    public boolean onTaskDone(KwaiAppTask kwaiAppTask, int i) {

                        // 需要刷新列表的完成task，更新数据后刷新列表

                        String appId = "";
                        // Both stay empty when the task is null or has an empty appId. The
                        // "active" check below then fails and nothing is refreshed.
                        String taskAction = "";

                        if (kwaiAppTask != null && kwaiAppTask.appId.isEmpty() == false) {
                            appId = kwaiAppTask.appId;
                            taskAction = kwaiAppTask.taskAction;
                        }

                        Log.e("KS_RE", "sdfs--done code = " + i + ", appid = " + appId + ", tasktaskAction = " + taskAction);

                        // Only the "active" action reloads the list and notifies script; other
                        // actions are only logged.
                        if (taskAction.equals("active")) {
                            _ins.loadRecommondList();

                            final String func = "window.onTaskDone()";

                            Log.e("KS_RE", "func = " + func);
                            _ins.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Cocos2dxJavascriptJavaBridge.evalString(func);
                                }
                            });
                        }

                        // Returns true whatever the action or code.
                        return true;
                    }

                    @Override
                    public void onDownloadChange(TaskInfo taskInfo) {

                        if (taskInfo != null) {
                            // 	下载中的position，更新在warmDownloadingList中后刷新列表
                            Log.e("KS_RE", "sdfs--onDownloadChange appId = " + taskInfo.appId + " progress = " + taskInfo.progress);

                            // progress and appId are joined into one quoted string. With progress
                            // 42 and appId abc the call is
                            // window.refreshDownloadProgress("42,abc"), so script has to split on
                            // the comma.
                            final String func = "window.refreshDownloadProgress(" + toJsString(taskInfo.progress + "," + taskInfo.appId) + ")";

                            Log.e("KS_RE", "func = " + func);
                            _ins.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Cocos2dxJavascriptJavaBridge.evalString(func);
                                }
                            });
                        }


                    }
                });
    }

    /**
     * Gson serializes the value as a JSON string literal, quotes included, escaping quotes,
     * backslashes and control characters. The result can be pasted into evalString source as a
     * JavaScript string argument: a;b"c becomes "a;b\"c". A null value becomes the bare literal
     * null.
     */
    private static String toJsString(String value) {
        return new Gson().toJson(value);
    }

    /**
     * Same request as the first fetch in initKsRecommend. It runs after installs and after
     * finished active tasks so that script receives a fresh list.
     */
    private void loadRecommondList() {
        BoxAPI.getPlugin(PluginStore.RECOMMEND).getMultiTasks(new String[]{"all"}, 10, new OnResult<List<KwaiAppTask>>() {
            @Override
            public void onResult(List<KwaiAppTask> kwaiAppTasks) {
                // 3、kwaiAppTasks就是接口返回的列表数据，使用该数据进行列表的展示And根据warmDownloadingList中进度信息更新列表数据

                _ins.kwaiAppTasks = kwaiAppTasks;

                _ins.formatRecommand();
            }
        });
    }

    /**
     * Encodes the cached list as one string for window.onRecommandFromKs. Each non-null task adds
     * index;adUrl;appName;taskAction;appId;appPackage;| and leaves null fields empty. Callers set
     * or check kwaiAppTasks before calling this. An empty list sends the empty string.
     */
    private void formatRecommand() {
        String res = "";

        Log.e("KS_RE", "sdds--d2");

        if (this.kwaiAppTasks.isEmpty() == true) {
            Log.e("KS_RE", "item is null");
        }  else {
            int len = this.kwaiAppTasks.size();

            for (int i = 0 ; i < len; i ++) {

                KwaiAppTask task = this.kwaiAppTasks.get(i);

                if (task != null) {

                    // The index is the list position, counted even across skipped null tasks, so
                    // it matches what doKsRecommend looks up. A task at position 0 with url u,
                    // name A, action active, appId 7 and no package gives 0;u;A;active;7;;|
                    res += i;
                    res += ";";

                    if (task.adUrl != null) {
                        Log.e("KS_RE", task.adUrl);
                        res += task.adUrl + ";";
                    } else {
                        res += ";";
                    }


                    if (task.appName != null) {
                        Log.e("KS_RE", task.appName);
                        res += task.appName + ";";
                    } else {
                        res += ";";
                    }

                    if (task.taskAction  != null) {
                        Log.e("KS_RE", task.taskAction);
                        res += task.taskAction + ";";
                    } else {
                        res += ";";
                    }

                    if (task.appId != null) {
                        Log.e("KS_RE", task.appId);
                        res += task.appId + ";";
                    } else {
                        res += ";";
                    }

                    if (task.appPackage != null) {
                        Log.e("KS_RE", task.appPackage);
                        res += task.appPackage + ";";
                    } else {
                        res += ";";
                    }

                    res += "|";

                }
            }
        }

        Log.e("KS_RE", "res = " + res);

        // The whole encoding travels as one JSON-quoted argument, so its separators reach script
        // unchanged.
        final String func = "window.onRecommandFromKs(" + toJsString(res) + ")";

        Log.e("KS_RE", "func = " + func);
        _ins.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(func);
            }
        });
    }

    /**
     * 下载文件
     */
    static public  void downloadFormURL(final String url) {
        Log.e("Android download", "Java 0 url = " + url);
        // The URL is handed to whichever app handles ACTION_VIEW for it. startActivity throws
        // ActivityNotFoundException when no app matches, and nothing here catches it.
        _ins.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("Android download", "Java 1 url = " + url);
                Uri uri = Uri.parse(url);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);

                _ins.startActivity(intent);
            }
        });

    }

    /**
     * Returns this package's versionName, or the empty string if the lookup throws.
     */
    static public String getPackageInfo() {
        String pkName = _ins.getPackageName();

        String verName = "";

        try{
            verName = _ins.getPackageManager().getPackageInfo(pkName, 0).versionName;
        } catch (Exception e) {
            Log.e("error","获取当前版本信息失败");
        }

        Log.i("ttkpz version", "versionName = " + verName);
        return verName;
    }

    //其他平台展示激励视频
    static public void showRewardVideoAd(final String level, final String position, final String openid, final String idListParam, final String idArrParam) {
        Log.e("AndroidAd RewardVideo", "level = " + level + ",position = " + position );

        _ins.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("AndroidAd", "执行java展示激励视频广告");
                    // State for this playback is set before any load or show, because the ad
                    // callbacks and reportAdPath read curLevel, adPosition, openId and showADTime.
                    _ins.curLevel = level;
                    _ins.adPosition = position;
                    _ins.openId = openid;
                    _ins.showADTime = new Date().getTime();
                    _ins.isShowEnd = true; // 是否播放完成
                    _ins.isOverTime = false; // 是否是超时显示的广告
                // idListParam maps slot id to channel type, for example {"s1":"t1","s2":"t2"}.
                // idArrParam maps keys to slot ids in priority order, for example
                // {"0":"s2","1":"s1"}. Malformed JSON, or JSON that is not an object, throws from
                // Gson inside this Runnable.
                final JsonObject jsonObject = new JsonParser().parse(idListParam).getAsJsonObject();
                final JsonObject idList = new JsonParser().parse(idArrParam).getAsJsonObject();
                Log.i("AndroidAd", "idListParam = " + idListParam + ", idArrParam = " + idList);

                 // When no handler was ready, the loads started inside showRewardVideo get 5000
                 // ms. After that the Timer ends and the same lookup runs once more on the UI
                 // thread, and its result is ignored.
                 if(!_ins.showRewardVideo(jsonObject,idList)){
                     // 再次播放
                     final Timer time = new Timer();
                     time.schedule(new TimerTask() {
                         @Override
                         public void run() {
                             time.cancel();
                             _ins.runOnUiThread(new Runnable() {
                                 @Override
                                 public void run() {
                                     _ins.showRewardVideo(jsonObject,idList);
                                 }
                             });
                         }
                     },5000);

                 }


            }
        });
    }

    //展示激励视频
    private boolean showRewardVideo(JsonObject jsonObject,JsonObject idList){
        // Walks idList in its key order, which Gson keeps as in the JSON, and looks up each slot's
        // channel type in jsonObject. jsonObject therefore has to contain every listed id. A slot
        // without a stored handler gets a load started and the walk continues. The first slot with
        // a handler is shown and the walk stops. With {"0":"s2","1":"s1"} and only s1 loaded, s2
        // starts loading and s1 is shown. Returns true only when something was shown.
        Set<String> keys = idList.keySet();
        Iterator<String> it = keys.iterator();
        boolean result = false;
        while(it.hasNext()){
            String key = it.next();
            // toString gives the quoted JSON form, and the quotes are then stripped, so "s2"
            // becomes s2.
            String  adId = idList.get(key).toString().replaceAll("\"","");
            String  channelType = jsonObject.get(adId).toString().replaceAll("\"","");

            Log.e("AndroidAd", "showRewardVideoAd channelType = " + channelType + ", adId = " + adId);
            ADHandler handler = _ins.rewardVideoList.get(adId);
            // A null handler stored by onAdLoad counts as missing here too, so a new load starts.
            if(handler == null){
                _ins.loadRewardVideoAD(channelType, adId);
            }else{
                Map<String, String> extraInfo = new HashMap<>();
                // 使用auto byType加载时候设置此选项，避免重复播放
                extraInfo.put("skip_video", "true");
                handler.show(_ins,extraInfo);
                result = true;
                // Script is told right after show is requested, before any SDK callback for this
                // playback arrives.
                _ins.runOnGLThread(new Runnable(){
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString("window.reportEventVideoAdShow(false)");
                    }
                });
                break;
            }
        }
        return result;

    }

    /**
     * Loads one rewarded video for one slot through the SDK's auto-by-type loader, using a
     * single-entry map from channel type to slot id. The listener captures sourceType and AdId. It
     * stores the loaded handler under that slot and reloads the same slot after each close, which
     * keeps a handler ready for the next request.
     */
    private void loadRewardVideoAD(final String sourceType,final String AdId) {
        Map<String, String> map = new HashMap<>();
        map.put(sourceType, AdId);
        ADApi.loadADAutoByType(ADConstant.AD_TYPE_REWARD_VIDEO, map, null, new OnADSceneListener() {

            @Override
            public void onAdClick(String s, String s1) {
                    Log.e("AndroidAd", "loadRewardVideoAD onAdClick s = " + s + " s1 = " + s1);
                   // Each callback first maps its channel string into adProduct, so the report it
                   // sends names the channel that served the ad. A click reports step 50 with the
                   // current adId.
                   setAdSource(s);
                   reportAdPath(_ins.adId,"50",3);
                    Log.e("AndroidAd", "onAdClick s = " + s + " s1 = " + s1);
            }

            @Override
            public void onAdCompletion(String s, int i, String s1) {

                // With code 0 and message ok, setAdCompletion reports step 30, and script then
                // receives window.rewardVideoRes("resCode:0,resMsg:ok").
                Log.e("AndroidAd", "loadRewardVideoAD onAdCompletion channel = " + s + ",resCode = " + i + " ,resMsg = " + s1);
                setAdSource(s);
                setAdCompletion(i, 3);
                if (_ins.rewardVideoResCode == -1) {
                    _ins.rewardVideoResCode = i;
                }
                _ins.resCode = i;
                _ins.resMsg = s1;

                _ins.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString("window.rewardVideoRes(" + toJsString("resCode:" + _ins.resCode + ",resMsg:" + _ins.resMsg) + ")");
                    }
                });



            }

            @Override
            public void onAdLoad(String s, String s1, int i, String s2, ADHandler adHandler) {
                    // The handler is stored even when it is null; showRewardVideo then treats the
                    // slot as not loaded.
                    if(adHandler == null){
                        Log.e("AndroidAd","loadRewardVideoAD adHandler！！！！！" + adHandler);
                    }
                    // Replaces any handler left from the previous playback of this slot.
                    _ins.rewardVideoList.put(AdId,adHandler);
                    Log.e("AndroidAd", "loadRewardVideoAD onAdLoad s = " + s + ", s1 = " + s1 + ", i = " + i + ", s2 = " + s2);
                    Log.e("AndroidAd", "loadRewardVideoAD onAdLoad  mRewardVideoHandler = " + _ins.rewardVideoList.get(AdId));
                    setAdSource(s);
                reportAdPath(_ins.adId,"7",3);
            }

            @Override
            public void onAdClose(String s, String s1) {
                Log.e("AndroidAd", "loadRewardVideoAD onAdClose s = " + s + " s1 = " + s1 + " rewardVideoResCode = " + _ins.rewardVideoResCode);
                // SUCCESS or VIDEO_SKIP, as recorded by the reward or completion callback, counts
                // as a finished view, and script gets true. Any other value reports step 99, and
                // script gets false. Both branches reset the code and reload the same slot.
                if (_ins.rewardVideoResCode == ADCode.SUCCESS || _ins.rewardVideoResCode == ADCode.VIDEO_SKIP) {
                    // 奖励视频播放完成或者广告跳过 可以下次加载
                    _ins.rewardVideoResCode = -1;
                    // This reload is what refills rewardVideoList for the next request on this
                    // slot.
                    _ins.loadRewardVideoAD(sourceType, AdId);
                    _ins.runOnGLThread(new Runnable(){
                        @Override
                        public void run() {
                            Cocos2dxJavascriptJavaBridge.evalString("window.receiveJavaCodeMessage(true)");
                        }
                    });
                }else {
                    // 奖励视频中将广告关闭，按照未播放完成算
                    setAdSource(s);
                    reportAdPath(_ins.adId,"99",3);
                    mRewardVideoHandler = null;
                    _ins.rewardVideoResCode = -1;
                    _ins.loadRewardVideoAD(sourceType, AdId);
                    _ins.runOnGLThread(new Runnable(){
                        @Override
                        public void run() {
                            Cocos2dxJavascriptJavaBridge.evalString("window.receiveJavaCodeMessage(false)");
                        }
                    });
                }
            }

            @Override
            public void onAdShow(String s, String s1) {
                Log.e("AndroidAd", "loadRewardVideoAD onAdShow s = " + s + " s1 = " + s1);
                setAdSource(s);
                reportAdPath(_ins.adId, "20",3);
                Log.e("AndroidAd", " onAdShow s = " + s + " s1 = " + s1);
                // This is built after the show report above, so that report carries the previous
                // adId. The click, reward, completion and close reports of this playback carry the
                // new one. With openId u1, slot s1 and showADTime 123456 it is u1_s1_123456.
                _ins.adId = _ins.openId + "_" + s1 + "_" + _ins.showADTime;
            }

            @Override
            public void onAdReward(String channel,String slotId,int resCode ,String resMsg){
                Log.e("AndroidAd", "loadRewardVideoAD onAdReward channel = " + channel + " slotId = " + slotId + " resCode = " + resCode + " resMsg = " + resMsg);
                setAdSource(channel);

                reportAdPath(_ins.adId, "40",3);

                if (_ins.rewardVideoResCode == -1) {
                    _ins.rewardVideoResCode = resCode;
                }
            }
        });

    }

    //初始化其他播放奖励视频
   static public void initOtherRewardVideo(final String idListParam) {
        // Expects a JSON object mapping slot id to channel type, for example
        // {"s1":"t1","s2":"t2"}. One load is started per entry on the UI thread, so handlers can
        // be ready before the first showRewardVideoAd. Quotes around each value are stripped
        // before use.
        _ins.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            Log.e("AndroidAd", "initOtherRewardVideo start ");
            final JsonObject jsonObject = new JsonParser().parse(idListParam).getAsJsonObject();
            Set<String> keys = jsonObject.keySet();
            Iterator<String> it = keys.iterator();
            while(it.hasNext()){
                String key = it.next();
                String sourceType = jsonObject.get(key).toString().replaceAll("\"","");
                Log.e("AndroidAd", "initOtherRewardVideo loadAd type = " + sourceType + "adId = " + key);
                _ins.loadRewardVideoAD(sourceType,key);
            }

            }
        });
    }

    /**
     * 上报打点信息
     * @param Key
     * @param paramsStr
     */
    static public void reportData(final String Key,final String paramsStr) {
        // Parsing and sending happen on the UI thread through report.
        _ins.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _ins.report(Key, paramsStr);
            }
        });

    }

    /**
     * 广告打点,主要是有关广告点击/展示事件
     * @param Key
     * @param paramsStr
     */
    static public void reportAdPathData(final String Key ,final  String paramsStr,final int type) {
        // type maps the same way as in reportAdPath: 0 gives AdType 4, 1 gives 3, 2 gives 1, and 3
        // or any other value gives 2. Keys from paramsStr are put after these defaults, so a
        // parameter named PackageChannel, AdSource, AdProduct or AdType overrides it. Level, AdId,
        // Position and AdStep come only from paramsStr here.
        _ins.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String adType = "2";

                JsonObject jsonObject = new JsonParser().parse(paramsStr).getAsJsonObject();

                HashMap<String, String> reportPoint = new HashMap<>();

                reportPoint.put("PackageChannel", _ins.market);
                reportPoint.put("AdSource", _ins.adProduct);
                reportPoint.put("AdProduct", _ins.adProduct);
                if (type == 0) {
                    adType = "4";
                } else if (type == 2) {
                    adType = "1";
                } else if (type == 1) {
                    adType = "3";
                } else if (type == 3) {
                    adType = "2";
                }
                reportPoint.put("AdType", adType);

                Set<String> keys = jsonObject.keySet();
                Iterator<String> it = keys.iterator();
                String key;

                while(it.hasNext()){
                    key = it.next();
                    String value = jsonObject.get(key).toString().replaceAll("\"","");
                    reportPoint.put(key, value);
                }

                Log.e("Android Java Report", "HashMap key = AdPath ,params = " + reportPoint.toString());

                Report.report(Key, reportPoint);
            }
        });

    }

    /**
     * 打点
     * @param Key    打点名称
     * @param paramsStr 打点url字段
     */
    public void report(final String Key, final String paramsStr) {
        // Every event carries PackageChannel, and only AdGain also gets the current channel code
        // as AdSource and AdProduct. JSON values are flattened to text with every double quote
        // removed, so {"n":3,"s":"x"} gives n=3 and s=x, and a nested object becomes its JSON text
        // without quotes. Parameters in paramsStr override the defaults.
        Log.e("Android Java Report", " start paramsStr = " + paramsStr);
        JsonObject jsonObject = new JsonParser().parse(paramsStr).getAsJsonObject();

        HashMap<String, String> reportPoint = new HashMap<>();
        String value = "";
        String key;

        reportPoint.put("PackageChannel", market);
        if (Key.equals("AdGain")) {
            reportPoint.put("AdSource", _ins.adProduct);
            reportPoint.put("AdProduct", _ins.adProduct);
        }

        Set<String> keys = jsonObject.keySet();
        Iterator<String> it = keys.iterator();

        while(it.hasNext()){
            key = it.next();
            value = jsonObject.get(key).toString().replaceAll("\"","");
            reportPoint.put(key, value);
        }
        Log.e("Android Java Report", "HashMap key = " + Key + " ,params = " + reportPoint.toString());

        Report.report(Key, reportPoint);
    }

    /**
     * AndroidAll 爱玩打点接口
     * @param key  广告id
     * @param ADSTEP 广告步骤
     * @param type 打点类型    0 banner广告，1 插屏广告,  2 视频你广告,  3 激励视频广告
     *             AdPath打点里面 AdType调用写入一遍
     */
    private void reportAdPath(String key,String ADSTEP,int type) {
        // Sends one AdPath event for an ad step. type picks both AdType and Position: 0 gives 4
        // with bannerPosition, 1 gives 3 with interPosition, 2 gives 1 with videoPosition, and 3
        // gives 2 with adPosition. Any other type keeps AdType 2 with an empty Position. AdSource
        // and AdProduct hold the code last set by setAdSource, so callers set it first.
        String adType   = "2";
        String  position = "";

        HashMap<String, String> reportPoint = new HashMap<>();

        reportPoint.put("PackageChannel", _ins.market);
        reportPoint.put("Level", _ins.curLevel + "");
        reportPoint.put("AdId", key);
        reportPoint.put("AdSource", _ins.adProduct);
        reportPoint.put("AdProduct",_ins.adProduct);

        if (type == 0) {
            adType = "4";
            position = _ins.bannerPosition;

        } else if (type == 2) {
            adType = "1";
            position = _ins.videoPosition;
        } else if (type == 1) {
            adType = "3";
            position = _ins.interPosition;
        } else if (type == 3) {
            adType = "2";
            position = _ins.adPosition;
        }
        reportPoint.put("AdType", adType);
        // Double quotes in the stored position are removed, so "p1" is sent as p1.
        String pt = position.replaceAll("\"","");
        reportPoint.put("Position",pt);
        reportPoint.put("AdStep", ADSTEP);

        Log.e("Android Java Report", "HashMap key = AdPath ,params = " + reportPoint.toString());

        Report.report("AdPath", reportPoint);
    }

    /**
     * Maps a channel string to its digit code and returns the resulting adProduct. A string
     * matching no case leaves adProduct unchanged, so reports keep naming the previous channel. A
     * null channel throws from the string switch.
     */
    private String setAdSource(String channel) {
        switch (channel) {
            case "bytedance" :
                _ins.adProduct = "2";
                break;
            case "gdt" :
                _ins.adProduct = "3";
                break;
            case "kwai" :
                _ins.adProduct = "1";
                break;
        }
        return  _ins.adProduct;
    }

    //设置广告完成的Code码
    private void setAdCompletion(int result ,int type){
        switch (result) {
            case  0 :
                reportAdPath(_ins.adId, "30",type);
                break;
            case  1 :
                break;
            default:
                reportAdPath(_ins.adId,"35",type);
        }
    }

    // 设置广告
    private void setAdInfo() {
        // 初始化穿山甲广告
        Param pangolinParam = new Param(APPID,"ttkpz","bytedance");
        // Three channel configs, each with its own app id and channel key, are added before init,
        // and setDefault names the default channel. setAdSource is then called with that default,
        // so adProduct holds its code before any ad callback.
        pangolinParam.setBannerPosition(new Position(ADConstant.AD_BANNER_LOCATION_BOTTOM));
        ADApi.getApi().addParams(pangolinParam);

        // 初始化广点通广告
        Param gdtParam = new Param("YOUR_GDT_APP_ID","ttkpz","gdt");
        ADApi.getApi().addParams(gdtParam);

        // 初始化快手广告
        Param ksParam = new Param("YOUR_KWAI_AD_APP_ID", "ttkpz", "kwai");
        ADApi.getApi().addParams(ksParam);
        ADApi.getApi().setDefault("kwai");
        ADApi.getApi().init(this, "richer");

        // 设置默认广告
        setAdSource("kwai");
        Log.e("AndroidAd ad pangolin","初始化成功" + ksParam);

    }

    // 打开账户中心
    static public void showAccountCenter() {
        Log.i("ttkpz_log", "java 响应  showAccountCenter");
        // Runs directly on the calling thread, whereas the other UI calls in this class post to
        // runOnUiThread.
        AllInSDKClient.showAccountCenter(_ins);

    }
    // 实名认证  更改shareddata
    private void realNameRegister() {

        // Starts real-name registration after each login success. All three outcomes are only
        // logged, and nothing reaches script.
        AllInSDKClient.realNameRegister(new AllInRealNameListener() {
            @Override
            public void onSuccess() {
                Log.i(_ins.LOG_TAG, "实名认证成功");
                // UI 成功后的调用，可选
                // 提示用户实名验证成功，实人认证判定为成人或未成年可以在注册回调中获取。
            }

            @Override
            public void onError(int i, String s) {
                Log.i(_ins.LOG_TAG, "实名认证失败 s = " + s);
                // UI 失败后的调用，可选
                // 提示用户没有登录或无认证渠道，认证回调的 s 存在该用户可以尝试重复触发实人认证。
            }

            @Override
            public void onQueryResult(String s) {
                Log.i(_ins.LOG_TAG, "用户查询防沉迷回调 msg = " + s);
                // 开发需要把本回调中的用户年龄阶段信息及时的告诉用户，比如弹窗
            }
        });
    }

    private BroadcastReceiver netReceiver = null;
    /**
     * Only builds the receiver: initReceiver registers it and onDestroy unregisters it. It has to
     * run before initReceiver, which passes netReceiver as it is.
     */
    public void netBroadcastReceiver() {
        netReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The filter also matches wifi and ethernet actions, but only CONNECTIVITY_ACTION
                // is handled; the others fall through without effect.
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    //获取ConnectivityManager对象对应的NetworkInfo对象
                    //获取联网管理器
                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                    //获取当前活动网络
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();

                    // With a usable active network, any open disconnect dialog is dismissed and
                    // cleared, so the next loss builds a new one. With no usable network,
                    // commonDialog shows the blocking dialog.
                    if(info!=null && info.isAvailable()) {

                        int netType =info.getType();

                        Log.i("Android", "NetWork Msg:"+netType+"--"+info.getTypeName());

                        // 网络正常的情况下,dismiss 掉alertDialog
                        if( alertDialog != null ){
                            alertDialog.dismiss();
                            alertDialog = null;
                        }

                        switch(netType) {
                            default:
                                break;
                        }

                    } else {
                        Log.e("Android", "NetWork Msg:not connect");
                        _ins.commonDialog();
                    }
                }
            }
        };
    }

    // 注册广播监听器
    private void initReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.ethernet.ETHERNET_STATE_CHANGED");
        intentFilter.addAction("android.net.ethernet.STATE_CHANGE");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(netReceiver,intentFilter);
    }

    /**
     * The disconnect dialog now shown, or null. The receiver clears it when the network returns.
     */
    private AlertDialog alertDialog = null;

    /**
     * Shows a dialog that cannot be cancelled and whose only button finishes the activity. It
     * stays until the user taps the button or the receiver dismisses it on reconnect.
     */
    public void commonDialog() {
        // One dialog at a time: a further disconnect keeps the one already shown.
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(_ins);
        builder.setCancelable(false);
        TextView wTitle = new TextView(this);
        wTitle.setText("提示");
        wTitle.setGravity(Gravity.CENTER);
        wTitle.setTextSize(26);
        wTitle.setTextColor(Color.WHITE);
        builder.setCustomTitle(wTitle);
        builder.setMessage("网络异常，似乎已断开连接！");



        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("Android", "NetWork 点击确定，退出app");
                _ins.finish();
            }
        });

        // The button is styled only after show, because getButton returns null before the dialog
        // has been shown.
        alertDialog = builder.create();
        alertDialog.show();

        //更改按钮样式
        Button button1 = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // Centers the button within its LinearLayout parent and removes its background.
        LinearLayout.LayoutParams btnLp = (LinearLayout.LayoutParams) button1.getLayoutParams();
        btnLp.gravity = Gravity.CENTER;
        button1.setBackground(null);
        button1.setLayoutParams(btnLp);

    }

    /**
     * Loads a vendor utility class by name and calls its static hasNotchInScreen through
     * reflection. Any exception, such as the class being absent, yields false.
     */
    private static boolean hasNotchHw(AppActivity activity){
        boolean ret = false;
        try {
            ClassLoader cl = activity.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");

            @SuppressWarnings("unchecked")
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
        }
        return ret;

    }

    /**
     * Asks the package manager for a vendor system feature; the result is false when the device
     * does not declare it.
     */
    private static boolean hasNotchOPPO(AppActivity activity){
        boolean ret = activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        Log.d("DDD", "Android hasNotchInScreen 2 result = " + ret);
        return ret;
    }

    /**
     * Calls the static isFeatureSupport of a vendor class through reflection, with the flag value
     * shown. Errors are printed and give false.
     */
    private static boolean hasNotchVIVO(AppActivity activity){
        try{
            Class<?> c = Class.forName("android.util.FtFeature");
            Method get = c.getMethod("isFeatureSupport", int.class);
            return (boolean)(get.invoke(c, 0x20));
        }catch(Exception e)  {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Reads an integer system property through the hidden SystemProperties.getInt by reflection,
     * with 0 as the default. Only a value of 1 counts as a notch, and errors give false.
     */
    private static boolean hasNotchXiaoMi(AppActivity activity){
        boolean ret = false;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("getInt", String.class, int.class);
            ret = ((int)get.invoke(c, "ro.miui.notch", 0)) == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;

    }

    /**
     * Below API 28, Build.MANUFACTURER is compared case-insensitively with four vendor names, and
     * each vendor has its own probe method. Any other or empty manufacturer gives false.
     */
    public static boolean hasNotchInScreen(){
        /**
         * @return 是否有刘海
         */
        // From API 28 the cutout comes from the root window insets. getRootWindowInsets is null
        // until the decor view is attached, so this needs a visible window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = _ins.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            return cutout != null;
        }

        boolean ret = false;
        String manuf = Build.MANUFACTURER;
        Log.d("DDD", "manufacturer = : " + manuf);
        if(manuf != null && manuf.length() != 0){
            if(manuf.equalsIgnoreCase("HUAWEI")){
                ret = hasNotchHw(_ins);
            }
            else if(manuf.equalsIgnoreCase("xiaomi")){
                ret = hasNotchXiaoMi(_ins);
            }
            else if(manuf.equalsIgnoreCase("oppo"))
            {
                Log.d("DDD", "manufacturer 22= : " + manuf);
                ret = hasNotchOPPO(_ins);
            }
            else if(manuf.equalsIgnoreCase("vivo"))
            {
                ret = hasNotchVIVO(_ins);
            }
            else
            {
                Log.d("DDD", "manufacturer 11= : " + manuf);
                ret = false;
            }
        }
        else
            ret = false;

        return ret;
    }

    public static void killApps(Context context, String pkgName){
        try {
            ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            System.out.println("TimerV kill background: " + pkgName +  " successful" );

        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("TimerV kill background: " + pkgName +  " error!" );
        }
    }

    /**
     * The account SDK and mpsdk are initialized on every launch. Everything after the isTaskRoot
     * check, including the _ins assignment, ad setup, anti-addiction and the network receiver,
     * runs only for the task root.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runtime permission check on API levels above 21. When write access is missing, read and
        // write are requested together, and the answer arrives in onRequestPermissionsResult with
        // REQUEST_PERMISSION_CODE.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
            int permissionStorage = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionStorage != PackageManager.PERMISSION_GRANTED) {
                // 没有写的权限，去申请写的权限
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_PERMISSION_CODE);
            }else{
                // 有授权
                permissionResult = 1;
            }
        }

        // 初始化快手SDK
        AllInSDKClient.init(true, new AllInInitListener() {
            @Override
            public void onSuccess(String s) {

                Log.e("Android AllInSDKClient", "初始化成功" + s);
                AppActivity.this.channel = AllInSDKClient.getChannel();
                AppActivity.this.market = GlobalData.getPublishAppMarket();
            }

            @Override
            public void onError(int i, String s) {
                Log.e("wl", "初始化失败 " + s);
            }

        },"ttkpz",sdkPlugins);


        // mpsdk初始化
        MpsdkNativeUtils.initMPSDK(this, GAME_ID, false);

        // 无此行代码-->2次打开App
        if (!isTaskRoot()) {
            // A non-root instance returns here with _ins unchanged, netReceiver still null, and no
            // ad or anti-addiction setup.
            return;
        }

        _ins = this;

        // DO OTHER INITIALIZATION BELOW
        SDKWrapper.getInstance().init(this);
        setAdInfo();
        antiAddictClient();

        interactIds.add(0,INTERACT_SLOTID_1);
        interactIds.add(1,INTERACT_SLOTID_2);
        interactIds.add(2,INTERACT_SLOTID_3);

        videoIds.add(0,VIDEO_SLOTID);
        videoIds.add(1,VIDEO_SLOTID_1);

        rewardVideoIds.add(0,"945021425");
        rewardVideoIds.add(1,"945021427");

        // 加入网络知识监听
        this.netBroadcastReceiver();
        this.initReceiver();

    }

    /**
     * Attaches the account SDK to the Application, then registers the feedback feature with
     * GAME_USER_ID set to uid. initUserFeedback calls it on the UI thread.
     */
    public  void setLogConfig(String uid) {
        // 注册日志
        AllInSDKClient.onAppAttachBaseContext(_ins.getApplication(),this);
        HashMap<String,String> initParams = new HashMap<String, String>();

        initParams.put("GAME_USER_ID",uid);
        AllInSDKClient.registerFeatures(FeaturesListType.FEED_BACK,initParams);

        Log.e("AndroidAd", "openUserFeedBack init " + uid);
    }

    // 快手防沉迷
    private void antiAddictClient() {
        // Registers the anti-addiction delegate. Info updates are only logged. A forced logout
        // logs the account off, which leads to the SDK exit request in userListener's onLogout.
        // isGaming always answers false.
        AntiAddictClient.setupAntiAddictDelegate(new AllInAntiAddictDelegate() {

                 //在线时间上报
            @Override
            public void didAddictInfoUpdate(AntiAddictInfo antiAddictInfo) {
                Log.i(_ins.LOG_TAG, antiAddictInfo.toString());
                // 业务方可自行处理，一般情况下，无需开启额外的定时任务处理，
                // 特殊情况（如永动机等情况）可在这个的基础上相加在线时长，工作一定的时长后自动退出
                // 该在线时长单位为秒
           }

           // 退出游戏
           // 强制退出，一般情况是触发规则，请结束游戏，退出到初始显示状态
           // * 用户必须结束所有游戏行为，一般为退出到菜单或者初始场景等
           // * 无法通知用户的原因，一般为用户正常退出直接返回初始状态

            @Override
            public void forceLogout() {
                _ins.kwaiLogoff();
            }

            // 游戏状态
            @Override
           public boolean isGaming() {
                // 用户自己的游戏过程判断逻辑处理，游戏中为 True  非游戏状态，如结束，websocket链接都是FALSE
                // 待完善
               return false;
            }
       });
    }

    /**
     * The lifecycle methods below forward to SDKWrapper, some also to AllInSDKClient. The wrapper
     * runs before super in onStart, onBackPressed, onConfigurationChanged and the two instance
     * state methods, and after super in the others.
     */
    protected void onStart() {
        SDKWrapper.getInstance().onStart();
        super.onStart();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.getInstance().onNewIntent(intent);
        AllInSDKClient.onNewIntent(this,intent);

    }

    protected void onResume() {
        super.onResume();
        SDKWrapper.getInstance().onResume();
    }

    protected void onPause() {
        super.onPause();
        SDKWrapper.getInstance().onPause();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SDKWrapper.getInstance().onActivityResult(requestCode, resultCode, data);

        AllInSDKClient.onActivityResult(this,requestCode, resultCode, data);
    }

    protected void onStop() {
        super.onStop();
        SDKWrapper.getInstance().onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
        SDKWrapper.getInstance().onDestroy();
        // netReceiver is null when onCreate returned before building and registering it, and then
        // no unregister happens.
        if (netReceiver != null) {
            unregisterReceiver(netReceiver);
        }
    }

    public void onBackPressed() {
        SDKWrapper.getInstance().onBackPressed();
        super.onBackPressed();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        SDKWrapper.getInstance().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);

        AllInSDKClient.onConfigurationChanged(this,newConfig);
    }

    protected void onRestart() {
        super.onRestart();
        SDKWrapper.getInstance().onRestart();
        AllInSDKClient.onRestart(this);

    }

    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.getInstance().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        SDKWrapper.getInstance().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // Requests 5-6-5 bit RGB with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer,
        // then hands the view to SDKWrapper.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // TestCpp should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        SDKWrapper.getInstance().setGLSurfaceView(glSurfaceView,this);

        return glSurfaceView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] results)
    {
        // Every permission result is forwarded to the account SDK after the base handling,
        // including the storage request from onCreate.
        super.onRequestPermissionsResult(requestCode, permissions, results);

        AllInSDKClient.onRequestPermissionsResult(this,requestCode,permissions,results);

    }

}
