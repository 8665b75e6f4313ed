/*
 * Wraps the channel's IPay plug-in in one shared instance that looks the plug-in up lazily,
 * records the current order and listener, and sends payment to the plug-in on the UI thread. pay
 * sets the paying flag, resumePay resends the stored model while that flag holds, and resetPay
 * clears both, so resetPay has to be called once a payment ends or a later resumePay repeats it.
 */
package com.kwai.opensdk.allin.internal.plugins;

import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPay;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPlugins;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;

/**
 * Singleton facade over the IPay plugin. It keeps the pay in progress, so a real-name step in
 * the middle can resume it.
 */
public class PayPlugin implements IPlugins {
    private static final PayPlugin instance = new PayPlugin();
    private IPay pay;
    private boolean payInitialized;
    private AllInPayListener payListener;
    private PayModel payModel;
    private boolean paying;

    public static PayPlugin getInstance() {
        return instance;
    }

    @Override
    public void init() {
        // The lookup runs only once; a null result is remembered as well, so a missing plug-in is
        // not searched for again.
        if (!payInitialized) {
            pay = PluginsManager.getInstance().getPluginInstance(IPay.class);
            payInitialized = true;
        }
        Flog.d("pay", "payInit:" + pay);
    }

    @Override
    public boolean isSupport(String funcName) {
        if (!payInitialized) {
            init();
        }
        if (pay == null) {
            return false;
        }
        // An empty funcName asks only whether a pay plug-in exists; any other name is left to the
        // plug-in.
        return "".equals(funcName) || pay.isMethodSupport(funcName);
    }

    public void pay(final PayModel model, AllInPayListener listener) {
        // Stored before the support check, so getPayListener returns this call's listener even
        // when the call is refused.
        payListener = listener;
        payModel = model;
        if (!isSupport("pay")) {
            paying = false;
            if (listener != null) {
                // Error 1004 goes to the caller's listener, or to the SDK-wide listener when none
                // was given; with neither, the refusal is silent.
                listener.onError(1004, "This method does not support");
            } else if (GlobalData.getAllInSdkListener() != null) {
                GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
            }
            return;
        }
        paying = true;
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                pay.pay(model);
            }
        });
    }

    public AllInPayListener getPayListener() {
        return payListener;
    }

    public boolean isPaying() {
        return paying;
    }

    public void resumePay() {
        if (paying && payModel != null) {
            // Copied to a final local so the runnable pays the model held now, even if resetPay
            // clears the field before it runs.
            final PayModel model = payModel;
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    pay.pay(model);
                }
            });
        }
    }

    public void resetPay() {
        paying = false;
        payModel = null;
    }
}
