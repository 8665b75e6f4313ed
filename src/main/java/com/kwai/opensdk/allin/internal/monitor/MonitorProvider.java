/*
 * Exposes one SQLite table, tb_cost, through a ContentProvider whose authority is the package name
 * plus ".monitor", so callers reach it through a ContentResolver. MonitorUploader.MonitorStore
 * sends its inserts, queries and deletes here through getContentUri. Only the tb_cost path matches
 * (code 1); any other URI gets 0 rows, a null type, a null insert result or a null cursor.
 * Database errors are logged and turned into those same empty results instead of being thrown.
 */
package com.kwai.opensdk.allin.internal.monitor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.init.ContextInitializer;
import com.kwai.opensdk.allin.internal.log.Flog;

import java.util.ArrayList;
import java.util.List;

public class MonitorProvider extends ContentProvider {

    /**
     * Set in attachInfo, where the provider is attached. MonitorStore uses getContentUri for every
     * read and write.
     */
    private static Uri contentUri;
    /**
     * Filled in attachInfo; before that, match returns NO_MATCH for every URI.
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private MonitorDbHelper dbHelper;

    public static Uri getContentUri() {
        // In a process where the provider is not attached, the same URI from the package name.
        if (contentUri == null && GlobalData.getContext() != null) {
            return Uri.parse("content://" + GlobalData.getContext().getPackageName() + ".monitor/tb_cost");
        }
        return contentUri;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // super.attachInfo runs onCreate, so dbHelper is built before the URI is registered below.
        super.attachInfo(context, info);
        // Runs at provider attach, which Android does before Application.onCreate, so the
        // initializer gets the context early.
        ContextInitializer.getInstance().init(context);
        String providerAuthority = context.getPackageName() + ".monitor";
        contentUri =
            Uri.parse("content://" + providerAuthority + "/tb_cost");
        // Code 1 is the only match code; each switch below tests for it.
        uriMatcher.addURI(providerAuthority, "tb_cost", 1);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsAffected = 0;

        if (uri != null) {
            switch (uriMatcher.match(uri)) {
                case 1:
                    try {
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // selection and args go straight to SQLite; MonitorStore passes "call_id<?
                        // or call_id =?" with the same id twice, which selects every row up to and
                        // including that id.
                        rowsAffected =
                            db.delete("tb_cost", selection, selectionArgs);
                    } catch (Throwable t) {
                        Flog.e("monitor", t.getMessage());
                    }
                    // 0 after an exception, the same as when no row matched.
                    return rowsAffected;
                default:
                    break;
            }
        }

        return rowsAffected;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "MONITOR_LOG";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri != null) {
            switch (uriMatcher.match(uri)) {
                case 1:
                    try {
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // SQLiteDatabase.insert returns -1 on failure, so the URI then ends in
                        // /-1; MonitorStore.insertRecord parses that back to -1, and saveRecord
                        // treats it as not stored.
                        long id = db.insert("tb_cost", null, values);
                        return ContentUris.withAppendedId(MonitorProvider.getContentUri(), id);
                    } catch (Throwable t) {
                        Flog.e("monitor", t.getMessage());
                    }
                    // Null after an exception; ContentUris.parseId then throws inside
                    // insertRecord, and saveRecord catches it.
                    return null;
                default:
                    break;
            }
        }

        return null;
    }

    @Override
    public boolean onCreate() {
        // Only the helper is made here; the authority and matcher are set later in attachInfo.
        dbHelper = new MonitorDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
        String sortOrder) {
        if (uri == null) {
            return null;
        }

        Cursor originCursor = null;
        Cursor resultCursor = null;

        try {
            switch (uriMatcher.match(uri)) {
                case 1:
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    originCursor = db.query("tb_cost", projection, selection,
                        selectionArgs, null, null, sortOrder);

                    if (originCursor == null) {
                        return null;
                    }
                    // Copy the rows into a MatrixCursor so the database cursor can be closed here
                    resultCursor = new MatrixCursor(projection, originCursor.getCount());
                    final int columnIndexCallId =
                            originCursor.getColumnIndex("call_id");
                    final int columnIndexClientTime =
                            originCursor.getColumnIndex("clientTimestamp");
                    final int columnIndexKwaiId =
                            originCursor.getColumnIndex("uid");
                    final int columnIndexCmd =
                            originCursor.getColumnIndex("cmd");
                    final int columnIndexErrorCode =
                            originCursor.getColumnIndex("errorCode");
                    final int columnIndexCost =
                            originCursor.getColumnIndex("cost");
                    final int columnIndexApnVer =
                            originCursor.getColumnIndex("appVersion");
                    final int columnIndexSdkVer =
                            originCursor.getColumnIndex("kwaiGameSDKVersion");
                    final int columnIndexApnType =
                            originCursor.getColumnIndex("apnType");
                    final int columnIndexRemoteIp =
                            originCursor.getColumnIndex("remoteip");
                    // Rows are copied one at a time, so a row that fails to read is dropped and
                    // the rest are still returned.
                    while (originCursor.moveToNext()) {
                        try {
                            List<Object> mTempCursorList = new ArrayList<>();
                            mTempCursorList.add(originCursor.getLong(columnIndexCallId));
                            mTempCursorList.add(originCursor.getLong(columnIndexClientTime));
                            mTempCursorList.add(originCursor.getString(columnIndexKwaiId));
                            mTempCursorList.add(originCursor.getString(columnIndexCmd));
                            mTempCursorList.add(originCursor.getString(columnIndexErrorCode));
                            mTempCursorList.add(originCursor.getInt(columnIndexCost));
                            mTempCursorList.add(originCursor.getString(columnIndexApnVer));
                            mTempCursorList.add(originCursor.getString(columnIndexSdkVer));
                            mTempCursorList.add(originCursor.getInt(columnIndexApnType));
                            mTempCursorList.add(originCursor.getString(columnIndexRemoteIp));
                            ((MatrixCursor) resultCursor).addRow(mTempCursorList);
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            Flog.e("monitor", e.getMessage());
        } finally {
            // The database cursor is closed on every path, including when the copy throws;
            // resultCursor may then be partly filled or null.
            if (originCursor != null) {
                originCursor.close();
            }
        }

        // Null for an unmatched URI or when the query failed before the copy began.
        return resultCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsAffected = 0;

        if (uri != null) {
            switch (uriMatcher.match(uri)) {
                case 1:
                    try {
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // Same matching and error handling as delete: 0 on failure or when the URI
                        // doesn't match.
                        rowsAffected = db.update("tb_cost", values, selection,
                            selectionArgs);
                    } catch (Throwable t) {
                        Flog.e("monitor", t.getMessage());
                    }
                    return rowsAffected;
                default:
                    break;
            }
        }

        return rowsAffected;
    }
}
