// Stand-in for the maker's Azeroth middleware (on no registry): the logger Azeroth writes to.
package com.kwai.middleware.azeroth.logger;

import com.google.gson.JsonObject;

import java.util.Map;

public interface IKwaiLogger {
    void addCustomStatEvent(String appName, String module, String event);

    void addCustomStatEvent(String appName, String module, String event, String json);

    void addCustomStatEvent(String appName, String module, String event, JsonObject jsonObject);

    void addCustomStatEvent(String appName, String module, String event, Map<String, String> extraInfoMap);

    void addExceptionEvent(String appName, String module, String tag, int code);

    void addExceptionEvent(String appName, String module, Throwable throwable);

    void addExceptionEvent(String appName, Throwable throwable);
}
