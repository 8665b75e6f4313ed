/*
 * Drives an in-app APK upgrade through a single shared instance. checkUpdate loads cached version
 * info from shared preferences, replaces it with the server's answer from a blocking HTTP GET,
 * saves it back, and then, on the UI thread, checks login state and storage permission before
 * telling the listener whether a download is needed or a verified APK is already on disk. The
 * caller then uses downloadApkByDownloader, which writes to a fixed name in the public Downloads
 * folder and reports progress, and installDownloadedApk, which checks the MD5 and package name
 * before opening the system installer. The fields versionInfo, upgradeListener, pendingCallback
 * and pendingPermission carry state between these steps. A storage-permission result arriving
 * through the lifecycle listener re-enters checkLoginAndUpdate.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.kwai.opensdk.allin.client.enums.LoginStatusType;
import com.kwai.opensdk.allin.client.listener.AllInApkUpgradeListener;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListenerImpl;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.provider.FileProvider;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.upgrade.NoOpUpgradeListener;
import com.kwai.opensdk.allin.internal.upgrade.VersionInfo;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.MD5Utils;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class AppUpgradeManager {
    private static final String TAG = "AllInUpdateManager";
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile AppUpgradeManager instance;
    private VersionInfo versionInfo;//update新版本信息

    /**
     * Starts as a no-op listener so callbacks can be fired without a null check; the permission
     * handler compares class names against it to tell whether a real listener has been set.
     */
    private AllInApkUpgradeListener upgradeListener = new NoOpUpgradeListener();
    /**
     * Stored by startUpdate and run by pauseDownload or runPendingCallback, only when the update
     * is not forced; it is never cleared, so later calls run it again.
     */
    private Runnable pendingCallback;
    /**
     * Set when checkStoragePermission asks for storage access, so the permission result handler
     * knows an update check is waiting on that answer.
     */
    private boolean pendingPermission;

    private AppUpgradeManager() {
        // Registered once, because the constructor only runs for the singleton, so permission
        // results from any activity reach this manager.
        GlobalData.addActivityLifeCycleListener(new ActivityLifeCycleListenerImpl() {
            @Override
            public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
                if (versionInfo != null) {//说明第一次更新的时候就没有动态权限，但是之前得存储权限没有完成，而且存在新版本，所以进行更新提示
                    if (pendingPermission) {
                        // Results for other request codes are ignored and leave pendingPermission
                        // set for the storage answer.
                        if (requestCode == PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE.getRequestCode()) {
                            pendingPermission = false;
                            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                // The check is retried only when a real listener is installed;
                                // with the no-op default the retry could report to no one.
                                if (!NoOpUpgradeListener.class.getName().equals(upgradeListener.getClass().getName())) {
                                    checkLoginAndUpdate(null);
                                }
                            } else {
                                // When storage is denied, the listener learns why the upgrade
                                // cannot go on.
                                upgradeListener.onForceUpgradeFailNoStorePermission(versionInfo);
                            }
                        }
                    }
                }

            }
        });
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null.
     */
    public static AppUpgradeManager getInstance() {

        if (instance == null) {
            synchronized (AppUpgradeManager.class) {
                if (instance == null) {
                    instance = new AppUpgradeManager();
                }
            }
        }
        return instance;
    }

    /**
     * Refuses any archive whose package name cannot be read or differs from the host app's, and
     * deletes it, so only an update of this app reaches the installer.
     */
    private void installApk(final Activity activity, File file) {
        String packageName = AppUpgradeManager.getArchivePackageName(activity, file);
        if (TextUtils.isEmpty(packageName) || !packageName.equals(activity.getPackageName())) {
            Toast.makeText(activity, "install cancel ,apk illege", Toast.LENGTH_SHORT).show();
            if (file != null) {
                file.delete();
            }
            return;
        }
        Flog.v(TAG, " gotoInstallApk ");

        Intent install = new Intent(Intent.ACTION_VIEW);
        try {
            // Makes the file world-readable (644) so the installer process can read it; any
            // failure to start chmod is ignored.
            ProcessBuilder builder = new ProcessBuilder("chmod", "644", file.toString());
            builder.start();
        } catch (IOException e) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri = FileProvider.getUriForFile(activity.getApplication(), activity.getPackageName() + ".fileprovider", file);
            //Granting Temporary Permissions to a URI
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            install.setDataAndType(
                    Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        activity.startActivity(install);

    }

    /**
     * Acts only when the server's version code is above the installed one; otherwise the listener
     * hears nothing from here.
     */
    private void startUpdate(final Activity activity, Runnable callback) {
        final int sysVersion = DataUtil.getAppVersionCode();

        if (versionInfo != null && versionInfo.getVersion() > sysVersion) {
            Flog.w(TAG, "startUpdate");
            if (callback != null) {

                pendingCallback = callback;
            }
            // Reuses an earlier download when its path and MD5 were recorded: a matching file is
            // reported as complete, a mismatched one is deleted, and any hashing error is logged,
            // after which the method falls through to request a fresh download.
            if (!TextUtils.isEmpty(versionInfo.getDownloadFilePath()) && !TextUtils.isEmpty(versionInfo.getMd5())) {
                if (new File(versionInfo.getDownloadFilePath()).exists()) {
                    try {

                        String md5 = MD5Utils.toHexString(MD5Utils.getFileMD5Digest(new File(versionInfo.getDownloadFilePath())));
                        if (versionInfo.getMd5().equals(md5)) {
                            upgradeListener.onApkDownloadComplete(versionInfo);
                            return;
                        }
                        new File(versionInfo.getDownloadFilePath()).delete();
                    } catch (Exception e) {
                        Flog.e(TAG, e.getMessage());
                    }

                }
            }
            upgradeListener.onApkNeedDownload(versionInfo);
        }
    }


    /**
     * Saved under the same key loadCachedVersionInfo reads; null info or a null JSON form leaves
     * the old value in place.
     */
    private void saveVersionInfo(VersionInfo versionInfo) {
        if (versionInfo == null) {
            return;
        }
        JSONObject json = versionInfo.toJSONObject();
        if (json == null) {
            return;

        }
        DataUtil.saveSPValue("PREF_KEY_UPDATE_VERSION", json.toString());
    }

    /**
     * Returns an empty string for a missing file, a null PackageManager or an archive that cannot
     * be parsed, and installApk treats empty as a rejection.
     */
    private static String getArchivePackageName(Activity activity, File file) {
        if (file != null && file.exists()) {
            PackageManager pm = activity.getPackageManager();
            if (pm == null) {
                return "";
            }
            PackageInfo packageInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
            if (packageInfo != null && packageInfo.applicationInfo != null) {
                return packageInfo.applicationInfo.packageName;
            }
            return "";
        }
        return "";

    }

    /**
     * Returns true only when a newer version is known and storage can be written (below M, or M
     * and above with the permission granted). Returning false on a missing permission also starts
     * the request and sets pendingPermission so the lifecycle listener can resume the check.
     */
    private boolean checkStoragePermission(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            Flog.w(TAG, "activity is finish so cancel update");
            return false;
        }
        int sysVersion = DataUtil.getAppVersionCode();
        Flog.w(TAG, "now versionIs :" + sysVersion + " newVersion:" + (versionInfo != null ? versionInfo.getVersion() : " no data"));
        if (versionInfo != null && versionInfo.getVersion() > sysVersion) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    //进行动态权限申请
                    PermissionUtil.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE);
                    Flog.w(TAG, "no storage permission is finish so cancel update");
                    pendingPermission = true;
                    return false;
                }
            }
            pendingPermission = false;

            return true;
        }
        // When the installed app has already reached the cached version, the leftover APK is
        // deleted if storage is writable; for example installed 12 with cached version 12 and a
        // recorded path removes that file.
        if (versionInfo != null && versionInfo.getVersion() <= sysVersion && !TextUtils.isEmpty(versionInfo.getDownloadFilePath())) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED)) {
                if (new File(versionInfo.getDownloadFilePath()).exists()) {

                    new File(versionInfo.getDownloadFilePath()).delete();
                    Flog.w(TAG, "app is new ,so delete apk file");
                }
            }
        }
        pendingPermission = false;
        return false;
    }

    /**
     * 获取新版本信息
     */
    private VersionInfo fetchVersionInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", GlobalData.getProperties().getProperty("kwai_app_id"));
        Request.Builder builder = OkHttpManager.getDefaultRequestBuild().get()
                .url(OkHttpManager.buildUrl(Constant.getAppVersionUrl(), params));
        String content = null;
        try {
            Call call = OkHttpManager.getOkHttpClient(null).newCall(builder.build());
            Response response = call.execute();
            if (response != null && response.isSuccessful()) {
                // Only the success branch reads the body, which also consumes the response; the
                // failure branch closes it explicitly.
                content = response.body().string();
            } else if (response != null) {
                Flog.e(TAG, "获取强更信息失败:" + response.code() + "  " + response.message());
                response.close();
            }
            if (!TextUtils.isEmpty(content)) {
                JSONObject json = new JSONObject(content);
                // A result value of 1 marks a valid update answer; any other value falls through
                // to the cached info.
                if (1 == json.optInt("result")) {
                    VersionInfo versionInfo = new VersionInfo();
                    String packageName = json.optString("package");
                    // An answer for another package is ignored; an empty package name is accepted
                    // as this app.
                    if (!TextUtils.isEmpty(packageName) && !packageName.equals(DataUtil.getPackageName())) {
                        return this.versionInfo;
                    }
                    int latestVersionCode = json.optInt("latest_version_code");
                    String latestVersionName = json.optString("latest_version_name");
                    String description = json.optString("description");
                    boolean force = json.optBoolean("force_update");
                    String url = json.optString("download_url");
                    long size = json.optLong("file_size");
                    String md5 = json.optString("checksum");

                    versionInfo.setPackageName(packageName);
                    versionInfo.setVersion(latestVersionCode);
                    versionInfo.setVersionName(latestVersionName);
                    versionInfo.setDescription(description);
                    versionInfo.setForce(force);
                    versionInfo.setUrl(url);
                    versionInfo.setSize(size);
                    versionInfo.setMd5(md5);
                    // For the same version and force flag, the cached MD5 and download path are
                    // carried over (the cached MD5 replaces the server checksum) so startUpdate
                    // can find and reuse a file already downloaded.
                    if (this.versionInfo != null && this.versionInfo.getVersion() == versionInfo.getVersion()
                            && this.versionInfo.isForce() == versionInfo.isForce()) {
                        if (!TextUtils.isEmpty(this.versionInfo.getMd5())
                                && !TextUtils.isEmpty(this.versionInfo.getDownloadFilePath())) {
                            versionInfo.setMd5(this.versionInfo.getMd5());
                            versionInfo.setDownloadFilePath(this.versionInfo.getDownloadFilePath());
                        }

                    }
                    return versionInfo;
                }
            }
        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
            Flog.logException(e);
        }
        return this.versionInfo;
    }

    /**
     * Returns null when nothing is stored or the stored JSON cannot be parsed.
     */
    private VersionInfo loadCachedVersionInfo() {
        String content = DataUtil.getSPValue("PREF_KEY_UPDATE_VERSION");
        if (content == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(content);

            return new VersionInfo(json);
        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * Runs on the UI thread and recomputes the APK path from versionInfo, so it must match the
     * path used by downloadApkByDownloader.
     */
    public void installDownloadedApk(final Activity activity) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                File install = new File(getDownloadFilePath());
                if (!install.exists()) {
                    Toast.makeText(activity, "install cancel , apk not found", Toast.LENGTH_SHORT).show();
                    return;
                }
                String expectedMd5 = versionInfo.getMd5();
                String md5 = null;
                try {
                    md5 = MD5Utils.toHexString(MD5Utils.getFileMD5Digest(install));
                } catch (NoSuchAlgorithmException e) {
                    Flog.e(TAG, e.getMessage());
                } catch (IOException e) {
                    Flog.e(TAG, e.getMessage());
                }
                // Compared case-insensitively; when no expected MD5 is known the check is skipped
                // and the computed hash is recorded, and a failed hash (null) with a known MD5
                // counts as a mismatch.
                if (!TextUtils.isEmpty(expectedMd5) && !expectedMd5.equalsIgnoreCase(md5)) {
                    Toast.makeText(activity, "install cancel , apk checksum mismatch", Toast.LENGTH_SHORT).show();
                    install.delete();
                    return;
                }
                // The path and hash are recorded and saved in the background so a later
                // startUpdate can report the download as complete instead of fetching it again.
                versionInfo.setDownloadFilePath(install.getAbsolutePath());
                if (md5 != null) {
                    versionInfo.setMd5(md5);
                }
                ThreadUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        //缓存更新信息
                        saveVersionInfo(versionInfo);
                    }
                });
                installApk(activity, install);
            }
        });

    }

    /**
     * A null listener is ignored and the previous one kept.
     */
    public void setUpgradeListener(AllInApkUpgradeListener upgradeListener) {
        if (upgradeListener == null) {
            return;
        }
        this.upgradeListener = upgradeListener;
        if (this.upgradeListener != null) {
            // Tells a listener that arrives after checkUpdate right away that no upgrade is
            // pending, the same signal checkUpdate gives.
            if (versionInfo == null || versionInfo.getVersion() <= DataUtil.getAppVersionCode()) {
                this.upgradeListener.onWithoutForceUpgrade();
            }

        }
    }

    /**
     * 验证登录状态和是否需要更新
     */
    public void checkLoginAndUpdate(final Runnable callback) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (GlobalData.getMainActivity() == null) {
                    if (callback != null) {
                        callback.run();
                    }
                    return;
                }

                // The upgrade prompt is only offered before login; any state other than NONE_LOGIN
                // skips it.
                if (UserPlugin.getInstance().getLoginStatus() != LoginStatusType.NONE_LOGIN) {
                    //已经登录或者登录中
                    if (callback != null) {
                        callback.run();
                    }
                    return;
                }
                if (AppUpgradeManager.getInstance().checkStoragePermission(GlobalData.getMainActivity())) {
                    AppUpgradeManager.getInstance().startUpdate(GlobalData.getMainActivity(), callback);
                } else if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    public void checkUpdate() {
        // Cached info is loaded first so fetchVersionInfo can fall back to it and carry over its
        // MD5 and path.
        versionInfo = loadCachedVersionInfo();
        versionInfo = fetchVersionInfo();
        if (versionInfo != null) {
            this.saveVersionInfo(versionInfo);
        }
        if (upgradeListener != null) {
            if (versionInfo == null || versionInfo.getVersion() <= DataUtil.getAppVersionCode()) {
                this.upgradeListener.onWithoutForceUpgrade();
            }
        }
        // Runs even when no update exists, so the permission check can still delete a stale APK.
        checkLoginAndUpdate(null);
    }

    /**
     * Downloads to getDownloadFilePath(), the same path installDownloadedApk later opens;
     * versionInfo must already be set.
     */
    public void downloadApkByDownloader(final Activity activity) {
        Flog.v(TAG, " gotoDownloadByDownloder ");

        FileDownloader.getImpl().create(versionInfo.getUrl())
                .setPath(getDownloadFilePath())
                .setListener(new FileDownloadLargeFileListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        Flog.v(TAG, " pending");

                        if (upgradeListener != null) {
                            upgradeListener.onDownloadWaiting();
                        }
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {

                        // When the server sends no length, the size from the version info is used;
                        // if both are zero or less, no progress is reported. Example: 5,000,000 of
                        // 20,000,000 bytes gives 25; the long arithmetic keeps soFarBytes * 100
                        // from overflowing.
                        long nowTotal = totalBytes;
                        if (totalBytes <= 0) {
                            nowTotal = versionInfo.getSize();
                        }
                        if (nowTotal <= 0) {
                            return;
                        }
                        int progress = (int) (soFarBytes * 100L / nowTotal);
                        if (upgradeListener != null) {
                            upgradeListener.onDownloadProgress(progress);
                        }
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        Flog.v(TAG, "apk completed");
                        if (upgradeListener != null) {
                            upgradeListener.onApkDownloadComplete(versionInfo);
                        }

                    }

                    // A pause is reported to the listener the same way as a pending start.
                    @Override
                    protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        Flog.v(TAG, " paused");

                        if (upgradeListener != null) {
                            upgradeListener.onDownloadWaiting();
                        }
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        Log.v(TAG, " error");

                        if (upgradeListener != null) {
                            upgradeListener.onDownloadFaild();
                        }
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {

                    }
                }).start();

    }


    /**
     * Builds "<package>_<versionCode>_<versionName>.apk" in the public Downloads folder, for
     * example com.example.game_12_1.2.0.apk; returns an empty string when no version info is
     * known.
     */
    public String getDownloadFilePath() {
        if (versionInfo == null) {
            return "";
        }
        File downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloadPath.mkdir();
        String fileName = GlobalData.getContext().getPackageName() + "_" + versionInfo.getVersion() + "_" + versionInfo.getVersionName() + ".apk";
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName).getAbsolutePath();

    }

    /**
     * 暂停下载
     */
    public void pauseDownload() {
        // For an update that is not forced, runs the stored continuation so the game can go on,
        // then pauses every FileDownloader task, not just this one.
        if (versionInfo != null && !versionInfo.isForce() && this.pendingCallback != null) {
            pendingCallback.run();
        }
        FileDownloader.getImpl().pauseAll();
    }

    /**
     * Same condition as pauseDownload, but downloads keep running.
     */
    public void runPendingCallback() {
        if (versionInfo != null && !versionInfo.isForce() && this.pendingCallback != null) {

            pendingCallback.run();
        }
    }
}
