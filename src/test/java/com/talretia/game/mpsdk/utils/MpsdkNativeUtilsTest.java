/*
 * Robolectric tests of the static MpsdkNativeUtils API, run against a fresh activity in each test.
 * Every test first calls initMPSDK with the activity, a game id and a flag, and later calls are
 * expected to act on that activity and game id. The tests cover four areas: permission requests at
 * init and their results, runtime requests reported to a PermissionListener, a per-game open id
 * kept in a file, and metadata and device lookups. Permission state is set on the application
 * shadow, and requests are read back from the activity shadow.
 */
package com.talretia.game.mpsdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MpsdkNativeUtilsTest {
    /**
     * Rebuilt before each test, so the last-requested-permission record on its shadow starts empty
     * every time.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // Set before the activity is built so that the open-id file under external storage can be
        // written; the open-id test checks that the file exists.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void init_requestsMissingPermissions_deniedResultToasts() {
        // No permission is granted in this test, so init with true is expected to ask for all
        // three it needs at once.
        MpsdkNativeUtils.initMPSDK(activity, "g1", true);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);

        // Only the middle result is denied, and the test expects the file read/write warning toast
        // for that denial.
        MpsdkNativeUtils.onRequestPermissionsResult(1, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("没有文件读写权限,请检查是否打开！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestRuntimePermissions_grantedAtOnceOrByResult() {
        // Granted before init, so the later request finds READ_PHONE_STATE already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MpsdkNativeUtils.initMPSDK(activity, "g1", false);
        final List<String> seen = new ArrayList<>();
        PermissionListener listener = new PermissionListener() {
            @Override
            public void granted() {
                seen.add("granted");
            }

            @Override
            public void denied(List<String> deniedPermission) {
                seen.add("denied " + deniedPermission);
            }
        };
        // The test expects granted to be reported at once, while the permission not yet held is
        // still sent to the system request on the next check.
        MpsdkNativeUtils.requestRuntimePermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA}, listener);
        assertEquals("[granted]", seen.toString());
        // Only the permission not yet held goes into the system request.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The result is passed on only when the game asked for permissions at init.
        MpsdkNativeUtils.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // Still one entry: with init false the denial is not reported, so the listener saw only
        // the earlier granted.
        assertEquals(1, seen.size());
        // Init again with true for the same game id, which turns reporting of results on.
        MpsdkNativeUtils.initMPSDK(activity, "g1", true);
        MpsdkNativeUtils.requestRuntimePermissions(new String[]{Manifest.permission.CAMERA}, listener);
        MpsdkNativeUtils.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // The denied permissions reach the listener as a List, so its toString gives the bracketed
        // form this string builds.
        assertEquals("denied [" + Manifest.permission.CAMERA + "]", seen.get(seen.size() - 1));
    }

    @Test
    public void openId_keptPerGameOnExternalStorage() {
        MpsdkNativeUtils.initMPSDK(activity, "g7", false);
        // An empty id is given back unchanged and is not kept, which is why uuid-1 becomes the
        // stored id on the next call.
        assertEquals("", MpsdkNativeUtils.getNativeAppOpenId(""));
        assertEquals("uuid-1", MpsdkNativeUtils.getNativeAppOpenId("uuid-1"));
        assertEquals("the first id stays", "uuid-1", MpsdkNativeUtils.getNativeAppOpenId("uuid-2"));
        // The file is named after the game id and sits under .mpsdk at the external storage root.
        assertTrue(new java.io.File(Environment.getExternalStorageDirectory(), ".mpsdk/mp_game_uid_g7").isFile());

        // A different game id reads its own file, so the id kept for g7 is not returned for g8.
        MpsdkNativeUtils.initMPSDK(activity, "g8", false);
        assertEquals("uuid-3", MpsdkNativeUtils.getNativeAppOpenId("uuid-3"));
    }

    @Test
    public void metaDataChannelAndDevice() {
        MpsdkNativeUtils.initMPSDK(activity, "g1", false);
        assertEquals("oppo", MpsdkNativeUtils.getMetaDataByKey("MPSDK_CHANNEL"));
        // An empty key is expected to give an empty string rather than null.
        assertEquals("", MpsdkNativeUtils.getMetaDataByKey(""));
        assertEquals(Build.MODEL, MpsdkNativeUtils.getPhoneModel());

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Set on the shadow so that getDeviceId has a known value to return once the permission is
        // held.
        shadowOf(tm).setDeviceId("860000000000001");
        // Without READ_PHONE_STATE the key gives an empty string, and the call also starts a
        // request for that permission, which the next line checks.
        assertEquals("without the permission it is asked for", "", MpsdkNativeUtils.getMetaDataByKey("MPSDK_IMEI"));
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Once the permission is granted, getDeviceId returns the id set on the shadow above.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("860000000000001", MpsdkNativeUtils.getDeviceId());
    }
}
