package com.kwai.opensdk.allin.client.model;

import com.kwai.opensdk.allin.client.enums.AllInWebViewOrientation;
import com.kwai.opensdk.allin.client.enums.AllInWebViewWindowStyle;

/**
 * How AllInWebViewClient shows its page. A null config, or FullScreen, opens the full-screen
 * activity; any other style floats the page over the game.
 */
public class AllInWebViewConfig {

    public AllInWebViewWindowStyle windowStyle = AllInWebViewWindowStyle.FullScreen;
    public boolean hideToolBar;
    /**
     * Bits of AllInWebViewShareOption values offered by the share button; 0 hides it.
     */
    public int shareValue;
    public AllInWebViewOrientation orientation;
    public boolean hideProgressBar;

    private FloatingWindowSize floatingWindowSize;
    private FloatWindowTopLeftCornerPoint floatWindowTopLeftCornerPoint;

    /**
     * Size of the floating window in pixels; null makes a square of half the shorter screen side.
     */
    public static class FloatingWindowSize {
        public int width;
        public int height;

        public FloatingWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Top-left corner of the floating window, in percent of the screen's width and height; null
     * centres it.
     */
    public static class FloatWindowTopLeftCornerPoint {
        public int xAxisComparison;
        public int yAxisComparision;

        public FloatWindowTopLeftCornerPoint(int xAxisComparison, int yAxisComparision) {
            this.xAxisComparison = xAxisComparison;
            this.yAxisComparision = yAxisComparision;
        }
    }

    public FloatingWindowSize getFloatingWindowSize() {
        return floatingWindowSize;
    }

    public void setFloatingWindowSize(FloatingWindowSize floatingWindowSize) {
        this.floatingWindowSize = floatingWindowSize;
    }

    public FloatWindowTopLeftCornerPoint getFloatWindowTopLeftCornerPoint() {
        return floatWindowTopLeftCornerPoint;
    }

    public void setFloatWindowTopLeftCornerPoint(FloatWindowTopLeftCornerPoint point) {
        this.floatWindowTopLeftCornerPoint = point;
    }
}
