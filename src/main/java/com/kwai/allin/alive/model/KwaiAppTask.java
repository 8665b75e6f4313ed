/*
 * Public-field record of one task: app download data, ad material, a style policy and value,
 * status, and a free-form extension string. Every getter returns its field directly, some under
 * different names: getExpireDate reads taskExpireDate and getThumb reads adThumb. Equality depends
 * only on taskId and appId together.
 */
package com.kwai.allin.alive.model;

/**
 * 任务详情
 */
public class KwaiAppTask {


    public String taskId;
    public String taskDes;
    public String taskAction;

    public String appId;
    public String taskUrl;
    /**
     * Defaults to the string "0" rather than null, so getExpireDate returns "0" for a task whose
     * expiry was never set.
     */
    public String taskExpireDate = "0";
    public String appName;
    public String appMd5;
    public String appPackage;
    public boolean appInstall;

    public String adId;
    public String adThumb;
    public String adType;
    public String adUrl;
    /**
     * Source height and width are stored as strings, so getSrcHeight and getSrcWidth return
     * unparsed text that callers must convert before doing arithmetic.
     */
    public String adSrcHeight;
    public String adSrcWidth;
    public String adGuideText;
    /**
     * Stored as a String here, whereas ActInfo keeps its exposure as a boolean.
     */
    public String exposure;
    public String detail;

    /**
     * The only field with a setter; all other fields are assigned directly.
     */
    public String extension;

    public String stylePolicy;
    public String styleValue;

    /**
     * taskStatus and taskIgnore have no accessors and are read and written only through the public
     * fields, as are taskDes, appMd5, appPackage and detail.
     */
    public String taskStatus;

    public boolean taskIgnore;


    /**
     * Equal only when both taskId and appId match. For example, the same taskId with a different
     * appId gives false. Any non-KwaiAppTask, including null, gives false. equals is called on
     * this object's taskId and appId, so both must be non-null here; the other object's values may
     * be null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof KwaiAppTask) {
            return taskId.equals(((KwaiAppTask) obj).getTaskId())
                    && appId.equals(((KwaiAppTask) obj).appId);
        }
        return false;
    }

    /**
     * 获取广告物料
     */
    public String getAdUrl() {
        return adUrl;
    }

    /**
     * 获取广告类型
     */
    public String getAdType() {
        return adType;
    }

    /**
     * 获取应用唯一id
     */
    public String getAppId() {
        return appId;
    }

    /**
     * 获取应用下载链接
     */
    public String getTaskUrl() {
        return taskUrl;
    }

    /**
     * 获取过期时间
     */
    public String getExpireDate() {
        return taskExpireDate;
    }

    /**
     * 获取应用名
     */
    public String getAppName() {
        return appName;
    }

    /**
     * 获取任务标识符
     */
    public String getTaskId() {
        return this.taskId;
    }

    /**
     * 是否安装
     */
    public boolean isAppInstall() {
        return this.appInstall;
    }

    /**
     * 获取缩略图
     */
    public String getThumb() {
        return this.adThumb;
    }

    /**
     * 获取热区说明
     */
    public String getGuideText() {
        return this.adGuideText;
    }

    /**
     * 获取原图宽度
     */
    public String getSrcWidth() {
        return this.adSrcWidth;
    }

    /**
     * 获取原图高度
     */
    public String getSrcHeight() {
        return this.adSrcHeight;
    }

    /**
     * 获取是否曝光
     */
    public String getExposure() {
        return this.exposure;
    }


    public String getTaskAction() {
        return this.taskAction;
    }

    public String getStylePolicy() {
        return this.stylePolicy;
    }

    public String getStyleValue() {
        return this.styleValue;
    }

    public String getExtension() {
        return this.extension;
    }

    /**
     * 安装任务信息扩展添加
     */
    public void setExtension(String extension) {
        this.extension = extension;
    }
}
