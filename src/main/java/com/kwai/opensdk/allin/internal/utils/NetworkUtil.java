/*
 * Reports the type name and subtype of the device's connected network. Both public getters share
 * getActiveNetwork, which turns no context, no service, a disconnected network or any exception
 * into null.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A network that exists but is not connected counts as offline.
            return info != null && info.isConnected() ? info : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the connected network's type name ("" if it has none), null when offline
     */
    public static String getNetWorkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Offline is checked before the type name, so null means offline and "" means connected
        // but unnamed.
        return info == null ? null : info.getTypeName() == null ? "" : info.getTypeName();
    }

    /**
     * @return the connected network's subtype, -1 when offline
     */
    public static int getActiveNetworkSubType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // -1 cannot be confused with a real subtype, because 0 already means unknown.
        return info == null ? -1 : info.getSubtype();
    }
}
