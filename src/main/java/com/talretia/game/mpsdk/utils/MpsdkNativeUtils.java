/*
 * Static Android helpers for a game SDK. `initMPSDK` must run first: it stores the Context and
 * game ID in static fields and can request storage and phone-state permissions. The host
 * Activity's permission callback must forward results to `onRequestPermissionsResult`, which
 * reports them to the listener saved by the latest `requestRuntimePermissions` call. The other
 * methods keep a per-game UUID in a hidden folder on external storage, read the device IMEI, and
 * look up a channel code in manifest meta-data, all through the stored Context and game ID.
 */
package com.talretia.game.mpsdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MpsdkNativeUtils {

    public static final String TAG = "MpsdkNativeUtils";
    private static final String DIRECTORY_NAME = ".mpsdk";
    /**
     * Set by `initMPSDK` and used by every permission, telephony and manifest lookup; it is cast
     * to Activity whenever permissions are requested, so it must be one in that case.
     */
    private static Context mContext;
    private static boolean mIsNeetRequestPermission;
    private static final int REQUEST_PERMISSIONS_STATE = 1;
    /**
     * Stays "1" until `initMPSDK` runs; it is appended to `FILE_NAME`, so each game ID gets its
     * own UUID file.
     */
    private static String GAME_ID = "1";
    /**
     * Holds only the most recent listener; a later `requestRuntimePermissions` call replaces it,
     * and results for earlier requests then go to the new one.
     */
    private static PermissionListener mListener;
    /**
     * Besides the two storage permissions, the array also holds `READ_PHONE_STATE`, which
     * `getDeviceId` needs.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };
    private static final String FILE_NAME = "mp_game_uid_";

    /**
     * @param context
     * @param IsNeetRequestPermission
     * @param gameId:游戏的唯一ID,用于区分UUID文件.
     * @description IsNeetRequestPermission为true时申请运行时权限
     */
    public static void initMPSDK(Context context, String gameId, boolean IsNeetRequestPermission) {
        mContext = context;
        GAME_ID = gameId;
        mIsNeetRequestPermission = IsNeetRequestPermission;

        if (mIsNeetRequestPermission) {
            requestRuntimePermissions(PERMISSIONS_STORAGE, new PermissionListener() {
                @Override
                public void granted() {
                    // 用户接受授权
                    Log.e(TAG, "MPSDK读写SDCard权限申请通过");
                }

                @Override
                public void denied(List<String> deniedPermission) {
                    // 用户拒绝授权
                    for (String permission : deniedPermission) {
                        // The toast is shown once per denied permission, so refusing two of the
                        // three shows it twice.
                        Toast.makeText(mContext, "没有文件读写权限,请检查是否打开！", Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "MPSDK读写SDCard权限申请未通过");
                    }
                }
            });
        }
    }

    /**
     * 申请运行时权限
     *
     * @param PermissionString
     * @param listener
     */
    public static void requestRuntimePermissions(String[] PermissionString, PermissionListener listener) {
        mListener = listener;
        // Below API 23 permissions are granted at install time, so nothing is requested and the
        // listener is never called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        List<String> permissionList = new ArrayList<>();
        for (String permission : PermissionString) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                //如果没有授权
                permissionList.add(permission);
            } else {
                // `granted()` runs once for each permission already held, so with all three held
                // it runs three times and no request is made.
                mListener.granted();
            }
        }

        // Only the missing permissions are asked for; the answer arrives later in the Activity's
        // callback, which must pass it to `onRequestPermissionsResult`.
        if (!permissionList.isEmpty()) {
            // 申请权限
            ActivityCompat.requestPermissions((Activity) mContext, permissionList.toArray(new String[permissionList.size()]), REQUEST_PERMISSIONS_STATE);
        }
    }

    /**
     * 将返回的请求权限的结果传递出去
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are ignored unless `initMPSDK` was told to request permissions, even when
        // `requestRuntimePermissions` or `getDeviceId` made the request.
        if (!mIsNeetRequestPermission) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // An interrupted request delivers empty arrays, in which case no listener method is
        // called.
        if (grantResults.length > 0) {
            List<String> deniedPermission = new ArrayList<>();
            for (int i = 0; i < grantResults.length; i++) {
                int grantResult = grantResults[i];
                // `permissions` and `grantResults` are index-aligned, so entry i of each describes
                // the same permission.
                String permission = permissions[i];
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    mListener.granted();
                } else {
                    deniedPermission.add(permission);
                }
            }
            // `denied` is called at most once, with every refused permission, after `granted` has
            // run for each accepted one.
            if (!deniedPermission.isEmpty()) {
                mListener.denied(deniedPermission);
            }
        }
    }

    /**
     * 获取设备的手机型号
     */
    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * 传入UUID时先写入SDcard,再读取SDcard上的UUID
     * 没有,返回空串,有返回UUID
     */
    public static String getNativeAppOpenId(String uuid) {
        // A null or empty uuid skips the write, so the call only reads whatever ID is already
        // stored.
        if (uuid != null && !uuid.isEmpty()) {
            writeUUIDToSDCard(uuid);
        }
        // The writer keeps an existing file, so this returns the first ID ever stored for the game
        // ID: with "abc" stored, passing "xyz" still returns "abc".
        return readUUIDFromSDCard();
    }

    /**
     * 读UUID
     */
    private static String readUUIDFromSDCard() {
        String content = "";
        FileInputStream inputStream = null;
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            File internalFile = Environment.getExternalStorageDirectory();
            // Resolves to `<external storage>/.mpsdk/mp_game_uid_<GAME_ID>`, the same path
            // `writeUUIDToSDCard` builds.
            File dirFile = new File(internalFile + File.separator + DIRECTORY_NAME, FILE_NAME + GAME_ID);
            if (!dirFile.exists()) {
                System.err.println("UUID file is not exists................");
                return "";
            }
            try {
                inputStream = new FileInputStream(dirFile);
                // `available()` sizes the buffer to the whole file, which is read in one call and
                // decoded with the platform default charset, as the writer encoded it.
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                content = new String(buffer);
            } catch (Exception e) {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns an empty string when storage is not mounted or reading throws.
        return content;
    }


    private static boolean writeUUIDToSDCard(String uuid) {
        FileOutputStream outputStream = null;
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            File internalFile = Environment.getExternalStorageDirectory();
            // Here `dirFile` is the `.mpsdk` directory itself, while `file` is the UUID file
            // inside it.
            File dirFile = new File(internalFile + File.separator + DIRECTORY_NAME);
            File file = new File(internalFile + File.separator + DIRECTORY_NAME + File.separator + FILE_NAME + GAME_ID);
            /*mkdir() 创建此抽象路径名指定的目录。 mkdirs() 创建此抽象路径名指定的目录，包括所有必需但不存在的父目录。*/
            if (!dirFile.exists()) {
                dirFile.mkdir();
            } else {
                // An existing file is left untouched and reported as success, so the first stored
                // UUID stays fixed for that game ID.
                if (file.exists()) {
                    return true;
                }
            }

            try {
                outputStream = new FileOutputStream(file);
                /*
                getBytes()
                使用平台的默认字符集将该 String 编码为一系列字节，将结果存储到新的字节数组中。
             getBytes(String charsetName)
                使用指定的字符集将该 String 编码为一系列字节，将结果存储到新的字节数组中。
                */
                outputStream.write(uuid.getBytes());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            // True means the bytes were written or the file already existed; false comes only from
            // unmounted storage or an exception while opening or writing.
            return true;
        }
        return false;
    }

    /**
     * 获取设备的IMEI设备码
     */
    public static String getDeviceId() {
        String IMEI = "";
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Without `READ_PHONE_STATE` this only starts a permission request and returns an
            // empty string; the IMEI can be read on a later call once the user grants it.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // 判断是否具有权限
                // 请求权限
                ActivityCompat.requestPermissions((Activity) mContext,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        REQUEST_PERMISSIONS_STATE);
            } else {
                // A null device ID leaves IMEI as the empty string, so the method returns ""
                // rather than null.
                if (telephonyManager.getDeviceId() != null) {
                    IMEI = telephonyManager.getDeviceId();
                }
            }
            Log.d("mpsdk deviceid--->", IMEI);
        }
        return IMEI;
    }


    /**
     * 根据key获取值: MPSDK_CHANNEL返回App meta中的渠道号, MPSDK_IMEI返回设备IMEI
     *
     * @param MpsdkMapKey
     * @return
     */
    public static String getMetaDataByKey(String MpsdkMapKey) {
        String mapValue = "";
        if (MpsdkMapKey == null || MpsdkMapKey.isEmpty()) {
            return mapValue;
        }
        // Any key other than these two returns an empty string.
        if ("MPSDK_CHANNEL".equals(MpsdkMapKey)) {
            // The key itself is passed on as the meta-data name, so the manifest entry must be
            // named `MPSDK_CHANNEL`.
            mapValue = getMpsdkChannelCode(MpsdkMapKey);
        } else if ("MPSDK_IMEI".equals(MpsdkMapKey)) {
            mapValue = getDeviceId();
        }
        return mapValue;
    }


    /**
     * 获取META 中的code
     *
     * @param metaKey
     * @return
     */
    private static String getMpsdkChannelCode(String metaKey) {
        String metaValue = "";
        if (metaKey == null || metaKey.isEmpty()) {
            return metaValue;
        }
        try {
            PackageManager pm = mContext.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) {
                metaValue = "";
            } else {
                // A missing key makes `get` return null and `toString` throw
                // `NullPointerException`, which is caught below and leaves `metaValue` empty; a
                // numeric value such as 1001 becomes "1001".
                metaValue = appInfo.metaData.get(metaKey).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // A missing channel is fatal: an Error is thrown instead of returning empty, so
        // `getMetaDataByKey("MPSDK_CHANNEL")` either yields a non-empty value or throws.
        if (metaValue == null || metaValue.isEmpty()) {
            String errMsg = "MPSDK_CHANNEL未配置,请在AndroidManifest.xml中配置";
            Log.e(TAG, errMsg);
            throw new Error(errMsg);
        }
        return metaValue;
    }


}
