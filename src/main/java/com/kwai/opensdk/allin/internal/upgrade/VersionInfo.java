/*
 * Holds one offered app version and converts it to and from JSON under the server's key names, so
 * one type serves both for parsing a response and for storing it. The JSON constructor and
 * toJSONObject use the same nine keys; the empty constructor with setters builds one by hand.
 * Missing keys fall back to opt defaults instead of failing.
 */
package com.kwai.opensdk.allin.internal.upgrade;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A version the server offers, kept in the preferences as JSON with the server's keys.
 */
public class VersionInfo {
    private int version;
    private String versionName;
    private String description;
    private boolean force;
    private String url;
    private long size;
    private String md5;
    /**
     * Written and read under download_file_path with the server's fields, so it is kept when the
     * object is saved.
     */
    private String downloadFilePath;
    private String packageName;

    public VersionInfo() {
    }

    /**
     * The opt getters never throw: absent keys give "" for strings, 0 for numbers and false for
     * force_update, so partial JSON still yields an object.
     */
    public VersionInfo(JSONObject json) {
        packageName = json.optString("package");
        version = json.optInt("latest_version_code");
        versionName = json.optString("latest_version_name");
        description = json.optString("description");
        force = json.optBoolean("force_update");
        url = json.optString("download_url");
        // Read as a long, so sizes past 2^31 - 1 bytes still fit.
        size = json.optLong("file_size");
        md5 = json.optString("checksum");
        downloadFilePath = json.optString("download_file_path");
    }

    public JSONObject toJSONObject() {
        try {
            // put with a null value removes the key, so an unset string field is left out of the
            // JSON and reads back as "".
            return new JSONObject().put("package", packageName).put("latest_version_code", version)
                    .put("latest_version_name", versionName).put("description", description)
                    .put("force_update", force).put("download_url", url).put("file_size", size)
                    .put("checksum", md5).put("download_file_path", downloadFilePath);
        } catch (JSONException e) {
            // Callers get null instead of an exception and must check for it.
            return null;
        }
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getDownloadFilePath() {
        return downloadFilePath;
    }

    public void setDownloadFilePath(String downloadFilePath) {
        this.downloadFilePath = downloadFilePath;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
