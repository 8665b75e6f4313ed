/*
 * Runs work either on a lazily created cached thread pool or on Android's main thread. execute and
 * both submit variants use the pool owned by the shared util instance. If that pool cannot be
 * created they fall back to a new plain thread, and submit then returns null. executeUI runs
 * inline when already on the main looper and otherwise posts to a main-looper Handler, while
 * executeUIDelay always posts.
 */
package com.kwai.opensdk.allin.internal.server;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadUtil {

    public final static ThreadUtil       util   = new ThreadUtil();
    /**
     * Bound to the main looper, and rebuilt only if its looper is null.
     */
    private static       Handler          handler = new Handler(Looper.getMainLooper());
    private              ExecutorService  executors;

    public static void execute(Runnable runnable) {
        ExecutorService service = util.getExecutorService();
        if (service != null) {
            service.execute(runnable);
        } else {
            new Thread(runnable).start();
        }

    }

    public static void executeUI(Runnable runnable) {
        // On the main thread the runnable finishes before executeUI returns; from any other thread
        // it runs later, after the post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            if(handler.getLooper() == null ){
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(runnable);
        }
    }

    public static void executeUIDelay(Runnable runnable,long delay) {
        if(handler.getLooper() == null ){
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(runnable,delay);
    }

    /**
     * Created on first use. If creation throws, null is returned and callers start a plain Thread
     * instead.
     */
    private ExecutorService getExecutorService(){
        if (executors==null){
            try {
                executors = Executors.newCachedThreadPool();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return executors;
    }
    public static Future<?> submit(Runnable runnable){
        ExecutorService service = util.getExecutorService();
        if (service != null) {
            return service.submit(runnable);
        } else {
            new Thread(runnable).start();
            return null;
        }
    }

    public static Future<?> submit(final Callable callable){
        ExecutorService service = util.getExecutorService();
        if (service != null) {
            return service.submit(callable);
        } else {
            // Without a pool the Callable's return value is discarded, and its exceptions are only
            // printed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        callable.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            return null;
        }
    }
}
