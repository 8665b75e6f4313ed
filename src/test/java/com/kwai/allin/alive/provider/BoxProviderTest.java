package com.kwai.allin.alive.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The box's task table through its provider, with the calls AdTaskManager and TaskDatabase make.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxProviderTest {
    /** Some of TaskDatabase's columns (TaskDatabase itself needs the started box). */
    private static final String[] COLUMNS = {"ad_app_id", "task_id", "task_status", "task_type"};

    @Test
    public void tasksAreStoredUpdatedAndDeletedThroughTheProviderUri() {
        String authority = RuntimeEnvironment.getApplication().getPackageName() + ".box";
        Robolectric.setupContentProvider(BoxProvider.class, authority);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = BoxProvider.getUri();
        assertEquals("content://" + authority + "/BoxTask", uri.toString());
        assertEquals(uri, BoxProvider.getContentUri());

        ContentValues row = new ContentValues();
        row.put("task_id", 2001);
        row.put("ad_app_id", "9");
        row.put("task_status", "create");
        long id = ContentUris.parseId(resolver.insert(uri, row));
        assertTrue(id > 0);

        String where = "task_id =? and ad_app_id =?";
        String[] args = {"2001", "9"};
        ContentValues status = new ContentValues();
        status.put("task_status", "start");
        assertEquals(1, resolver.update(uri, status, where, args));
        Cursor cursor = resolver.query(uri, COLUMNS, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("start", cursor.getString(cursor.getColumnIndex("task_status")));
        assertEquals("2001", cursor.getString(cursor.getColumnIndex("task_id")));
        cursor.close();

        assertEquals(1, resolver.delete(uri, where, args));
        cursor = resolver.query(uri, COLUMNS, null, null, null);
        assertFalse(cursor.moveToFirst());
        cursor.close();

        // Other paths of the authority hold nothing.
        Uri other = Uri.parse("content://" + authority + "/Other");
        assertNull(resolver.insert(other, row));
        assertEquals(0, resolver.delete(other, null, null));
        assertNull(resolver.getType(other));
    }
}
