/*
 * Collects device and process metrics for reporting: total and free memory, storage, CPU count and
 * load, music volume, screen brightness, the Android ID and the current process name. Every public
 * method is static and reads its own source: ActivityManager, StatFs, AudioManager, Settings, or
 * the /proc and /sys files. Most methods return 0, an empty string or null instead of throwing
 * when a source is unavailable. Three static fields cache values across calls: the Android ID, and
 * the process name together with the main-process flag, which getProcessName fills under the class
 * lock and isMainProcess reads.
 */
package com.kwai.kanas.device;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.WorkerThread;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class DeviceInfo {

    /**
     * Cached on the first non-null read. A failed or null read leaves it null, so the next call
     * queries Settings again.
     */
    private static String androidId;
    /**
     * Set by getProcessName once the running process is found by pid. While it is non-empty it is
     * returned without another lookup.
     */
    private static String processName;
    /**
     * True only when the cached process name equals the package name. It stays false until a
     * lookup yields a non-empty name.
     */
    private static boolean isMainProcess;


    /**
     * 读取系统内存
     */
    public static long readProcMemTotal() {
        long procMemTotal = 0L;
        try {
            for (String line : BundleUtils.readLines(new File("/proc/meminfo"), Charsets.DEFAULT)) {
                if (line.contains("MemTotal")) {
                    // A line such as "MemTotal:   3800000 kB" splits into three parts, so part 1
                    // is the number in kilobytes. A line with fewer than three parts gives 0.
                    String[] split = line.split("\\s+");
                    String memTotal = split.length > 2 ? split[1] : null;
                    // A non-numeric value throws NumberFormatException, which the catch below
                    // turns into a result of 0.
                    procMemTotal = Long.valueOf(StringUtils.isEmpty(memTotal) ? "0" : memTotal);
                    // Only the first MemTotal line is used.
                    break;
                }
            }
        } catch (Throwable ignored) {
        }

        return procMemTotal;
    }

    public static long getTotalMemory(Context context) {
        // ActivityManager's totalMem needs API 16. Older devices, or a missing service, leave 0
        // here and fall back to /proc/meminfo.
        long memoryTotal = Build.VERSION.SDK_INT >= 16 ? getTotalMemoryFromManager(context) : 0L;
        // The /proc value is in kilobytes, so shifting left by 10 multiplies by 1024 to give
        // bytes: 3800000 kB becomes 3891200000 bytes. A result of 0 means both sources failed.
        return memoryTotal == 0 ? readProcMemTotal() << 10 : memoryTotal;
    }

    /**
     * Size in bytes of the filesystem holding the file. Returns 0 when StatFs rejects the path.
     */
    public static long getTotalSpace(File file) {
        try {
            StatFs fs = new StatFs(file.getPath());
            if (Build.VERSION.SDK_INT >= 18) {
                return fs.getBlockSizeLong() * fs.getBlockCountLong();
            } else {
                // Both ints are widened before multiplying. With 4096-byte blocks and 2000000
                // blocks, the product 8192000000 would overflow an int.
                return (long) fs.getBlockSize() * (long) fs.getBlockCount();
            }
        } catch (IllegalArgumentException ignored) {
            return 0L;
        }
    }

    /**
     * 获取设备CPU数目
     */
    public static int getCpuCount() {
        File[] files = null;
        try {
            // Counts the entries named cpu followed by digits, such as cpu0 to cpu7.
            files = new File("/sys/devices/system/cpu/").listFiles(DeviceInfo::isCpuDir);
        } catch (Exception ignored) {
        }

        // listFiles gives null when the directory is missing or unreadable, and then the JVM's
        // processor count is used instead.
        return files != null ? files.length : Runtime.getRuntime().availableProcessors();
    }


    @RequiresApi(16)
    public static long getTotalMemoryFromManager(Context context) {
        ActivityManager.MemoryInfo memoryInfo = getActivityManagerMemoryInfo(context);
        return memoryInfo != null ? memoryInfo.totalMem : 0;
    }


    /**
     * Same calculation as getTotalSpace, but using the blocks available to applications instead of
     * all blocks. Returns 0 on an invalid path.
     */
    public static long getAvailableSpace(File file) {
        try {
            StatFs fs = new StatFs(file.getPath());
            if (Build.VERSION.SDK_INT >= 18) {
                return fs.getBlockSizeLong() * fs.getAvailableBlocksLong();
            } else {
                return (long) fs.getBlockSize() * (long) fs.getAvailableBlocks();
            }
        } catch (IllegalArgumentException ignored) {
            return 0L;
        }
    }

    /**
     * 获取CPU使用率
     */
    @WorkerThread
    public static float getCpuUsage() {
        float result = 0.0f;
        // Each sample blocks for about 100 ms, so five attempts can hold the caller for roughly
        // half a second. A sample outside (0, 1] is treated as unusable and retried.
        for (int i = 0; i < 5; i++) {
            result = sampleCpuUsage();
            if (result > 0 && result <= 1) {
                break;
            }
        }
        // After five unusable samples, the last value is clamped into [0, 1]: 1.2 becomes 1, and a
        // 0 from unchanged counters stays 0.
        if (result > 1) {
            result = 1;
        } else if (result <= 0) {
            result = 0;
        }
        return result;
    }

    public static long getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = getActivityManagerMemoryInfo(context);
        return memoryInfo != null ? memoryInfo.availMem : 0;
    }


    /**
     * Pattern.matches needs the whole name to match, so cpufreq and cpuidle are skipped while
     * cpu12 counts.
     */
    private static boolean isCpuDir(File file) {
        return Pattern.matches("cpu[0-9]+", file.getName());
    }


    /**
     * 获取音量和最大音量的比
     */
    public static float getMusicVolumeRatio(Context context) {
        float ratio = 0.0f;
        // Returns 0 when the service is missing, the maximum is 0, or the volume calls throw
        // NullPointerException. Otherwise the ratio is current over maximum: 5 of 15 gives about
        // 0.333.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return ratio;
        }
        try {
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (max != 0) {
                ratio = current / (float) max;
            }
        } catch (NullPointerException ignored) {
        }
        return ratio;
    }

    public static long getDataTotalSpace() {
        // Total bytes of the filesystem holding the app data directory.
        return getTotalSpace(Environment.getDataDirectory());
    }


    /**
     * 获取屏幕亮度
     */
    public static int getScreenBrightness(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        int screenBrightness = 0;
        try {
            // Reads the raw system setting. If the setting is absent, the exception is printed and
            // 0 is returned.
            screenBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return screenBrightness;
    }

    public static long getDataAvailableSpace() {
        // Free bytes available to applications on the filesystem holding the data directory.
        return getAvailableSpace(Environment.getDataDirectory());
    }


    // 间隔 100ms 两次读取 /proc/stat，按活跃时间占总时间的比例计算 CPU 使用率
    private static float sampleCpuUsage() {
        try {
            RandomAccessFile cpuInfoFile = new RandomAccessFile("/proc/stat", "r");
            Throwable primaryError = null;

            float usage;
            try {
                // Positions in the first /proc/stat line split on runs of spaces, where index 0 is
                // the "cpu" label and index 1 user time. These fields are summed as active time, and
                // index 4 is taken as idle.
                List<Integer> valueIndices = Preconditions.toArrayList(new Integer[]{1, 2, 3, 5, 6, 7, 8});
                // Only the first line is read, which holds the counters summed over all cores. A
                // null line becomes an empty string before splitting.
                String[] firstValuesString = StringUtils.nullToEmpty(cpuInfoFile.readLine()).split(" +");
                // Idle time is kept apart from the active sum so that the two differences can be
                // taken separately.
                BigInteger firstIdleTime = new BigInteger(firstValuesString[4]);
                BigInteger firstTotalTime = BigInteger.ZERO;
                Iterator<Integer> firstIterator = valueIndices.iterator();

                while (firstIterator.hasNext()) {
                    int index = firstIterator.next();
                    firstTotalTime = firstTotalTime.add(new BigInteger(firstValuesString[index]));
                }

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                }

                // Rewinding lets the same open file be read again, giving the counters 100 ms
                // later.
                cpuInfoFile.seek(0L);
                String[] secondValuesString = StringUtils.nullToEmpty(cpuInfoFile.readLine()).split(" +");
                BigInteger secondIdleTime = new BigInteger(secondValuesString[4]);
                BigInteger secondTotalTime = BigInteger.ZERO;

                Iterator<Integer> secondIterator = valueIndices.iterator();

                while (secondIterator.hasNext()) {
                    int index = secondIterator.next();
                    secondTotalTime = secondTotalTime.add(new BigInteger(secondValuesString[index]));
                }

                // Elapsed ticks are active plus idle, second reading minus first. Example: active
                // 1000 to 1060 and idle 3000 to 3100 give 160 total and 60 active, so usage is
                // 60/160 = 0.375, rounded to three decimals.
                BigInteger totalTimeDiff = secondTotalTime.add(secondIdleTime).subtract(firstTotalTime.add(firstIdleTime));
                // A zero or negative difference, such as counters that did not change, falls
                // through to a usage of 0, which getCpuUsage then retries.
                if (totalTimeDiff.compareTo(BigInteger.ZERO) > 0) {
                    BigDecimal delta = new BigDecimal(totalTimeDiff);
                    BigDecimal cpuActiveDiff = new BigDecimal(secondTotalTime.subtract(firstTotalTime));
                    usage = cpuActiveDiff.divide(delta, 3, RoundingMode.HALF_EVEN).floatValue();
                    return usage;
                }

                usage = 0.0F;
            } catch (Throwable e) {
                primaryError = e;
                throw e;
            } finally {
                if (primaryError != null) {
                    try {
                        cpuInfoFile.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    cpuInfoFile.close();
                }

            }

            return usage;
        } catch (IOException e) {
            return 0.0F;
        }
    }

    /**
     * 获取android id
     */
    @SuppressLint("HardwareIds")
    @NonNull
    public static String getAndroidId(Context context) {
        // Settings is queried only while nothing is cached. The method returns an empty string
        // instead of null when the read fails.
        if (androidId == null) {
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return StringUtils.nullToEmpty(androidId);
    }


    /**
     * 获取进行名
     */
    public synchronized static String getProcessName(@NonNull Context context) {
        // A cached non-empty name is returned at once. A null or empty name forces a new lookup.
        if (!StringUtils.isEmpty(processName)) {
            return processName;
        }

        try {
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                // Returns null without caching, so a later call tries again.
                return null;
            }

            List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
            if (runningProcesses == null) {
                return null;
            }

            for (ActivityManager.RunningAppProcessInfo info : runningProcesses) {
                // The process's own pid is matched against the running app processes. The first
                // match supplies the name and updates the main-process flag.
                if (info.pid == pid) {
                    DeviceInfo.processName = info.processName;
                    if (!StringUtils.isEmpty(DeviceInfo.processName)) {
                        isMainProcess = DeviceInfo.processName.equals(context.getPackageName());
                    }
                    return DeviceInfo.processName;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return null;
    }


    public synchronized static boolean isMainProcess(@NonNull Context context) {
        if (StringUtils.isEmpty(processName)) {
            // Fills processName and isMainProcess as a side effect. If the lookup fails, the flag
            // stays false.
            getProcessName(context);
        }
        return isMainProcess;
    }


    @Nullable
    private static ActivityManager.MemoryInfo getActivityManagerMemoryInfo(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return null;
        } else {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            // getMemoryInfo fills the passed object in place.
            activityManager.getMemoryInfo(memoryInfo);
            return memoryInfo;
        }
    }
}
