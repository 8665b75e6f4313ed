package com.kwai.opensdk.allin.internal.plugins.interfaces;

/**
 * A feature wrapper (user, pay) over a channel plug-in.
 */
public interface IPlugins {
    void init();

    boolean isSupport(String funcName);
}
