package com.kwai.allin.alive.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DbgFdTest {
    @Test
    public void t() throws Exception {
        String base = StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
        FileDownloadService service = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), service.onBind(intent));
        FileDownloader.setup(app);
        int id = FileDownloader.getImpl().create(base + "/box/files/cover.png").setPath(app.getCacheDir() + "/c.png").setListener(new FileDownloadListener() {
            protected void pending(BaseDownloadTask t, int a, int b) { System.out.println("XX pending"); }
            protected void progress(BaseDownloadTask t, int a, int b) { System.out.println("XX progress"); }
            protected void completed(BaseDownloadTask t) { System.out.println("XX completed"); }
            protected void paused(BaseDownloadTask t, int a, int b) { System.out.println("XX paused"); }
            protected void error(BaseDownloadTask t, Throwable e) { System.out.println("XX error " + e); }
            protected void warn(BaseDownloadTask t) { System.out.println("XX warn"); }
        }).start();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            if (i % 20 == 0) System.out.println("XX connected=" + FileDownloader.getImpl().isServiceConnected() + " bound=" + shadowOf(app).getBoundServiceConnections().size() + " started=" + shadowOf(app).peekNextStartedService());
        }
    }
}
