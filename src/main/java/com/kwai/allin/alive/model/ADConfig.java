/*
 * Mutable ad settings: a string map of ad types plus three flags. Each setting is exposed both as
 * a public field and through a getter/setter pair, so writes through either path are seen by both.
 */
package com.kwai.allin.alive.model;

import java.util.Map;

/**
 * 广告配置
 */
public class ADConfig {
    /**
     * Null until set. setAdType stores the given map reference and getAdType returns that same
     * reference, so callers share the map and can change it.
     */
    public Map<String, String> adType;
    /**
     * All three flags start false, so an unconfigured instance reads as not active, not active
     * yesterday and not silent.
     */
    public boolean isActive = false;
    public boolean isYesterdayActive = false;
    public boolean isSilence = false;

    public Map<String, String> getAdType() {
        return adType;
    }

    public void setAdType(Map<String, String> adType) {
        this.adType = adType;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isYesterdayActive() {
        return isYesterdayActive;
    }

    public void setYesterdayActive(boolean yesterdayActive) {
        isYesterdayActive = yesterdayActive;
    }

    public boolean isSilence() {
        return isSilence;
    }

    public void setSilence(boolean silence) {
        isSilence = silence;
    }
}
