package com.kwai.middleware;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The log sink KwaiLoggerWrapper hands out; the logging SDK installs one when it starts.
 */
public interface IKwaiLogger {
    void addCustomStatEvent(String key, String value);

    void addCustomStatEvent(String key, JsonObject value);

    void addCustomStatEvent(String key, Map<String, String> value);

    void addExceptionEvent(String tag, int code);

    void addExceptionEvent(Throwable throwable);
}
