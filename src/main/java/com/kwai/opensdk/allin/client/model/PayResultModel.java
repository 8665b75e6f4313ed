/*
 * Holds a finished pay's order id and the channel's answer, and can render both as a JSON object
 * string.
 */
package com.kwai.opensdk.allin.client.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of a successful pay; extension holds the channel's answer.
 */
public class PayResultModel {
    private String orderId;
    private String extension;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String toJSON() {
        JSONObject object = new JSONObject();
        try {
            // org.json's put removes the key for a null value, so a null extension leaves no
            // "extension" key in the output.
            object.put("extension", extension);
            // With orderId null and extension "x" the result is {"extension":"x"}; the
            // JSONException is never expected, as both keys are constants.
            if (orderId != null) {
                object.put("orderId", orderId);
            }
        } catch (JSONException e) {
            // keys are constant, values strings
        }
        return object.toString();
    }
}
