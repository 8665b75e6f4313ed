/*
 * Sends the box's requests to its server through NetworkPlugin's HTTP proxy and returns each raw
 * response string. Every request carries the app and device fields from commonParams, plus any
 * fields of its own. Most are GET calls that log their response; the activity report is sent as a
 * form POST instead. The single instance also acts as an InitListener. Its init pulls ad config,
 * material and task status into AdTaskManager, then reports success. baseUrl is worked out again
 * on every request, so a changed system property or asset applies from the next call.
 */
package com.kwai.allin.alive.core.server;

import android.content.Context;
import android.text.TextUtils;

import com.kwai.allin.alive.Code;
import com.kwai.allin.alive.GlobalConfig;
import com.kwai.allin.alive.api.RequestHandler;
import com.kwai.allin.alive.core.callback.ResultCallback;
import com.kwai.allin.alive.core.log.Logger2;
import com.kwai.allin.alive.core.network.NetworkPlugin;
import com.kwai.allin.alive.core.plugin.InitListener;
import com.kwai.allin.alive.storage.AdTaskManager;
import com.kwai.allin.alive.storage.DeviceUtil;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The box server's requests. The base URL is the setting allin_base_url (system property, else
 * assets/allin_developer_config.properties), else a placeholder host chosen by isTest().
 */
public final class ServerPluginImpl implements RequestHandler, InitListener {
    private static final String TAG = "server";
    public static final String BASE_URL_KEY = "allin_base_url";
    private static final String CONFIG_FILE = "allin_developer_config.properties";
    private static final String HOST = "https://box.example";
    private static final String HOST_TEST = "https://box-test.example";

    private static final ServerPluginImpl INSTANCE = new ServerPluginImpl();

    private ServerPluginImpl() {
    }

    public static ServerPluginImpl getInstance() {
        return INSTANCE;
    }

    /**
     * The start-up refresh: ad config, material, and the status of tasks left running.
     */
    @Override
    public void init(ResultCallback callback) {
        AdTaskManager manager = AdTaskManager.getInstance();
        try {
            manager.updateAdConfig();
            manager.updateMaterial();
            // requestActivityStatus runs here, after the two updates, and reads the executing act
            // ids from AdTaskManager. An exception in any earlier step skips the steps after it
            // but still reaches the callback.
            manager.syncTaskStatus(requestActivityStatus());
        } catch (Exception e) {
            Logger2.warn(TAG, "refresh: " + e);
        }
        // A failed refresh must not hold back the task list.
        callback.onResult(Code.SUCCESS, "server");
    }

    @Override
    public int getPriority() {
        return -1;
    }

    @Override
    public String requestMultiTasks(int limit) {
        Map<String, String> params = commonParams();
        params.put("limit", String.valueOf(limit));
        return get("/box/multi_tasks", params);
    }

    @Override
    public String requestAdMaterial() {
        return get("/box/ad_material", commonParams());
    }

    @Override
    public String reportActivityStatus(String param) {
        Map<String, String> params = commonParams();
        params.put("act_id", param);
        // Unlike the other requests, this one goes out as a form POST and its response is not
        // logged.
        return NetworkPlugin.getInstance().getHttpProxy().postFrom(baseUrl() + "/box/report_activity", null, params);
    }

    @Override
    public String requestAdConfig() {
        return get("/box/ad_config", commonParams());
    }

    @Override
    public String requestActivityStatus() {
        Map<String, String> params = commonParams();
        // The ids are joined with commas, e.g. [3, 7] gives "3,7"; an empty list sends an empty
        // value.
        params.put("act_ids", TextUtils.join(",", AdTaskManager.getInstance().getExecutingActIds()));
        return get("/box/activity_status", params);
    }

    @Override
    public String requestAppStatus() {
        return get("/box/app_status", commonParams());
    }

    private String get(String path, Map<String, String> params) {
        String response = NetworkPlugin.getInstance().getHttpProxy().get(baseUrl() + path, null, params);
        // The full response body goes to the debug log under the path, e.g. "/box/app_status ->
        // {...}".
        Logger2.debug(TAG, path + " -> " + response);
        return response;
    }

    private static Map<String, String> commonParams() {
        GlobalConfig config = GlobalConfig.getInstance();
        Context context = GlobalConfig.getContext();
        // Index 0 is read as the app version and index 1 as the version code, so the array needs
        // at least two elements.
        String[] version = DeviceUtil.getVersionInfo();
        Map<String, String> params = new HashMap<>();
        params.put("app_id", config.getAppId());
        params.put("ad_app_id", config.getAdAppId());
        params.put("global_id", config.getGlobalId());
        params.put("game_type", config.getGameType());
        params.put("channel", config.getChannel());
        params.put("device_id", DeviceUtil.getDeviceId());
        params.put("imei", DeviceUtil.getImei());
        params.put("imei_list", DeviceUtil.getImeiList());
        params.put("app_version", version[0]);
        params.put("version_code", version[1]);
        params.put("package_name", DeviceUtil.getPackageName());
        params.put("os_version", DeviceUtil.getOsVersion());
        params.put("model", DeviceUtil.getDeviceModel());
        // Without a context there is no network type, and the key is dropped on the next line.
        params.put("net_type", context == null ? null : DeviceUtil.getActiveNetworkType(context));
        // Removing null values drops every field whose getter returned null, so the key is left
        // out entirely.
        params.values().removeAll(Collections.singleton(null));
        return params;
    }

    static String baseUrl() {
        // A system property set at runtime wins over the asset file, which wins over the isTest
        // host.
        String url = System.getProperty(BASE_URL_KEY);
        if (TextUtils.isEmpty(url)) {
            url = readConfig(BASE_URL_KEY);
        }
        if (TextUtils.isEmpty(url)) {
            url = GlobalConfig.getInstance().isTest() ? HOST_TEST : HOST;
        }
        url = url.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String readConfig(String key) {
        Context context = GlobalConfig.getContext();
        if (context == null) {
            return null;
        }
        // The asset is opened and parsed on every call. A missing file, an unreadable stream or a
        // bad format all return null, which falls back to the fixed hosts.
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty(key);
        } catch (Exception e) {
            return null;
        }
    }
}
