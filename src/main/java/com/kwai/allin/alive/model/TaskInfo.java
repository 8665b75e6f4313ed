/*
 * Download task record: app id, URL, md5, package name, local path and integer progress, plus
 * three flags that all default to false.
 */
package com.kwai.allin.alive.model;

public class TaskInfo {

    public String appId;
    public String url;
    public String md5;
    public String packageName;
    public String path;
    public int progress;
    public boolean needInstall = false;
    public boolean isWifiRequired = false;
    public boolean needShowNotice = false;

}
