/*
 * Told of account events: login, account switch, logout, errors such as 1004 for an unsupported
 * refresh, and a query's raw result string.
 */
package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.model.AccountModel;

public interface AllInUserListener {
    void onSuccess(AccountModel accountModel);

    void onSwitchAccount(AccountModel accountModel);

    void onLogout();

    void onError(int code, String msg);

    void onQueryResult(String result);
}
