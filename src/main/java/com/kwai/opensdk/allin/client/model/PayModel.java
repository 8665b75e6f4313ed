package com.kwai.opensdk.allin.client.model;

/**
 * A pay request. data is a JSON object with the channel's order fields (order, attach, amount,
 * productName, productDesc, callbackUrl).
 */
public class PayModel {
    private String orderId;
    private String data;
    private String extension;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
