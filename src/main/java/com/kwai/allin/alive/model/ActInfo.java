/*
 * Public-field record nested in AdInfo, carrying a deeplink, an expiry string and a boolean
 * exposure flag.
 */
package com.kwai.allin.alive.model;

public class ActInfo {
    public String id;
    public String desc;
    public String deeplink;
    public String detail;
    public String expireAt;
    public boolean exposure;
}
