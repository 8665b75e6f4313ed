/*
 * Three login states: not logged in, logging in, and logged in successfully.
 */
package com.kwai.opensdk.allin.client.enums;

public enum LoginStatusType {
    NONE_LOGIN, LOGINING, LOGIN_SUCCESSED
}
