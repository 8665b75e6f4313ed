package com.kwai.opensdk.allin.internal.antiaddict;

import com.kwai.opensdk.allin.client.listener.AllInAntiAddictDelegate;
import com.kwai.opensdk.allin.client.model.AntiAddictInfo;
import com.kwai.opensdk.allin.internal.AllInSdkManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.task.ActionTask;

/**
 * Anti-addiction hosting: the channel asks the SDK to poll the user's status (the "addiction"
 * action) and to show the tip frame; the game's delegate hears every status.
 */
public class AntiAddictManager {

    private static volatile boolean sEnabled;
    private static volatile boolean sCustomUI;
    private static volatile AllInAntiAddictDelegate sDelegate;
    private static volatile ActionTask sActionTask;

    /**
     * Never null: it keeps the last status for AllInSDKClient.getAddictionInfo and passes each
     * call on to the game's delegate, if one is set. Entering a locked status (not normal and not closable) also asks
     * the game, on the UI thread, to log the user out.
     */
    private static final AllInAntiAddictDelegate sRecorder = new AllInAntiAddictDelegate() {
        @Override
        public void didAddictInfoUpdate(AntiAddictInfo info) {
            AntiAddictInfo last = AllInSdkManager.getInstance().getAddictionInfo();
            AllInSdkManager.getInstance().setAddictionInfo(info);
            final AllInAntiAddictDelegate delegate = sDelegate;
            if (delegate == null) {
                return;
            }
            delegate.didAddictInfoUpdate(info);
            if (isLocked(info) && !isLocked(last)) {
                ThreadUtil.executeUI(new Runnable() {
                    @Override
                    public void run() {
                        delegate.forceLogout();
                    }
                });
            }
        }

        @Override
        public void forceLogout() {
            AllInAntiAddictDelegate delegate = sDelegate;
            if (delegate != null) {
                delegate.forceLogout();
            }
        }

        @Override
        public boolean isGaming() {
            AllInAntiAddictDelegate delegate = sDelegate;
            return delegate != null && delegate.isGaming();
        }
    };

    private static boolean isLocked(AntiAddictInfo info) {
        return info != null && !info.isNormal() && !info.isCanClose();
    }

    public static AllInAntiAddictDelegate getListener() {
        return sRecorder;
    }

    public static void setupAntiAddictDelegate(AllInAntiAddictDelegate delegate) {
        sDelegate = delegate;
    }

    /**
     * With custom UI the SDK shows no tip frame; the delegate is still told.
     */
    public static void enableCustomUI(boolean enableCustomUi) {
        sCustomUI = enableCustomUi;
    }

    public static boolean isTipDisabled() {
        return sCustomUI;
    }

    /**
     * Whether the channel hosts anti-addiction with the SDK; set when the SDK initialises.
     */
    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    /**
     * The task that polls the user status; set where the SDK starts its tasks.
     */
    public static void setActionTask(ActionTask actionTask) {
        sActionTask = actionTask;
    }

    /**
     * Polls the user status now instead of waiting for the next period.
     */
    public static void syncAntiAddictStatus() {
        ActionTask task = sActionTask;
        if (task != null) {
            task.onImmediateStart();
        }
    }
}
