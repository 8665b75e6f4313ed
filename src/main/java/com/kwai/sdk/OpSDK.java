/*
 * Singleton channel adapter between the all-in framework's ISdk hooks and GameCenterSDK; results
 * from the channel are passed on to AllInServer. initSDK must run first: it loads the global
 * properties, initialises the game center with the app secret and registers OPReceive. OpUser and
 * OpPay reach the instance through getSdk() to report login, real-name and pay results, and its
 * methods map channel codes to framework codes. A login ends in onCheckUserInfo, which checks the
 * user on the server off the main thread and may post a certification toast back through
 * uiHandler.
 */
package com.kwai.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.kwai.opensdk.allin.client.listener.AllInExitListener;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.ISdk;
import com.kwai.opensdk.allin.internal.server.AllInServer;
import com.kwai.opensdk.allin.internal.server.LoginResponse;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.ResUtil;
import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.GameExitCallback;

import java.util.Properties;

public class OpSDK implements ISdk {
    private static final boolean DEBUG = true;
    private static final String TAG = "OPPO";
    private static final String CHANNEL = "oppo";
    /**
     * Created eagerly, and the only instance handed out by getSdk.
     */
    private static final OpSDK sdk = new OpSDK();
    /**
     * Filled by initSDK and null before it runs.
     */
    private static Properties params;
    private static final String OP_APP_SECRET = "app_secret_op";
    private static final String OP_APP_ID = "app_id_op";
    private static final String OP_APP_KEY = "app_key_op";
    /**
     * Bound to the main looper so runnables posted from worker threads, such as the toast, run on
     * the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());


    public static OpSDK getSdk() {
        return sdk;
    }


    @Override
    public void onInit() {
    }


    @Override
    public void initSDK(Application application) {
        params = GlobalData.getProperties();
        // getProperty returns null when app_secret_op is absent from the properties.
        GameCenterSDK.init(params.getProperty(OP_APP_SECRET), application);
        OPReceive.register();

    }


    /*[START] 1.用户 */
    @Override
    public boolean needHostingAddictionByAllIn() {
        return true;
    }

    public void sendUserInfo(String extension) {
    }


    public void onCheckUserInfo(final String extension) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // The server check runs through ThreadUtil.execute. A long toast, posted to the main
                // thread, asks for certification when the response requires it.
                LoginResponse rsp = AllInServer.getInstance().checkUserInfoAsync(CHANNEL, extension, false);
                if (rsp != null && rsp.isNeedCertification()) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GlobalData.getContext(), ResUtil.getString(GlobalData.getContext(), "oppo_hint_certification"), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    public void onLoginFail(int code, String msg) {
        // The code argument is not forwarded; every login failure reaches the server as 2002.
        AllInServer.getInstance().onLoginFail(2002, msg);
    }

    public void getUserInfoFail(int code, String msg) {
    }

    @Override
    public boolean onExit(final AllInExitListener listener) {
        final Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
        // Returning false shows no channel exit dialog when there is no live activity; true means
        // the channel dialog now handles exit.
        if (activity == null || activity.isFinishing()) return false;
        GameCenterSDK.getInstance().onExit(activity, new GameExitCallback() {
            @Override
            public void exitGame() {
                // The listener gets 4001 only once the user confirms exit in the channel dialog.
                listener.onExit(4001);
            }
        });
        return true;
    }


    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getVersion() {
        return "";
    }


    /*[END]*/

    public static void v(String msg) {
        // DEBUG is a constant true, so every message is logged.
        if (DEBUG) {
            Flog.d(TAG, msg);
        }
    }

    public void onVerifiedSuccess(int age) {
        // Age maps to a status, e.g. 0 or -3 gives 0, 15 gives 1 and 18 gives 2.
        int status = 0;
        if (age <= 0) {
            status = 0;
        } else if (age < 18) {
            // 青年
            status = 1;
        } else {
            // 成年
            status = 2;
        }
        // The status goes out as a quoted string, e.g. {"status":"1"}, to both the real-name and
        // the query result.
        AllInServer.getInstance().onRealNameResult(0, "{\"status\":\"" + status + "\"}");
        AllInServer.getInstance().onQueryResult(0, "{\"status\":\"" + status + "\"}");
    }

    public void onVerifiedFail(int code, String msg) {
        // Every verification failure is reported as 5001; the channel code is dropped.
        AllInServer.getInstance().onRealNameResult(5001, msg);
        AllInServer.getInstance().onQueryResult(5001, msg);
    }

    public void onPayFail(int code, String msg) {
        v("pay fail_code:" + code + " msg:" + msg);
        // 渠道取消码 1004 映射为取消,其余均为支付失败
        if (code == 1004) code = 3003;
        else code = 3002;
        // The channel message is only logged; the server receives a fixed text, e.g. 1004 becomes
        // 3003 " pay cancel" and 3013 becomes 3002 " pay fail".
        msg = " pay " + (code == 3003 ? "cancel" : "fail");
        AllInServer.getInstance().onPayFail(code, msg);
    }

    public void checkPayInfo(String result, PayModel model) {
        // An empty PayResultModel is passed; only the channel name and the result string reach the
        // server call.
        PayResultModel resultModel=new PayResultModel();
        model.setExtension(result);
        //围绕这个extension,服务器互动
        AllInServer.getInstance().checkPayInfo(CHANNEL,result, resultModel);
    }
}
