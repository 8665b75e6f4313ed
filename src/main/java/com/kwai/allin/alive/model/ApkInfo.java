/*
 * Holds an APK's package name, long version code, version name and name.
 */
package com.kwai.allin.alive.model;

public class ApkInfo {

    public long versionCode;
    public String packageName;
    public String versionName;

    public String name;

}
