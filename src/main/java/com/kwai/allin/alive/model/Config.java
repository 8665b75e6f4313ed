/*
 * Holds the app id and the ad app id. Camel-case accessors read and write the snake-case public
 * fields, and both values are null until set.
 */
package com.kwai.allin.alive.model;

/**
 * 应用配置
 */
public class Config {

    public String app_id;
    public String ad_app_id;

    public String getAdAppId() {
        return ad_app_id;
    }

    public void setAdAppId(String ad_app_id) {
        this.ad_app_id = ad_app_id;
    }

    public String getAppId() {
        return app_id;
    }

    public void setAppId(String app_id) {
        this.app_id = app_id;
    }

}
