/*
 * Fetches the channel configuration over HTTP and keeps the latest parsed result. updateConfig
 * goes through the app's proxy when one is set and the app id is non-empty, otherwise through
 * HttpUtil, moved off the main thread; either way the response reaches mResultCallBack, which
 * parses it and overwrites mChannel.
 */
package com.kwai.allin.ad;

import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.allin.ad.base.HttpUtil;
import com.kwai.allin.ad.base.Log;

import org.json.JSONObject;

public class DefaultConfig extends AdConfigManager.ConfigChangeListener {
    /**
     * volatile because the callback may write it on another thread; a response that fails to parse
     * sets it back to null.
     */
    private volatile ConfigChannel mChannel;

    private OnHttpProxy.OnProxyResult mResultCallBack = new OnHttpProxy.OnProxyResult() {
        @Override
        public void onResult(final String result) {
            mChannel = parseResult(result);
        }
    };

    @Override
    public ConfigChannel updateConfig(boolean sync) {
        final String path = "https://config.example/app/ad/drift?app_id=" + ADApi.mAppId;
        if (ADApi.getApi().getHttpProxy() != null && !TextUtils.isEmpty(ADApi.mAppId)) {
            ADApi.getApi().getHttpProxy().onRequest(path, mResultCallBack);
        } else {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        HttpUtil.getInstance().onRequest(path, mResultCallBack);
                    }
                });
            } else {
                HttpUtil.getInstance().onRequest(path, mResultCallBack);
            }
        }

        // Returns mChannel as it stands; on the background-task path the response lands after this
        // returns and shows up only on a later call.
        return mChannel;
    }

    private ConfigChannel parseResult(String data) {
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                int result = jsonObject.optInt("result");
                if (1 == result) {
                    return new ConfigChannel(data);
                } else {
                    Log.d("AdConfig", data);
                }
            } catch (Exception e) {
                Log.e("AdConfig", "" + e.getMessage());
            }
        } else {
            Log.d("AdConfig", "result:null");
        }
        return null;
    }
}
