package com.kwai.opensdk.allin.internal.plugins.interfaces;

import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;

/**
 * Login types, token refresh, binding and the floating ball, for channels that have them.
 */
public interface IUserV2 {
    boolean login(AllInUserListener listener, UserType.Login loginType, boolean onlyGame);

    boolean isSupportLoginWithoutUi(UserType.Login loginType);

    boolean refreshToken(AllInUserListener listener);

    void switchLogin(UserType.Login loginType);

    boolean bind();

    boolean bind(UserType.Login loginType);

    void closeFloat();
}
