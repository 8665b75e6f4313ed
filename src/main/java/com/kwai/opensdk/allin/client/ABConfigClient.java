/*
 * Gives one shared entry point for AB-test settings: values are read from ABConfigTask, the on/off
 * flag from ConfigManager, and a single change listener is held here for other code to fetch
 * through getChangeListener.
 */
package com.kwai.opensdk.allin.client;

import com.kwai.opensdk.allin.client.listener.ABConfigChangeListener;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.task.ABConfigTask;

/**
 * 客户端AB测试配置管理
 */
public class ABConfigClient {

    private ABConfigChangeListener mChangeListener;

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static ABConfigClient sInstance = new ABConfigClient();

    private ABConfigClient() {
    }

    public static ABConfigClient getInstance() {
        return sInstance;
    }

    public ABConfigChangeListener getChangeListener() {
        return mChangeListener;
    }

    /**
     * 获取配置结果
     */
    public Object getValue(String key) {
        return ABConfigTask.getInstance().getValue(key);
    }

    /**
     * 判断AB测试是否开启
     */
    public boolean isEnable() {
        return ConfigManager.isABTestEnable();
    }


    /**
     * 监听AB测试配置更新
     */
    public void setABConfigChangeListener(ABConfigChangeListener listener) {
        // Keeps only the latest listener; a later call replaces it, and passing null clears it.
        mChangeListener = listener;
    }
}
