/*
 * Sends the box's log calls to the host's Logger once setLogger has run on any instance, and
 * otherwise to Logcat, always with a KBox_ tag prefix. debug, info and log share one path, which
 * reaches Logcat only in debug mode. warn and error always reach it.
 */
package com.kwai.allin.alive.core.log;

import android.util.Log;

import com.kwai.allin.alive.GlobalConfig;
import com.kwai.allin.alive.Logger;
import com.kwai.allin.alive.api.LoggerSettable;

/**
 * The box's log: to the Logger the host sets, else to Logcat.
 */
public class Logger2 implements LoggerSettable {
    private static final String PREFIX = "KBox_";
    /**
     * Static, so the static helpers see the Logger set on the registered instance.
     */
    private static volatile Logger sLogger;

    public Logger2() {
    }

    @Override
    public void setLogger(Logger logger) {
        sLogger = logger;
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        d(tag, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        e(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    private static void d(String tag, String msg) {
        // String.valueOf makes a null message log as the text "null".
        msg = String.valueOf(msg);
        // The logger is read once into a local, so a concurrent setLogger cannot change it between
        // the check and the call.
        Logger logger = sLogger;
        if (logger != null) {
            logger.d(PREFIX + tag, msg);
        } else if (GlobalConfig.getInstance().isDebug()) {
            Log.d(PREFIX + tag, msg);
        }
    }

    /**
     * Unlike d, there is no debug check here: errors reach Logcat even in release mode when no
     * Logger is set.
     */
    private static void e(String tag, String msg) {
        msg = String.valueOf(msg);
        Logger logger = sLogger;
        if (logger != null) {
            logger.e(PREFIX + tag, msg);
        } else {
            Log.e(PREFIX + tag, msg);
        }
    }
}
