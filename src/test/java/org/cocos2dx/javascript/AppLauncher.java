package org.cocos2dx.javascript;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.kwai.allin.alive.BoxTestHost;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the host would: the stand-in server, then AppActivity under Robolectric with
 * AllInApplication (create, start, resume, visible). Then it plays the engine's part: each line of the
 * calls file (or standard input) names a static method of AppActivity and its arguments, separated by
 * spaces, e.g. {@code showRewardVideoAd 3 pos u1 {"a":"oppo"} {"0":"a"}}. Return values are printed,
 * and each script the app sends back is printed by the engine stand-in. Host lines: {@code !wait ms}
 * lets the app run; {@code !installed package} sends the PACKAGE_ADDED broadcast of an install.
 * Run: {@code ./start [calls file]}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("launcher.calls", args[0]);
        }
        // started before the app is created, so that its start-up calls reach it too
        StandInServer.start();
        JUnitCore junit = new JUnitCore();
        junit.addListener(new TextListener(System.out));
        boolean ok = junit.run(AppLauncher.class).wasSuccessful();
        StandInServer.stop();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device: online, the storage and phone permissions granted, FileDownloader's service bound
        BoxTestHost.online(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        BoxTestHost.downloads(app);
        Robolectric.buildActivity(AppActivity.class).setup().visible();
        settle(1000);
        String file = System.getProperty("launcher.calls");
        BufferedReader in = new BufferedReader(file == null || file.isEmpty()
                ? new InputStreamReader(System.in) : new FileReader(file));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split(" +");
            if (words[0].equals("!wait")) {
                settle(Long.parseLong(words[1]));
            } else if (words[0].equals("!installed")) {
                app.sendBroadcast(
                        new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + words[1])));
                settle(500);
            } else {
                System.out.println("= " + call(words));
                settle(500);
            }
        }
    }

    private static Object call(String[] words) throws Exception {
        for (Method method : AppActivity.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(words[0]) || types.length != words.length - 1) {
                continue;
            }
            List<Object> args = new ArrayList<>();
            for (int i = 0; i < types.length; i++) {
                String word = words[i + 1];
                args.add(types[i] == int.class ? (Object) Integer.parseInt(word)
                        : types[i] == boolean.class ? (Object) Boolean.parseBoolean(word) : word);
            }
            return method.invoke(null, args.toArray());
        }
        return "no static method " + words[0] + " with " + (words.length - 1) + " arguments";
    }

    /** Lets the main looper and the app's worker threads run for about the given time. */
    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }
}
