/*
 * Runs AppUpgradeManager against the /allin/version answer of StandInServer. Each test sets
 * latest_version_code and force_update before AllInSDKClient.init. setUp resets channel and login
 * state and binds the host's download service. initAndWaitForVersion blocks until a new version
 * request is counted and the download path names version 2. The tests then drive login, download,
 * install and cancel through AllInApkUpgradeClient. Outcomes come from the listener events, the
 * GameCenterSDK call log (which must lack doLogin while an upgrade holds the login) and
 * Robolectric's latest toast.
 */
package com.kwai.opensdk.allin.internal.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.kwai.opensdk.allin.client.AllInApkUpgradeClient;
import com.kwai.opensdk.allin.client.AllInApplication;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.enums.LoginStatusType;
import com.kwai.opensdk.allin.client.listener.AllInApkUpgradeListener;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.upgrade.NoOpUpgradeListener;
import com.kwai.opensdk.allin.internal.upgrade.VersionInfo;
import com.kwai.allin.alive.BoxTestHost;
import com.nearme.game.sdk.GameCenterSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.server.StandInServer;

/**
 * The version check at start gating the login, and the APK download and install checks, against the
 * stand-in server's version answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AllInApplication.class)
public class AppUpgradeManagerTest {
    /**
     * Filled by listener callbacks on other threads, so it is synchronized, and has() locks it
     * while iterating.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private Application app;
    private Activity activity;

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class; each test only changes its properties.
        StandInServer.start();
    }

    @Before
    public void setUp() {
        GameCenterSDK.reset();
        app = RuntimeEnvironment.getApplication();
        BoxTestHost.online(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the host binds FileDownloader's service in this process
        BoxTestHost.downloads(app);
        // Resets the user plugin to not logged in, so a login left by an earlier test cannot count
        // as this test's login.
        UserPlugin.getInstance().setLoginStatus(LoginStatusType.NONE_LOGIN);
        // Replaces any upgrade listener that an earlier test left on the singleton manager.
        AppUpgradeManager.getInstance().setUpgradeListener(new NoOpUpgradeListener());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Version 2 is what initAndWaitForVersion looks for in the download path, and what the
        // upgrade listener reports as 'need 2'.
        StandInServer.data().setProperty("upgrade.latest_version_code", "2");
    }

    @After
    public void tearDown() {
        // Restores version 0 and an optional update on the server the class shares.
        StandInServer.data().setProperty("upgrade.latest_version_code", "0");
        StandInServer.data().setProperty("upgrade.force_update", "false");
    }

    private void initAndWaitForVersion(AllInApkUpgradeListener listener) {
        // The request log spans the whole class, so only a count above this snapshot proves that
        // this init asked for the version.
        final int checks = versionChecks();
        AllInSDKClient.init(true, init, "ttkpz", new int[]{1}, listener);
        BoxTestHost.await(new Callable<Boolean>() {
            public Boolean call() {
                return versionChecks() > checks;
            }
        });
        // the same answer again, so the version is in place whichever check ends last
        AppUpgradeManager.getInstance().checkUpdate();
        // The file name carries the version between underscores, so code 2 gives a path containing
        // _2_, which shows that the version 2 answer was applied.
        assertTrue(AppUpgradeManager.getInstance().getDownloadFilePath().contains("_2_"));
    }

    private static int versionChecks() {
        int n = 0;
        for (String request : StandInServer.requests()) {
            // Requests are logged as 'METHOD path?query', so the prefix matches whatever query
            // follows.
            n += request.startsWith("GET /allin/version") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void forcedUpgradeHoldsLoginOptionalLetsItGo() {
        // A forced update must keep login away from the game centre, even after the install is
        // declined.
        StandInServer.data().setProperty("upgrade.force_update", "true");
        initAndWaitForVersion(null);
        AllInSDKClient.login(user);
        // Fixed pauses are used instead of await, because the check is that doLogin does not
        // happen within that time.
        BoxTestHost.settle(500);
        AllInApkUpgradeClient.cancelGotoInstallApk(activity);
        BoxTestHost.settle(300);
        assertFalse(GameCenterSDK.calls().contains("doLogin"));

        StandInServer.data().setProperty("upgrade.force_update", "false");
        // Fetching again with force_update false makes the upgrade optional, after which the same
        // login completes and reports 'login <id>'.
        AppUpgradeManager.getInstance().checkUpdate();
        AllInSDKClient.login(user);
        await("login ");
    }

    @Test
    public void downloadedApkIsCheckedBeforeInstall() throws Exception {
        // Optional update with a listener: the login first reports the needed version and waits,
        // so doLogin is still absent.
        initAndWaitForVersion(upgrade);
        AllInSDKClient.login(user);
        await("need 2");
        assertFalse(GameCenterSDK.calls().contains("doLogin"));

        AllInApkUpgradeClient.gotoDownloadApk(activity);
        await("complete");
        File apk = new File(AppUpgradeManager.getInstance().getDownloadFilePath());
        assertTrue(apk.isFile());
        // Appending one byte keeps the file but changes its checksum, so the install check must
        // refuse it and delete it.
        FileOutputStream out = new FileOutputStream(apk, true);
        out.write('x');
        out.close();
        AllInApkUpgradeClient.gotoInstallApk(activity);
        BoxTestHost.settle(300);
        assertEquals("install cancel , apk checksum mismatch", ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());

        // Drops the first 'complete' so the next await needs a fresh download.
        events.clear();
        AllInApkUpgradeClient.gotoDownloadApk(activity);
        await("complete");
        AllInApkUpgradeClient.gotoInstallApk(activity);
        BoxTestHost.settle(300);
        // The re-downloaded file gets a different refusal message, and no installer activity is
        // started.
        assertEquals("install cancel ,apk illege", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);

        // Cancelling the optional install lets the held login go on.
        AllInApkUpgradeClient.cancelGotoInstallApk(activity);
        await("login ");
    }

    /**
     * Matches by prefix because events carry values such as the account id or a progress percent.
     */
    private boolean has(String prefix) {
        synchronized (events) {
            for (String e : events) {
                if (e.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void await(final String prefix) {
        BoxTestHost.await(new Callable<Boolean>() {
            public Boolean call() {
                return has(prefix);
            }
        });
    }

    /**
     * Init records only errors; this class detects init success through the version request count
     * instead.
     */
    private final AllInInitListener init = new AllInInitListener() {
        public void onSuccess(String s) {
        }

        public void onError(int code, String msg) {
            events.add("init error " + code);
        }
    };

    private final AllInUserListener user = new AllInUserListener() {
        public void onSuccess(AccountModel account) {
            events.add("login " + account.getSdkUserId());
        }

        public void onSwitchAccount(AccountModel account) {
        }

        public void onLogout() {
        }

        public void onError(int code, String msg) {
            events.add("login error " + code);
        }

        public void onQueryResult(String result) {
        }
    };

    /**
     * Records need, complete, waiting, progress and failure events for await; the no-force-upgrade
     * and missing-permission callbacks record nothing.
     */
    private final AllInApkUpgradeListener upgrade = new AllInApkUpgradeListener() {
        public void onWithoutForceUpgrade() {
        }

        public void onApkNeedDownload(VersionInfo info) {
            events.add("need " + info.getVersion());
        }

        public void onApkDownloadComplete(VersionInfo info) {
            events.add("complete");
        }

        public void onForceUpgradeFailNoStorePermission(VersionInfo info) {
        }

        public void onDownloadWaiting() {
            events.add("waiting");
        }

        public void onDownloadProgress(int percent) {
            events.add("progress " + percent);
        }

        public void onDownloadFaild() {
            events.add("download failed");
        }
    };
}
