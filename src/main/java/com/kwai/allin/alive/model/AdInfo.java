/*
 * Public-field ad record: media URL, cover, width and height, and a nested ActInfo that stays null
 * until assigned.
 */
package com.kwai.allin.alive.model;

public class AdInfo {
    public String id;
    public String appName;
    public String url;
    public String type;
    public String cover;
    public ActInfo actInfo;
    public int width;
    public int height;
    public String guide;
    public String action;
}
