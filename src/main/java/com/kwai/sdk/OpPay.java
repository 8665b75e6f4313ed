/*
 * Turns an all-in pay request into a game center payment. pay() parses the PayModel's JSON data
 * into a PayInfo, takes the most recent activity and calls doPay. Every outcome goes back through
 * the OpSDK singleton. Parse errors and a missing activity call onPayFail with 3013 and 1010, and
 * channel failures pass their own code, but onPayFail then remaps all of these. A success hands
 * the channel's result string and the model to checkPayInfo for checking on the server.
 */
package com.kwai.sdk;

import android.app.Activity;

import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPay;
import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OpPay implements IPay {
    @Override
    public Map<String, String> getExtraData() {
        return null;
    }

    @Override
    public boolean isMethodSupport(String s) {
        // Every method name is reported as supported.
        return true;
    }

    @Override
    public void pay(final PayModel payModel) {
        PayInfo payInfo = null;
        try {
            // The opt getters turn missing keys into "" or 0, so only a JSONException leaves
            // payInfo null.
            JSONObject jsonObject = new JSONObject(payModel.getData());
            String order = jsonObject.optString("order");
            String attach = jsonObject.optString("attach");
            int amount = jsonObject.optInt("amount");
            String productName = jsonObject.optString("productName");
            String productDesc = jsonObject.optString("productDesc");
            String callbackUrl = jsonObject.optString("callbackUrl");
            payInfo = new PayInfo(order, attach, amount);
            payInfo.setProductDesc(productDesc);
            payInfo.setProductName(productName);
            payInfo.setCallbackUrl(callbackUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (payInfo == null) {
            // onPayFail maps 3013 to 3002, so the server sees a generic pay failure.
            OpSDK.getSdk().onPayFail(3013, "order json is error");
            return;
        }
        final Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
        if (activity == null) {
            OpSDK.getSdk().onPayFail(1010, "Activity is null");
            return;
        }
        GameCenterSDK.getInstance().doPay(activity, payInfo, new ApiCallback() {
            @Override
            public void onSuccess(String s) {
                OpSDK.v("pay success :" + s);
                // The raw success string becomes the model's extension and is checked on the
                // server before the game is told.
                OpSDK.getSdk().checkPayInfo(s, payModel);
            }

            @Override
            public void onFailure(String s, int code) {
                OpSDK.v("pay fail :" + code);
                OpSDK.getSdk().onPayFail(code, s);
            }
        });
    }

}
