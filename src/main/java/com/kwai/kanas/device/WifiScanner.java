/*
 * Reads Wi-Fi scan results and the current connection from WifiManager and copies them into
 * WifiScanResult objects, a serializable form with fixed JSON field names. getWifiList converts
 * every scan result the platform holds. getCurrentWifi looks for the scan result matching the
 * connected network and, failing that, builds a partial entry from the connection info alone. Both
 * go through getScanResults, which returns null when the service is missing or the call fails.
 */
package com.kwai.kanas.device;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WifiScanner {

    public static List<WifiScanResult> getWifiList(Context context) {
        // Returns an empty list, never null, when no scan results are available.
        List<WifiScanResult> wifiList = new ArrayList<>();
        List<ScanResult> scanResults = getScanResults(context);
        if (scanResults != null) {
            for (ScanResult scan : scanResults) {
                WifiScanResult wifiScanResult = new WifiScanResult();
                wifiScanResult.ssid = scan.SSID;
                wifiScanResult.bssid = scan.BSSID;
                wifiScanResult.capabilities = scan.capabilities;
                wifiScanResult.level = scan.level;
                wifiScanResult.frequency = scan.frequency;
                //17以上才支持
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    wifiScanResult.timestamp = scan.timestamp;
                }
                wifiList.add(wifiScanResult);
            }
        }
        return wifiList;
    }

    public static WifiScanResult getCurrentWifi(Context context) {
        WifiScanResult wifiScanResult = null;
        // The service is taken from the application context.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            // Only a fully associated connection, with supplicant state COMPLETED, is reported.
            // Otherwise the method returns null.
            if (connectionInfo != null && connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                List<ScanResult> scanResults = getScanResults(context);
                if (scanResults != null) {
                    for (ScanResult scan : scanResults) {
                        // An entry matches only when both BSSID and SSID agree after removing
                        // double quotes, since WifiInfo reports the SSID wrapped in quotes. A null
                        // field on either side rules the entry out.
                        if (connectionInfo.getBSSID() != null && scan.BSSID != null && TextUtils.equals(connectionInfo.getBSSID().replace("\"", ""), scan.BSSID.replace("\"", ""))
                                && connectionInfo.getSSID() != null && scan.SSID != null && TextUtils.equals(connectionInfo.getSSID().replace("\"", ""), scan.SSID.replace("\"", ""))) {
                            wifiScanResult = new WifiScanResult();
                            wifiScanResult.ssid = scan.SSID;
                            wifiScanResult.bssid = scan.BSSID;
                            wifiScanResult.capabilities = scan.capabilities;
                            wifiScanResult.level = scan.level;
                            wifiScanResult.frequency = scan.frequency;
                            //17以上才支持
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                wifiScanResult.timestamp = scan.timestamp;
                            }
                            // The first matching entry wins.
                            break;
                        }
                    }
                }
                // With no matching scan entry, the result is built from the connection info: SSID
                // and BSSID as reported, including any quotes. Capabilities stay null, and level
                // and timestamp stay 0.
                if (wifiScanResult == null) {
                    wifiScanResult = new WifiScanResult();
                    wifiScanResult.ssid = connectionInfo.getSSID();
                    wifiScanResult.bssid = connectionInfo.getBSSID();
                    //21以上才支持
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        wifiScanResult.frequency = connectionInfo.getFrequency();
                    }
                }

            }
        }
        return wifiScanResult;
    }

    @Nullable
    private static List<ScanResult> getScanResults(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        List<ScanResult> scanResults = null;
        try {
            // A thrown exception is logged and gives null, the same as a missing service.
            scanResults = wifiManager.getScanResults();
        } catch (Exception e) {
            Log.e("kanas", "wifiManager.getScanResults() invoke failed", e);
        }
        return scanResults;
    }

    /**
     * Plain data holder whose SerializedName values fix the JSON keys independently of the field
     * names. Level and frequency are copied as the platform reports them, in dBm and MHz.
     */
    public static final class WifiScanResult implements Serializable {

        @SerializedName("ssid")
        public String ssid;

        @SerializedName("bssid")
        public String bssid;

        @SerializedName("capabilities")
        public String capabilities;

        @SerializedName("level")
        public int level;

        @SerializedName("frequency")
        public int frequency;

        @SerializedName("timestamp")
        public long timestamp;
    }
}
