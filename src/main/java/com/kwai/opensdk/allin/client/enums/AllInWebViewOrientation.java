package com.kwai.opensdk.allin.client.enums;

import android.content.res.Configuration;

/**
 * Screen orientation of the full-screen web page; the value travels as an int extra.
 */
public enum AllInWebViewOrientation {
    Portrait(Configuration.ORIENTATION_PORTRAIT),
    Landscape(Configuration.ORIENTATION_LANDSCAPE);

    private final int value;

    AllInWebViewOrientation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for a value no constant has.
     */
    public static AllInWebViewOrientation valueOf(int value) {
        for (AllInWebViewOrientation orientation : values()) {
            if (orientation.value == value) {
                return orientation;
            }
        }
        return null;
    }
}
