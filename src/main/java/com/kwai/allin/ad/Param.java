/*
 * Carries the settings for building an ad backend: app credentials and channel, an associated
 * class, one slot id per ad format, and layout and behaviour options. Fields start with defaults
 * and change through setters or public fields, and nothing here validates them. toString prints
 * the ids and sizes for logging.
 */
package com.kwai.allin.ad;

import com.kwai.allin.ad.base.IAD;

/**
 * <p>
 * 构建信息封装,关联加载类名
 */

public class Param {


    public String appId;
    public String appKey;
    public String channel;
    /**
     * The class associated with this configuration; null unless setClazzName is called.
     */
    public Class<IAD> clazzName;

    public String bannerId;
    public String interactId;
    public String videoId;
    public String rewardVideoId;

    //banner
    public Position bannerPosition;

    /**
     * Banner size defaults to 600 by 90 when not overridden.
     */
    public int bannerWidth = 600;

    public int bannerHeight = 90;

    //插屏
    public int interactWidth = 1;

    /**
     * Both interstitial dimensions default to 1, unlike the banner defaults.
     */
    public int interactHeight = 1;


    /**
     * Defaults to true and is reachable only through getShowNotification and setShowNotification.
     */
    private boolean showNotification = true;


    /**
     * A Boolean so null can mean not set: the setter takes a primitive and stores true or false,
     * while the getter may return null.
     */
    private Boolean videoPortrait;

    //是否为付费线上用户
    public Boolean isPaid;


    public Param() {

    }

    /**
     * Fills only the credentials and channel; every other field keeps its default.
     */
    public Param(String appId, String appKey, String channel) {
        this.appId = appId;
        this.appKey = appKey;
        this.channel = channel;
    }


    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getChannel() {
        return channel;
    }

    public Class<IAD> getClazzName() {
        return clazzName;
    }

    public void setClazzName(Class<IAD> clazzName) {
        this.clazzName = clazzName;
    }

    public String getBannerId() {
        return bannerId;
    }

    public void setBannerId(String bannerId) {
        this.bannerId = bannerId;
    }

    public String getInteractId() {
        return interactId;
    }

    public void setInteractId(String interactId) {
        this.interactId = interactId;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getRewardVideoId() {
        return rewardVideoId;
    }

    public void setRewardVideoId(String rewardVideoId) {
        this.rewardVideoId = rewardVideoId;
    }

    public Position getBannerPosition() {
        return bannerPosition;
    }

    public void setBannerPosition(Position bannerPosition) {
        this.bannerPosition = bannerPosition;
    }

    public int getBannerWidth() {
        return bannerWidth;
    }

    public void setBannerWidth(int bannerWidth) {
        this.bannerWidth = bannerWidth;
    }

    public int getBannerHeight() {
        return bannerHeight;
    }

    public void setBannerHeight(int bannerHeight) {
        this.bannerHeight = bannerHeight;
    }

    public int getInteractWidth() {
        return interactWidth;
    }

    public void setInteractWidth(int interactWidth) {
        this.interactWidth = interactWidth;
    }

    public int getInteractHeight() {
        return interactHeight;
    }

    public void setInteractHeight(int interactHeight) {
        this.interactHeight = interactHeight;
    }

    public void setVideoPortrait(boolean videoPortrait) {
        this.videoPortrait = videoPortrait;
    }

    public Boolean getVideoPortrait() {
        return videoPortrait;
    }

    public boolean getShowNotification() {
        return showNotification;
    }

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

    public void setPaid(Boolean paid) {
        isPaid = paid;
    }

    /**
     * A null isPaid, meaning it was never set, reads as false.
     */
    public boolean getPaid(){
        return isPaid==null?false:isPaid.booleanValue();
    }

    @Override
    public String toString() {
        // showNotification, videoPortrait and isPaid are left out of this text.
        return "Param{" +
                "appId='" + appId + '\'' +
                ", appKey='" + appKey + '\'' +
                ", channel='" + channel + '\'' +
                ", clazzName=" + clazzName +
                ", bannerId='" + bannerId + '\'' +
                ", interactId='" + interactId + '\'' +
                ", videoId='" + videoId + '\'' +
                ", rewardVideoId='" + rewardVideoId + '\'' +
                ", bannerPosition=" + bannerPosition +
                ", bannerWidth=" + bannerWidth +
                ", bannerHeight=" + bannerHeight +
                ", interactWidth=" + interactWidth +
                ", interactHeight=" + interactHeight +
                '}';
    }
}
