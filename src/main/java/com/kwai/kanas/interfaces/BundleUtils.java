package com.kwai.kanas.interfaces;

import android.os.Bundle;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

final class BundleUtils {

    private BundleUtils() {
    }

    /**
     * A JSON object of the Bundle's keys and values; null for a null Bundle.
     */
    @Nullable
    static String toParamsString(@Nullable Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException ignored) {
                // only a non-finite number is refused; that key is left out
            }
        }
        return json.toString();
    }
}
