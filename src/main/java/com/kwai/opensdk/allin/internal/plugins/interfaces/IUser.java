/*
 * Contract for a channel's user plug-in; isMethodSupport answers by name whether a call is
 * available, and IUserImpl gives empty bodies to all but login, logoff and isMethodSupport.
 */
package com.kwai.opensdk.allin.internal.plugins.interfaces;

import android.app.Activity;

import com.kwai.opensdk.allin.client.model.ReportModel;

/**
 * The channel's user plug-in. Results go back through AllInServer.
 */
public interface IUser {
    boolean isMethodSupport(String methodName);

    void login();

    void logoff();

    void switchLogin();

    void realNameRegister();

    void queryAntiAddiction();

    void reportExtraData(ReportModel model);

    void showAccountCenter(Activity activity);

    void showFloat(Activity activity);

    void hideFloat(Activity activity);
}
