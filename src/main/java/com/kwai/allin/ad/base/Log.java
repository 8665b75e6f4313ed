/*
 * Routes library logging through a replaceable Logger that defaults to android.util.Log, prefixing
 * every tag with the library version so these entries can be filtered. Analytics events go through
 * a separate optional Report sink, and reportLoad packs load details into a string map for it.
 * Both sinks are static, so setLogger and setReport change behaviour for every caller at once.
 */
package com.kwai.allin.ad.base;

import java.util.HashMap;
import java.util.Map;

public class Log {
    /**
     * Fixed at class load from BuildConfig.VERSION_NAME; with "2.3.0", tag "HttpUtil" is written
     * as "ad_2.3.0_HttpUtil".
     */
    private static final String DEFAULT_TAG = "ad_" + BuildConfig.VERSION_NAME;


    public static
    interface Logger {
        void v(String tag, String msg);

        void i(String tag, String msg);

        void d(String tag, String msg);

        void w(String tag, String msg);

        void e(String tag, String msg);
    }

    private static Logger logger = new Logger() {
        @Override
        public void v(String tag, String msg) {
            android.util.Log.v(tag, msg);
        }

        @Override
        public void i(String tag, String msg) {
            android.util.Log.i(tag, msg);
        }

        @Override
        public void d(String tag, String msg) {
            android.util.Log.d(tag, msg);
        }

        @Override
        public void w(String tag, String msg) {
            android.util.Log.w(tag, msg);
        }

        @Override
        public void e(String tag, String msg) {
            android.util.Log.e(tag, msg);
        }

    };

    /**
     * v, i, d, w and e each skip output while logger is null, so setLogger(null) silences them
     * all.
     */
    public static void v(String tag, String msg) {
        if (logger != null) {
            logger.v(changeTag(tag), msg);
        }
    }

    public static void i(String tag, String msg) {
        if (logger != null) {
            logger.i(changeTag(tag), msg);
        }
    }

    public static void d(String tag, String msg) {
        if (logger != null) {
            logger.d(changeTag(tag), msg);
        }
    }

    public static void w(String tag, String msg) {
        if (logger != null) {
            logger.w(changeTag(tag), msg);
        }
    }

    public static void e(String tag, String msg) {
        if (logger != null) {
            logger.e(changeTag(tag), msg);
        }
    }

    private static String changeTag(String tag) {
        return DEFAULT_TAG + "_" + tag;
    }

    public static void setLogger(Logger logger) {
        Log.logger = logger;
    }

    public interface Report {
        void report(String action, Map<String, String> data);
    }

    public static void setReport(Report report) {
        Log.report = report;
    }

    private static Report report;

    /**
     * Without a Report sink the event falls back to a debug line built from the action and each
     * entry; when data is null nothing is logged at all.
     */
    public static void report(String action, Map<String, String> data) {
        if (report != null) {
            report.report(action, data);
        } else {
            // For action "load" with one entry ad_slot=7 the line reads "Action:load ad_slot:7".
            StringBuilder builder = new StringBuilder();
            builder.append("Action:").append(action);
            if (data != null) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    builder.append(" ")
                            .append(entry.getKey())
                            .append(":")
                            .append(entry.getValue());
                }
                d("report", builder.toString());
            }
        }
    }

    /**
     * The ints are stored as strings. callFrom goes under "ad_source" and adType under "ad_type", so
     * adType 3 becomes "3".
     */
    public static void reportLoad(String action, int callFrom, int adType, String slot, String product) {
        // A null slot or product still goes in as a null value, since HashMap accepts them.
        Map<String, String> map = new HashMap<>();
        map.put("ad_product", product);
        map.put("ad_slot", slot);
        map.put("ad_type", "" + adType);
        map.put("ad_source", "" + callFrom);
        Log.report(action, map);
    }
}
