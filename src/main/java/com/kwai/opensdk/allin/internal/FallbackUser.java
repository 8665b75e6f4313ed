package com.kwai.opensdk.allin.internal;

import com.kwai.opensdk.allin.internal.plugins.IUserImpl;
import com.kwai.opensdk.allin.internal.server.AllInServer;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user plug-in used when no channel user plug-in exists and the property allin_fallback_user
 * is true: it logs in by device id, still through the server's login check.
 */
public class FallbackUser extends IUserImpl {
    private static final FallbackUser instance = new FallbackUser();

    public static FallbackUser getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return "true".equalsIgnoreCase(GlobalData.getPropertieByKey("allin_fallback_user", "false"));
    }

    @Override
    public boolean isMethodSupport(String methodName) {
        return "login".equals(methodName) || "logoff".equals(methodName);
    }

    @Override
    public void login() {
        JSONObject extension = new JSONObject();
        try {
            extension.put("deviceId", DataUtil.getDeviceId());
        } catch (JSONException e) {
            // constant key
        }
        AllInServer.getInstance().checkUserInfo(GlobalData.getPropertieByKey("allin_fallback_platform", "device"),
                extension.toString(), false);
    }

    @Override
    public void logoff() {
        AllInServer.getInstance().onLoginOut();
    }
}
