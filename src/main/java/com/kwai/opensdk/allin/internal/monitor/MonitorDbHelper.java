/*
 * Keeps HTTP cost records in a SQLite database with the single table tb_cost, created on first
 * open and dropped and rebuilt on any version change. Records go in one at a time, come back in
 * pages after a given call_id ordered by client timestamp, and are deleted up to a call_id once
 * handled, so call_id serves as the paging cursor. Every method goes through getWritableDatabase,
 * which SQLiteOpenHelper opens once and reuses.
 */
package com.kwai.opensdk.allin.internal.monitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The tb_cost table of HTTP cost records, behind MonitorProvider and, in the main process,
 * MonitorStore's direct path.
 */
public class MonitorDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "allin_monitor.db";
    private static final int DB_VERSION = 1;

    public MonitorDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No primary key or autoincrement: call_id is whatever the caller puts in the
        // ContentValues, and insertRecord returns SQLite's rowid, not call_id.
        db.execSQL("CREATE TABLE tb_cost (call_id INTEGER, clientTimestamp INTEGER, uid TEXT,"
                + " cmd TEXT, errorCode INTEGER, cost INTEGER, appVersion TEXT,"
                + " kwaiGameSDKVersion TEXT, apnType INTEGER, remoteip TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops all stored records instead of migrating them.
        db.execSQL("DROP TABLE IF EXISTS tb_cost");
        onCreate(db);
    }

    /**
     * Deletes the rows with call_id <= maxId and returns how many went.
     */
    public int deleteRecords(long maxId) {
        // maxId is bound as text; the INTEGER affinity of call_id makes SQLite compare it as a
        // number.
        return getWritableDatabase().delete("tb_cost", "call_id<=?", new String[]{"" + maxId});
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    public long insertRecord(ContentValues values) {
        return getWritableDatabase().insert("tb_cost", null, values);
    }

    /**
     * Rows after fromCallId, oldest first; like the provider path, up to count + 1 of them.
     */
    public List<ContentValues> queryRecords(int count, long fromCallId) {
        List<ContentValues> result = new ArrayList<>();
        // The limit is passed as a string, e.g. count 20 and fromCallId 0 give the limit "21" over
        // rows with call_id above 0.
        Cursor cursor = getWritableDatabase().query("tb_cost",
                new String[]{"call_id", "clientTimestamp", "uid", "cmd", "errorCode", "cost",
                        "appVersion", "kwaiGameSDKVersion", "apnType", "remoteip"},
                "call_id>?", new String[]{"" + fromCallId}, null, null, "clientTimestamp asc",
                "" + (count + 1));
        try {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                // Indexes 0 to 9 follow the projection order above; changing one list without the
                // other reads the wrong columns.
                values.put("call_id", cursor.getLong(0));
                values.put("clientTimestamp", cursor.getLong(1));
                values.put("uid", cursor.getString(2));
                values.put("cmd", cursor.getString(3));
                // getString returns the stored value as text, so errorCode is a String in the
                // returned ContentValues.
                values.put("errorCode", cursor.getString(4));
                values.put("cost", cursor.getInt(5));
                values.put("appVersion", cursor.getString(6));
                values.put("kwaiGameSDKVersion", cursor.getString(7));
                values.put("apnType", cursor.getInt(8));
                values.put("remoteip", cursor.getString(9));
                result.add(values);
            }
        } finally {
            // The finally closes the cursor even when a getter throws.
            cursor.close();
        }
        return result;
    }
}
