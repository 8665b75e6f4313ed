package com.kwai.opensdk.allin.internal.plugins.interfaces;

import com.kwai.opensdk.allin.client.model.PayModel;

import java.util.Map;

/**
 * The channel's pay plug-in. Results go back through AllInServer.
 */
public interface IPay {
    Map<String, String> getExtraData();

    boolean isMethodSupport(String methodName);

    void pay(PayModel payModel);
}
