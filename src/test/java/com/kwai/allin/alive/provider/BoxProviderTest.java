/*
 * Exercises the provider registered under the package name plus ".box", through the application's
 * ContentResolver. One row is inserted at the BoxTask path, updated and read back by the same
 * task_id and ad_app_id selection, then deleted. The resolver is then pointed at an unknown path
 * of the same authority to check that insert, delete and getType give nothing there.
 */
package com.kwai.allin.alive.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The box's task table through the provider the manifest declares, with the calls AdTaskManager
 * and TaskDatabase make.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BoxProviderTest {
    /** Some of TaskDatabase's columns (TaskDatabase itself needs the started box). */
    private static final String[] COLUMNS = {"ad_app_id", "task_id", "task_status", "task_type"};

    @Test
    public void tasksAreStoredUpdatedAndDeletedThroughTheProviderUri() {
        // The test builds its own Uri from the authority, so the checks against BoxProvider's Uris
        // compare two independent results.
        String authority = RuntimeEnvironment.getApplication().getPackageName() + ".box";
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse("content://" + authority + "/BoxTask");

        ContentValues row = new ContentValues();
        row.put("task_id", 2001);
        row.put("ad_app_id", "9");
        row.put("task_status", "create");
        // insert returns the new row's Uri. parseId reads its last segment, which must be a
        // positive row id.
        long id = ContentUris.parseId(resolver.insert(uri, row));
        assertTrue(id > 0);
        // Attached, the provider gives its table's Uri under both names.
        assertEquals(uri, BoxProvider.getUri());
        assertEquals(uri, BoxProvider.getContentUri());

        String where = "task_id =? and ad_app_id =?";
        String[] args = {"2001", "9"};
        ContentValues status = new ContentValues();
        status.put("task_status", "start");
        // task_id was stored as the number 2001, while the selection passes "2001" as text. The
        // update must still match exactly one row.
        assertEquals(1, resolver.update(uri, status, where, args));
        Cursor cursor = resolver.query(uri, COLUMNS, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The stored number reads back as the string "2001" through getString.
        assertEquals("start", cursor.getString(cursor.getColumnIndex("task_status")));
        assertEquals("2001", cursor.getString(cursor.getColumnIndex("task_id")));
        cursor.close();

        assertEquals(1, resolver.delete(uri, where, args));
        cursor = resolver.query(uri, COLUMNS, null, null, null);
        // After the delete by the same selection, a query with no selection returns no rows, so
        // the table held only this row.
        assertFalse(cursor.moveToFirst());
        cursor.close();

        // Other paths of the authority hold nothing.
        Uri other = Uri.parse("content://" + authority + "/Other");
        assertNull(resolver.insert(other, row));
        assertEquals(0, resolver.delete(other, null, null));
        assertNull(resolver.getType(other));
    }
}
