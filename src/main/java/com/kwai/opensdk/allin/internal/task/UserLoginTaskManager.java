/*
 * Runs as a login-success task through one shared instance. When both ids are set it builds a map
 * of string values and sends it in one blocking HTTP call, only logging the reply. Nothing is
 * retried here, so a login that happens before the game sets its user id sends no report for that
 * login.
 */
package com.kwai.opensdk.allin.internal.task;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.AllInFeedBackClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the game's user id for feedback together with the SDK login: POST JSON
 * {app_id, device_id, game_id, game_user_id} to Constant.getFeedbackUserUrl(), once both are known.
 */
public class UserLoginTaskManager extends TaskDespatchManager.Task {
    private static final UserLoginTaskManager instance = new UserLoginTaskManager();

    public static UserLoginTaskManager getInstance() {
        return instance;
    }

    @Override
    public void onLoginSuccess() {
        long gameUserId = AllInFeedBackClient.getGameUserId();
        String gameId = AllInSDKClient.getGameId();
        // A game user id of 0 counts as unset, as does an empty game id; either ends the report
        // silently.
        if (gameUserId == 0 || TextUtils.isEmpty(gameId)) {
            return;
        }
        Map<String, String> body = new HashMap<>();
        // Properties.getProperty gives null when the key is absent.
        body.put("app_id", GlobalData.getProperties().getProperty("kwai_app_id"));
        body.put("device_id", DataUtil.getDeviceId());
        body.put("game_id", gameId);
        // Every value is a string, so the numeric id goes as its decimal text, e.g. 123456 becomes
        // "123456".
        body.put("game_user_id", String.valueOf(gameUserId));
        String result = OkHttpManager.HttpProxyImpl.postFormJSON(Constant.getFeedbackUserUrl(), null, body);
        // The reply is only logged; its content changes nothing here.
        Flog.d("UserLoginTask", "feedback user reported: " + result);
    }
}
