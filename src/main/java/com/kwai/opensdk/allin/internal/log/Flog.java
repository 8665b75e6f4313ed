package com.kwai.opensdk.allin.internal.log;

import android.util.Base64;
import android.util.Log;

import com.kwai.opensdk.allin.internal.utils.Constant;

import java.nio.charset.Charset;

/**
 * The SDK's log; verbose and debug lines only in debug mode.
 */
public class Flog {

    public static void v(String tag, String msg) {
        if (Constant.DEBUG) {
            LogPrinter.println(ILog.LogLevel.VERBOSE, tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (Constant.DEBUG) {
            LogPrinter.println(ILog.LogLevel.DEBUG, tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        LogPrinter.println(ILog.LogLevel.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        LogPrinter.println(ILog.LogLevel.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        LogPrinter.println(ILog.LogLevel.ERROR, tag, msg);
    }

    public static void logException(Throwable throwable) {
        if (throwable != null) {
            LogPrinter.println(ILog.LogLevel.ERROR, LogPrinter.TAG, Log.getStackTraceString(throwable));
        }
    }

    /**
     * Base64 of the text, for values that should not stand in the log as they are.
     */
    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
