/*
 * Makes reportAction final, so every box action and its data map go to SDKReport; subclasses
 * supply the remaining callbacks.
 */
package com.kwai.allin.box;

import com.kwai.allin.alive.listener.OnGlobalCallBack;
import com.kwai.opensdk.allin.internal.log.SDKReport;

import java.util.Map;

public abstract class KBoxCallBack extends OnGlobalCallBack {
    @Override
    public final void reportAction(String action, Map<String, String> map) {
        SDKReport.report(action, map);
    }
}
