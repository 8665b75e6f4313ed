/*
 * Plugin contract through which an HttpProxy instance is handed to the plugin.
 */
package com.kwai.allin.alive.api;

import com.kwai.allin.alive.core.plugin.BasePlugin;
import com.kwai.allin.alive.listener.HttpProxy;

public interface HttpProxySettable extends BasePlugin {
    void setHttpProxy(HttpProxy proxy);
}
