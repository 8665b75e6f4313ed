/*
 * Carries what parseLoginResult derives from a successful login reply: the account built from the
 * server's game id, token and signature, the open id, and whether certification must happen before
 * login callbacks are sent.
 */
package com.kwai.opensdk.allin.internal.server;

import com.kwai.opensdk.allin.client.model.AccountModel;

public class LoginResponse {


    private AccountModel allinAccountModel;
    private boolean      needCertification;
    private String       openId;

    public AccountModel getAccountModel() {
        return allinAccountModel;
    }

    public String getOpenId() {
        return openId;
    }

    public boolean isNeedCertification() {
        return needCertification;
    }

    public void setAccountModel(AccountModel allinAccountModel) {
        this.allinAccountModel = allinAccountModel;
    }

    public void setNeedCertification(boolean needCertification) {
        this.needCertification = needCertification;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
