// Stands in for the channel game centre's SDK (sign-in, billing, real-name, exit dialog): its answer callback.
package com.nearme.game.sdk.callback;

public interface ApiCallback {
    void onSuccess(String resultMsg);

    void onFailure(String resultMsg, int resultCode);
}
