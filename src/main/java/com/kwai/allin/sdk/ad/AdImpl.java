/*
 * Connects an ad module to a plugin host. On app creation it initializes the ad API in the main
 * process only, registers a listener that turns the host's AdConfig into a ConfigChannel, and sets
 * the app id. On activity init it enables debug mode, initializes the ad API with the last tracked
 * activity, and installs a scene listener that reads A/B values shaped like "channel_adType". It
 * also routes the ad module's reports and log lines to the host's SDKReport and Flog.
 */
package com.kwai.allin.sdk.ad;

import android.app.Application;
import android.text.TextUtils;

import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.AdConfigManager;
import com.kwai.allin.ad.ConfigADDrift;
import com.kwai.allin.ad.ConfigChannel;
import com.kwai.allin.ad.SceneListener;
import com.kwai.allin.ad.base.Log;
import com.kwai.opensdk.allin.client.ABConfigClient;
import com.kwai.opensdk.allin.client.model.AdConfig;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPlugin;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdImpl implements IPlugin {

    @Override
    public void onAppCreate(final Application application) {

        // Non-main processes return here, so none of the ad API, the config listener or the app id
        // is set up in them.
        if (!AllInSdkUtil.isMainProcess(application)) {
            return;
        }

        //广告初始化
        ADApi.getApi().onAppCreate(GlobalData.getContext());

        AdConfigManager.getInstance().registerListener(new AdConfigManager.ConfigChangeListener() {
            @Override
            public ConfigChannel updateConfig(boolean isSyncData) {
                AdConfig adConfig;
                if (isSyncData) {
                    adConfig = ConfigManager.getAdConfigSync();
                } else {
                    adConfig = ConfigManager.getAdConfig();
                }
                if (adConfig != null) {
                    ConfigChannel configChannel = new ConfigChannel();
                    // defChannel comes from the single type field. When types is non-empty it
                    // becomes defaultList in the same order, each int mapped through
                    // ConfigChannel.parseChannel. A null or empty types list leaves defaultList
                    // unset.
                    configChannel.defChannel = parseChannel(adConfig.type);
                    if (adConfig.types != null && adConfig.types.size() > 0) {
                        ArrayList<String> list = new ArrayList<>();
                        for (int i = 0; i < adConfig.types.size(); i++) {
                            list.add(parseChannel(adConfig.types.get(i)));
                        }
                        configChannel.defaultList = list;
                    }
                    if (adConfig.adDrifts != null) {
                        List<ConfigADDrift> list = new ArrayList<>();

                        // Each adDrifts entry becomes one ConfigADDrift built from its integer key
                        // and JSON body, in the map's iteration order.
                        for (Map.Entry<Integer, JSONObject> entry : adConfig.adDrifts.entrySet()) {
                            list.add(new ConfigADDrift(entry.getKey(), entry.getValue()));
                        }
                        configChannel.setAdDrifts(list);
                    }

                    return configChannel;
                }

                return null;
            }
        });

        ADApi.getApi().setAppId(DataUtil.getAppId());

    }

    private String parseChannel(int channel) {
        return ConfigChannel.parseChannel(channel);
    }

    @Override
    public void onInitWithActivity() {

        ADApi.getApi().setDebug(Constant.DEBUG);
        ADApi.getApi().init(ActivityLifeCycleManager.getInstance().getLastActivity());
        ADApi.getApi().setSceneListener(new SceneListener() {

            @Override
            public Info getInfo(String tag) {

                // String.valueOf turns a null value into the text "null", so isEmpty does not
                // catch a missing tag. That text has no underscore, splits into one part and ends
                // at the null return.
                String value = String.valueOf(ABConfigClient.getInstance().getValue(tag));

                if (!TextUtils.isEmpty(value)) {
                    try {

                        String[] split = value.split("_");

                        // Only exactly two parts are accepted: "abc_3" yields channel "abc" and
                        // adType 3, while "abc" or "a_b_c" return null. A non-numeric second part
                        // throws NumberFormatException, which is caught below and also yields
                        // null.
                        if (split.length == 2) {
                            Info inf = new Info();

                            inf.channel = split[0];
                            inf.adType = Integer.valueOf(split[1]);

                            return inf;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }
        });

        addReportAndLog();
    }

    @Override
    public boolean isRuning() {
        // Always reports false, whatever state the ad API is in.
        return false;
    }


    /**
     * Sets static hooks on the ad module's Log so report topics and params go to SDKReport, and
     * each log level goes to the matching Flog method with its tag prefix unchanged.
     */
    private void addReportAndLog() {

        Log.setReport(new Log.Report() {
            @Override
            public void report(String topic, Map<String, String> params) {
                SDKReport.report(topic,params);
            }
        });

        Log.setLogger(new Log.Logger() {
            @Override
            public void d(String tagPrefix, String text) {
                Flog.d(tagPrefix,text);
            }

            @Override
            public void e(String tagPrefix, String text) {
                Flog.e(tagPrefix,text);
            }

            @Override
            public void i(String tagPrefix, String text) {
                Flog.i(tagPrefix,text);
            }

            @Override
            public void v(String tagPrefix, String text) {
                Flog.v(tagPrefix,text);
            }

            @Override
            public void w(String tagPrefix, String text) {
                Flog.w(tagPrefix,text);
            }
        });
    }
}
