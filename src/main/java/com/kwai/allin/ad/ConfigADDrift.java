package com.kwai.allin.ad;

import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One entry of the server's ad_drift object: the channel id and, per ad type, the slot id that
 * replaces the default one. The details map ad-type keys ("0", "3", ...) to a slot id, or to an
 * array of slot ids.
 */
public class ConfigADDrift {
    private final int adSDK;
    private final List<Pair<Integer, String>> adDetails = new ArrayList<>();

    public ConfigADDrift(int adSDK, JSONObject details) {
        this.adSDK = adSDK;
        if (details == null) {
            return;
        }
        Iterator<String> keys = details.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            int type;
            try {
                type = Integer.parseInt(key);
            } catch (NumberFormatException e) {
                continue;
            }
            JSONArray array = details.optJSONArray(key);
            if (array == null) {
                adDetails.add(new Pair<>(type, details.optString(key)));
            } else {
                for (int i = 0; i < array.length(); i++) {
                    adDetails.add(new Pair<>(type, array.optString(i)));
                }
            }
        }
    }

    public int getAdSDK() {
        return adSDK;
    }

    public List<Pair<Integer, String>> getAdDetails() {
        return adDetails;
    }
}
