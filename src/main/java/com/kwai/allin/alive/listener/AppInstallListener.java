/*
 * Callback reporting that the app for a KwaiAppTask was installed, along with its package name.
 */
package com.kwai.allin.alive.listener;

import com.kwai.allin.alive.model.KwaiAppTask;

public interface AppInstallListener {

    public void onInstalled(KwaiAppTask task, String packageName);
}
