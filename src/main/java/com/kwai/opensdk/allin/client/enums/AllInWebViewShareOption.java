package com.kwai.opensdk.allin.client.enums;

/**
 * Share targets of the full-screen web page. Each is one bit of AllInWebViewConfig.shareValue,
 * e.g. ShortVideo.getValue() | QQ.getValue() offers those two.
 */
public enum AllInWebViewShareOption {
    ShortVideo(1),
    WeChat(1 << 1),
    WeChatMoments(1 << 2),
    QQ(1 << 3),
    QZone(1 << 4),
    Weibo(1 << 5);

    private final int value;

    AllInWebViewShareOption(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
