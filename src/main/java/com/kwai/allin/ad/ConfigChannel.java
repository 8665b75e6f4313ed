/*
 * Holds an ad channel configuration and parses it from a JSON string: a default channel, an
 * ordered priority list of channels and a set of drift entries keyed by integer. Channels arrive
 * as integer ids and are stored as name strings through parseChannel, while mapToChannelId does
 * the reverse lookup. Parsing happens once, in the String constructor, and every field stays
 * public and mutable through plain setters afterwards.
 */
package com.kwai.allin.ad;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigChannel {

    /**
     * The four per-format fields are never filled by the JSON constructor; they change only
     * through direct assignment or the setters.
     */
    public String video;
    public String banner;
    public String rewardVideo;
    public String interaction;

    /**
     * Null unless the payload has a non-empty ad_drift value; holds one entry for each drift key
     * that parsed.
     */
    public List<ConfigADDrift> adDrifts;
    /**
     * Channel names in the payload's ad_priority order; stays null when that array is missing or
     * empty, and an unknown id adds an empty string.
     */
    public List<String> defaultList;
    public String defChannel;

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getRewardVideo() {
        return rewardVideo;
    }

    public void setRewardVideo(String rewardVideo) {
        this.rewardVideo = rewardVideo;
    }

    public String getInteraction() {
        return interaction;
    }

    public void setInteraction(String interaction) {
        this.interaction = interaction;
    }

    public List<String> getDefaultList() {
        return defaultList;
    }

    public void setDefaultList(List<String> defaultList) {
        this.defaultList = defaultList;
    }

    public String getDefChannel() {
        return defChannel;
    }

    public void setDefChannel(String defChannel) {
        this.defChannel = defChannel;
    }

    public List<ConfigADDrift> getAdDrifts() {
        return adDrifts;
    }

    public void setAdDrifts(List<ConfigADDrift> adDrifts) {
        this.adDrifts = adDrifts;
    }

    public ConfigChannel() {

    }

    public ConfigChannel(String data) {
        try {
            // Any parse failure is swallowed, so fields set before the failure keep their values
            // and later ones stay null; a string that is not JSON leaves every field null.
            JSONObject json = new JSONObject(data);
            defChannel = parseChannel(json.optInt("ad_product"));
            JSONArray priorities = json.optJSONArray("ad_priority");
            if (priorities != null && priorities.length() > 0) {
                List<String> tmp = new ArrayList<>();
                for (int i = 0; i < priorities.length(); i++) {
                    tmp.add(parseChannel(priorities.optInt(i)));
                }
                defaultList = tmp;
            }

            // optString gives an empty string for a missing key; when the value is a nested object
            // it comes back as JSON text and is parsed again in parseConfigADDrift.
            String drift = json.optString("ad_drift");
            if (!TextUtils.isEmpty(drift)) {
                adDrifts = parseConfigADDrift(drift);
            }

        } catch (Exception e) {
        }
    }


    /**
     * 渠道号 转 渠道名称
     */
    public static String parseChannel(int id) {
        // Ids 2 through 11 map to fixed names; any other id, including the 0 that optInt gives for
        // a missing field, falls through and returns an empty string.
        String tmp = "";
        switch (id) {
            case 2:
                tmp = "kwai";
                break;
            case 3:
                tmp = "bytedance";
                break;
            case 4:
                tmp = "gdt";
                break;
            case 5:
                tmp = "sigmob";
                break;
            case 6:
                tmp = "oppo";
                break;
            case 7:
                tmp = "vivo";
                break;
            case 8:
                tmp = "huawei";
                break;
            case 9:
                tmp = "uc";
                break;
            case 10:
                tmp = "xiaomi";
                break;
            case 11:
                tmp = "4399";
                break;
        }
        return tmp;
    }

    /**
     * 渠道名称 转 渠道号
     */
    public static int mapToChannelId(String channel) {
        // Inverse of parseChannel: for each id from 2 to 11, mapToChannelId(parseChannel(id))
        // returns that id, and any other name returns 0.
        int id = 0;
        switch (channel) {
            case "kwai":
                id = 2;
                break;
            case "bytedance":
                id = 3;
                break;
            case "gdt":
                id = 4;
                break;
            case "sigmob":
                id = 5;
                break;
            case "oppo":
                id = 6;
                break;
            case "vivo":
                id = 7;
                break;
            case "huawei":
                id = 8;
                break;
            case "uc":
                id = 9;
                break;
            case "xiaomi":
                id = 10;
                break;
            case "4399":
                id = 11;
                break;
        }
        return id;
    }



    private List<ConfigADDrift> parseConfigADDrift(String source) {
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        try {

            List<ConfigADDrift> tmp = new ArrayList<>();

            // The outer catch returns null only when source itself is not a JSON object; each key
            // is handled on its own below.
            JSONObject drifts = new JSONObject(source);
            Iterator<String> iterator = drifts.keys();
            String key;
            String value;
            while (iterator.hasNext()) {
                key = iterator.next();
                value = drifts.optString(key);
                try {
                    // Keys must be decimal integers and values JSON objects; an entry failing
                    // either check, or whose ConfigADDrift constructor throws, is skipped and the
                    // rest are kept. For example, a payload with keys 1 and x keeps only the entry
                    // for 1.
                    tmp.add(new ConfigADDrift(Integer.parseInt(key), new JSONObject(value)));
                } catch (Exception e) {

                }
            }
            return tmp;
        } catch (Exception e) {
            return null;
        }
    }



}
