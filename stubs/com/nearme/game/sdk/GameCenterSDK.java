// Stands in for the channel game centre's SDK (sign-in, billing, real-name, exit dialog): answers on the caller's thread.
package com.nearme.game.sdk;

import android.app.Activity;
import android.content.Context;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The account signed in on the device is {@link #ssoid} / {@link #userName} / {@link #age} (0 = not verified);
 * sign-in hands out a fresh token each time. Pay answers unpaid ({@link #PAY_CANCELLED}) unless a test sets
 * {@link #paid}. A test may set {@link #loginFailureCode} to make the sign-in fail, and {@link #userInfoReply} or
 * {@link #verifiedReply} to answer user info or the verified age with that text. Every call is noted in
 * {@link #calls()} ("doPay order=...", "jumpLeisureSubject", ...); {@link #reset()} restores these defaults and
 * empties the record (the sign-in state stays).
 */
public class GameCenterSDK {

    public static final int NOT_INITIALISED = 1001;
    public static final int NOT_SIGNED_IN = 1002;
    public static final int TOKEN_INVALID = 1003;
    public static final int PAY_CANCELLED = 1004;
    public static final int NOT_VERIFIED = 1005;

    public static String ssoid;
    public static String userName;
    public static int age;
    public static int loginFailureCode;
    public static boolean paid;
    public static String userInfoReply;
    public static String verifiedReply;

    private static final GameCenterSDK instance = new GameCenterSDK();
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private static String appSecret;
    private static String token;

    static {
        reset();
    }

    public static void reset() {
        ssoid = "1000001";
        userName = "player1000001";
        age = 20;
        loginFailureCode = 0;
        paid = false;
        userInfoReply = null;
        verifiedReply = null;
        calls.clear();
    }

    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static void init(String secret, Context context) {
        calls.add("init " + secret);
        appSecret = secret;
        token = null;
    }

    public static GameCenterSDK getInstance() {
        return instance;
    }

    public void doLogin(Context context, ApiCallback callback) {
        calls.add("doLogin");
        token = null;
        if (!ready(callback)) {
            return;
        }
        if (loginFailureCode != 0) {
            callback.onFailure("login failed", loginFailureCode);
            return;
        }
        token = "tk" + UUID.randomUUID().toString().replace("-", "");
        callback.onSuccess("login success");
    }

    public void doGetTokenAndSsoid(ApiCallback callback) {
        calls.add("doGetTokenAndSsoid");
        if (signedIn(callback)) {
            callback.onSuccess(json("token", token, "ssoid", ssoid));
        }
    }

    public void doGetUserInfo(ReqUserInfoParam param, ApiCallback callback) {
        calls.add("doGetUserInfo");
        if (!signedIn(callback)) {
            return;
        }
        if (!token.equals(param.token) || !ssoid.equals(param.ssoid)) {
            callback.onFailure("token invalid", TOKEN_INVALID);
            return;
        }
        callback.onSuccess(userInfoReply != null ? userInfoReply
                : json("userName", userName, "email", "", "mobile", "", "channel", "oppo", "adId", ""));
    }

    public void doGetVerifiedInfo(ApiCallback callback) {
        calls.add("doGetVerifiedInfo");
        if (!signedIn(callback)) {
            return;
        }
        if (verifiedReply != null) {
            callback.onSuccess(verifiedReply);
        } else if (age <= 0) {
            callback.onFailure("real name not verified", NOT_VERIFIED);
        } else {
            callback.onSuccess(String.valueOf(age));
        }
    }

    public void doReportUserGameInfoData(ReportUserGameInfoParam param, ApiCallback callback) {
        calls.add("doReportUserGameInfoData " + param);
        if (signedIn(callback)) {
            callback.onSuccess("success");
        }
    }

    public void doPay(Context context, PayInfo payInfo, ApiCallback callback) {
        calls.add("doPay " + payInfo);
        if (!signedIn(callback)) {
            return;
        }
        if (paid) {
            callback.onSuccess(json("ssoid", ssoid, "payInfo", payInfo.toString()));
        } else {
            callback.onFailure("pay cancelled", PAY_CANCELLED);
        }
    }

    /** The exit dialog: the player confirms. */
    public void onExit(Activity activity, GameExitCallback callback) {
        calls.add("onExit");
        callback.exitGame();
    }

    public void jumpLeisureSubject() {
        calls.add("jumpLeisureSubject");
    }

    private static boolean ready(ApiCallback callback) {
        if (appSecret == null || appSecret.isEmpty()) {
            callback.onFailure("game centre not initialised", NOT_INITIALISED);
            return false;
        }
        return true;
    }

    private static boolean signedIn(ApiCallback callback) {
        if (!ready(callback)) {
            return false;
        }
        if (token == null) {
            callback.onFailure("not signed in", NOT_SIGNED_IN);
            return false;
        }
        return true;
    }

    private static String json(String... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object.toString();
    }
}
