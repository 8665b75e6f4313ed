/*
 * Keeps two static per-slot registries: an elapsed-realtime stamp recorded by createLog and used
 * for the timeout test, and the pooled ADCell for each slot. Stamps are changed only under the
 * class lock, while cell lookups rely on ConcurrentHashMap alone. clear drops a stamp and consume
 * drops a cell, each without touching the other map.
 */
package com.kwai.allin.ad;

import android.os.SystemClock;
import android.text.TextUtils;

import com.kwai.allin.ad.base.Log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 广告单元状态管理
 */
public class ADControl {

    private static ConcurrentHashMap<String, Long> slotIds = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, ADCell> cells = new ConcurrentHashMap<>();

    /**
     * 判断广告是否超时，当slot不存在的时候返回false；超时时刷新记录时间
     */
    public static synchronized boolean isTimeout(String slotId) {
        // Timed out means stamped longer ago than ADApi's timeout. E.g. with stamp 1000, now 7000
        // and timeout 5000, 6000 > 5000 gives true and moves the stamp to 7000, so a call at 8000
        // gives false. Empty or unknown slots give false.
        boolean isTimeOut = false;
        if (!TextUtils.isEmpty(slotId)) {
            if (slotIds.containsKey(slotId)) {
                Long createTime = slotIds.get(slotId);
                isTimeOut = createTime != null && (SystemClock.elapsedRealtime() - createTime) > ADApi.getApi().getTimeout();
            }
        }
        Log.e("ADControl", slotId + ":is timeout " + isTimeOut);
        if (isTimeOut) {
            slotIds.put(slotId, SystemClock.elapsedRealtime());
            Log.e("ADControl", slotId + ":is update");
        }
        return isTimeOut;
    }

    /**
     * Returns true and stamps the slot only on the first call; later calls return false and keep
     * the old stamp until clear removes it.
     */
    public static synchronized boolean createLog(String slotId) {
        if (slotIds.containsKey(slotId)) {
            return false;
        } else {
            Log.e("ADControl", slotId + ":is create");
            slotIds.put(slotId, SystemClock.elapsedRealtime());
            return true;
        }
    }

    /**
     * For a non-empty slot that already has a pooled cell, it returns that cell and ignores the
     * new type, source, channel and listener. An empty or null slot gets a fresh cell that is
     * never pooled.
     */
    public static ADCell createCell(String slotId, int type, int callFrom, String channel, OnADListener listener) {
        if (!TextUtils.isEmpty(slotId)) {
            if (cells.containsKey(slotId)) {
                ADCell cell = cells.get(slotId);
                Log.e("ADControl", slotId + ":cell get");
                return cell;
            } else {
                ADCell cell = ADCell.create(slotId, type, callFrom, channel, listener);
                Log.e("ADControl", slotId + ":cell create ");
                cells.put(slotId, cell);
                return cell;
            }
        }
        return ADCell.create(slotId, type, callFrom, channel, listener);
    }

    public static ADCell getADCell(String slotId) {
        if (TextUtils.isEmpty(slotId)) {
            return null;
        }
        return cells.get(slotId);
    }

    public static ADCell consume(String slotId) {
        return cells.remove(slotId);
    }

    public static synchronized void clear(String slotId) {
        slotIds.remove(slotId);
    }
}
