package com.kwai.allin.alive;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part in the tests: the network, the download service, and the main looper.
 */
public final class BoxTestHost {

    private BoxTestHost() {
    }

    /**
     * One download service for the whole run: each new one takes over FileDownloader's message
     * flow, which a client already connected does not follow when both live in one process.
     */
    private static IBinder service;

    /**
     * Android binds FileDownloader's service and reports free space; Robolectric binds nothing
     * itself and reports none.
     */
    public static void downloads(Application app) {
        ShadowStatFs.registerStats(app.getExternalCacheDir(), 1024, 1024, 1024);
        // Each callback goes to the main looper at once: a batch still queued when a test ends
        // would be dropped with the looper's queue and hold up every later one.
        FileDownloader.setGlobalPost2UIInterval(0);
        Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
        if (service == null) {
            service = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent).create().get().onBind(intent);
        }
        // The app's side reads the message flow, which a service's handler takes when it is made
        // (this one, or another test's).
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), service);
        // FileProvider keeps each authority's roots: the directories of an earlier test's application.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device is online, on Wi-Fi. */
    public static void online(Application app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // left null by Robolectric; the SDK reads it
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /**
     * Runs the main looper, delayed work too (FileDownloader spaces its callbacks out), and lets the
     * SDKs' worker threads run until the condition holds (at most 20 s).
     */
    public static void await(Callable<Boolean> condition) {
        try {
            long end = System.currentTimeMillis() + 20000;
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app run for the given time. */
    public static void settle(long millis) {
        final long end = System.currentTimeMillis() + millis;
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }
}
