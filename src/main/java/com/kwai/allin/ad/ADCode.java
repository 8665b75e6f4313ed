/*
 * Result codes used by load, complete and reward callbacks, with readable text for each.
 */
package com.kwai.allin.ad;

public class ADCode {
    public static final int FAIL = 101;        /* 失败 */
    public static final int SUCCESS = 0;        /* 成功 */
    public static final int INVALID = 102;        /* 参数无效 */
    public static final int UN_SUPPORT = 103;    /* 功能不支持 */
    public static final int VIDEO_SKIP = 104;    /* 广告跳过 */
    public static final int VIDEO_INVALID = 105; /* 广告播放失败或已失效 */

    /**
     * Maps each code listed above to a short English message; any other value, such as 106 or a
     * negative number, yields null.
     */
    public static String code2msg(int code) {
        if (code == SUCCESS) {
            return "success";
        }
        if (code == FAIL) {
            return "fail";
        }
        if (code == INVALID) {
            return "params INVALID";
        }
        if (code == UN_SUPPORT) {
            return "method unsupport";
        }
        if (code == VIDEO_SKIP) {
            return "video skip";
        }
        if (code == VIDEO_INVALID) {
            return "video play invalid";
        }
        return null;
    }
}
