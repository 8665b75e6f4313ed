package com.kwai.allin.alive.core.plugin;

/**
 * Common type of every plugin BoxAPI keeps.
 */
public interface BasePlugin {

    default int getVersion() {
        return 0;
    }
}
