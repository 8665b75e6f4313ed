/*
 * Holds the server ad configuration in one eagerly built instance and fills it by asking a
 * ConfigChangeListener: the one the caller registered if there is one, else a DefaultConfig. Each
 * update runs that listener's updateConfig and stores its return value as serverConfig.
 * getAdDriftSlotId reads this config to replace a default slot id with one chosen by the server.
 * updateLocal merges slot ids from a JSON asset into a caller-supplied map of Param keyed by
 * channel.
 */
package com.kwai.allin.ad;

import android.text.TextUtils;
import android.util.Pair;

import com.kwai.allin.ad.base.Log;
import com.kwai.allin.ad.base.ResUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告配置管理
 */
public class AdConfigManager {

    private static AdConfigManager manager = new AdConfigManager();
    /*
     * def      存在一个默认的
     * listener 允许业务方进行注册
     */

    private ConfigChangeListener def = new DefaultConfig();
    /**
     * Only one listener is kept; registering again replaces it, and registering null falls back to
     * def.
     */
    private ConfigChangeListener listener;

    /**
     * server Config
     */
    private ConfigChannel serverConfig;

    public static AdConfigManager getInstance() {
        return manager;
    }

    /**
     * Runs an update with sync false before returning, so the result is the value stored by that
     * update, or the previous one if the update threw.
     */
    public ConfigChannel getServerConfig() {
        updateConfig();
        return serverConfig;
    }

    /**
     * 配置值改变监听
     */
    public void registerListener(ConfigChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 更新服务端配置，优先使用业务方注册的监听
     */
    void updateConfig() {
        if (listener != null) {
            listener.updateConfigImpl(false);
        } else {
            def.updateConfigImpl(false);
        }
    }

    /**
     * Same as updateConfig, but passes sync true to the listener.
     */
    void updateConfigSync() {
        if (listener != null) {
            listener.updateConfigImpl(true);
        } else {
            def.updateConfigImpl(true);
        }
    }

    /**
     * get adDrift
     *
     * @param channel       稳定的渠道常量
     * @param adType        广告类型
     * @param def_slotId    默认slotId
     * @return  返回第一个匹配channel和adType的slotId，没有则返回默认slotId
     */
    public String getAdDriftSlotId(String channel, int adType, String def_slotId) {
        // An empty channel returns the default at once, and the config is fetched only when none
        // is held yet. It then takes the first drift whose adSDK equals
        // ConfigChannel.mapToChannelId(channel), and within it the first pair with the requested
        // type and a non-empty id. E.g. details [(3, ""), (3, "b")] for adType 3 return "b"; any
        // miss returns def_slotId.
        if (TextUtils.isEmpty(channel)) {
            return def_slotId;
        }
        if (serverConfig ==null)
            updateConfig();
        if (serverConfig == null || serverConfig.getAdDrifts() == null || serverConfig.getAdDrifts().isEmpty()) {
            return def_slotId;
        }
        ConfigADDrift channelADDrift = null;
        for (ConfigADDrift item : serverConfig.getAdDrifts()) {
            if (item.getAdSDK() == ConfigChannel.mapToChannelId(channel)) {
                channelADDrift = item;
                break;
            }
        }
        if (channelADDrift == null || channelADDrift.getAdDetails() == null) {
            return def_slotId;
        }

        for (Pair<Integer, String> item : channelADDrift.getAdDetails()) {
            if (adType == item.first && !TextUtils.isEmpty(item.second)) {
                return item.second;
            }
        }

        return def_slotId;
    }

    /**
     * For each top-level key it reuses the Param already in localParams, or creates one with that
     * channel and its app_id. It then overwrites only the banner, video, reward and interact ids
     * that are non-empty in the asset, so an existing Param keeps its appId.
     */
    public void updateLocal(String assetName, Map<String, Param> localParams) {
        String content = ResUtil.getAssetConfigs(LifeUtil.getInstance().getAppContext(), assetName);

        // Any non-empty asset sets ADApi.mHasLocalFile, even if parsing fails later.
        if (!TextUtils.isEmpty(content)) {
            ADApi.mHasLocalFile = true;
        }

        try {
            JSONObject json = new JSONObject(content);
            Iterator<String> channels = json.keys();
            if (channels != null) {
                while (channels.hasNext()) {
                    String channel = channels.next();
                    Param channelInfo = null;
                    // An empty key ends the loop, so channels after it are not merged.
                    if (TextUtils.isEmpty(channel)) {
                        break;
                    }
                    if (localParams.containsKey(channel)) {
                        channelInfo = localParams.get(channel);
                    }
                    // getJSONObject throws if the value is not an object; the catch below then
                    // ends the whole merge, and the channels already merged stay in localParams.
                    JSONObject info = json.getJSONObject(channel);
                    if (info == null) {
                        break;
                    }
                    if (channelInfo == null) {
                        channelInfo = new Param();
                        channelInfo.channel = channel;
                        channelInfo.appId = info.optString("app_id");
                        localParams.put(channel, channelInfo);
                    }
                    String slotId = info.optString("banner", "");
                    if (!TextUtils.isEmpty(slotId)) {
                        channelInfo.setBannerId(slotId);
                    }
                    slotId = info.optString("video", "");
                    if (!TextUtils.isEmpty(slotId)) {
                        channelInfo.setVideoId(slotId);
                    }
                    slotId = info.optString("reward", "");
                    if (!TextUtils.isEmpty(slotId)) {
                        channelInfo.setRewardVideoId(slotId);
                    }
                    slotId = info.optString("interact", "");
                    if (!TextUtils.isEmpty(slotId)) {
                        channelInfo.setInteractId(slotId);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implementations return the new ConfigChannel from updateConfig. The private
     * updateConfigImpl, which the outer class can reach, stores that value as the singleton's
     * serverConfig even when it is null; on any exception it only logs, and the old value stays.
     */
    public static abstract class ConfigChangeListener {
        public abstract ConfigChannel updateConfig(boolean sync);

        private void updateConfigImpl(boolean sync) {
            try {
                AdConfigManager.getInstance().serverConfig = updateConfig(sync);
            } catch (Exception e) {
                Log.d("ad", "updateConfig:" + e);
            }
        }
    }
}
