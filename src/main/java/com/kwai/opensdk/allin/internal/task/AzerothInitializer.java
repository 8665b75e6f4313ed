/*
 * Sets up the Azeroth middleware for this SDK in two steps: init with parameter callbacks, then a
 * logger that forwards to KwaiLoggerWrapper. Common parameters are read from AllInSDKClient,
 * DataUtil and the default Locale each time Azeroth asks for them, so values such as the user id
 * reflect the login state at that moment. Camera parameters, location and passport fields are all
 * left as null or zero, and API requests use DefaultInitApiRequesterParams.
 */
package com.kwai.opensdk.allin.internal.task;

import android.app.Application;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.kwai.middleware.KwaiLoggerWrapper;
import com.kwai.middleware.azeroth.Azeroth;
import com.kwai.middleware.azeroth.configs.InitCameraSdkParams;
import com.kwai.middleware.azeroth.configs.InitCommonParams;
import com.kwai.middleware.azeroth.configs.InitParams;
import com.kwai.middleware.azeroth.logger.IKwaiLogger;
import com.kwai.middleware.azeroth.network.DefaultInitApiRequesterParams;
import com.kwai.middleware.azeroth.network.InitApiRequesterParams;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.Locale;
import java.util.Map;

public class AzerothInitializer {
    /**
     * The application is captured by the anonymous classes and returned from getContext, so it
     * must be non-null when init is called.
     */
    public static void init(final Application application) {
        Azeroth.get().init(new InitParams() {
            @Override public InitCommonParams getCommonParams() {
                return new InitCommonParams() {

                    // The game id serves as the user id, and isLogined is derived from the same
                    // value, so the two always agree.
                    @Override public String getUserId() {
                        return AllInSDKClient.getGameId();
                    }

                    @Override public String getDeviceId() {
                        return DataUtil.getDeviceId();
                    }

                    @Override public Application getContext() {
                        return application;
                    }

                    @Override public String getAppVersion() {
                        return DataUtil.getAppVersionName();
                    }

                    // The numeric version code is turned into a string, so 42 becomes "42".
                    @Override public String getVersion() {
                        return "" + DataUtil.getAppVersionCode();
                    }

                    @Override public String getGlobalId() {
                        return DataUtil.getGlobalId();
                    }

                    // Location is always reported as 0, 0.
                    @Override public double getLatitude() {
                        return 0;
                    }

                    @Override public double getLongitude() {
                        return 0;
                    }

                    // Returns the country of the default locale, which may be an empty string when
                    // the locale has no country.
                    @Override public String getCountryIso() {
                        return Locale.getDefault().getCountry();
                    }

                    // Combines language and country, so the en_US locale gives "en-US" and a
                    // locale without a country gives "en-".
                    @Override public String getLanguage() {
                        Locale locale = Locale.getDefault();
                        return locale.getLanguage() + "-" + locale.getCountry();
                    }

                    @Override public String getPlatform() {
                        return "android";
                    }

                    @Override public String getProductName() {
                        return DataUtil.getAppId();
                    }

                    // System release, device model and all four passport fields are returned as
                    // null.
                    @Override public String getSysRelease() {
                        return null;
                    }

                    @Override public String getManufacturerAndModel() {
                        return null;
                    }

                    @Override public String getPassportServiceID() {
                        return null;
                    }

                    @Override public String getPassportServiceToken() {
                        return null;
                    }

                    @Override public String getPassportPassToken() {
                        return null;
                    }

                    @Override public String getPassportServiceSecurity() {
                        return null;
                    }

                    @Override public boolean isDebugMode() {
                        return false;
                    }

                    @Override public boolean isTestMode() {
                        return false;
                    }

                    // True only when a non-empty game id exists.
                    @Override public boolean isLogined() {
                        return !TextUtils.isEmpty(AllInSDKClient.getGameId());
                    }

                    @Override public String getChannel() {
                        return AllInSDKClient.getChannel();
                    }

                };
            }

            // Every camera and hardware value is null for boxed types and 0 for primitive types.
            @Override public InitCameraSdkParams getCameraSdkParams() {
                return new InitCameraSdkParams() {

                    @Override public Boolean isHardwareEncodeTestResult() {
                        return null;
                    }

                    @Override public Integer getHardwareEncodeTestSuccessResolution() {
                        return null;
                    }

                    @Override public Long getHardwareEncodeTestSuccessAverageCostTime() {
                        return null;
                    }

                    @Override public Boolean isHardwareEncodeCrashHappened() {
                        return null;
                    }

                    @Override public String getSocName() {
                        return null;
                    }

                    @Override public long getMemoryTotalSize() {
                        return 0;
                    }

                    @Override public long getMemoryAvailableSize() {
                        return 0;
                    }

                    @Override public long getRomTotalSize() {
                        return 0;
                    }

                    @Override public String getBoardPlatform() {
                        return null;
                    }

                    @Override public long getRomAvailableSize() {
                        return 0;
                    }

                    @Override public int getScreenWidth() {
                        return 0;
                    }

                    @Override public int getScreenHeight() {
                        return 0;
                    }

                    @Override public int getCpuCoreCount() {
                        return 0;
                    }

                    @Override public int getCpuMaxFrequency() {
                        return 0;
                    }
                };
            }

            @Override public InitApiRequesterParams getApiRequesterParams() {
                return new DefaultInitApiRequesterParams();
            }

            @Override public long sdkConfigRequestBkgIntervalMs() {
                return 0;
            }
        });
        // Each adapter forwards only some of its arguments to KwaiLoggerWrapper; appName, for
        // example, is dropped in most of them.
        Azeroth.get().setLogger(new IKwaiLogger() {

            // Only module and event are forwarded.
            @Override public void addCustomStatEvent(final String appName, final String module, final String event) {
                KwaiLoggerWrapper.get().addCustomStatEvent(module, event);
            }

            @Override
            public void addCustomStatEvent(final String appName, final String module, final String event, final String json) {
                // Forwards the event name and its JSON string, dropping appName and module.
                KwaiLoggerWrapper.get().addCustomStatEvent(event, json);
            }

            @Override public void addCustomStatEvent(final String appName, final String module, final String event, final JsonObject jsonObject) {
                KwaiLoggerWrapper.get().addCustomStatEvent(event, jsonObject);
            }

            @Override
            public void addCustomStatEvent(final String appName, final String module, final String event, final Map<String, String> extraInfoMap) {
                KwaiLoggerWrapper.get().addCustomStatEvent(appName, extraInfoMap);
            }

            @Override
            public void addExceptionEvent(final String appName, final String module, final String tag, final int code) {
                // Only the tag and code reach the wrapper.
                KwaiLoggerWrapper.get().addExceptionEvent(tag, code);
            }

            @Override public void addExceptionEvent(final String appName, final String module, final Throwable throwable) {
                // Both throwable overloads forward just the throwable, so module and appName are
                // dropped.
                KwaiLoggerWrapper.get().addExceptionEvent(throwable);
            }

            @Override public void addExceptionEvent(final String appName, final Throwable throwable) {
                KwaiLoggerWrapper.get().addExceptionEvent(throwable);
            }

        });
    }

}
