package com.kwai.opensdk.allin.internal.manager;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;

/**
 * The market the build is published in: the property allin_publish_app_market, else the channel.
 */
public class AppMarketManager {
    public static String getAppMarket() {
        String market = GlobalData.getPropertieByKey("allin_publish_app_market", null);
        if (market == null || market.length() == 0) {
            market = AllInSDKClient.getChannel();
        }
        return market == null ? "" : market;
    }
}
