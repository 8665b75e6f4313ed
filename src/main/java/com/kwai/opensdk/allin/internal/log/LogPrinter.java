/*
 * Writes one line to logcat and fills in a default level and tag when they are missing.
 */
package com.kwai.opensdk.allin.internal.log;

import android.util.Log;

/**
 * Writes the SDK's log lines to logcat.
 */
public class LogPrinter {
    public static final String TAG = "AllInSDK";

    public static void println(ILog.LogLevel level, String msg) {
        println(level, TAG, msg);
    }

    public static void println(ILog.LogLevel level, String tag, String msg) {
        // A null level becomes INFO and a null tag becomes TAG. String.valueOf turns a null
        // message into the text "null" instead of throwing.
        Log.println(level == null ? Log.INFO : level.getPriority(), tag == null ? TAG : tag, String.valueOf(msg));
    }
}
