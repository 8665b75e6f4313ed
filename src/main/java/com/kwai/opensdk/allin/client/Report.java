/*
 * Public entry for the game's custom events; each call passes key and params unchanged to
 * SDKReport.report.
 */
package com.kwai.opensdk.allin.client;

import com.kwai.opensdk.allin.internal.log.SDKReport;

import java.util.Map;

/**
 * The game's custom events.
 */
public class Report {
    public static void report(String key, Map<String, String> params) {
        SDKReport.report(key, params);
    }
}
