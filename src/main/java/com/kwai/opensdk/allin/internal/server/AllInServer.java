/*
 * Turns login, logout, payment and real-name outcomes into SDK state changes, analytics reports
 * through SDKReport, and listener callbacks delivered on the main thread via ThreadUtil.executeUI.
 * Login starts in checkUserInfo, which moves work to an AsyncTask thread. checkUserInfoAsync then
 * either parses the supplied extension directly for the "ks" channel or posts it to the login URL,
 * and parseLoginResult updates UserPlugin's account and login status from the reply. Payment and
 * real-name handling share PayPlugin's paying state: a real-name result that arrives during a
 * payment resumes or fails that payment instead of reaching the real-name listener. One shared
 * instance is held in a static field.
 */
package com.kwai.opensdk.allin.internal.server;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.kwai.opensdk.allin.client.enums.LoginStatusType;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.listener.AllInRealNameListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.plugins.PayPlugin;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.push.PushImpl;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AllInServer {

    public final static String TAG                   = "SERVER";
    /**
     * Eagerly created single instance; the constructor is private, so getInstance is the only way
     * to reach it.
     */
    private static final AllInServer   server                        = new AllInServer();

    public static AllInServer getInstance() { return server; }

    private            AllInServer() {
    }


    /**
     * Returns false for every response, so each successful login takes the path that stores the
     * account and fires onSuccess or onSwitchAccount.
     */
    private boolean needCertification(JSONObject jsonObject) {
        return false;
    }

    /**
     * Parses the login server's JSON into a LoginResponse and returns null when the result is
     * empty, malformed or not a success. The extension is parsed separately only to read
     * loginByRefreshToken for the report type, and that flag falls back to false if the extension
     * is not valid JSON. An empty result goes to onLoginFail with 2010 and a JSON error goes there
     * with 2008, so the listener hears about every outcome.
     */
    private LoginResponse parseLoginResult(String result,String extension,final boolean isSwitchAccount){
        boolean loginByRefreshToken;
        try {
            loginByRefreshToken = new JSONObject(extension).optBoolean("loginByRefreshToken");
        } catch (Exception e) {
            loginByRefreshToken = false;
            Flog.e(TAG, e.getMessage());
        }
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // getInt throws JSONException when result is missing, which lands in the 2008
                // catch below; error_msg is optional and becomes an empty string when it is absent
                // or null.
                final int resultCode = jsonObject.getInt("result");
                final String msg = jsonObject.isNull("error_msg") ? "" : jsonObject.getString("error_msg");
                final LoginResponse loginResponse;
                // Only result code 1 counts as success. game_id, game_token and token_sign are
                // read with getString, so a success reply missing any of them is also handled as a
                // JSON error.
                if (resultCode == 1) {

                    loginResponse = new LoginResponse( );
                    boolean needCertification = needCertification(jsonObject);
                    loginResponse.setNeedCertification(needCertification);
                    String game_id    = jsonObject.getString("game_id");
                    String game_token = jsonObject.getString("game_token");
                    String token_sign = jsonObject.getString("token_sign");
                    String openId     = jsonObject.optString("open_id");
                    AccountModel allinAccountModel = new AccountModel();
                    allinAccountModel.setSdkUserId(game_id);
                    allinAccountModel.setSdkToken(game_token);
                    allinAccountModel.setSdkTokenSign(token_sign);
                    // The raw extension is attached to the account only when Constant.DEBUG is
                    // set.
                    if (Constant.DEBUG) {
                        allinAccountModel.setExtension(extension);
                    }
                    loginResponse.setAccountModel(allinAccountModel);
                    loginResponse.setOpenId(openId);
                    //需要实名的情况，需要先实名然后才能下发回调
                    if (!needCertification){
                        UserPlugin.getInstance().setSdkAccount(allinAccountModel);
                        UserPlugin.getInstance().setLoginStatus(LoginStatusType.LOGIN_SUCCESSED);
                        TaskDespatchManager.onLoginSuccess();
                    }
                    HashMap<String, String> property = new HashMap<>();
                    property.put("result", "1");
                    // The report type is "2" for a refresh-token login and "1" otherwise, on both
                    // the success and the failure report.
                    property.put("type", loginByRefreshToken ? "2" : "1");
                    SDKReport.report("allin_sdk_login", property);
                } else {
                    // A server-side failure is reported as 2010, but the listener below still
                    // receives the server's own result code and error_msg.
                    loginResponse = null;
                    Map<String, String> map = new HashMap<>();
                    map.put("result", "2010");
                    map.put("type", loginByRefreshToken ? "2" : "1");
                    SDKReport.report("allin_sdk_login", map);
                    UserPlugin.getInstance().setLoginStatus(LoginStatusType.NONE_LOGIN);
                }
                // The push token is reported after every parsed reply, whether it succeeded or
                // not.
                PushImpl.reportToken();
                Flog.d("登录","登入结束，是否成功:"+(resultCode==1)+" 是否是切换帐号："+isSwitchAccount);
                // The UI runnable picks one callback. A response without certification leads to
                // onSwitchAccount or onSuccess, depending on isSwitchAccount. A response that
                // needs certification gets a fixed error. A null response gets onError with the
                // server code.
                ThreadUtil.executeUI(new Runnable() {
                    @Override
                    public void run() {
                        if (UserPlugin.getInstance().getUserListener() != null) {
                            Flog.d("login","call listener");
                            if (loginResponse!=null&& !loginResponse.isNeedCertification()){
                                if (isSwitchAccount){
                                    UserPlugin.getInstance().getUserListener().onSwitchAccount(loginResponse.getAccountModel());
                                }else{
                                    UserPlugin.getInstance().getUserListener().onSuccess(loginResponse.getAccountModel());
                                }
                            }else if (loginResponse!=null&&loginResponse.isNeedCertification()){
                                UserPlugin.getInstance().getUserListener().onError(-100300101, "you need certification");
                            }else{
                                UserPlugin.getInstance().getUserListener().onError(resultCode, msg);
                            }
                        }
                    }
                });
                // The response returns to the caller at once; when this runs off the main thread,
                // the listener callback runs later.
                return loginResponse;
            } catch (JSONException e) {
                Flog.d(TAG, "json error:" + result);
                Flog.logException(e);
                e.printStackTrace();
                onLoginFail(2008, "Server result JSON error");
                return null;
            }
        }
        onLoginFail(2010, "result is null userInfo:" + extension);
        return null;
    }
    /**
     * Reports a pay failure with result 2 and the order id, then sends onError with the given code
     * on the main thread. If building the extension JSON throws, the report goes out without it.
     * Unlike checkPayInfo and onPayFail, this path does not call resetPay.
     */
    public void checkOrderInfo(final int code, PayModel model) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("result", String.valueOf(2));
        try {
            map.put("extension", new JSONObject().put("order_id", model.getOrderId()).toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        SDKReport.report("allin_sdk_pay", map);
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInPayListener payListener = PayPlugin.getInstance().getPayListener();
                if (payListener != null) {
                    payListener.onError(code, "error");
                }
            }
        });
    }

    /**
     * Completes a payment. A null result model is replaced by an empty one so the report and the
     * finish callback always get an object, and debugMsg overwrites that model's extension.
     */
    public void checkPayInfo(String order_id, String debugMsg, PayResultModel payResultModel) {
        if (payResultModel == null) {
            payResultModel = new PayResultModel();
        }
        payResultModel.setExtension(debugMsg);
        Map<String, String> map = new HashMap<String, String>();
        map.put("result", "1");
        map.put("extension", payResultModel.toJSON());
        SDKReport.report("allin_sdk_pay", map);
        final PayResultModel finalPayResultModel = payResultModel;
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // Pay state is reset on the main thread just before the listener's finish
                // callback.
                PayPlugin.getInstance().resetPay();
                AllInPayListener payListener = PayPlugin.getInstance().getPayListener();
                if (payListener != null) {
                    payListener.finish(finalPayResultModel);
                }
            }
        });
    }

    /**
     * Entry point that returns at once: it runs checkUserInfoAsync on AsyncTask's executor and
     * discards its LoginResponse, so results reach the caller only through UserPlugin's listeners.
     */
    public void checkUserInfo(final String kwaiChannel, final String extension,final boolean isSwitchAccount) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                checkUserInfoAsync(kwaiChannel, extension,isSwitchAccount);
            }
        });
    }

    /**
     * Blocks until login completes. For any channel other than "ks" it makes a synchronous network
     * call, so it must run off the main thread.
     */
    public LoginResponse checkUserInfoAsync(final String kwaiChannel, final String extension,final boolean isSwitchAccount) {
        String netWorkType = NetworkUtil.getNetWorkType(GlobalData.getContext());
        String result = null;
        // A null network type counts as no connection and fails with 1000 before any request is
        // made.
        if (netWorkType == null) {
            onLoginFail(1000, "net error");
            return null;
        }
        // For the "ks" channel the extension already holds the login reply, so it is passed as
        // both result and extension and no request is sent.
        if ("ks".equals(kwaiChannel)) {//快接入
            return parseLoginResult(extension, extension, isSwitchAccount);

        }else {//普通
            Map<String, String> params = new HashMap<String, String>();
            params.put("platform", kwaiChannel);
            params.put("app_id", (String) GlobalData.getProperties().get("kwai_app_id"));
            // The extension becomes the JSON request body; platform and the configured kwai_app_id
            // are handed to buildUrl along with the login URL.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), extension);
            Request.Builder builder = OkHttpManager.getDefaultRequestBuild().post(requestBody);
            builder.url(OkHttpManager.buildUrl(Constant.getLoginUrl(), params));
            Response response;
            try {
                response = OkHttpManager.getOkHttpClient(null).newCall(builder.build()).execute();
                // On a non-success HTTP status or an exception, result stays null, and
                // parseLoginResult turns that into a 2010 failure.
                if (response != null&&response.isSuccessful()) {
                    result = response.body().string();
                }else if (response!=null){
                    Flog.e(TAG, "登录失败:"+response.code()+"  "+response.message());
                    response.close();
                }
            } catch (Exception e) {
                Flog.e(TAG, e.getMessage());
                Flog.logException(e);
            }
            return parseLoginResult(result,extension,isSwitchAccount);
        }
    }

    /**
     *
     * @param failCode 错误码
     * @param msg 错误描述
     */
    public void onLoginFail(int failCode, final String msg) {
        // Status is reset to not-logged-in first. Codes 2007 and 2009 are reported as result 100
        // with a cancel message, and every other code is reported as given. The listener receives
        // the original failCode in either case.
        UserPlugin.getInstance().setLoginStatus(LoginStatusType.NONE_LOGIN);
        if (failCode != 2007 && failCode != 2009) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("result", String.valueOf(failCode));
            map.put("error_msg", msg);
            SDKReport.report("allin_sdk_login", map);
        } else {
            Map<String, String> map = new HashMap<String, String>();
            map.put("result", "100");
            map.put("error_msg", "cancel by user");
            SDKReport.report("allin_sdk_login", map);
        }
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInUserListener userListener = UserPlugin.getInstance().getUserListener();
                if (userListener != null) {
                    userListener.onError(failCode, msg);
                }
            }
        });

    }

    /**
     * Login status is cleared at once. The stored account is cleared only on the main thread after
     * onLogout has run.
     */
    public void onLoginOut() {
        UserPlugin.getInstance().setLoginStatus(LoginStatusType.NONE_LOGIN);
        Map<String, String> map = new HashMap<String, String>();
        map.put("result", "1");
        SDKReport.report("allin_sdk_logout", map);
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInUserListener userListener = UserPlugin.getInstance().getUserListener();
                if (userListener != null) {
                    userListener.onLogout();
                }
                UserPlugin.getInstance().clearAccount();
            }
        });

    }

    /**
     * Reports the logout failure and forwards code and msg to the listener's onError; login status
     * is left unchanged.
     */
    public void onLoginOutFail(final int code, final String msg) {
        Map map = new HashMap();
        map.put("result", "" + code);
        map.put("error_msg", msg);
        SDKReport.report("allin_sdk_logout", map);
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInUserListener userListener = UserPlugin.getInstance().getUserListener();
                if (userListener != null) {
                    userListener.onError(code, msg);
                }
            }
        });

    }

    /**
     * Code 3023 bypasses the pay listener and opens real-name registration on the main thread
     * without resetting pay state, so onRealNameResult still finds a payment in progress and can
     * resume or fail it. Every other code resets pay state and calls onError.
     */
    public void onPayFail(final int code, final String msg) {
        if (code==3023){
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    UserPlugin.getInstance().registerRealName(null);
                }
            });
        }else{
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    PayPlugin.getInstance().resetPay();
                    AllInPayListener payListener = PayPlugin.getInstance().getPayListener();
                    if (payListener != null) {
                        payListener.onError(code, msg);
                    }
                }
            });
        }
        // Every code is reported, 3023 included; 3003 is reported as result 100 with a cancel
        // message rather than its own code.
        if (code == 3003) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("result", "100");
            map.put("error_msg", "cancel by user");
            SDKReport.report("allin_sdk_pay", map);
        } else {
            Map<String, String> map = new HashMap<String, String>();
            map.put("result", String.valueOf(code));
            map.put("error_msg", msg);
            SDKReport.report("allin_sdk_pay", map);
        }
    }

    /**
     * Code 0 delivers info to onQueryResult; any other code passes info as the error message to
     * onError.
     */
    public void onQueryResult(final int code,final String info){
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInRealNameListener listener = UserPlugin.getInstance().getRealNameListener();
                if (listener!=null){
                    if (code==0){
                        listener.onQueryResult(info);
                    }else{
                        listener.onError(code,info);
                    }
                }
            }
        });

    }

    public void onRealNameResult(int code, final String msg) {
        // While a payment is in progress the real-name listener is skipped. Success calls
        // resumePay on the calling thread, not on the main thread. Failure ends the payment
        // through onPayFail with 3022, which resets pay state and notifies the pay listener.
        if (PayPlugin.getInstance().isPaying()){
            if (code==0){
                PayPlugin.getInstance().resumePay();
            }else {
                AllInServer.getInstance().onPayFail(3022,"pay fail:"+msg);
            }
        }else{
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    AllInRealNameListener listener = UserPlugin.getInstance().getRealNameListener();
                    if (listener!=null){
                        if (code==0){
                            listener.onSuccess();
                        }else{
                            listener.onError(code, msg);
                        }
                    }
                }
            });
        }
    }
}
