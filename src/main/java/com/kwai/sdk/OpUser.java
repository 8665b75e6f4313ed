/*
 * Provides the channel's user features on top of GameCenterSDK. Login is a chain of asynchronous
 * callbacks: login() clears the last account and calls doLogin, success posts tokenTask, which
 * fetches token and ssoid, then infoTask fetches the profile, then readName fetches the verified
 * age. Any failure along the way ends in loginFinish. The isLoginCall flag tells readName whether
 * it belongs to a login or to a standalone realNameRegister or queryAntiAddiction call, and
 * loginFinish clears it. Account fields are static, so they are shared by all instances, while
 * realStatus and isLoginCall belong to each instance.
 */
package com.kwai.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.model.ReportModel;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.plugins.IUserImpl;
import com.kwai.opensdk.allin.internal.server.AllInServer;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OpUser extends IUserImpl {
    /**
     * Names checked by isMethodSupport; any other name is unsupported.
     */
    private static String[] methods = new String[]{"login", "logoff", "realNameRegister", "queryAntiAddiction", "reportExtraData", "showAccountCenter"};
    /**
     * Becomes 1 once doGetVerifiedInfo succeeds, even if its body is not a number.
     */
    private int realStatus = 0;
    private static int age;
    private static String token = null;
    private static String ssoid = null;
    private static String userName = null;
    private static String email = null;
    private static String mobile = null;
    private static String channel = null;
    private static String adId = null;
    /**
     * True from login() until loginFinish; decides where readName sends its result.
     */
    private boolean isLoginCall;

    @Override
    public boolean isMethodSupport(String methodName) {
        for (String method : methods) {
            if (method.equals(methodName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void login() {
        isLoginCall = true;
        // A new sign-in starts without the last account's credentials, user info and age.
        token = ssoid = null;
        userName = email = mobile = channel = adId = null;
        age = realStatus = 0;
        Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
        GameCenterSDK.getInstance().doLogin(activity, new ApiCallback() {
            @Override
            public void onSuccess(String result) {
                OpSDK.v("login:" + result);
                // The token fetch is posted to the UI thread through ThreadUtil.executeUI.
                ThreadUtil.executeUI(tokenTask);
            }

            @Override
            public void onFailure(String msg, int code) {
                OpSDK.v("fail:" + msg + " code:" + code);
                // login() cleared token and ssoid, so loginFinish reports this as a failed login.
                loginFinish(code, msg);
            }
        });

    }


    @Override
    public void logoff() {
        Flog.d("channel", "call channel logoff");
        // Only the server is told; no channel logout is called.
        AllInServer.getInstance().onLoginOut();
    }


    private Runnable tokenTask = new Runnable() {
        @Override
        public void run() {
            GameCenterSDK.getInstance().doGetTokenAndSsoid(new ApiCallback() {
                @Override
                public void onSuccess(String result) {
                    OpSDK.v("token received");
                    try {
                        JSONObject object = new JSONObject(result);
                        // getString throws when a key is missing, so e.g. {"token":"t"} sets
                        // token, leaves ssoid null and ends with 2008.
                        token = object.getString("token");
                        ssoid = object.getString("ssoid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (TextUtils.isEmpty(token) || TextUtils.isEmpty(ssoid)) {
                        loginFinish(2008, "JSONException:Parsing Token");
                    } else {
                        // Both values are set, so the profile request can use them.
                        ThreadUtil.executeUI(infoTask);
                    }
                }

                @Override
                public void onFailure(String msg, int code) {
                    OpSDK.v("fail:" + msg + " code:" + code);
                    loginFinish(code, msg);
                }
            });
        }
    };

    private Runnable readName = new Runnable() {
        @Override
        public void run() {
            GameCenterSDK.getInstance().doGetVerifiedInfo(new ApiCallback() {
                @Override
                public void onSuccess(String s) {
                    // Set before parsing, so a login with a non-numeric body still reports
                    // realStatus 1.
                    realStatus = 1;
                    OpSDK.v("age:" + s);
                    try {
                        // A non-numeric body is 1012: it ends a login, else goes to onVerifiedFail.
                        age = Integer.parseInt(s);
                        if (isLoginCall) {
                            loginFinish(0, "");
                        } else {
                            OpSDK.getSdk().onVerifiedSuccess(age);
                        }
                    } catch (Exception e) {
                        if (isLoginCall) {
                            // Token and ssoid are set by now, so loginFinish still completes the
                            // login with realStatus 1 and no age key.
                            loginFinish(1012, "NumberFormatException");
                        } else {
                            OpSDK.getSdk().onVerifiedFail(1012, "NumberFormatException");
                        }
                    }
                }

                @Override
                public void onFailure(String s, int i) {
                    OpSDK.v("ageError:" + i + " " + s);
                    if (isLoginCall) {
                        // Here too token and ssoid are set, so the login completes with realStatus
                        // 0 and no age; the failure code is dropped.
                        loginFinish(i, s);
                    } else {
                        // Standalone checks report failures through OpSDK, which sends 5001 to
                        // both the real-name and query results.
                        OpSDK.getSdk().onVerifiedFail(i, s);
                    }
                }
            });
        }
    };

    private Runnable infoTask = new Runnable() {
        @Override
        public void run() {
            // Uses the token and ssoid stored by tokenTask.
            GameCenterSDK.getInstance().doGetUserInfo(new ReqUserInfoParam(token, ssoid), new ApiCallback() {
                @Override
                public void onSuccess(String result) {
                    OpSDK.v("UserInfo:" + result);
                    try {
                        JSONObject object = new JSONObject(result);
                        // optString turns a missing key into "".
                        userName = object.optString("userName");
                        email = object.optString("email");
                        adId = object.optString("adId");
                        mobile = object.optString("mobile");
                        channel = object.optString("channel");
                        ThreadUtil.executeUI(readName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Token and ssoid are already set, so this 2008 still completes the login,
                        // with the profile fields left null.
                        loginFinish(2008, "JSONException:Parsing UserInfo");
                    }
                }

                @Override
                public void onFailure(String msg, int code) {
                    OpSDK.v("fail:" + msg + " code:" + code);
                    loginFinish(code, msg);
                }
            });
        }
    };

    /**
     * The result depends only on whether token and ssoid are set, not on code. If either is
     * missing it calls onLoginFail, which sends 2002. Otherwise code and msg are unused and the
     * account state goes to onCheckUserInfo as JSON.
     */
    private void loginFinish(int code, String msg) {
        isLoginCall = false;
        if (TextUtils.isEmpty(ssoid) || TextUtils.isEmpty(token)) {
            OpSDK.getSdk().onLoginFail(code, msg);
        } else {
            JSONObject object = new JSONObject();
            try {
                object.put("realStatus", realStatus);
                // Age is left out when it is 0, i.e. when the age check failed or was never
                // reached.
                if (age > 0) object.put("age", age);
                object.put("ssoid", ssoid);
                object.put("token", token);
                // A null value removes the key in org.json, so fields that were never fetched are
                // left out of the JSON.
                object.put("userName", userName);
                object.put("email", email);
                object.put("mobile", mobile);
                object.put("channel", channel);
                object.put("adId", adId);
            } catch (Exception e) {
                OpSDK.v("loginFinish" + e.getMessage());
            }
            OpSDK.getSdk().onCheckUserInfo(object.toString());
        }
    }

    @Override
    public void realNameRegister() {
        // With isLoginCall false, readName reports through onVerifiedSuccess or onVerifiedFail.
        ThreadUtil.executeUI(readName);
    }

    @Override
    public void queryAntiAddiction() {
        ThreadUtil.executeUI(readName);
    }

    @Override
    public void reportExtraData(ReportModel model) {
        Map<String, Number> extraInfo = new HashMap<>();
        // Only positive values are sent, e.g. a role power of 0 leaves combatValue out.
        if (model.getRolePower() > 0) {
            extraInfo.put("combatValue", model.getRolePower());
        }
        if (model.getRoleScore() > 0) {
            extraInfo.put("roleScore", model.getRoleScore());
        }
        int level = 0;
        try {
            // A null or non-numeric level throws NumberFormatException, which is caught, so the
            // level is sent as 0.
            level = Integer.parseInt(model.getRoleLevel());
        } catch (Exception e) {
        }
        ReportUserGameInfoParam info =
                new ReportUserGameInfoParam(model.getRoleId(), model.getRoleName(), level,
                        model.getServerId(), model.getServerName(), model.getChapter(), extraInfo
                );

        // The report result is only logged; the caller gets no callback.
        GameCenterSDK.getInstance().doReportUserGameInfoData(info, new ApiCallback() {
            @Override
            public void onSuccess(String result) {
                Flog.d("report", result);
            }

            @Override
            public void onFailure(String msg, int code) {
                Flog.d("report", msg + "/" + code);
            }
        });

    }

    @Override
    public void showAccountCenter(Activity activity) {
        // The activity argument is unused; this opens the same leisure page as the OPReceive
        // broadcast.
        GameCenterSDK.getInstance().jumpLeisureSubject();
    }
}
