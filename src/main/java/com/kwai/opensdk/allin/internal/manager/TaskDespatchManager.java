/*
 * Keeps a list of Task listeners, with the login task added first, and sends each SDK event to all
 * of them. Each event is sent through ThreadUtil.execute so blocking tasks stay off the caller's
 * thread. Foreground and background come from ActivityLifeCycleManager's start and stop count. The
 * other events are entered through the public static methods. onAppStartMainProcess sets up the
 * network receiver and enables the 20-second foreground event, so it must run before those events
 * can occur.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.task.UserLoginTaskManager;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the SDK's events to its tasks. Tasks may block (HTTP), so each event runs on a worker
 * thread.
 */
public class TaskDespatchManager {
    private static final String TAG = "TaskDespatch";
    /**
     * Twenty seconds, used for the delayed foreground event.
     */
    private static final long FOREGROUND_DELAY = 20 * 1000L;
    /**
     * A copy-on-write list, so a dispatch loop keeps going over a stable snapshot even while
     * addTask runs on another thread.
     */
    private static final List<Task> tasks = new CopyOnWriteArrayList<>();
    /**
     * Written by the foreground and background events and read by the delayed check.
     */
    private static volatile boolean foreground;
    /**
     * Set only by onAppStartMainProcess; until then no 20-second event is scheduled.
     */
    private static boolean mainProcess;

    static {
        // The login task is registered when the class loads, so it always receives events before
        // any task added later.
        tasks.add(UserLoginTaskManager.getInstance());
    }

    /**
     * A task that hears the SDK's events; each hook does nothing unless overridden.
     */
    public static class Task {
        public Task() {
        }

        public void onAppStartMainProcess() {
        }

        public void onInitSuccess() {
        }

        public void onForeground() {
        }

        public void onBackground() {
        }

        public void onForegroundDelay20SecondMainProcess() {
        }

        public void onNetworkConnectMaiProcess() {
        }

        public void onLoginSuccess() {
        }

        public void onLogout() {
        }
    }

    private interface Event {
        void fire(Task task);
    }

    /**
     * contains uses equals, so the same task is never added twice. Tasks cannot be removed.
     */
    public static void addTask(Task task) {
        if (task != null && !tasks.contains(task)) {
            tasks.add(task);
        }
    }

    /**
     * Each event is one runnable that calls tasks in list order. An exception in one task is
     * logged, and the remaining tasks still run.
     */
    private static void dispatch(final String name, final Event event) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                for (Task task : tasks) {
                    try {
                        event.fire(task);
                    } catch (Exception e) {
                        Flog.e(TAG, name + " failed in " + task.getClass().getSimpleName());
                        Flog.logException(e);
                    }
                }
            }
        });
    }

    /**
     * App start in the main process; from then on network reconnects are passed on too.
     */
    public static void onAppStartMainProcess(Application application) {
        mainProcess = true;
        try {
            application.registerReceiver(new BroadcastReceiver() {
                // Starts false, so a broadcast while already online does nothing. Only a change
                // from offline to online fires an event.
                private boolean wasOffline;

                @Override
                public void onReceive(Context context, Intent intent) {
                    // A null network type counts as offline.
                    boolean online = NetworkUtil.getNetWorkType(context) != null;
                    if (online && wasOffline) {
                        dispatch("network", new Event() {
                            public void fire(Task task) {
                                task.onNetworkConnectMaiProcess();
                            }
                        });
                    }
                    wasOffline = !online;
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            // If registering the receiver fails, reconnect events are never sent, but the
            // app-start event below is still dispatched.
            Flog.logException(e);
        }
        dispatch("appStart", new Event() {
            public void fire(Task task) {
                task.onAppStartMainProcess();
            }
        });
    }

    public static void onInitSuccess() {
        dispatch("initSuccess", new Event() {
            public void fire(Task task) {
                task.onInitSuccess();
            }
        });
    }

    public static void onForeground() {
        foreground = true;
        dispatch("foreground", new Event() {
            public void fire(Task task) {
                task.onForeground();
            }
        });
        // Outside the main process the delayed event is never scheduled.
        if (mainProcess) {
            ThreadUtil.executeUIDelay(new Runnable() {
                @Override
                public void run() {
                    // Checked when the delay ends: if the app is in the background by then, the
                    // event is skipped. For example, foreground at 0 s, background at 5 s and
                    // foreground at 10 s schedules two checks, at 20 s and 30 s, and both fire
                    // because the app is in the foreground both times.
                    if (foreground) {
                        dispatch("foreground20s", new Event() {
                            public void fire(Task task) {
                                task.onForegroundDelay20SecondMainProcess();
                            }
                        });
                    }
                }
            }, FOREGROUND_DELAY);
        }
    }

    public static void onBackground() {
        // Cleared first, so a pending 20-second check sees the app as backgrounded.
        foreground = false;
        dispatch("background", new Event() {
            public void fire(Task task) {
                task.onBackground();
            }
        });
    }

    public static void onLoginSuccess() {
        dispatch("login", new Event() {
            public void fire(Task task) {
                task.onLoginSuccess();
            }
        });
    }

    public static void onLogoff() {
        dispatch("logout", new Event() {
            public void fire(Task task) {
                task.onLogout();
            }
        });
    }
}
