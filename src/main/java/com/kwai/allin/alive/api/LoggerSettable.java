/*
 * Plugin contract through which a Logger instance is set on the plugin.
 */
package com.kwai.allin.alive.api;

import com.kwai.allin.alive.Logger;
import com.kwai.allin.alive.core.plugin.BasePlugin;

public interface LoggerSettable extends BasePlugin {

    void setLogger(Logger logger);

}
