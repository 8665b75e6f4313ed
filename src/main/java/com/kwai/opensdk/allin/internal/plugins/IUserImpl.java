/*
 * Abstract base that gives IUser's optional calls empty bodies, so a channel plug-in built on it
 * must supply only isMethodSupport, login and logoff. Each of these calls returns at once and
 * sends no result.
 */
package com.kwai.opensdk.allin.internal.plugins;

import android.app.Activity;

import com.kwai.opensdk.allin.client.model.ReportModel;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUser;

/**
 * Base of a channel user plug-in: the calls a channel lacks do nothing.
 */
public abstract class IUserImpl implements IUser {

    @Override
    public void switchLogin() {
    }

    @Override
    public void realNameRegister() {
    }

    @Override
    public void queryAntiAddiction() {
    }

    @Override
    public void reportExtraData(ReportModel model) {
    }

    @Override
    public void showAccountCenter(Activity activity) {
    }

    @Override
    public void showFloat(Activity activity) {
    }

    @Override
    public void hideFloat(Activity activity) {
    }
}
