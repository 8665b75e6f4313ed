/*
 * Serves the BoxTask table of TaskDatabase's helper as a content provider, so other processes can
 * read and write tasks through one content URI. attachInfo derives that URI from the manifest
 * authority and registers match code 1. The four data operations check for code 1 first, then call
 * the matching SQLiteDatabase method. Any Throwable they raise is logged and swallowed, so callers
 * see null or 0 rather than an exception.
 */
package com.kwai.allin.alive.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.kwai.allin.alive.core.log.Logger2;
import com.kwai.allin.alive.storage.TaskDatabase;

/**
 * Exposes the BoxTask table through one URI, so every process shares the tracked tasks. Any other
 * URI does nothing: delete and update return 0, and insert, query and getType return null.
 */
public class BoxProvider extends ContentProvider {

    private static final String TABLE = "BoxTask";
    /**
     * Set in attachInfo from the manifest's authority, so it stays null until the provider is
     * attached.
     */
    private static Uri contentUri;
    /**
     * The matcher belongs to each instance, but contentUri is static: the URI built by the most
     * recent attachInfo is the one both getters return.
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private TaskDatabase.TaskDbHelper dbHelper;

    public static Uri getContentUri() {
        return contentUri;
    }

    /**
     * Returns the same static value as getContentUri.
     */
    public static Uri getUri() {
        return contentUri;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        contentUri = Uri.parse("content://" + info.authority + "/" + TABLE);
        // Code 1 is the only code registered, and every operation below accepts nothing else.
        uriMatcher.addURI(info.authority, TABLE, 1);
    }

    @Override
    public boolean onCreate() {
        // Only the nested helper is touched: TaskDatabase itself needs GlobalConfig's context,
        // which is set later than providers are created.
        dbHelper = new TaskDatabase.TaskDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (uri == null || uriMatcher.match(uri) != 1) {
            return null;
        }
        try {
            // Grouping and having are not supported and are passed as null; the caller owns the
            // returned cursor and must close it.
            return dbHelper.getReadableDatabase()
                    .query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        } catch (Throwable t) {
            Logger2.error("provider", "query " + t);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return uri != null && uriMatcher.match(uri) == 1 ? "vnd.android.cursor.dir/" + TABLE : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri == null || uriMatcher.match(uri) != 1) {
            return null;
        }
        try {
            long id = dbHelper.getWritableDatabase().insert(TABLE, null, values);
            // SQLiteDatabase.insert returns -1 when the row is not written, so the URI then ends
            // in "/-1" instead of null.
            return ContentUris.withAppendedId(contentUri, id);
        } catch (Throwable t) {
            Logger2.error("provider", "insert " + t);
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uri == null || uriMatcher.match(uri) != 1) {
            return 0;
        }
        try {
            // The affected row count is returned; a null selection matches, and deletes, every
            // row.
            return dbHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        } catch (Throwable t) {
            Logger2.error("provider", "delete " + t);
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (uri == null || uriMatcher.match(uri) != 1) {
            return 0;
        }
        try {
            // The count of updated rows is returned, and the same null-selection rule applies: it
            // updates every row.
            return dbHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        } catch (Throwable t) {
            Logger2.error("provider", "update " + t);
        }
        return 0;
    }
}
