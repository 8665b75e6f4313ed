/*
 * Tests the request monitor pipeline. A call through the shared OkHttp client is stored as a
 * MonitorProvider row, which MonitorUploader's UploadThread later sends to the server and deletes.
 * The first test polls the provider through storedRows and, between checks, asks every live
 * UploadThread to upload now. It passes once ExtrasEndpoints holds a 200 record for the version
 * command and no row is left. The second test swaps in an UploadThread whose looper setup blocks
 * on a latch, and checks that a value enqueued before the thread's handler exists is still stored.
 */
package com.kwai.opensdk.allin.internal.monitor;

import android.content.ContentValues;
import android.database.Cursor;

import com.kwai.allin.alive.BoxTestHost;
import com.google.gson.JsonObject;
import com.kwai.opensdk.allin.client.AllInApplication;
import com.kwai.opensdk.allin.client.SdkTestGame;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import okhttp3.Request;
import standin.server.ExtrasEndpoints;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = AllInApplication.class)
public class MonitorProviderTest {

    /**
     * The cmd column holds the request path URL-encoded, so this matches the version request made
     * below.
     */
    private static final String CMD = "%2Fallin%2Fversion";

    @Test
    public void aRequestThroughTheSharedClientIsStoredThenUploadedAndDeleted() throws Exception {
        SdkTestGame.init();
        // The test relies on the SDK's shared client to record this call; the response is closed
        // at once, since only the stored row matters.
        OkHttpManager.getOkHttpClient(null).newCall(new Request.Builder()
                .url(StandInServer.baseUrl() + "/allin/version?app_id=ks_game_demo").build()).execute().close();
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return storedRows(CMD) > 0;
            }
        });

        // The thread asks for its first upload five minutes after it starts; Robolectric drops
        // that message when the test that started the thread ends, so the upload is asked for here,
        // again while rows are left: one saved after a batch was taken waits for the next upload.
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done only when an upload has reached the server and no row for the command is
                // left.
                if (uploaded() && storedRows(CMD) == 0) {
                    return true;
                }
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    // The thread is found among all live threads because the test holds no
                    // reference to it.
                    if (thread instanceof MonitorUploader.UploadThread && thread.isAlive()) {
                        ((MonitorUploader.UploadThread) thread).scheduleUpload(0);
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void aValueEnqueuedBeforeTheThreadIsReadyIsSaved() throws Exception {
        SdkTestGame.init();
        // init starts this thread; its handler is not made until the latch opens
        final CountDownLatch ready = new CountDownLatch(1);
        // The static field is set before MonitorUploader.init below, so that call starts this
        // latched subclass.
        Field field = MonitorUploader.class.getDeclaredField("uploadThread");
        field.setAccessible(true);
        field.set(null, new MonitorUploader.UploadThread() {
            @Override
            protected void onLooperPrepared() {
                try {
                    ready.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // The normal setup, which creates the handler, runs only after the latch opens.
                super.onLooperPrepared();
            }
        });
        MonitorUploader.init(RuntimeEnvironment.getApplication());
        ContentValues values = new ContentValues();
        // Fills the columns that storedRows reads; cmd 'early' keeps these rows apart from the
        // version request rows.
        values.put("call_id", System.currentTimeMillis());
        values.put("clientTimestamp", System.currentTimeMillis());
        values.put("cmd", "early");
        values.put("errorCode", 200);
        values.put("cost", 1);
        values.put("remoteip", "");
        // The finally opens the latch even if enqueueValues throws, so the thread is not left
        // blocked.
        try {
            MonitorUploader.enqueueValues(values);
        } finally {
            ready.countDown();
        }
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return storedRows("early") > 0;
            }
        });
    }

    private static boolean uploaded() {
        for (JsonObject record : ExtrasEndpoints.monitorRecords()) {
            // Only a record for the version command with errorCode 200 counts.
            if (CMD.equals(record.get("cmd").getAsString()) && record.get("errorCode").getAsInt() == 200) {
                return true;
            }
        }
        return false;
    }

    private static int storedRows(String cmd) {
        // Selects rows whose cmd equals the argument; only the row count is used, not the
        // projected columns.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MonitorProvider.getContentUri(), new String[]{"call_id", "clientTimestamp", "uid", "cmd",
                        "errorCode", "cost", "appVersion", "kwaiGameSDKVersion", "apnType", "remoteip"},
                "cmd=?", new String[]{cmd}, null);
        // The cursor is closed even if getCount throws.
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
