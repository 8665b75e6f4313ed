/*
 * Singleton data access for ad task rows. The backend is chosen at construction: the BoxProvider
 * content provider, or a local SQLite database if a probe delete through the provider throws.
 * deleteTask, updateTask and queryTasks each use the resolver when it is non-null and the local
 * helper otherwise. The local path works only in the main process, and queryTasks never returns
 * rows from it.
 */
package com.kwai.allin.alive.storage;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.kwai.allin.alive.GlobalConfig;
import com.kwai.allin.alive.core.log.Logger2;
import com.kwai.allin.alive.provider.BoxProvider;

import java.util.ArrayList;
import java.util.List;

public final class TaskDatabase {

    /**
     * The same names as the BoxTask columns except _id, in a different order.
     */
    public final static String[] columnNames = new String[]{
            "ad_app_id", "ad_size_h", "ad_size_w",
            "key_ad_thumb", "ad_url",
            "task_expire", "task_id", "key_task_des",
            "task_status", "task_type", "task_url", "task_extension", "key_task_ignore"
    };
    /**
     * Built at class load, so GlobalConfig must already hold a Context. Otherwise the resolver
     * initializer throws outside the constructor's try.
     */
    private static final TaskDatabase instance = new TaskDatabase();
    /**
     * Set to null when the probe fails; null selects the local path in every method.
     */
    ContentResolver resolver = GlobalConfig.getContext().getContentResolver();

    TaskDbHelper dbHelper;

    public TaskDatabase() {
        try {
            // Probe delete of task -1 with an empty ad_app_id. If the provider call throws,
            // resolver is cleared and every later call uses the local SQLite helper. A provider
            // not attached yet has no Uri, which not every resolver rejects.
            if (BoxProvider.getContentUri() == null) {
                throw new IllegalStateException("BoxProvider is not attached");
            }
            deleteTask(-1, "");
        } catch (Exception e) {
            e.printStackTrace();
            resolver = null;
            // The helper opens the database lazily, on the first getWritableDatabase call.
            dbHelper = new TaskDbHelper(GlobalConfig.getContext());
        }
    }

    public static TaskDatabase getInstance() {
        return instance;
    }

    /**
     * Compares this pid's process name with the package name, so a process like "pkg:remote" gives
     * false. Finding no entry, including a null list or a null ActivityManager, counts as the main
     * process.
     */
    static boolean isMainProcess(Context context) {
        String pkgName = context.getPackageName();
        int pid = android.os.Process.myPid();
        String processInfo = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = am.getRunningAppProcesses();
            if (runningAppProcessInfos != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfos) {
                    if (appProcess.pid == pid) {
                        processInfo = appProcess.processName;
                        break;
                    }
                }
            }
        }
        return processInfo == null || processInfo.equals(pkgName);
    }

    /**
     * The local database may be written only from the main process.
     */
    static boolean isDatabaseAccessible(Context context) {
        // A null Context returns false before isMainProcess would dereference it.
        return context != null && isMainProcess(context);
    }

    /**
     * Returns the number of rows that match both ids, or 0 when the local path is not allowed in
     * this process.
     */
    public int deleteTask(long taskId, String appId) {
        if (resolver != null) {
            return resolver.delete(BoxProvider.getContentUri(), "task_id =? and ad_app_id =?", new String[]{String.valueOf(taskId), appId});
        } else {
            if (dbHelper != null && isMainProcess(GlobalConfig.getContext())) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // The argument order follows this clause, which reverses the provider's. Changing
                // one without the other would bind each value to the wrong column.
                return db.delete("BoxTask", "ad_app_id=? and task_id =?", new String[]{appId, String.valueOf(taskId)});
            }
            return 0;
        }
    }

    public int updateTask(long taskId, String appId, ContentValues values) {
        if (resolver != null) {
            return resolver.update(BoxProvider.getContentUri(), values, "task_id =? and ad_app_id =?", new String[]{String.valueOf(taskId), appId});

        } else if (dbHelper != null && isMainProcess(GlobalConfig.getContext())) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            return db.update("BoxTask", values, "ad_app_id=? and task_id =?", new String[]{appId, String.valueOf(taskId)});
        }
        return 0;
    }

    /**
     * Each provider row becomes a ContentValues keyed by the cursor's column names, with every
     * value read through getString. Returns null for a null cursor, for any exception, and on the
     * local path.
     */
    public List<ContentValues> queryTasks(String[] columns) {
        List<ContentValues> resultArray = null;
        if (resolver != null) {
            Cursor cursor = null;
            try {
                cursor = resolver.query(BoxProvider.getContentUri(), columns, null, null, null);
                if (cursor != null) {
                    // An empty cursor yields an empty list rather than null, so callers can tell
                    // no rows apart from a failure.
                    resultArray = new ArrayList<>();
                    String[] pojoFields = cursor.getColumnNames();
                    while (cursor.moveToNext()) {
                        ContentValues values = new ContentValues();
                        for (int i = 0; i < pojoFields.length; i++) {
                            values.put(pojoFields[i],cursor.getString(i));
                        }
                        resultArray.add(values);
                    }
                }
            } catch (Exception ex) {
                Logger2.error("queryAll", ex.toString());
                // A failure partway through discards the partly filled list.
                resultArray = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (dbHelper != null && isMainProcess(GlobalConfig.getContext())) {
            // 本地数据库不提供查询结果
            return null;
        }
        return resultArray;
    }

    /**
     * SQLiteOpenHelper for the local fallback database at schema version 1. Its single table
     * stores every task field as VARCHAR except task_id.
     */
    public static final class TaskDbHelper extends SQLiteOpenHelper {
        /**
         * task_id defaults to 0 when an insert omits it; _id is the row id.
         */
        private String createTableSql = "CREATE TABLE IF NOT EXISTS BoxTask (_id INTEGER PRIMARY KEY, " +
                "task_id INTEGER DEFAULT 0, " +
                "task_type VARCHAR, " +
                "task_status VARCHAR, " +
                "task_expire VARCHAR, " +
                "task_url VARCHAR, " +
                "task_extension VARCHAR, " +
                "key_task_des VARCHAR, " +
                "key_task_ignore VARCHAR, " +
                "ad_app_id VARCHAR, " +
                "key_ad_thumb VARCHAR, " +
                "ad_url VARCHAR, " +
                "ad_size_w VARCHAR, " +
                "ad_size_h VARCHAR" +
                ")";

        private String dropTableSql = "DROP TABLE IF EXISTS BoxTask";

        public TaskDbHelper(Context context) {
            super(context, "BoxTask", null, 1);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            db.execSQL(this.createTableSql);
        }

        /**
         * Not invoked while the version passed to super stays 1.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        //如果需要降级，需要手动处理，所有异常直接抓
        @Override
        public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The drop and recreate share one transaction. endTransaction commits only after
            // setTransactionSuccessful, so a failure rolls back to the old table, while success
            // loses all stored rows.
            try {
                db.beginTransaction();
                db.execSQL(dropTableSql);
                db.execSQL(createTableSql);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Logger2.error("DB", " onDowngrade " + e.getMessage());
            } catch (Throwable throwable) {
                Logger2.error("DB", " onDowngrade " + throwable.getMessage());
            } finally {
                db.endTransaction();
            }
        }
    }
}
