/*
 * Tracks activity lifecycle for the whole app and fans each event out to per-slot listeners. init
 * registers this singleton with the Application once and remembers the first Activity it is given
 * as the main activity, while onActivityResumed records the latest resumed one. Each LifeListener
 * keeps a visible or invisible flag per activity it has seen and derives background, foreground
 * and return-after-destroy events from them. Listeners are keyed by slot id, so registering the
 * same id again replaces the earlier listener.
 */
package com.kwai.allin.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.kwai.allin.ad.base.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LifeUtil implements Application.ActivityLifecycleCallbacks {


    private static final String TAG = "LifeUtil";
    /**
     * Both activity fields are weak, so the singleton does not keep a finished Activity alive; the
     * getters return null once it is collected.
     */
    private WeakReference<Activity> weakMainActivity;
    private WeakReference<Activity> weakTempActivity;
    private static LifeUtil util = new LifeUtil();
    /**
     * A concurrent map lets a listener unregister itself from inside a callback while the loops
     * below walk the key set, without a ConcurrentModificationException.
     */
    private ConcurrentHashMap<String, LifeListener> lifeMap = new ConcurrentHashMap<>();

    private Context mAppContext;
    private boolean isRegister;


    public static LifeUtil getInstance() {
        return util;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    /**
     * 获取main和temp Activity
     */
    public Activity getMainActivity() {
        if (null != weakMainActivity && null != weakMainActivity.get()) {
            return weakMainActivity.get();
        }
        return null;
    }

    public Activity getCurrentActivity() {
        if (null != weakTempActivity && null != weakTempActivity.get()) {
            return weakTempActivity.get();
        }
        return null;
    }

    //应用启动注册
    public void init(Context context) {

        // Only the first Activity passed in, or a new one after the previous was collected,
        // becomes the main activity; this runs even when already registered.
        if (context instanceof Activity && getMainActivity()==null) {
            weakMainActivity = new WeakReference<>((Activity) context);
        }

        if (isRegister) {
            return;
        }
        if (context != null) {
            if (null == mAppContext) {
                mAppContext = context.getApplicationContext();
            }
            // If the application context is not an Application, registration is skipped and
            // isRegister stays false, so a later init call tries again and loads the config again.
            if (mAppContext instanceof Application) {
                isRegister = true;
                ((Application) mAppContext).registerActivityLifecycleCallbacks(this);
            }
            //加载配置
            ADApi.getApi().loadConfigFromAssets();
        }
    }


    public void register(String posId, LifeListener lifeListener) {
        lifeListener.setPosId(posId);
        lifeMap.put(posId, lifeListener);
    }

    public void unRegister(String posId) {
        lifeMap.remove(posId);
        Log.i(TAG, "unRegister:" + lifeMap.size());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {


        for (String key : lifeMap.keySet()) {
            // get can return null when the listener was unregistered after the key set was read,
            // hence the check; each callback below follows the same pattern.
            LifeListener lifeListener = lifeMap.get(key);
            if (lifeListener != null) {
                lifeListener.onActivityCreate(activity);
            }

        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

        for (String key : lifeMap.keySet()) {
            LifeListener lifeListener = lifeMap.get(key);
            if (lifeListener != null) {
                lifeListener.onActivityStart(activity);
            }
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {
        //弱引用保存
        weakTempActivity = new WeakReference<>(activity);

        for (String key : lifeMap.keySet()) {
            LifeListener lifeListener = lifeMap.get(key);
            if (lifeListener != null) {
                lifeListener.onActivityResume(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (String key : lifeMap.keySet()) {
            LifeListener lifeListener = lifeMap.get(key);
            if (lifeListener != null) {
                lifeListener.onActivityPause(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (String key : lifeMap.keySet()) {
            LifeListener lifeListener = lifeMap.get(key);
            if (lifeListener != null) {
                lifeListener.onActivityStop(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (String key : lifeMap.keySet()) {
            LifeListener lifeListener = lifeMap.get(key);
            if (lifeListener != null) {
                lifeListener.onActivityDestroy(activity);
            }
        }
    }


    public abstract static class LifeListener {
        Map<String, Integer> acts = new HashMap<>();
        private boolean isBackground = false;
        private boolean hasCallDestroy;
        WeakReference<Activity>rootAct;
        private String mPosId;

        /**
         * The creating activity starts out marked visible, so background is not reported until it
         * too has stopped.
         */
        public LifeListener(Activity activity){
            rootAct=new WeakReference<>(activity);
            acts.put(activity.toString(), View.VISIBLE);
        }


        void onActivityCreate(Activity activity) {
            acts.put(activity.toString(), View.VISIBLE);
        }


        void onActivityStart(Activity activity) {
            acts.put(activity.toString(), View.VISIBLE);
        }


        void onActivityPause(Activity activity) {
            acts.put(activity.toString(), View.INVISIBLE);
        }

        /**
         * A resume after a background period calls onBackFromDesktop and removes this listener
         * from LifeUtil if a tracked activity was destroyed meanwhile, and onForeground otherwise;
         * isBackground is cleared first so this fires once per return.
         */
        void onActivityResume(Activity activity) {
            acts.put(activity.toString(), View.VISIBLE);
            if (isBackground) {
                isBackground = false;
                if (hasCallDestroy) {
                    Log.d(TAG, "call from background and ad is destroy");
                    onBackFromDesktop();
                    LifeUtil.getInstance().unRegister(mPosId);
                } else {
                    onForeground();
                }
                Log.d(TAG, "foreground");
            }
            // Activities are matched by their toString text, the same key used in acts.
            if(rootAct.get()!=null && activity.toString().equals(rootAct.get().toString())){
                Log.d(TAG, "rootAct resume");
                onRootActivityResume();
            }

        }


        /**
         * Background means every activity in acts is invisible. Example: root A and later B are
         * tracked; when B stops after A has already stopped, both read invisible and onBackground
         * fires. Entries are never removed, so a destroyed activity stays invisible and does not
         * block this check.
         */
        void onActivityStop(Activity activity) {
            acts.put(activity.toString(), View.INVISIBLE);
            boolean allInvisible = true;
            for (Map.Entry<String, Integer> entry : acts.entrySet()) {
                allInvisible = allInvisible && (entry.getValue() == View.INVISIBLE);
            }
            isBackground = allInvisible;
            if (isBackground) {
                Log.d(TAG, "background");
                onBackground();
            }
        }

        /**
         * Only a destroy during background of an activity this listener has seen counts; the flag
         * is never cleared, and the next resume unregisters the listener.
         */
        void onActivityDestroy(Activity activity) {
            if (isBackground && acts.containsKey(activity.toString())) {
                hasCallDestroy = true;
            }
        }

        /**
         * 回到桌面触发
         */
        public void onBackground() {
        }

        //回到程序内触发
        public void onForeground() {
        }

        /**
         * 回到桌面后再回来触发
         */
        public void onBackFromDesktop() {
        }

        /**
         * 根Activity返回
         */
        public void onRootActivityResume(){

        }

        public void setPosId(String posId) {
            this.mPosId = posId;
        }

    }
}
