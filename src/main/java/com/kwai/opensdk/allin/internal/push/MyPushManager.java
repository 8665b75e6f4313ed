/*
 * Collects push providers in one process-wide registry and fans each call (register, unregister,
 * topic subscribe and unsubscribe) out to every provider in key order. Providers are added with
 * addPush, which hands back an integer key used later by removePush. The callback and debug fields
 * are only stored here for other push code to read.
 */
package com.kwai.opensdk.allin.internal.push;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.kwai.opensdk.allin.internal.push.face.IPush;
import com.kwai.opensdk.allin.internal.push.face.IPushCallback;
import com.kwai.opensdk.allin.internal.push.face.IPushMessageCallback;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;

public class MyPushManager {

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile MyPushManager sInstance;
    /**
     * Increases on every successful add and is never reset, so a removed key is not handed out
     * again.
     */
    private volatile int mIndex = 0;
    private boolean mPushDebug;
    private SparseArray<IPush> mPushMap = new SparseArray<>();
    private IPushCallback mPushCallback;
    private IPushMessageCallback mPushMessageCallback;

    private MyPushManager() {

    }


    public static MyPushManager getInstance() {
        if (sInstance == null) {
            synchronized (MyPushManager.class) {
                if (sInstance == null) {
                    sInstance = new MyPushManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Null providers are rejected with -1; otherwise the first add gets key 0, the next 1, and so
     * on.
     */
    public synchronized int addPush(IPush push) {
        int key;
        if (push != null) {
            key = mIndex;
            mIndex++;
        } else {
            return -1;
        }


        mPushMap.put(key, push);
        return key;
    }

    /**
     * The description argument is not used; the result is just the flag set by setPushDebug.
     */
    public boolean debug(String desc) {
        return mPushDebug;
    }

    public IPushCallback getPushCallback() {
        return mPushCallback;
    }

    public IPushMessageCallback getPushMessageCallback() {
        return mPushMessageCallback;
    }

    public void log(String desc) {
        Log.d("Push", desc);
    }

    /**
     * Providers are registered only from the main process, so other processes of the app skip push
     * registration.
     */
    public synchronized void register(Application application) {
        if (application != null && AllInSdkUtil.isMainProcess(application)) {
            int index = 0;
            while (index < mPushMap.size()) {
                mPushMap.valueAt(index).register(application);
                index += 1;
            }
        }

    }

    public synchronized void removeAllPush() {
        mPushMap.clear();
    }

    /**
     * Returns true for any non-negative key, even one never added or already removed.
     */
    public synchronized boolean removePush(int key) {
        if (key > -1) {
            mPushMap.delete(key);
            return true;
        }

        return false;
    }


    public void setPushCallback(IPushCallback pushCallback) {
        mPushCallback = pushCallback;
    }

    /**
     * 设置debug状态，false默认
     */
    public void setPushDebug(boolean debug) {
        mPushDebug = debug;
    }

    public void setPushMessageCallback(IPushMessageCallback pushMessageCallback) {
        mPushMessageCallback = pushMessageCallback;
    }

    /**
     * Each provider receives the application context rather than the given context; a null context
     * skips all providers.
     */
    public synchronized void subscribeTopic(Context context, String topic) {
        if (context != null) {
            int index = 0;
            while (index < mPushMap.size()) {
                mPushMap.valueAt(index).subscribeTopic(context.getApplicationContext(), topic);
                index += 1;
            }
        }

    }

    public synchronized void unregister(Context context) {
        if (context != null) {
            int index = 0;
            while (index < mPushMap.size()) {
                mPushMap.valueAt(index).unregister(context.getApplicationContext());
                index += 1;
            }
        }
    }

    public synchronized void unsubscribeTopic(Context context, String topic) {
        if (context != null) {
            int index = 0;
            while (index < mPushMap.size()) {
                mPushMap.valueAt(index).unsubscribeTopic(context.getApplicationContext(), topic);
                index += 1;
            }
        }

    }
}
