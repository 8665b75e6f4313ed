/*
 * Holds the SDK's log levels. Each level is tied to the android.util.Log priority constant that
 * LogPrinter hands to Log.println.
 */
package com.kwai.opensdk.allin.internal.log;

public interface ILog {
    enum LogLevel {
        VERBOSE(android.util.Log.VERBOSE), DEBUG(android.util.Log.DEBUG), INFO(android.util.Log.INFO),
        WARN(android.util.Log.WARN), ERROR(android.util.Log.ERROR);

        /**
         * One of the android.util.Log constants, from VERBOSE up to ERROR.
         */
        private final int priority;

        LogLevel(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }
    }
}
