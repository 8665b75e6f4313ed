/*
 * Holds one static IKwaiLogger for the process. get() throws IllegalStateException until init()
 * has stored a logger, and each later init() replaces the one held.
 */
package com.kwai.middleware;

import android.support.annotation.NonNull;

public class KwaiLoggerWrapper {

    private static IKwaiLogger sLogger;

    @NonNull
    public static IKwaiLogger get() {
        if (sLogger == null) {
            throw new IllegalStateException("Invoker init() first!!\n如果引用了Kanas, 请先初始化Kanas模块。");
        }
        return sLogger;
    }

    public static void init(@NonNull IKwaiLogger logger) {
        sLogger = logger;
    }
}
