// Stand-in for the ad network SDK's init callback.
package com.ixtavio.mobad.api.listener;

public interface IInitListener {
    void onSuccess();

    void onFailed(String msg);
}
