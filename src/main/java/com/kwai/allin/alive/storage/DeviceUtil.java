/*
 * Static helpers that read device and app identity through the Context held by GlobalConfig,
 * caching most values in static fields after the first successful read. getDeviceId is the central
 * path. It tries the memory cache, the box_config_channel preferences, a file on external storage,
 * ANDROID_ID and finally a random id. Any id it finds below the preferences step is written back
 * to preferences, and ids from ANDROID_ID or generation are also written to the file.
 */
package com.kwai.allin.alive.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.kwai.allin.alive.GlobalConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

public final class DeviceUtil {

    private static String packageNameCache;
    /**
     * Once non-null, getDeviceId returns it without touching preferences or the file.
     */
    private static String deviceIdCache;
    /**
     * Built once at class load from the external storage root, so the id file sits outside the
     * app's private storage.
     */
    private static final String storageDir = Environment.getExternalStorageDirectory() + "/.AllInSdk/";
    private static final String deviceIdFileName = ".deviceid";
    /**
     * Exactly 16 hex digits in either case; the anchors make find() match only the whole string.
     */
    private static final Pattern hexIdPattern = Pattern.compile("^[0-9a-fA-F]{16}$");
    /**
     * Slot 0 holds versionName and slot 1 holds versionCode as text. The same array is returned to
     * callers, so a caller's writes show up in later calls.
     */
    private static String[] versionInfo = new String[2];
    /**
     * Starts empty so getImei treats it as unread. If getDeviceId yields null, the field stays
     * null and the lookup repeats on the next call.
     */
    private static String imei = "";
    /**
     * Filled only as a side effect of getImei on API 23 and above; it stays empty until then.
     */
    private static String imeiList = "";

    @SuppressLint("MissingPermission")
    public static String getImei() {
        if (TextUtils.isEmpty(imei)) {
            try {
                TelephonyManager manager = (TelephonyManager) GlobalConfig.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                // A null manager or a missing phone permission throws here, and the catch below
                // logs it and leaves imei unchanged.
                imei = manager.getDeviceId();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int count = manager.getPhoneCount();
                    // Without this guard, deleteCharAt(-1) on an empty builder would throw.
                    if (count > 0) {
                        StringBuilder idBuilder = new StringBuilder();
                        for (int i = 0; i < count; i++) {
                            idBuilder.append(manager.getDeviceId(i));
                            idBuilder.append(",");
                        }
                        // With two slots returning A and B, the builder holds "A,B," and dropping
                        // the last char gives "A,B". A null slot id is appended as the text null.
                        imeiList = idBuilder.deleteCharAt(idBuilder.length() - 1).toString();
                    }
                }
            } catch (Throwable e) {
                Log.i("getIMEI", String.valueOf(e));
            }
        }
        return imei;
    }

    /**
     * Returns the type name of the active network only when it is connected. Returns null with no
     * ConnectivityManager, with no active or connected network, or when the lookup throws.
     */
    @SuppressLint("MissingPermission")
    public static String getActiveNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (cm != null) {
            try {
                info = cm.getActiveNetworkInfo();
            } catch (Exception e) {
            }
        }
        if (info != null && info.isConnected()) {
            return info.getTypeName();
        }
        return null;
    }

    /**
     * GlobalConfig must hold a Context, or this throws a NullPointerException.
     */
    public static String getConfig(String key, String defValue) {
        return GlobalConfig.getContext()
                .getSharedPreferences("box_config_channel", Context.MODE_PRIVATE)
                .getString(key, defValue);
    }

    /**
     * new FileWriter truncates, so the file ends up holding only this id. Errors are only logged,
     * which leaves the id in preferences and memory alone.
     */
    private static void saveDeviceIdToFile(String deviceId) {
        BufferedWriter bw = null;
        try {
            File storage = new File(storageDir);
            if (!storage.exists()) {
                storage.mkdirs();
            }
            File idFile = new File(storage, deviceIdFileName);
            if (!idFile.exists()) {
                idFile.setWritable(true);
                idFile.createNewFile();
            }
            FileWriter fileWriter = new FileWriter(idFile);
            bw = new BufferedWriter(fileWriter);
            bw.write(deviceId);
        } catch (Exception ex) {
            Log.e("DataStore", ex.toString());
        } finally {
            if (bw != null) {
                try {
                    bw.flush();
                    bw.close();
                } catch (Exception e) {
                    Log.e("DataStore", e.toString());
                }
            }
        }
    }

    /**
     * Call getImei first; otherwise this returns the empty string.
     */
    public static String getImeiList() {
        return imeiList;
    }

    /**
     * 向config写入string
     */
    public static void putConfig(String key, String value) {
        // commit() writes on the calling thread, and its boolean result is discarded.
        GlobalConfig.getContext()
                .getSharedPreferences("box_config_channel", Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .commit();
    }

    /*获取deviceId：依次尝试SharePreference、sdcard文件、ANDROID_ID，最后随机生成 */
    public static String getDeviceId() {
        Context context = GlobalConfig.getContext();
        // Nothing is cached here, so a later call that has a Context retries the full lookup.
        if (context == null) {
            return "";
        }
        if (deviceIdCache != null) {
            return deviceIdCache;
        }

        //尝试从SharePreference读取缓存的DeviceId
        String localDeviceId = getConfig("DeviceId", "");
        if (!TextUtils.isEmpty(localDeviceId)) {
            deviceIdCache = localDeviceId;
            return deviceIdCache;
        }

        //尝试从文件中读取缓存的DeviceId
        String deviceIdFromFile = readDeviceIdFromFile();
        if (!TextUtils.isEmpty(deviceIdFromFile)) {
            deviceIdCache = deviceIdFromFile;
            // Copies a file id back into preferences, so the same id returns after the preferences
            // are lost.
            putConfig("DeviceId", deviceIdCache);
            return deviceIdCache;
        }

        //尝试从ANDROID_ID获取DeviceId
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        boolean isAndroidIdValid = false;
        if (!TextUtils.isEmpty(androidId)) {
            // A 16-digit hex ANDROID_ID becomes "ANDROID_" plus those digits. Any other length, or
            // any non-hex character, falls through to generation.
            isAndroidIdValid = hexIdPattern.matcher(androidId).find();
        }
        if (isAndroidIdValid) {
            deviceIdCache = "ANDROID_" + androidId;
        }

        //是有效id
        if (!TextUtils.isEmpty(deviceIdCache)) {
            putConfig("DeviceId", deviceIdCache);
            saveDeviceIdToFile(deviceIdCache);
            return deviceIdCache;
        }
        //再次重新生成
        deviceIdCache = generateDeviceId();
        // Both return paths of generateDeviceId build an ANDROID_-prefixed string, so this branch
        // runs.
        if (!TextUtils.isEmpty(deviceIdCache)) {
            putConfig("DeviceId", deviceIdCache);
            saveDeviceIdToFile(deviceIdCache);
            return deviceIdCache;
        }
        return deviceIdCache;
    }


    /**
     * 一个数组，返回应用程序的版本名 和 版本号
     */
    public static String[] getVersionInfo() {
        // Reloads only while either slot is empty. If getPackageInfo returns null, the field read
        // throws, and the catch logs it and leaves the slots empty for a retry.
        if (TextUtils.isEmpty(versionInfo[0]) || TextUtils.isEmpty(versionInfo[1])) {
            if (GlobalConfig.getContext() != null) {
                try {
                    PackageInfo packageInfo = getPackageInfo();
                    versionInfo[0] = packageInfo.versionName;
                    versionInfo[1] = "" + packageInfo.versionCode;
                } catch (Exception e) {
                    Log.e("DataUtil", String.valueOf(e));
                }
            }
        }

        return versionInfo;
    }

    /**
     * 获取当前程序的包名
     *
     * @return 当前程序的包名（与build.gradle 里面的 applicationId 相同）
     */
    public static String getPackageName() {
        // Returns null until a call is made while GlobalConfig holds a Context.
        if (TextUtils.isEmpty(packageNameCache)) {
            if (GlobalConfig.getContext() != null) {
                packageNameCache = GlobalConfig.getContext().getPackageName();
            }
        }
        return packageNameCache;
    }

    /**
     * 获取版本号 如: "4.4.2"
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取手机型号 如: "Nexus 6"
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 尝试从sdcard文件中读取deviceId
     */
    private static String readDeviceIdFromFile() {
        // Returns null when the file is missing or reading fails. Otherwise it returns the lines
        // joined up to the first empty one, so an empty file gives "", which getDeviceId treats as
        // absent.
        BufferedReader reader = null;
        try {
            File idFile = new File(storageDir, deviceIdFileName);
            if (!idFile.exists()) {
                return null;
            }
            StringBuilder readStrBuilder = new StringBuilder();
            String tempString;
            FileReader fileReader = new FileReader(idFile);
            reader = new BufferedReader(fileReader);
            tempString = reader.readLine();
            // The loop stops at end of file or at a blank line, and lines are joined without
            // separators: "ab" then "cd" gives "abcd".
            while (!TextUtils.isEmpty(tempString)) {
                readStrBuilder.append(tempString);
                tempString = reader.readLine();
            }
            return readStrBuilder.toString();
        } catch (Throwable ex) {
            Log.e("DataStore", ex.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.e("DataStore", e.toString());
                }
            }
        }
        return null;
    }


    /**
     * Returns null when this app's own package is not found, so callers must handle null. Flag 0
     * requests no extra data.
     */
    private static PackageInfo getPackageInfo() {
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = GlobalConfig.getContext().getPackageManager();
            packageInfo = packageManager.getPackageInfo(GlobalConfig.getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("DataStore", "获取PackageInfo 信息错误" + e.getMessage());
        }
        return packageInfo;
    }


    /**
     * 随机生成一个DeviceId
     */
    private static String generateDeviceId() {
        String serial = Build.SERIAL;
        if (TextUtils.isEmpty(serial)) {
            serial = "NA";
        }
        try {
            long offset;
            // offset lies in [0, 0x6FFFFFFFFFFFFFFF), so value falls in [0x1000000000000000,
            // 0x7FFFFFFFFFFFFFFF) and always prints as 16 hex digits. For example, offset 0 with no
            // serial gives "ANDROID_1000000000000000_NA".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                offset = ThreadLocalRandom.current().nextLong(Long.MAX_VALUE - 0x1000000000000000L);
            } else {
                offset = (long) (new Random().nextDouble() * (Long.MAX_VALUE - 0x1000000000000000L));
            }
            long value = 0x1000000000000000L + offset;
            String hexString = Long.toHexString(value);
            return String.format("ANDROID_%1$s_%2$s", hexString, serial);
        } catch (Throwable ignored) {
            // The fallback uses the time in hex: 255 ms with no serial gives "ANDROID_NAff_NA".
            String tmp = "NA" + Long.toHexString(System.currentTimeMillis());
            return String.format("ANDROID_%1$s_%2$s", tmp, serial);
        }
    }


}
