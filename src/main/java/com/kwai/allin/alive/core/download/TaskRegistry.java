/*
 * Holds process-wide download listeners that AppInfoPlugin adds to every job's events. The list is
 * copy-on-write, so a listener can register while events are being delivered.
 */
package com.kwai.allin.alive.core.download;

import com.kwai.allin.alive.listener.DownloadTaskListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Global observers of every download the box runs, besides each call's own listener.
 */
public final class TaskRegistry {
    private static final List<DownloadTaskListener> LISTENERS = new CopyOnWriteArrayList<>();

    private TaskRegistry() {
    }

    public static void register(DownloadTaskListener listener) {
        // Null and already-registered listeners are ignored, so each one gets every event once.
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void unregister(DownloadTaskListener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Returns the live list; AppInfoPlugin copies it for each event.
     */
    public static List<DownloadTaskListener> listeners() {
        return LISTENERS;
    }
}
