/*
 * Describes one downloadable app: its identity, download URL with md5 and sign, local path, schema
 * strings, store entries and state flags. Two fields get non-null defaults, packageName as an
 * empty string and storeInfo as an empty list; the other strings stay null until assigned.
 * toString dumps every field, including each store entry through StoreInfo's own toString.
 */
package com.kwai.allin.alive.model;

import java.util.ArrayList;
import java.util.List;

/**
 * apk信息
 */
public class AppInfo {
    public String appId;
    public String appName;
    public String appType;
    /**
     * Starts as an empty string rather than null, so String calls on an unset package name do not
     * throw.
     */
    public String packageName = "";
    public String downloadUrl;
    public String md5;
    public String sign;
    public String localPath;
    public String schemaStart;
    public String schemaActive;
    /**
     * Starts as an empty, mutable list. Because the field is public, callers can add to it or
     * replace it outright.
     */
    public List<StoreInfo> storeInfo = new ArrayList<>();
    /**
     * Has no explicit initializer, but as a boolean field it still defaults to false, like the
     * flags below.
     */
    public boolean isActive;
    public boolean isYesterdayActive = false;
    public boolean isSilence = false;
    public boolean isInstall = false;


    /**
     * The only flag that defaults to true; toString prints it as download_direct.
     */
    public boolean downloadDirect = true;

    /**
     * One store entry: a store name, a URL, and two package names, packageNameApp and
     * packageNameStore.
     */
    public static class StoreInfo {
        public String store;
        public String url;
        public String packageNameApp;
        public String packageNameStore;

        public StoreInfo() {

        }

        @Override
        public String toString() {
            return "StoreInfo{" +
                    "store='" + store + '\'' +
                    ", url='" + url + '\'' +
                    ", packageNameApp='" + packageNameApp + '\'' +
                    ", packageNameStore='" + packageNameStore + '\'' +
                    '}';
        }
    }

    /**
     * storeInfo is rendered through List's toString, which calls StoreInfo.toString on each
     * element, for example storeInfos=[StoreInfo{store='a', url='b', ...}]. A null list prints as
     * null.
     */
    @Override
    public String toString() {
        return "AppInfo{" +
                "appId='" + appId + '\'' +
                ", appName='" + appName + '\'' +
                ", appType='" + appType + '\'' +
                ", packageName='" + packageName + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", md5='" + md5 + '\'' +
                ", sign='" + sign + '\'' +
                ", localPath='" + localPath + '\'' +
                ", schemaStart='" + schemaStart + '\'' +
                ", schemaActive='" + schemaActive + '\'' +
                ", storeInfos=" + storeInfo +
                "', download_direct=" + downloadDirect +
                "', isActive=" + isActive +
                "', isYesterdayActive=" + isYesterdayActive +
                "', isSilence=" + isSilence +
                '\'' +
                '}';
    }
}
