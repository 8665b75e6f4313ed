package com.kwai.allin.alive.core.plugin;

import com.kwai.allin.alive.Code;
import com.kwai.allin.alive.core.callback.ResultCallback;

/**
 * A plugin BoxAPI starts on its init thread. The callback is answered exactly once, inside init
 * where possible.
 */
public interface InitListener {

    default void init(ResultCallback callback) {
        loadLocalData(callback);
    }

    default void loadLocalData(ResultCallback callback) {
        callback.onResult(Code.SUCCESS, "");
    }

    /**
     * Higher priorities start later: BoxAPI starts the list from its low end.
     */
    default int getPriority() {
        return 0;
    }
}
