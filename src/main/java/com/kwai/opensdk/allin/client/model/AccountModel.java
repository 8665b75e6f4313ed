/*
 * A plain holder for the account values granted at login, with getters and setters that store
 * whatever they are given without any checks.
 */
package com.kwai.opensdk.allin.client.model;

/**
 * The account the SDK server grants at login.
 */
public class AccountModel {
    private String sdkUserId;
    /**
     * The token and its sign are kept as separate strings; nothing here checks that they belong
     * together.
     */
    private String sdkToken;
    private String sdkTokenSign;
    private String extension;

    public String getSdkUserId() {
        return sdkUserId;
    }

    public void setSdkUserId(String sdkUserId) {
        this.sdkUserId = sdkUserId;
    }

    public String getSdkToken() {
        return sdkToken;
    }

    public void setSdkToken(String sdkToken) {
        this.sdkToken = sdkToken;
    }

    public String getSdkTokenSign() {
        return sdkTokenSign;
    }

    public void setSdkTokenSign(String sdkTokenSign) {
        this.sdkTokenSign = sdkTokenSign;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    @Override
    public String toString() {
        // Each value is wrapped in quotes, so a null field prints as 'null', e.g.
        // sdkUserId='null'.
        return "AccountModel{sdkUserId='" + sdkUserId + "', sdkToken='" + sdkToken
                + "', sdkTokenSign='" + sdkTokenSign + "', extension='" + extension + "'}";
    }
}
