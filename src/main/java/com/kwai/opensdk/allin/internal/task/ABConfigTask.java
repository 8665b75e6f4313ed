/*
 * Keeps A/B test configuration in step with the server and hands each entry to a chain of policy
 * processors. On the matching lifecycle events it fetches the config JSON, caches the raw response
 * under a per-game key and a global key, and then replays it into the processors. At app start the
 * global cache is replayed, after login the per-game cache is replayed, and on logout the
 * processors are cleared. Each entry goes to the first processor in the fixed list whose
 * acceptsPolicy matches its policy. getValue reads back through the processors, while
 * getValueByPolicy parses the global cache directly.
 */
package com.kwai.opensdk.allin.internal.task;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.ABConfigClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.abtest.processor.ABConfigProcessor;
import com.kwai.opensdk.allin.internal.abtest.processor.FallbackConfigProcessor;
import com.kwai.opensdk.allin.internal.abtest.processor.PrimaryConfigProcessor;
import com.kwai.opensdk.allin.internal.abtest.processor.SecondaryConfigProcessor;
import com.kwai.opensdk.allin.internal.abtest.processor.TertiaryConfigProcessor;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ABConfigTask extends TaskDespatchManager.Task {

    /**
     * Created eagerly when the class loads, so the processor chain is built once and shared by
     * every caller of getInstance.
     */
    private static ABConfigTask instance = new ABConfigTask();

    /**
     * The order here is the priority order for both dispatching and reading: an entry goes only to
     * the first processor that accepts its policy, and getValue returns the first non-null value
     * in this order.
     */
    List<ABConfigProcessor> processors = new ArrayList<>();

    private ABConfigTask() {
        processors.add(new PrimaryConfigProcessor());
        processors.add(new SecondaryConfigProcessor());
        processors.add(new TertiaryConfigProcessor());
        processors.add(new FallbackConfigProcessor());
    }

    public static ABConfigTask getInstance() {
        return instance;
    }

    /**
     * Looks up one key in a cached response and returns its value only when the stored policy
     * equals the requested one. With config {"k":{"value":5,"policy":2}}, key "k" and policy 2
     * give 5, while policy 1 gives null. A result other than 1, an empty key, or a missing
     * "config" object all end in null, the last through the logged exception.
     */
    private Object parseValueByPolicy(String key, int policy, JSONObject json) {
        if (json == null || json.optInt("result") != 1) {
            return null;
        }
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            JSONObject config = json.getJSONObject("config");
            if (config != null) {
                Iterator<String> iterator = config.keys();
                while (iterator.hasNext()) {
                    String configKey = iterator.next();
                    // The first key that matches settles the outcome; a policy mismatch returns
                    // null at once rather than looking any further.
                    if (key.equals(configKey)) {
                        JSONObject configObj = config.getJSONObject(configKey);
                        Object object = configObj.opt("value");
                        if (configObj.optInt("policy") == policy) {
                            return object;
                        } else {
                            return null;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            Flog.e("ABConfigManager", exception.getMessage());
        }
        return null;
    }

    /**
     * Replays a response into the processors. Mode 0 marks data that has just been fetched, mode 1
     * marks the global cache, and mode 2 marks the per-game cache. Because the try block surrounds
     * the whole loop, one malformed entry stops every entry after it from being dispatched.
     */
    private void dispatchConfig(JSONObject json, int mode) {
        if (json == null || json.optInt("result") != 1) {
            return;
        }
        try {
            JSONObject config = json.getJSONObject("config");
            if (config != null) {
                Iterator<String> iterator = config.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject configObj = config.getJSONObject(key);
                    Object object = configObj.opt("value");
                    int policy = configObj.optInt("policy");
                    for (ABConfigProcessor processor : processors) {
                        if (!processor.acceptsPolicy(policy)) {
                            continue;
                        }
                        // Any mode other than 0, 1 or 2 matches no case, yet the loop still
                        // breaks, so the entry is dropped without reaching a later processor.
                        switch (mode) {
                            case 0:
                                processor.updateFromServer(key, object);
                                break;
                            case 1:
                                processor.updateFromLocal(key, object);
                                break;
                            case 2:
                                processor.updateFromServerLocal(key, object);
                                break;
                        }
                        // 只交给第一个接受该策略的处理器
                        break;
                    }
                }
            }
        } catch (Exception exception) {
            Flog.e("ABConfigManager", exception.getMessage());
        }
    }

    /**
     * Performs a blocking OkHttp execute on the caller's thread and does nothing when A/B testing
     * is turned off in ConfigManager. Only a response whose result equals 1 is cached and
     * dispatched, so a failed or rejected fetch leaves the earlier cache and the processor state
     * as they were.
     */
    private void fetchServerConfig() {
        if (!ConfigManager.isABTestEnable()) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        // app_id is always added, but game_id and game_token are added only when they are
        // non-empty, so a fetch made before login carries only the app id.
        String appId = (String) GlobalData.getProperties().get("kwai_app_id");
        params.put("app_id", appId);

        String gameId = AllInSDKClient.getGameId();
        if (!TextUtils.isEmpty(gameId)) {
            params.put("game_id", gameId);
        }
        String gameToken = AllInSDKClient.getGameToken();
        if (!TextUtils.isEmpty(gameToken)) {
            params.put("game_token", gameToken);
        }
        Request.Builder builder = OkHttpManager.getDefaultRequestBuild()
                .get().url(OkHttpManager.buildUrl(Constant.getABUrl(), params));
        String value = null;
        try {
            Response response = OkHttpManager.getOkHttpClient(null).
                    newCall(builder.build()).execute();
            if (response != null && response.isSuccessful()) {
                value = response.body().string();
            } else if (response != null) {
                Flog.e("ABConfigManager", "拉取配置失败:" + response.code() + "  " + response.message());
                response.close();
            }
            // value is still null after an unsuccessful response, so that path skips parsing and
            // caching.
            if (!TextUtils.isEmpty(value)) {
                JSONObject json = new JSONObject(value);
                if (json.optInt("result") == 1) {
                    // The per-game key uses the game id at save time; String.format turns a null
                    // id into "AB_null".
                    String key = String.format("AB_%s", AllInSDKClient.getGameId());
                    DataUtil.saveSPValue(key,value);
                    // 保存全局的值
                    DataUtil.saveSPValue("PF_KET_AB_TEST_GLOABL_CONFIG", value);
                    // The response is saved before it is dispatched, so the cache holds it even
                    // when dispatching fails partway.
                    dispatchConfig(json, 0);
                }
            }
        } catch (Exception exception) {
            Flog.e("ABConfigManager", exception.getMessage());
            Flog.logException(exception);
        }

    }

    /**
     * Replays the global cache, which holds the last successful response of any game, so values
     * are available before a network fetch finishes.
     */
    private void loadLocalConfig() {
        String value = DataUtil.getSPValue("PF_KET_AB_TEST_GLOABL_CONFIG");
        if (TextUtils.isEmpty(value)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(value);
            dispatchConfig(json, 1);
        } catch (Exception exception) {
            Flog.e("ABConfigManager", exception.getMessage());
        }
    }

    /**
     * Replays only the response cached for the current game id, using the same key format that
     * fetchServerConfig writes to.
     */
    private void loadServerLocalConfig() {
        String gameId = AllInSDKClient.getGameId();
        String key = String.format("AB_%s", gameId);
        String value = DataUtil.getSPValue(key);
        if (TextUtils.isEmpty(value)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(value);
            dispatchConfig(json, 2);
        } catch (Exception exception) {
            Flog.e("ABConfigManager", exception.getMessage());
        }
    }


    /**
     * Runs asynchronously on ThreadUtil, so callers return before the processors are empty. Each
     * exception is swallowed per processor, so one failing clear does not stop the others.
     */
    private void clearProcessors() {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                for (ABConfigProcessor processor : processors) {
                    try {
                        processor.clear();
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    /**
     * Returns null while ABConfigClient is disabled. Otherwise it returns the first non-null
     * value, trying Primary, Secondary, Tertiary and then Fallback.
     */
    public Object getValue(String key) {
        if (!ABConfigClient.getInstance().isEnable()) {
            return null;
        }
        for (ABConfigProcessor processor : processors) {
            if (processor.getValue(key) != null) {
                return processor.getValue(key);
            }
        }
        return null;
    }

    /**
     * Unlike getValue, this ignores the enable flag and the processors, and reads the raw global
     * cache, so it reflects the last saved response even after the processors have been cleared.
     */
    public Object getValueByPolicy(String key, int policy) {

        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String value = DataUtil.getSPValue("PF_KET_AB_TEST_GLOABL_CONFIG");
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(value);
            return parseValueByPolicy(key, policy, json);
        } catch (Exception exception) {
            Flog.e("ABConfigManager", exception.getMessage());
        }
        return null;
    }


    @Override
    public void onAppStartMainProcess() {
        Flog.v("ABConfigManager", " onAppStartMainProcess ,so loadConfig from local");
        // At startup only the cached global response is used and no request is made.
        loadLocalConfig();
    }


    @Override
    public void onForegroundDelay20SecondMainProcess() {
        Flog.v("ABConfigManager", " onForegroundDelay20SecondMainProcess ,so loadConfig from server");
        fetchServerConfig();
    }

    @Override
    public void onLoginSuccess() {
        Flog.v("ABConfigManager", " onLoginSuccess ,so loadConfig from server then load server local");
        // Because the fetch blocks until it is done, the per-game load that follows reads the
        // response it has just saved, or the older cache if the fetch failed.
        fetchServerConfig();
        loadServerLocalConfig();
    }

    @Override
    public void onLogout() {
        Flog.v("ABConfigManager", " onLogout ,so logoff");
        clearProcessors();
    }

    @Override
    public void onNetworkConnectMaiProcess() {
        Flog.v("ABConfigManager", " onNetworkConnectMaiProcess ,so loadConfig from server");
        fetchServerConfig();
    }
}
