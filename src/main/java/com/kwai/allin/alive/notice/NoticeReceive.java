/*
 * Broadcast receiver that routes notification actions, plus system package and connectivity
 * events, to NoticeManager. An intent carrying a non-empty box_app_id extra is handled as a
 * notification action and dispatched by its action string. Intents without that extra are matched
 * against package-added, package-replaced and connectivity broadcasts. Package events also go to
 * one optional InstallListener set through registPackageListener. register subscribes to the
 * system broadcasts at most once per instance.
 */
package com.kwai.allin.alive.notice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;

import com.kwai.allin.alive.GlobalConfig;
import com.kwai.allin.alive.core.log.Logger2;

public class NoticeReceive extends BroadcastReceiver {

    /**
     * Shared instance returned by getInstance. The registration flag and the listener are kept on
     * it.
     */
    private static final NoticeReceive receive = new NoticeReceive();
    /**
     * Set before registration is attempted and never reset, so if registerReceiver fails, later
     * register calls do not try again.
     */
    private boolean isRegister = false;
    /**
     * Holds at most one listener: a later registPackageListener call replaces the earlier one, and
     * passing null removes it.
     */
    private InstallListener currentListener;

    public static NoticeReceive getInstance() {
        return receive;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The full intent URI is logged only in debug mode.
        if (GlobalConfig.getInstance().isDebug()) {
            Logger2.log("notice", "Receiver:" + intent.toURI());
        }
        try {
            String action = intent.getAction();
            // A non-empty id marks the intent as a notification action. Without it, the action is
            // matched against system broadcasts instead.
            String id = intent.getStringExtra("box_app_id");
            if (!TextUtils.isEmpty(id)) {
                // A notification action with an id but an unrecognized action string is ignored.
                if ("notice_action_change".equals(action)) {
                    NoticeManager.getInstance().stateChange(id);
                } else if ("notice_action_install".equals(action)) {
                    NoticeManager.getInstance().callInstall(context, id);
                } else if ("notice_action_retry".equals(action)) {
                    NoticeManager.getInstance().continueTask(context, id);
                } else if ("notice_action_delete".equals(action)) {
                    NoticeManager.getInstance().onNoticeDelete(context, id);
                }
            } else {
                if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    Uri data = intent.getData();
                    if (data != null) {
                        // For a package: URI the scheme-specific part is the package name, for
                        // example package:com.example.app gives com.example.app.
                        String pname = data.getSchemeSpecificPart();
                        // NoticeManager is called first, then the optional listener receives the
                        // same package name.
                        NoticeManager.getInstance().onPackageAdd(context, pname);
                        if (currentListener != null) {
                            currentListener.onPackageAdd(pname, context);
                        }

                    }
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    NoticeManager.getInstance().onNetStatusChange(context);
                }
            }


        } catch (Exception e) {
            // Any exception from dispatch is printed and swallowed, so it does not escape
            // onReceive.
            e.printStackTrace();
        }

    }

    public void registPackageListener(InstallListener listener) {
        currentListener = listener;
    }

    /**
     * Registers this receiver under two separate filters. The package filter needs the package
     * data scheme to match package broadcasts, which carry a package: URI. Connectivity broadcasts
     * carry no data, so they would not match a filter that declares a scheme.
     */
    public void register(Context context) {
        if (!isRegister) {
            try {
                isRegister = true;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                intentFilter.addDataScheme("package");
                context.registerReceiver(this, intentFilter);

                IntentFilter f = new IntentFilter();
                f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(this, f);

            } catch (Exception e) {

            }
        }
    }

    /**
     * Hook for package installs and updates, called from onReceive with the package name and the
     * receiving context.
     */
    public interface InstallListener {

        public void onPackageAdd(String pkgName, Context context);
    }

}
