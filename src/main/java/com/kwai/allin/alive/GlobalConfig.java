/*
 * Holds process-wide settings and the host's callback in one eagerly created singleton. init,
 * called from BoxAPI.startWithConfig, reads app_id and game_type from the config map, keeps the
 * application context and a weak link to the starting activity, and creates a main-thread Handler;
 * the other fields are set through setters. Events reach the host through getGlobalCallBack, which
 * returns a proxy that forwards each call to the host callback when one is set and otherwise does
 * nothing.
 */
package com.kwai.allin.alive;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.allin.alive.listener.OnGlobalCallBack;
import com.kwai.allin.alive.model.KwaiAppTask;
import com.kwai.allin.alive.model.TaskInfo;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 配置 主要负责处理回调
 */
public class GlobalConfig {
    /**
     * Null until init runs, so getHandler returns null before startWithConfig; once set it posts
     * to the main looper.
     */
    private Handler mHandler;
    //广告或 游戏等 组id
    private String mGlobalId;
    //广告id
    private String mAdAppId;
    private String mAppId;
    //标记gamekey 或游戏id
    private String mGameType;
    //渠道号
    private String mChannel;
    private boolean mTest;
    //是否显示log
    private boolean mDebug;
    //是否显示 活跃状态toast
    private boolean mShowTip;
    private static GlobalConfig config = new GlobalConfig();
    /**
     * Static and holds the application context rather than the one passed in, so it does not keep
     * an activity alive.
     */
    private static Context mContext;
    private OnGlobalCallBack mGlobalCallBack;
    /**
     * Weak, so the activity can be collected; getGameActivity then returns null, as it does when
     * init never got an activity.
     */
    private WeakReference<Activity> gameActivity;
    //是否需要显示notice
    private boolean mNeedShowNotice;

    /**
     * Stays false until setUseLoginForActive is called.
     */
    private boolean mUseLoginForActive = false;

    public static Handler getHandler() {
        return getInstance().mHandler;
    }
    public boolean useLoginForActive() {
        return mUseLoginForActive;
    }

    public void setUseLoginForActive(boolean use) {
        this.mUseLoginForActive = use;
    }

    public Activity getGameActivity() {
        if (gameActivity != null) {
            return gameActivity.get();
        }
        return null;
    }

    /**
     * Built with the instance and never reassigned, so getGlobalCallBack never returns null even
     * before a host callback is set; each method rereads mGlobalCallBack on every call, so a later
     * setGlobalCallBack takes effect at once.
     */
    private OnGlobalCallBack myProxyCallBack = new OnGlobalCallBack() {
        @Override
        public void onInitFinish(int code, String msg) {
            if (GlobalConfig.getInstance().mGlobalCallBack != null) {
                GlobalConfig.getInstance().mGlobalCallBack.onInitFinish(code, msg);
            }
        }

        /**
         * 上报数据
         */
        @Override
        public void reportAction(String key, Map<String, String> param) {
            if (GlobalConfig.getInstance().mGlobalCallBack != null) {
                GlobalConfig.getInstance().mGlobalCallBack.reportAction(key, param);
            }
        }

        /**
         * 任务执行完成
         *
         * @param task  任务信息
         */
        @Override
        public boolean onTaskDone(KwaiAppTask task, int error) {
            if (GlobalConfig.getInstance().mGlobalCallBack != null) {
                return GlobalConfig.getInstance().mGlobalCallBack.onTaskDone(task, error);
            }
            // The fallback true is what every caller of onTaskDone sees until a host callback
            // exists.
            return true;
        }

        /**
         * 任务提示
         *
         * @param tip 返回活跃任务的 文本提示
         */
        @Override
        public void onShowTip(String tip) {
            if (GlobalConfig.getInstance().mGlobalCallBack != null) {
                GlobalConfig.getInstance().mGlobalCallBack.onShowTip(tip);
            }
        }

        @Override
        public void onDownloadStart(TaskInfo taskInfo) {
            if (GlobalConfig.getInstance().mGlobalCallBack != null) {
                GlobalConfig.getInstance().mGlobalCallBack.onDownloadStart(taskInfo);
            }
        }

        @Override
        public void onDownloadChange(TaskInfo taskInfo) {
            if (GlobalConfig.getInstance().mGlobalCallBack != null) {
                GlobalConfig.getInstance().mGlobalCallBack.onDownloadChange(taskInfo);
            }
        }

        @Override
        public void onInstalled(TaskInfo taskInfo) {
            if (GlobalConfig.getInstance().mGlobalCallBack != null) {
                GlobalConfig.getInstance().mGlobalCallBack.onInstalled(taskInfo);
            }
        }

        @Override
        public void onDownLoadComplete(TaskInfo taskInfo) {
            if (GlobalConfig.getInstance().mGlobalCallBack != null) {
                GlobalConfig.getInstance().mGlobalCallBack.onDownLoadComplete(taskInfo);
            }
        }

        @Override
        public void onDownLoadFail(TaskInfo taskInfo, String msg) {
            if (GlobalConfig.getInstance().mGlobalCallBack != null) {
                GlobalConfig.getInstance().mGlobalCallBack.onDownLoadFail(taskInfo, msg);
            }
        }
    };


    public static GlobalConfig getInstance() {
        return config;
    }

    /**
     * 初始化参数 指定 是否测试环境
     */
    public void setEnv(boolean test) {
        this.mTest = test;
    }

    /**
     * 是否调试
     */
    public void enableDebug(boolean debug) {
        this.mDebug = debug;
    }

    /**
     * mTest and mDebug default to false; init does not touch them.
     */
    public boolean isTest() {
        return mTest;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public void setNeedShowNotice(boolean needShow) {
        this.mNeedShowNotice = needShow;
    }

    public boolean isNeedShowNotice() {
        return mNeedShowNotice;
    }

    /**
     * Package-private, so only code in this package such as BoxAPI can start the configuration; it
     * throws IllegalArgumentException for a null map or an empty app_id, while game_type may stay
     * null. Inside, the parameter config hides the static singleton field of the same name.
     */
    void init(Context context, Map<String, String> config) {
        if (config == null) {
            throw new IllegalArgumentException(" init params is null");
        }
        this.mAppId = config.get("app_id");
        mGameType = config.get("game_type");
        if (TextUtils.isEmpty(mAppId)) {
            throw new IllegalArgumentException(" app_id is empty");
        }

        mContext = context.getApplicationContext();
        // The activity is kept only when the caller passed one; otherwise gameActivity keeps
        // whatever an earlier init stored.
        if (context instanceof Activity) {
            gameActivity = new WeakReference<>((Activity) context);
        }
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static Context getContext() {
        return mContext;
    }

    public String getAppId() {
        return mAppId;
    }

    /**
     * mAdAppId, mGlobalId and mChannel are never set by init, only by their setters, so they read
     * null until then.
     */
    public String getAdAppId() {
        return mAdAppId;
    }

    public String getGameType() {
        return mGameType;
    }

    public String getGlobalId() {
        return mGlobalId;
    }

    public void setGlobalId(String globalId) {
        this.mGlobalId = globalId;
    }

    /**
     * 设置是否显示tip提示
     */
    public void enableShowTip(boolean show) {
        this.mShowTip = show;
    }

    public boolean canShowTip() {
        return this.mShowTip;
    }


    public void setChannel(String channel) {
        this.mChannel = channel;
    }

    public String getChannel() {
        return mChannel;
    }

    public void setAdAppId(String adAppId) {
        this.mAdAppId = adAppId;
    }

    public void setGlobalCallBack(OnGlobalCallBack globalCallBack) {
        this.mGlobalCallBack = globalCallBack;
    }

    /**
     * Hands out the proxy, not the host callback itself.
     */
    public static OnGlobalCallBack getGlobalCallBack() {
        return getInstance().myProxyCallBack;
    }
}
