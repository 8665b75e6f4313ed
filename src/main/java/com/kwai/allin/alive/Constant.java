/*
 * Holds shared string and byte constants: exposure and ad-type keywords, media source types, two
 * app package names, and download status codes. The status bytes run 1 to 6 for pending,
 * connected, progress, block complete, retry and started, and -1 to -4 for error, paused,
 * completed and warn.
 */
package com.kwai.allin.alive;

/**
 * 常量定义
 */

public final class Constant {

    /**
     * KS_AD_EXPOSURE_ALL here and KS_AD_TYPE_ALL below share the value "all", so a value alone
     * does not tell which group it came from.
     */
    public static final String KS_AD_EXPOSURE_GAME_TASK = "gameTask";
    public static final String KS_AD_EXPOSURE_SMALL_WIDNWON = "smallWindow";
    public static final String KS_AD_EXPOSURE_ALL = "all";
    /**
     * Source types are kept as the strings "1" and "2", not as ints.
     */
    public static final String KS_AD_SRC_TYPE_IMAGE = "1";
    public static final String KS_AD_SRC_TYPE_VIDEO = "2";

    public static final String KS_AD_TYPE_ACTIVITY = "activity";
    public static final String KS_AD_TYPE_ACTIVE = "active";
    public static final String KS_AD_TYPE_INSTALL = "install";
    public static final String KS_AD_TYPE_ALL = "all";

    /**
     * Two package names kept as plain strings.
     */
    public static final String KS_PACKAGE_NAME = "com.smile.gifmaker";
    public static final String KS_NEBULA_PACKAGE_NAME = "com.kuaishou.nebula";




    /**
     * download pending.
     */
    public static final byte LOAD_STATUS_PENDING = 1;
    /**
     * download connected.
     */
    public static final byte LOAD_STATUS_CONNECTED = 2;
    /**
     * download progress-downloading.
     */
    public static final byte LOAD_STATUS_PROGRESS = 3;
    /**
     * download block completed.
     */
    public static final byte LOAD_STATUS_BLOCKCOMPLETE = 4;
    /**
     * download retry.
     */
    public static final byte LOAD_STATUS_RETRY = 5;
    /**
     * download started.
     */
    public static final byte LOAD_STATUS_STARTED = 6;
    /**
     * download Warn.
     */
    public static final byte LOAD_STATUS_WARN = -4;
    /**
     * download completed.
     */
    public static final byte LOAD_STATUS_COMPLETED = -3;
    /**
     * download paused.
     */
    public static final byte LOAD_STATUS_PAUSED = -2;
    /**
     * download error.
     */
    public static final byte LOAD_STATUS_ERROR = -1;

}
