/*
 * Shared constants of the ad layer: channel names and numeric ids, keys for option and report
 * maps, ad types, call sources, the step values an ADCell passes through, and the action names
 * given to Log.report.
 */
package com.kwai.allin.ad;

public class ADConstant {

    /**
     * Ten channel names; each has a numeric id below, e.g. AD_CHANNEL_GDT pairs with
     * AD_CHANNEL_GDT_ID = 4.
     */
    public static final String AD_CHANNEL_XIAOMI = "xiaomi";
    public static final String AD_CHANNEL_KWAI = "kwai";
    public static final String AD_CHANNEL_HUAWEI = "huawei";
    public static final String AD_CHANNEL_PANGOLIN = "bytedance";
    public static final String AD_CHANNEL_GDT = "gdt";
    public static final String AD_CHANNEL_SIGMOB = "sigmob";
    public static final String AD_CHANNEL_OPPO = "oppo";
    public static final String AD_CHANNEL_VIVO = "vivo";
    public static final String AD_CHANNEL_UC = "uc";
    public static final String AD_CHANNEL_4399 = "4399";

    /**
     * AdConfigManager matches a drift's adSDK against the id that ConfigChannel.mapToChannelId
     * gives for a channel name.
     */
    public static final int AD_CHANNEL_KWAI_ID = 2;
    public static final int AD_CHANNEL_PANGOLIN_ID = 3;
    public static final int AD_CHANNEL_GDT_ID = 4;
    public static final int AD_CHANNEL_SIGMOB_ID = 5;
    public static final int AD_CHANNEL_OPPO_ID = 6;
    public static final int AD_CHANNEL_VIVO_ID = 7;
    public static final int AD_CHANNEL_HUAWEI_ID = 8;
    public static final int AD_CHANNEL_UC_ID = 9;
    public static final int AD_CHANNEL_XIAOMI_ID = 10;
    public static final int AD_CHANNEL_ID_4399 = 11;

    public static final String AD_KEY_EXPECT_WIDTH = "expectWidth";
    public static final String AD_KEY_EXPECT_HEIGHT = "expectHeight";

    /**
     * ADCell.onLoadFinish and onComplete fill these with the ADCode value and its message.
     */
    public static final String AD_KEY_AD_ERROR_MSG = "error_msg";
    public static final String AD_KEY_AD_ERROR_CODE = "error_code";

    public static final String AD_KEY_REFRESH_TIME = "refresh_time";

    /**
     * banner广告
     **/
    public static final int AD_TYPE_BANNER = 0;
    /**
     * 插屏广告
     **/
    public static final int AD_TYPE_INTERACTION = 1;
    /**
     * 短视频广告
     **/
    public static final int AD_TYPE_VIDEO = 2;
    /**
     * 激励视频广告
     **/
    public static final int AD_TYPE_REWARD_VIDEO = 3;
    /**
     * 开屏广告
     **/
    public static final int AD_TYPE_SPLASH = 4;

    // 默认广告
    public static final int AD_DEFAULT_TYPE = -1;

    /**
     * 用户id
     **/
    public static final String AD_KEY_USER_ID = "uid";

    /**
     * 广告的位置 AD_BANNER_LOCATION_TOP 设置为顶部  |  AD_BANNER_LOCATION_BOTTOM 设置为底部
     **/
    public static final String AD_KEY_POSITION = "position";

    public static final int AD_BANNER_LOCATION_TOP = 49;
    public static final int AD_BANNER_LOCATION_BOTTOM = 81;
    public static final int AD_BANNER_LOCATION_MIDDLE = 17;


    /**
     * These four keys, plus the two error keys, make up every report map that ADCell and ADHandler
     * build.
     */
    public static final String AD_KEY_AD_PRODUCT = "ad_product";
    public static final String AD_KEY_AD_SRC = "ad_source";
    public static final String AD_KEY_AD_TYPE = "ad_type";
    public static final String AD_KEY_AD_SLOT = "ad_slot";

    /* 广告调用来源 */
    public static final int AD_SOURCE_NORMAL = 0; /* 正常调用 */
    /**
     * Stored as ADCell.callFrom and reported under ad_source as a decimal string, e.g. "1" for
     * AD_SOURCE_AUTO.
     */
    public static final int AD_SOURCE_AUTO = 1; /* 自动播放 */
    public static final int AD_SOURCE_SCENCE = 2; /* 场景 */

    public static final String AD_KEY_SKIP = "skip_video";    /* 视频是否可以跳过 */
    public static final String AD_KEY_SCENE = "scene";

    /* 一个大广告的调用步骤 */
    public static final int AD_STEP_NONE = 0;
    /**
     * ADCell.state moves through these in order: onLoadStart sets 1, onLoadFinish 2, onCallShow 3,
     * onShow 4 and onComplete 5. A new cell starts at AD_STEP_NONE.
     */
    public static final int AD_STEP_LOAD_START = 1;
    public static final int AD_STEP_LOAD_FINISH = 2;
    public static final int AD_STEP_SHOW_BE_CALL = 3;
    public static final int AD_STEP_SHOW = 4;
    public static final int AD_STEP_SHOW_COMPLETE = 5;


    /**
     * Action names passed to Log.report. LOAD_RESULT is sent on a successful load, and
     * LOAD_FAILURE on a failed one, except ADCode.INVALID, which sends nothing.
     */
    public static final String AD_ACTION_REPORT_LOAD_START = "allin_sdk_ad_load_start";
    public static final String AD_ACTION_REPORT_LOAD_RESULT = "allin_sdk_ad_load_result";
    public static final String AD_ACTION_REPORT_LOAD_FAILURE = "allin_sdk_ad_load_failure";
    public static final String AD_ACTION_REPORT_SHOW_SKIP = "allin_sdk_ad_show_skip";
    public static final String AD_ACTION_REPORT_SHOW_FAIL = "allin_sdk_ad_show_failure";
    public static final String AD_ACTION_REPORT_SHOW_COMPLETE = "allin_sdk_ad_show_complete";
    public static final String AD_ACTION_REPORT_SHOW = "allin_sdk_ad_show";
    public static final String AD_ACTION_REPORT_CLOSE = "allin_sdk_ad_close";
    public static final String AD_ACTION_REPORT_CLICK = "allin_sdk_ad_click";
    /**
     * Sent from the onBackground and onForeground callbacks of the LifeUtil listeners that
     * ADCell.onCallShow and ADHandler.show register.
     */
    public static final String AD_ACTION_REPORT_BACKGROUND = "allin_sdk_ad_show_background";
    public static final String AD_ACTION_REPORT_FROEGROUND = "allin_sdk_ad_show_foreground";
    public static final String AD_ACTION_REPORT_REWARD = "allin_sdk_ad_reward";

    /**
     * Reported both by ADCell.onCallShow and by each ADHandler.show overload once its state checks
     * pass.
     */
    public static final String AD_ACTION_REPORT_SHOW_BE_CALL = "allin_sdk_ad_call_to_show";
}
