/*
 * Plugin contract whose request and report methods each return their result directly as a String,
 * with no callback.
 */
package com.kwai.allin.alive.api;

import com.kwai.allin.alive.core.plugin.BasePlugin;

public interface RequestHandler extends BasePlugin {

    String requestMultiTasks(int limit);

    String requestAdMaterial();

    String reportActivityStatus(String param);

    String requestAdConfig();

    String requestActivityStatus();

    String requestAppStatus();
}
