// Stand-in for the maker's Azeroth middleware (on no registry): the app and user parameters.
package com.kwai.middleware.azeroth.configs;

import android.app.Application;

public interface InitCommonParams {
    String getUserId();

    String getDeviceId();

    Application getContext();

    String getAppVersion();

    String getVersion();

    String getGlobalId();

    double getLatitude();

    double getLongitude();

    String getCountryIso();

    String getLanguage();

    String getPlatform();

    String getProductName();

    String getSysRelease();

    String getManufacturerAndModel();

    String getPassportServiceID();

    String getPassportServiceToken();

    String getPassportPassToken();

    String getPassportServiceSecurity();

    boolean isDebugMode();

    boolean isTestMode();

    boolean isLogined();

    String getChannel();
}
