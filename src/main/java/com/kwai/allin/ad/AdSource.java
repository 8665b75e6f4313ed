package com.kwai.allin.ad;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The allowed values of an ad type and of a call source (ADConstant).
 */
public class AdSource {

    @IntDef({ADConstant.AD_DEFAULT_TYPE, ADConstant.AD_TYPE_BANNER, ADConstant.AD_TYPE_INTERACTION,
            ADConstant.AD_TYPE_VIDEO, ADConstant.AD_TYPE_REWARD_VIDEO, ADConstant.AD_TYPE_SPLASH})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ADSTYLE {
    }

    @IntDef({ADConstant.AD_SOURCE_NORMAL, ADConstant.AD_SOURCE_AUTO, ADConstant.AD_SOURCE_SCENCE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SOURCEID {
    }
}
