/*
 * Looks up the logged-in user's profile with a blocking GET and turns a successful answer into a
 * User. Every failure gives null, whether it is a missing id, a network error, a non-2xx status,
 * bad JSON, a result other than 1 or a missing user block.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.model.User;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.utils.Constant;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The logged-in user's profile: GET Constant.getUserInfoUrl()?app_id&game_id&game_token answers
 * {"result":1,"user":{"game_id","name","avatar"}}.
 */
public class UserInfoManager {
    private static final String TAG = "UserInfoManager";

    /**
     * Blocking.
     *
     * @return the user, null without a login or on failure
     */
    public static User queryUserInfo(String sdkUserId, String sdkToken) {
        // Empty or null ids return right away, without a request.
        if (TextUtils.isEmpty(sdkUserId)) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("app_id", GlobalData.getProperties().getProperty("kwai_app_id"));
        params.put("game_id", sdkUserId);
        // A null token is left out of the query by buildUrl.
        params.put("game_token", sdkToken);
        Request.Builder builder = OkHttpManager.getDefaultRequestBuild().get()
                .url(OkHttpManager.buildUrl(Constant.getUserInfoUrl(), params));
        try {
            Response response = OkHttpManager.getOkHttpClient(null).newCall(builder.build()).execute();
            try {
                // The body is not read when the status is not 2xx.
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                JSONObject json = new JSONObject(response.body().string());
                JSONObject data = json.optJSONObject("user");
                // Both a result other than 1 and a missing user object count as failure.
                if (json.optInt("result") != 1 || data == null) {
                    return null;
                }
                User user = new User();
                // Falls back to the id that was asked for when the server leaves game_id out.
                user.setGameId(data.optString("game_id", sdkUserId));
                // A missing name or avatar gives an empty string, not null.
                user.setName(data.optString("name"));
                user.setAvatar(data.optString("avatar"));
                return user;
            } finally {
                // Closes the connection after the body has been read, on every path.
                response.close();
            }
        } catch (Exception e) {
            // This catch also covers JSONException from a body that is not JSON.
            Flog.e(TAG, "user info failed: " + e.getMessage());
            return null;
        }
    }
}
