package com.kwai.kanas.interfaces;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;

/**
 * Settings of Kanas. Only the context must be given; intervals are in ms.
 */
@AutoValue
public abstract class KanasConfig {

    public abstract Context context();

    /**
     * The debug overlay with the current page is shown unless this is FALSE.
     */
    @Nullable
    public abstract Boolean showPageInfoView();

    /** A session ends after this long in the background. */
    public abstract long newSessionBkgIntervalMs();

    public abstract boolean autoLaunchEvent();

    /** Coming back after more than this long in the background is a hot launch. */
    public abstract long hotLaunchBkgIntervalMs();

    public abstract boolean autoAddAppUsageEvent();

    /** How often the usage time is saved while in the foreground; 0 or less saves nothing. */
    public abstract long appUsageSaveInterval();

    public abstract boolean autoWifiStatEvent();

    /** Must be more than 0. */
    public abstract long wifiStatIntervalMs();

    /** The share of HTTP 200 answers that LoggedCall reports, from 0 to 1. */
    public abstract float apiSuccessSampleRatio();

    /** When true the builders' checks throw. */
    public abstract boolean debugMode();

    public static Builder builder(Context context) {
        return new AutoValue_KanasConfig.Builder()
                .context(context)
                .showPageInfoView(Boolean.FALSE)
                .newSessionBkgIntervalMs(30 * 60 * 1000L)
                .autoLaunchEvent(true)
                .hotLaunchBkgIntervalMs(30 * 1000L)
                .autoAddAppUsageEvent(true)
                .appUsageSaveInterval(10 * 1000L)
                .autoWifiStatEvent(true)
                .wifiStatIntervalMs(5 * 60 * 1000L)
                .apiSuccessSampleRatio(0.1f)
                .debugMode(false);
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder context(Context context);

        public abstract Builder showPageInfoView(@Nullable Boolean showPageInfoView);

        public abstract Builder newSessionBkgIntervalMs(long newSessionBkgIntervalMs);

        public abstract Builder autoLaunchEvent(boolean autoLaunchEvent);

        public abstract Builder hotLaunchBkgIntervalMs(long hotLaunchBkgIntervalMs);

        public abstract Builder autoAddAppUsageEvent(boolean autoAddAppUsageEvent);

        public abstract Builder appUsageSaveInterval(long appUsageSaveInterval);

        public abstract Builder autoWifiStatEvent(boolean autoWifiStatEvent);

        public abstract Builder wifiStatIntervalMs(long wifiStatIntervalMs);

        public abstract Builder apiSuccessSampleRatio(float apiSuccessSampleRatio);

        public abstract Builder debugMode(boolean debugMode);

        public abstract KanasConfig build();
    }
}
