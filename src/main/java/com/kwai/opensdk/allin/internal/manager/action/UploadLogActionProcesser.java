/*
 * Carries out a server action that collects this process's last log lines through logcat and posts
 * them, in one JSON object with app, game, device and SDK version, to the log upload URL. process
 * picks the line count, gets the text from readLog, then makes one blocking OkHttp call on the
 * caller's thread; any error is logged and swallowed, so the action never throws. onNoConfig and
 * onFailed do nothing.
 */
package com.kwai.opensdk.allin.internal.manager.action;

import android.os.Process;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.task.ActionTask;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The server's "upload_log" action: sends this process's recent log lines, with the user and
 * device, to the log upload URL. Runs on ActionTask's thread. The action may give
 * {"lines": n} (default 500).
 */
public class UploadLogActionProcesser implements ActionTask.ActionProcesser {
    private static final String TAG = "UploadLogAction";
    private static final int DEFAULT_LINES = 500;

    @Override
    public void process(Object object) {
        int lines = DEFAULT_LINES;
        // optInt gives 0 for a missing or non-numeric key, so absent, zero and negative values
        // keep the default: {"lines": 200} gives 200, {"lines": -5} gives 500.
        if (object instanceof JSONObject && ((JSONObject) object).optInt("lines") > 0) {
            lines = ((JSONObject) object).optInt("lines");
        }
        try {
            JSONObject body = new JSONObject();
            body.put("app_id", DataUtil.getAppId());
            body.put("game_id", AllInSDKClient.getGameId());
            body.put("device_id", DataUtil.getDeviceId());
            body.put("sdk_version", AllInSDKClient.getVersion());
            // readLog does not throw; an unreadable log goes up as an empty string instead of
            // stopping the upload.
            body.put("log", readLog(lines));
            Request request = OkHttpManager.getDefaultRequestBuild()
                    .url(Constant.getLogUploadUrl())
                    .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
                    .build();
            // execute() waits for the server's answer, so this must run off the Android main
            // thread, where network calls are refused.
            Response response = OkHttpManager.getOkHttpClient(null).newCall(request).execute();
            Flog.v(TAG, "log upload answered " + response.code());
            // Closing releases the connection; the body is never read, only the status code is
            // logged.
            response.close();
        } catch (Exception e) {
            // Network, JSON and URL errors all end here; nothing tells the caller the upload
            // failed.
            Flog.e(TAG, "log upload failed: " + e.getMessage());
        }
    }

    /**
     * The last lines of this process's log, or "" where the log cannot be read.
     */
    private static String readLog(int lines) {
        StringBuilder log = new StringBuilder();
        try {
            // -d dumps the buffer and exits instead of following it, -t keeps the last N lines,
            // and --pid limits output to this process.
            java.lang.Process logcat = Runtime.getRuntime().exec(new String[]{
                    "logcat", "-d", "-t", String.valueOf(lines), "--pid=" + Process.myPid()});
            BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream(), "UTF-8"));
            try {
                String line;
                // readLine strips the line end, so '\n' is added back.
                while ((line = reader.readLine()) != null) {
                    log.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            Flog.w(TAG, "log not readable: " + e.getMessage());
        }
        return log.toString();
    }

    @Override
    public void onNoConfig() {
    }

    @Override
    public void onFailed() {
    }
}
