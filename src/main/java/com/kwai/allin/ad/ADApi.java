/*
 * Routes ad load requests to one of several channel implementations, which are loaded by class
 * name when the class initializes and kept in a static map under each one's channel string. The
 * three load entry points differ only in how they pick the channel: by ad type from the config or
 * the default implementation (source 0), automatically from server, cached and built-in priority
 * lists (source 1), or through a scene lookup (source 2). Each one then posts to the main thread,
 * fills an empty slot id from the channel's Param defaults, and checks the context, activity,
 * channel init state and slot id. It then tries the channel's generic loadAd and falls back to a
 * per-type loader. The onAppCreate and init lifecycle calls must come first, because that check
 * needs the context and activity from LifeUtil and initialized channels. Params, the channel map
 * and the flags are static, so every ADApi instance shares them.
 */
package com.kwai.allin.ad;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.kwai.allin.ad.base.AppUtil;
import com.kwai.allin.ad.base.IAD;
import com.kwai.allin.ad.base.JavaUtil;
import com.kwai.allin.ad.base.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 所有渠道聚合API
 */

public class ADApi {

    /**
     * Channel string of the default implementation; the static block sets it to the first class in
     * CHANNEL_IMPL that yields an instance, and setDefault can replace it.
     */
    private static String DEFAULT_CHANNEL;
    /**
     * Priority order read once from shared preferences (key KEY_AD_CHANNEL, colon-separated) in
     * getAutoApi; nothing in this class reassigns it after it becomes non-null.
     */
    private static String[] DEF_CHANNEL;
    /**
     * Built-in priority order for automatic selection, used when neither the server config nor the
     * cached order picks a channel; its order differs from CHANNEL_IMPL.
     */
    private static String[] DEF_CHANNEL_LOCAL = new String[]{"kwai", "bytedance", "gdt", "sigmob", "oppo", "vivo", "huawei", "uc", "xiaomi", "4399"};
    static String mAppId;
    private static String IMEI = "";
    /**
     * Static, so a value set through any instance is seen by all of them.
     */
    private static boolean DEBUG = false;
    private static boolean CAN_REQUEST_PERMISSION = true;
    //各渠道实现类名
    protected static final String[] CHANNEL_IMPL = new String[]{"com.kwai.allin.ad.api.Pangolin", "com.kwai.allin.ad.api.Sigmob", "com.kwai.allin.ad.api.KwaiAd", "com.kwai.allin.ad.api.GdtAd", "com.kwai.allin.ad.api.VIVO", "com.kwai.allin.ad.api.OPPOApi", "com.kwai.allin.ad.api.XIAOMIApi", "com.kwai.allin.ad.api.UCApi", "com.kwai.allin.ad.api.M4399Api", "com.kwai.allin.ad.api.HUAWEIApi"};

    /**
     * Registered implementations keyed by their getSDKChannel value; if two implementations report
     * the same channel, the later registration replaces the earlier one.
     */
    protected static Map<String, IAD> CHANNEL = new HashMap<>();
    /**
     * Every load path posts its work here, so channel loaders and listener callbacks from the
     * posted code run on the main thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    protected static ADApi api = new ADApi();
    protected static ADApi DEFAULT = new ADApi();
    /**
     * Per-channel Param; addParams keeps the first Param given for a channel and ignores later
     * ones, while loadConfigFromAssets lets the config manager fill this map.
     */
    protected static Map<String, Param> params = new HashMap<>();
    static boolean mHasLocalFile = false;

    static {
        // An entry whose instance comes back null is skipped, so only the channels whose class
        // yields an instance get registered.
        for (String className : CHANNEL_IMPL) {
            addAdImpl(className);
        }
        // While this stays false, slot ids passed to the automatic loader override the Param
        // defaults in getSlotId.
        mHasLocalFile = false;
    }

    private static void addAdImpl(String className) {
        // Any class registered here must implement IAD; its getSDKChannel value becomes both the
        // map key and, for the first success, the default channel.
        IAD impl = JavaUtil.getInstance(className, IAD.class);
        if (impl != null) {
            CHANNEL.put(impl.getSDKChannel(), impl);
            if (TextUtils.isEmpty(DEFAULT_CHANNEL)) {
                DEFAULT_CHANNEL = impl.getSDKChannel();
            }
        }
    }

    protected IAD adDefaultImpl;
    private ConfigChannel config;
    private int mImeiRequests = 0;
    /**
     * Load timeout in milliseconds; the default is 20 seconds, and setTimeout takes seconds.
     */
    private long mTimeout = (20 * 1000);
    private OnHttpProxy mHttpProxy;

    public static String getVersion() {
        return "2.3.0";
    }


    /**
     * Resolves the default implementation lazily, on each call until one is found, so a getApi
     * after setDefault or after a later addAdImpl still gets a default once any channel exists.
     */
    public static ADApi getApi() {
        if (api.adDefaultImpl == null) {
            api.initDefault();
        }
        return api;
    }

    public static Handler getMainHandler() {
        return mHandler;
    }

    public static Map<String, IAD> getSupportChannel() {
        return CHANNEL;
    }

    /**
     * 设置各渠道的参数
     *
     * @param param 渠道参数
     */
    public void addParams(Param param) {
        // A Param for an unregistered channel can register its own implementation class; otherwise
        // the Param is still stored, but no implementation receives it.
        if (!CHANNEL.containsKey(param.getChannel())) {
            if (param.getClazzName() != null) {
                addAdImpl(param.getClazzName().getName());
            } else {
                Log.d("AD", "impl is error:" + param.getChannel());
            }
        }
        // Only the first Param per channel is kept: a second addParams for the same channel leaves
        // the stored one in place, and the log shows the kept one.
        boolean isContain = params.containsKey(param.getChannel());
        if (!isContain) {
            params.put(param.getChannel(), param);
        }
        Log.d("AD", String.format("Duplicate parameters added:%s,%s", isContain, params.get(param.getChannel()).toString()));
        IAD def = CHANNEL.get(param.getChannel());
        if (def != null) {
            // The channel receives the whole shared map, not just its own Param, so an
            // implementation may read other channels' entries.
            def.initParams(params);
        }
    }

    /**
     * 动态请求配置后，设置优先级
     *
     * @param config ADconfig
     */
    public synchronized void setConfig(ConfigChannel config) {
        this.config = config;
    }


    /**
     * 设置默认渠道,优先级低于setConfig
     *
     * @param channel 渠道ID
     */
    public void setDefault(String channel) {
        // An unknown channel leaves DEFAULT_CHANNEL as it was; initDefault runs only when the
        // value actually changed or no default existed before.
        String last = DEFAULT_CHANNEL;
        if (CHANNEL.containsKey(channel)) {
            DEFAULT_CHANNEL = channel;
        } else {
            Log.e("AD", "ad impl is not fount:" + channel);
        }
        if (last == null || !last.equals(DEFAULT_CHANNEL)) {
            initDefault();
        }
    }

    /**
     * 将默认实现设为默认渠道的IAD；未设置过渠道时为第一个加载到的渠道<br>
     */
    protected void initDefault() {
        // With no channel registered this leaves adDefaultImpl null, and init then skips all
        // channel initialization.
        if (!TextUtils.isEmpty(DEFAULT_CHANNEL)) {
            this.adDefaultImpl = CHANNEL.get(DEFAULT_CHANNEL);
        }
    }

    /**
     * 在application的 onCreate 方法中调用
     *
     * @param context 上下文
     */
    public void onAppCreate(Context context) {
        // LifeUtil keeps the application context that checkError requires before any load can
        // proceed.
        LifeUtil.getInstance().init(context);
        // 每个sdk的application
        for (Map.Entry<String, IAD> next : CHANNEL.entrySet()) {
            next.getValue().onAppCreate(context);
        }
    }

    /**
     * 在Activity  的 onCreate 方法中调用
     *
     * @param activity activity
     */
    public void init(Activity activity) {
        // LifeUtil is given the activity even when no channel exists, so getMainActivity works
        // regardless; channel initialization needs a default implementation to be present.
        LifeUtil.getInstance().init(activity);
        if (adDefaultImpl == null) {
            return;
        }
        for (Map.Entry<String, IAD> next : CHANNEL.entrySet()) {
            next.getValue().initWithActivity(activity);
        }
    }

    /**
     * 使用activity初始化各渠道
     *
     * @param activity 上下文
     * @param appId    传给各渠道的参数
     */
    public void init(Activity activity, String appId) {
        LifeUtil.getInstance().init(activity);
        if (adDefaultImpl == null) {
            return;
        }
        for (Map.Entry<String, IAD> next : CHANNEL.entrySet()) {
            next.getValue().initWithActivity(activity, appId);
        }
    }

    /**
     * 设置自己的app_id
     *
     * @param appId appid
     */
    public void setAppId(String appId) {
        mAppId = appId;
        // The config refresh runs on AsyncTask's background executor, so the app id is stored
        // before the refresh reads it and the caller isn't blocked.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                AdConfigManager.getInstance().updateConfigSync();
            }
        });
    }

    /**
     * 获取 当前的渠道标识,判断当前广告属于哪个渠道
     *
     * @return 获取当前广告渠道
     */
    public String getChannel() {
        // An empty string, not null, signals that no default implementation is set.
        if (adDefaultImpl == null) {
            return "";
        }
        return adDefaultImpl.getSDKChannel();
    }

    /**
     * 获取广告sdk版本号
     *
     * @return 获取当前渠道版本号
     */
    public String getChannelVersion() {
        if (adDefaultImpl == null) {
            return "";
        }
        return adDefaultImpl.getSDKVersion();
    }


    /**
     * 获取application的上下文
     *
     * @return 返回application 的上下文对象
     */
    public Context getContext() {
        return LifeUtil.getInstance().getAppContext();
    }


    /**
     * 获取的activity
     */
    public Activity getMainActivity() {
        return LifeUtil.getInstance().getMainActivity();
    }


    /**
     * Source 0: the channel comes from getAdImpl, so a per-type entry in setConfig's config wins
     * over the default channel. Everything after choosing the channel runs later on the main
     * thread.
     */
    public void loadAdByType(final String reqId, int adType, Map<String, Object> params, final OnADSceneListener listener) {
        final IAD ad = getAdImpl(adType);
        if (ad != null) {
            Log.d("load", "call by type:" + adType + " / defaultId:" + reqId + " finalId:" + reqId);
            reportLoad(0, adType, reqId, ad.getSDKChannel());
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    String finalId = fixId(reqId, ad, adType);
                    // checkError has already called the listener for each failure except a null
                    // listener, where the load is dropped silently.
                    if (checkError(ad, 0, adType, finalId, listener)) return;
                    ADCell cell = ADControl.createCell(finalId, adType, 0, ad.getSDKChannel(), listener);
                    cell.setParams(params);

                    // A false result means the channel has no generic loader, so the type-specific
                    // method is used: 0 banner, 1 interstitial, 2 video, 3 rewarded video.
                    boolean isSupport = ad.loadAd(finalId, adType, cell);
                    if (!isSupport) {
                        if (adType == 0) {//banner
                            ad.loadBanner(0, finalId, params, listener);
                        } else if (2 == adType) {//视频
                            ad.loadVideo(0, finalId, params, listener);
                        } else if (3 == adType) {//激励
                            ad.loadRewardVideo(0, finalId, params, listener);
                        } else if (1 == adType) {//插屏
                            ad.loadInterstitial(0, finalId, params, listener);
                        } else if (null != listener) {
                            // Types outside 0..3 reach the listener as INVALID, with the resolved
                            // slot id.
                            listener.onAdDidLoad(adType, 0, "", finalId, ADCode.INVALID, "can not fount ad type", null);
                        }

                    }
                }
            });

        } else {
            if (listener != null) {
                // Reached when no config entry matches and no default implementation exists, that
                // is, when no channel is registered.
                listener.onAdDidLoad(adType, 0, "", "", ADCode.INVALID, "can not fount ad plugin", null);
            }
        }
    }

    /**
     * 动态加载广告，最核心的API 加载
     *
     * @param reqId    场景
     * @param listener 广告事件的监听
     */
    public void loadAdByScene(final String reqId, final OnADSceneListener listener) {
        loadAdByScene(reqId, null, listener);
    }

    /**
     * Source 2: the scene listener maps reqId to a channel, an ad type and a slot id. Without a
     * listener, or for an unknown scene, the callback reports ad type -1.
     */
    public void loadAdByScene(final String reqId, Map<String, Object> params, final OnADSceneListener listener) {
        Log.d("load", "call by scene:" + reqId);
        final SceneListener.Info info;
        if (mSceneListener != null) {
            info = mSceneListener.getInfo(reqId);
        } else {
            if (null != listener) {
                listener.onAdDidLoad(-1, 2, "", "", ADCode.INVALID, "can not fount ad scene", null);
            }
            return;
        }
        if (info == null) {
            if (null != listener) {
                listener.onAdDidLoad(-1, 2, "", "", ADCode.INVALID, "can not fount ad scene", null);
            }
            return;
        }
        final IAD ad = CHANNEL.get(info.channel);
        if (ad != null) {
            reportLoad(2, info.adType, info.slotId, ad.getSDKChannel());
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // This writes the filled-in slot id back into the Info object the scene
                    // listener returned, so the listener sees the corrected id if it hands out the
                    // same instance again.
                    info.slotId = fixId(info.slotId, ad, info.adType);
                    if (checkError(ad, 2, info.adType, info.slotId, listener)) return;
                    ADCell cell = ADControl.createCell(info.slotId, info.adType, 2, ad.getSDKChannel(), listener);
                    cell.setParams(params);

                    boolean isSupport = ad.loadAd(info.slotId, info.adType, cell);
                    if (!isSupport) {
                        if (info.adType == 0) {//banner
                            ad.loadBanner(2, info.slotId, params, listener);
                        } else if (2 == info.adType) {//视频
                            ad.loadVideo(2, info.slotId, params, listener);
                        } else if (3 == info.adType) {//激励
                            ad.loadRewardVideo(2, info.slotId, params, listener);
                        } else if (1 == info.adType) {//插屏
                            ad.loadInterstitial(2, info.slotId, params, listener);
                        } else if (null != listener) {
                            // Unlike the type path, an unsupported type here is reported with ad
                            // type -1 rather than the scene's type.
                            listener.onAdDidLoad(-1, 2, "", info.slotId, ADCode.INVALID, "can not fount ad type", null);
                        }
                    }
                }
            });
        } else if (null != listener) {
            listener.onAdDidLoad(info.adType, 2, "", info.slotId, ADCode.INVALID, "can not fount ad plugin", null);
        }
    }

    /**
     * Source 1: static, so it works without an ADApi instance. The channel is picked by
     * getAutoApi, and the slot id is first taken from slotIds or Param and then passed through the
     * config manager's drift mapping.
     */
    public static void loadADAutoByType(final int type, final Map<String, String> slotIds, final Map<String, Object> extraParams, final OnADSceneListener listener) {
        final IAD iad = getAutoApi(slotIds, type);
        if (iad != null) {
            String defaultId = getSlotId(iad, type, slotIds);
            // The drift lookup may replace the default id with a configured one, and the result
            // decides whether the load can go ahead: an empty id fails at once, before anything is
            // posted.
            final String finalId = AdConfigManager.getInstance().getAdDriftSlotId(iad.getSDKChannel(), type, defaultId);
            Log.d("load", "call by auto:" + iad.getSDKChannel() + "default id:" + slotIds.get(iad.getSDKChannel()) + " finalId:" + finalId);
            if (TextUtils.isEmpty(finalId)) {
                Log.d("auto", "slotId is null");
                if (null != listener) {
                    listener.onAdDidLoad(type, 1, "", "", ADCode.INVALID, "slotId is null", null);
                }
                return;
            }
            reportLoad(1, type, finalId, iad.getSDKChannel());
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // finalId is already non-empty here, so fixId returns it unchanged; the step
                    // keeps this path's order the same as the other two.
                    String slotId = fixId(finalId, iad, type);
                    if (checkError(iad, 1, type, slotId, listener)) return;
                    ADCell cell = ADControl.createCell(slotId, type, 1, iad.getSDKChannel(), listener);
                    cell.setParams(extraParams);
                    boolean isSupport = iad.loadAd(slotId, type, cell);
                    if (!isSupport) {
                        if (3 == type) {//激励
                            iad.loadRewardVideo(1, slotId, extraParams, listener);
                        } else if (2 == type) {//视频
                            iad.loadVideo(1, slotId, extraParams, listener);
                        } else if (type == 0) {//banner
                            iad.loadBanner(1, slotId, extraParams, listener);
                        } else if (1 == type) {//插屏
                            iad.loadInterstitial(1, slotId, extraParams, listener);
                        } else {
                            Log.d("auto", "type is null:" + type);
                            if (null != listener) {
                                listener.onAdDidLoad(type, 1, "", "", ADCode.INVALID, "type is null", null);
                            }
                        }
                    }
                }
            });

        } else {
            if (null != listener) {
                Log.d("auto", "impl is null:type" + type);
                listener.onAdDidLoad(type, 1, "", "", ADCode.INVALID, "ad impl is null", null);
            }
        }
    }

    /**
     * True only when the channel is registered and reports itself initialized; an unknown channel
     * gives false.
     */
    static boolean isChannelInit(String channel) {
        IAD impl = CHANNEL.get(channel);
        return impl != null && impl.isInit();
    }

    /**
     * 修正slotId，为空时使用渠道参数中对应类型的默认id
     *
     * @param slotId slotId
     * @param ad     渠道
     * @param adType 广告类型
     * @return 修正后的slotId
     */
    private static String fixId(String slotId, IAD ad, int adType) {
        // Only an empty or null id is replaced. With no Param for the channel, or a type outside
        // 0..3, the id stays as given and checkError's slot check then decides.
        if (TextUtils.isEmpty(slotId)) {
            ADApi api = getApi();
            Param param = api.params.get(ad.getSDKChannel());
            if (param != null) {
                if (3 == adType) {//激励
                    slotId = param.getRewardVideoId();
                } else if (2 == adType) {//视频
                    slotId = param.getVideoId();
                } else if (1 == adType) {//插屏
                    slotId = param.getInteractId();
                } else if (adType == 0) {
                    slotId = param.getBannerId();
                }
            }
        }
        return slotId;
    }

    /**
     * 检查参数，如果不正确的回调Listener
     *
     * @param ad       ad选项
     * @param src      来源
     * @param adType   广告类型
     * @param slotId   槽位id（代码位id）
     * @param listener 广告监听
     * @return 返回参数状态
     */
    private static boolean checkError(IAD ad, int src, int adType, String slotId, OnADSceneListener listener) {
        // The order of checks sets which error the caller sees: a missing context is reported
        // before a missing activity, and both before the channel's own init state.
        if (listener == null) {
            Log.d("load", "call load fail with listener is null " + slotId);
            return true;
        }
        if (getApi().getContext() == null) {
            listener.onAdDidLoad(adType, src, "", slotId, ADCode.INVALID, "you should init first", null);
            Log.d("load", "call load fail with context is null" + slotId);
            return true;
        }
        if (getApi().getMainActivity() == null) {
            Log.d("load", "call load fail with activity is null " + slotId);
            listener.onAdDidLoad(adType, src, "", slotId, ADCode.INVALID, "you should init first", null);
            return true;
        }
        if (ad == null || !ad.isInit()) {
            Log.d("load", "call load fail with ad Illegal " + slotId);
            listener.onAdDidLoad(adType, src, "", slotId, ADCode.INVALID, "you should init first", null);
            return true;
        }
        // The channel decides what counts as an illegal slot id for each ad type; a true result is
        // reported as "slotId is null" whatever the cause.
        if (ad.checkSlotIdIllegal(slotId, adType)) {
            Log.d("load", "call load fail with slotId Illegal " + slotId);
            listener.onAdDidLoad(adType, src, "", slotId, ADCode.INVALID, "slotId is null", null);
            return true;
        }
        return false;
    }

    /**
     * 所有调用都经过这里
     *
     * @param from    来源
     * @param type    广告类型
     * @param slotId  槽位id
     * @param channel 渠道
     */
    private static void reportLoad(int from, int type, String slotId, String channel) {
        Log.d("load", "call load =>" + type + "/" + from + "/" + slotId + "/" + channel);
    }

    /**
     * Picks the slot id for automatic loading: the Param default for the type, replaced by the
     * caller's slotIds entry for this channel while mHasLocalFile is false. For example, banner
     * Param "A" with slotIds {channel: "B"} gives "B", and with no Param and no entry it gives
     * null.
     */
    private static String getSlotId(IAD impl, int adType, Map<String, String> slotIds) {
        if (impl == null) {
            return "";
        }
        String defaultId = null;
        Param param = params.get(impl.getSDKChannel());
        if (param != null) {
            switch (adType) {
                case 0:
                    defaultId = param.getBannerId();
                    break;
                case 1:
                    defaultId = param.getInteractId();
                    break;
                case 2:
                    defaultId = param.getVideoId();
                    break;
                case 3:
                    defaultId = param.getRewardVideoId();
                    break;
            }
        }
        if (!mHasLocalFile && slotIds.containsKey(impl.getSDKChannel())) {
            //此处动态 slotIds 优先级高
            defaultId = slotIds.get(impl.getSDKChannel());
        }
        return defaultId;
    }

    /**
     * A channel counts as usable for automatic loading only if the drift lookup yields a non-empty
     * slot id for this type.
     */
    private static boolean hasAdDriftSlotId(IAD ad, int type, Map<String, String> slotIds) {
        if (ad == null) {
            return false;
        }
        String finalId = AdConfigManager.getInstance().getAdDriftSlotId(ad.getSDKChannel(), type, getSlotId(ad, type, slotIds));
        if (TextUtils.isEmpty(finalId)) {
            return false;
        }
        return true;
    }

    /**
     * Selection order: the server's defChannel if it has a usable slot id, then the first usable
     * channel in the server's defaultList, then the cached order, then DEF_CHANNEL_LOCAL. A null
     * slotIds map gives null.
     */
    private static IAD getAutoApi(Map<String, String> slotIds, int adType) {
        if (slotIds == null) {
            return null;
        }
        IAD result = null;
        //获取服务器的配置
        ConfigChannel serverConfig = AdConfigManager.getInstance().getServerConfig();
        IAD def = null;
        if (serverConfig != null) {
            if (CHANNEL.get(serverConfig.defChannel) != null && hasAdDriftSlotId(CHANNEL.get(serverConfig.defChannel), adType, slotIds)) {
                //有服务端配置数据
                result = CHANNEL.get(serverConfig.defChannel);
            }
            // A hit in defaultList returns at once, before the order is saved below; a defChannel
            // hit falls through and still saves it.
            if (result == null && serverConfig.defaultList != null && serverConfig.defaultList.size() > 0) {
                for (String channel : serverConfig.defaultList) {
                    IAD ad = CHANNEL.get(channel);
                    if (hasAdDriftSlotId(ad, adType, slotIds)) {
                        result = ad;
                    }
                    if (result != null) {
                        return result;
                    }
                }
            }
            //更新默认的配置
            Context context = ADApi.getApi().getContext();
            if (context != null) {
                String channel = serverConfig.defChannel;
                if (serverConfig.defaultList != null && serverConfig.defaultList.size() > 0) {
                    // The saved order is defChannel followed by the list, joined with ':', so
                    // defChannel "x" with list [y, z] is stored as "x:y:z" and becomes DEF_CHANNEL
                    // next time it is read.
                    String end = TextUtils.join(":", serverConfig.defaultList);
                    if (!TextUtils.isEmpty(channel)) {
                        channel = channel + ":" + end;
                    } else {
                        channel = end;
                    }
                }
                if (!TextUtils.isEmpty(channel)) {
                    AppUtil.saveSP(context, "KEY_AD_CHANNEL", channel);
                }
            }
        }

        //服务端配置未命中时使用本地优先级
        if (result == null) {
            // Double-checked so that the preferences read happens at most once while DEF_CHANNEL
            // remains null; the local scan inside the lock covers the case where nothing was
            // saved.
            if (DEF_CHANNEL == null) {
                synchronized (ADApi.class) {
                    if (DEF_CHANNEL == null) {
                        //不存在读取本地的数据
                        Context context = ADApi.getApi().getContext();
                        if (context != null) {
                            String channel = AppUtil.getSPFrom(context, "KEY_AD_CHANNEL");
                            if (!TextUtils.isEmpty(channel)) {
                                DEF_CHANNEL = channel.split(":");
                            }
                        }
                    }
                    //使用本地默认级别
                    if (DEF_CHANNEL == null || DEF_CHANNEL.length <= 0) {
                        //使用本地配置
                        for (String channel : DEF_CHANNEL_LOCAL) {
                            if (CHANNEL.containsKey(channel)) {
                                IAD ad = CHANNEL.get(channel);
                                // def remembers the first registered channel even without a usable
                                // slot id, so the scan still returns something whenever any listed
                                // channel is registered.
                                if (def == null) {
                                    def = ad;
                                }
                                if (hasAdDriftSlotId(ad, adType, slotIds)) {
                                    result = ad;
                                    break;
                                }
                            }
                        }
                        // Once def is set, result is non-null, so the later stages below are
                        // skipped.
                        if (result == null && def != null) {
                            result = def;
                        }
                    }
                }
            }
            //使用动态级别
            if (result == null && DEF_CHANNEL != null) {
                for (String channel : DEF_CHANNEL) {
                    if (CHANNEL.containsKey(channel)) {
                        IAD ad = CHANNEL.get(channel);
                        if (def == null) {
                            def = ad;
                        }
                        if (hasAdDriftSlotId(ad, adType, slotIds)) {
                            result = ad;
                            break;
                        }
                    }
                }
                if (result == null && def != null) {
                    result = def;
                }

            }

            //使用local级别
            if (result == null) {
                //使用本地配置
                for (String channel : DEF_CHANNEL_LOCAL) {
                    if (CHANNEL.containsKey(channel)) {
                        IAD ad = CHANNEL.get(channel);
                        if (def == null) {
                            def = ad;
                        }
                        if (hasAdDriftSlotId(ad, adType, slotIds)) {
                            result = ad;
                            break;
                        }
                    }
                }
                if (result == null && def != null) {
                    result = def;
                }
            }
        }

        return result;
    }

    /**
     * Access api
     *
     * @param adType type of ad
     * @return api
     */
    protected IAD getAdImpl(int adType) {
        // Each config field names a channel for one ad type; a null config, an unknown type or an
        // unregistered channel name all fall back to adDefaultImpl.
        IAD ret = null;
        if (config != null) {
            if (3 == adType) {
                ret = CHANNEL.get(config.rewardVideo);
            } else if (2 == adType) {
                ret = CHANNEL.get(config.getVideo());
            } else if (adType == 0) {
                ret = CHANNEL.get(config.getBanner());
            } else if (1 == adType) {
                ret = CHANNEL.get(config.getInteraction());
            }
        }

        return ret != null ? ret : adDefaultImpl;
    }

    /**
     * 设置场景的set
     */
    private SceneListener mSceneListener;

    /**
     * Without a scene listener, every loadAdByScene call fails with "can not fount ad scene".
     */
    public void setSceneListener(SceneListener listener) {
        mSceneListener = listener;
    }

    /**
     * 设置日志输出
     *
     * @param logger logger
     */
    public void setLogger(Log.Logger logger) {
        Log.setLogger(logger);
    }

    /**
     * 设置上报
     *
     * @param report report
     */
    public void setReport(Log.Report report) {
        Log.setReport(report);
    }


    /**
     * 设置debug开关
     *
     * @param isDebug 是否开启
     */
    public void setDebug(boolean isDebug) {
        DEBUG = isDebug;
    }

    /**
     * 设置是否允许认证IMEI（缺省默认为允许认证IMEI）
     *
     * @param canRequestPermission 是否允许自动授权
     */
    public void setCanRequestPermission(boolean canRequestPermission) {
        CAN_REQUEST_PERMISSION = canRequestPermission;
    }

    /**
     * 判断是处于Debug环境
     *
     * @return 返回是否debug
     */
    public boolean getDebug() {
        return DEBUG;
    }

    /**
     * 判断是否允许认证IMEI
     *
     * @return 是否允许申请权限
     */
    public boolean canRequestPermission() {
        return CAN_REQUEST_PERMISSION;
    }

    /**
     * 获取设备标识 缓存
     *
     * @return 返回设备id
     */
    public String getDeviceId() {
        // The id is cached statically after the first non-empty read, so later calls skip the
        // telephony service.
        if (!TextUtils.isEmpty(IMEI)) {
            return IMEI;
        }
        try {
            // A null context or a missing READ_PHONE_STATE permission throws here; the exception
            // is logged, and the method returns the cached value, which may still be empty.
            TelephonyManager tm = (TelephonyManager) ADApi.getApi().getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // getDeviceId can return null, and the isEmpty checks treat null like the initial
                // empty string.
                IMEI = tm.getDeviceId();  // Requires READ_PHONE_STATE
            }

        } catch (Exception e) {
            Log.d("error", "_" + e);
        }
        return IMEI;
    }

    /**
     * 请求申请imei 认证
     */
    public boolean requestImei() {
        // False means no request is needed or allowed: the id is already known, or five attempts
        // have been made. The counter belongs to this instance, not to the class.
        if (!TextUtils.isEmpty(getDeviceId())) {
            return false;
        }
        if (mImeiRequests >= 5) {
            return false;
        }
        // Runtime permission requests exist only from API 23, and the app can turn them off with
        // setCanRequestPermission; in both cases the method still returns true without asking.
        if (Build.VERSION.SDK_INT >= 23 && TextUtils.isEmpty(IMEI) && ADApi.getApi().canRequestPermission()) {
            try {
                // The counter goes up before the request, so an attempt that throws (for example,
                // with no main activity) still uses up one of the five.
                mImeiRequests++;
                ADApi.getApi().getMainActivity().requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, 1100001);
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * 获取超时时间
     *
     * @return 超时时长/毫秒
     */
    public long getTimeout() {
        return mTimeout;
    }

    /**
     * 设置超时
     *
     * @param second 超时时间/秒
     */
    public void setTimeout(long second) {
        // Seconds are stored as milliseconds, so setTimeout(5) makes getTimeout return 5000.
        this.mTimeout = second * 1000;
    }

    public void setHttpProxy(OnHttpProxy httpInterface) {
        mHttpProxy = httpInterface;
        // Setting a proxy triggers a config refresh right away, presumably so the refresh can use
        // the new proxy.
        AdConfigManager.getInstance().updateConfig();
    }

    public OnHttpProxy getHttpProxy() {
        return mHttpProxy;
    }

    public void loadConfigFromAssets() {
        Log.d("config", "loadConfigFromAssets");
        try {
            // The config manager fills the shared params map from the assets file. Each registered
            // channel that then has an entry gets the whole map again, so Params loaded here reach
            // the implementations the same way addParams does.
            AdConfigManager.getInstance().updateLocal("ks_ad_config.json", params);
            Set<Map.Entry<String, Param>> set = params.entrySet();
            for (Map.Entry<String, Param> entry : set) {
                IAD impl = ADApi.CHANNEL.get(entry.getKey());
                if (impl != null) {
                    impl.initParams(params);
                }
            }
        } catch (Exception e) {
            // A failure while loading or applying the file is only printed, and the Params already
            // in the map stay in place.
            e.printStackTrace();
        }
    }
}
