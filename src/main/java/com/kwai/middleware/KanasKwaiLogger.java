package com.kwai.middleware;

import android.util.Log;

import com.google.gson.JsonObject;
import com.kwai.kanas.Kanas;
import com.kwai.kanas.interfaces.Task;

import org.json.JSONObject;

import java.util.Map;

/**
 * The IKwaiLogger the SDK installs once Kanas has started: each stat event becomes a Kanas task
 * named by its key, each exception an "exception" task.
 */
public class KanasKwaiLogger implements IKwaiLogger {

    @Override
    public void addCustomStatEvent(String key, String value) {
        Kanas.get().addTaskEvent(Task.builder().action(key).params(value).build());
    }

    @Override
    public void addCustomStatEvent(String key, JsonObject value) {
        addCustomStatEvent(key, value == null ? null : value.toString());
    }

    @Override
    public void addCustomStatEvent(String key, Map<String, String> value) {
        addCustomStatEvent(key, value == null ? null : new JSONObject(value).toString());
    }

    @Override
    public void addExceptionEvent(String tag, int code) {
        Kanas.get().addTaskEvent(Task.builder().action("exception").details(tag + " " + code).build());
    }

    @Override
    public void addExceptionEvent(Throwable throwable) {
        Kanas.get().addTaskEvent(Task.builder().action("exception")
                .details(Log.getStackTraceString(throwable)).build());
    }
}
