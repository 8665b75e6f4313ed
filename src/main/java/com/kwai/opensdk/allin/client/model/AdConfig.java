package com.kwai.opensdk.allin.client.model;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * The server's ad setting: default ad product, priority list and drift slots by ad type.
 */
public class AdConfig {
    public int type;
    public List<Integer> types;
    public Map<Integer, JSONObject> adDrifts;
}
