/*
 * Describes where a view sits inside a FrameLayout: a gravity, four margins and an optional
 * preferred size, or else a ready LayoutParams that replaces all of these. needFit records which
 * form was used: true for the gravity-based constructors and false once explicit params are given.
 */
package com.kwai.allin.ad;

import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * <p>
 * 坐标
 */

public class Position {


    public int gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;



    private int marginTop;

    private int marginLeft;

    private int marginBottom;

    private int marginRight;

    private boolean needFit=true;

    /*
    默认宽高使用wrap_content，可通过指定宽高
     */
    private int expertWidth=FrameLayout.LayoutParams.WRAP_CONTENT;
    private int expertHeight=FrameLayout.LayoutParams.WRAP_CONTENT;


    private FrameLayout.LayoutParams params;


    public Position() {

    }

    public Position(int gravity) {
        this.gravity = gravity;
    }


    /**
     * The margin applies only for top-centre or bottom-centre gravity:
     * Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL with 20 sets marginBottom to 20, while any other
     * gravity keeps every margin at 0.
     */
    public Position(int gravity, int margin) {
        if (gravity == (Gravity.TOP|Gravity.CENTER_HORIZONTAL)) {
            marginTop = margin;
        } else if (gravity == (Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL)) {
            marginBottom = margin;
        }
        this.gravity = gravity;
    }

    /**
     * Gravity keeps its top-centre default here and the margins stay 0; params is null in every
     * other constructor.
     */
    public Position(FrameLayout.LayoutParams params) {
        needFit = false;
        this.params = params;
    }


    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }


    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }


    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }


    public int getExpertWidth() {
        return expertWidth;
    }

    public void setExpertWidth(int expertWidth) {
        this.expertWidth = expertWidth;
    }

    public int getExpertHeight() {
        return expertHeight;
    }

    public void setExpertHeight(int expertHeight) {
        this.expertHeight = expertHeight;
    }

    /**
     * There is no setter, so needFit is fixed by the constructor that built the object.
     */
    public boolean isNeedFit() {
        return needFit;
    }

    public FrameLayout.LayoutParams getParams() {
        return params;
    }


}
