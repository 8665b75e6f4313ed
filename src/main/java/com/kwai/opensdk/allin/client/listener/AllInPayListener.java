/*
 * Told how a pay ends: a PayResultModel when it finished, or an error code and message.
 */
package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.model.PayResultModel;

public interface AllInPayListener {
    void finish(PayResultModel result);

    void onError(int code, String msg);
}
