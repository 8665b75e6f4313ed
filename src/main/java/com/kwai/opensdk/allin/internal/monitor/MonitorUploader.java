/*
 * Queues monitor rows on a single HandlerThread, keeps them in the tb_cost table, and uploads them
 * in batches as JSON. enqueueValues posts a save message; saveRecord adds app, SDK and network
 * fields and writes through MonitorStore, which uses MonitorProvider or, when a probe of the
 * provider fails, MonitorDbHelper directly in the main process. In the main process the thread
 * schedules an upload 5 minutes after its looper starts; each batch holds the oldest rows by
 * clientTimestamp, and a server acknowledgement deletes rows up to the batch's last call_id and
 * sends the next batch. When acknowledged batches run out, or an upload fails, an idle check is
 * set for 60 seconds, and if nothing is pending then, the thread quits until the next
 * enqueueValues starts a fresh one.
 */
package com.kwai.opensdk.allin.internal.monitor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MonitorUploader {
    /**
     * Built here but started only by init. enqueueSave makes the handler itself when
     * onLooperPrepared has not run yet, so values may be enqueued once the thread is started. The
     * idle message sets this field to null, under lock.
     */
    private static UploadThread uploadThread = new UploadThread();
    /**
     * enqueueValues and the MSG_IDLE handler both hold this lock, so a save can't be posted to a
     * thread that is quitting.
     */
    private static final Object lock = new Object();
    /**
     * Replaced on each init; the upload thread reads it on every save, query and delete.
     */
    private static MonitorStore store;
    /**
     * Device fields are built once on the first upload and then reused; each upload overwrites
     * monitorInfos and gid in this same object.
     */
    private static JSONObject commonInfo;

    public static void enqueueValues(final ContentValues values) {
        synchronized (lock) {
            if (uploadThread == null) {
                // The new thread has no handler until its looper starts, so the save is posted
                // from onLooperPrepared, after super has made the handler and scheduled the first
                // upload.
                uploadThread = new UploadThread() {
                    @Override
                    protected void onLooperPrepared() {
                        super.onLooperPrepared();
                        uploadThread.enqueueSave(values);
                    }
                };
                uploadThread.start();
            } else {
                // enqueueSave also cancels a pending idle message, so a thread that is still
                // receiving saves is not quit.
                uploadThread.enqueueSave(values);
            }
        }
    }

    /**
     * Must run before the first save, because saveRecord writes through store. A second call (a
     * new Application in the same process) renews the store and keeps the running thread.
     */
    public static void init(Context context) {
        store = new MonitorStore();
        // Only a thread that was never started is started here; a running one is left alone, and a
        // null field is left for enqueueValues to fill.
        if (uploadThread != null && uploadThread.getState() == Thread.State.NEW) {
            uploadThread.start();
        }
    }

    private static List<ContentValues> queryRecords(int count, long fromCallId) {
        // Returns rows with call_id above fromCallId, oldest clientTimestamp first, with count
        // bounding the batch.
        return store.queryRecords(count, fromCallId);
    }

    private static void deleteRecords(long maxId) {
        try {
            // Removes every row with call_id at or below maxId; errors are logged so the upload
            // thread keeps running.
            store.deleteUploaded(maxId);
        } catch (Throwable t) {
            Flog.e("monitor", t.getMessage());
        }
    }

    private static void upload(List<JSONObject> records) {
        if (records.size() <= 0) {
            return;
        }

        if (commonInfo == null) {
            initCommonInfo();
        }

        JSONArray jsonArr = new JSONArray();
        for (JSONObject item : records) {
            try {
                // App, user, system and channel fields are stamped on each record at send time,
                // not at save time.
                item.put("gameAppId", GlobalData.getPropertieByKey("kwai_app_id", ""));
                item.put("uid", AllInSDKClient.getGameId());
                item.put("systemVersion", DataUtil.getSystemVersion());
                item.put("packageChannel", AllInSDKClient.getChannel());
                jsonArr.put(item);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        try {
            if (!TextUtils.isEmpty(DataUtil.getGlobalId())) {
                commonInfo.put("gid", DataUtil.getGlobalId());
            }
            // monitorInfos is replaced on every call, so the shared commonInfo carries only this
            // batch.
            commonInfo.put("monitorInfos", jsonArr);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),
            commonInfo.toString());
        Request.Builder builder =
            OkHttpManager.getDefaultRequestBuild().post(requestBody).url(Constant.getMonitorUrl());
        // Sent asynchronously; the callbacks below run off the upload thread and reach it through
        // handler messages and the volatile flags.
        Call call = OkHttpManager.getOkHttpClient(null).newCall(builder.build());
        call.enqueue(new OkHttpManager.OkHttpCallBack("monitor", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                uploadThread.onUploadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null && response.isSuccessful()) {
                    try {
                        if (response.body() != null) {
                            String result = response.body().string();
                            if (!TextUtils.isEmpty(result)) {
                                JSONObject jsonObject = new JSONObject(result);
                                // A status of 0 in the body counts as the acknowledgement; it
                                // makes the upload thread delete the batch and send the next one.
                                if (jsonObject.optInt("status", -1) == 0) {
                                    uploadThread.ackUpload();
                                    return;
                                }
                                if (jsonObject.optInt("result", -1) == 99999) {
                                    uploadThread.ackUpload();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                // Non-2xx responses, empty or unparseable bodies, and bodies without an
                // acknowledgement end here: the flag is cleared, an idle check is set, and the
                // rows stay stored for a later batch.
                uploadThread.onUploadFailed();
            }
        }));
    }


    private static void initCommonInfo() {
        // Built only while commonInfo is null, so once per process unless it is cleared.
        commonInfo = new JSONObject();
        try {
            Flog.encode(
                DataUtil.getDeviceId() + " " + DataUtil.getKanasId() + " " + DataUtil.getOaId());
            commonInfo.put("model", DataUtil.getDeviceModel());
            commonInfo.put("deviceId", DataUtil.getDeviceId());
            commonInfo.put("oaid", DataUtil.getOaId());
            commonInfo.put("clientType", "Android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Handles a record that could not be stored: it is sent alone, with call_id left out as in
     * uploadBatch.
     */
    private static void uploadValues(final ContentValues values) {
        List<JSONObject> records = new ArrayList<>();
        JSONObject json = new JSONObject();

        for (String key : values.keySet()) {
            try {
                if (!"call_id".equals(key)) {
                    json.put(key, values.get(key));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        records.add(json);

        upload(records);
    }

    /**
     * Sends record storage through MonitorProvider by the ContentResolver or, when the provider
     * can't be reached, straight to MonitorDbHelper; that fallback is used only in the main
     * process.
     */
    public static class MonitorStore {
        private ContentResolver resolver;
        private MonitorDbHelper fallbackHelper;

        MonitorStore() {
            resolver = GlobalData.getContext().getContentResolver();
            try {
                // This doubles as a probe: call_id <= -1 matches no clock-seeded id, but the call
                // throws if the provider is unreachable, which switches this store to the direct
                // helper.
                deleteUploaded(-1);
            } catch (Exception e) {
                e.printStackTrace();
                resolver = null;
                fallbackHelper = new MonitorDbHelper(GlobalData.getContext());
            }
        }

        int deleteUploaded(long maxId) {
            if (resolver != null) {
                // For maxId 105 the args are {"105", "105"}, so the rows with call_id < 105 or =
                // 105 are deleted, that is, every row up to and including 105.
                return resolver.delete(MonitorProvider.getContentUri(),
                    "call_id<? or call_id =?",
                    new String[]{"" + maxId, "" + maxId});
            } else if (fallbackHelper != null && AllInSdkUtil
                .isMainProcess(GlobalData.getContext())) {
                try {
                    return fallbackHelper.deleteRecords(maxId);
                } catch (Throwable t) {
                    Flog.e("monitor", t.getMessage());
                }
            }
            return 0;
        }

        long insertRecord(ContentValues values) {
            if (resolver != null) {
                Uri uri = resolver.insert(MonitorProvider.getContentUri(), values);
                // A URI ending in -1 (a failed SQLite insert) gives -1 here; saveRecord treats any
                // id <= 0 as not stored.
                return ContentUris.parseId(uri);
            } else if (fallbackHelper != null && AllInSdkUtil
                .isMainProcess(GlobalData.getContext())) {
                try {
                    return fallbackHelper.insertRecord(values);
                } catch (Throwable t) {
                    Flog.e("monitor", t.getMessage());
                }
            }
            return 0;
        }

        List<ContentValues> queryRecords(int count, long fromCallId) {
            // In the main process without a provider, the helper answers directly.
            if (resolver == null && AllInSdkUtil.isMainProcess(GlobalData.getContext())) {
                return fallbackHelper.queryRecords(count, fromCallId);
            }
            final List<ContentValues> result = new ArrayList<ContentValues>();
            Cursor cursor = null;
            try {
                // These ten columns, in this order, are the ones MonitorProvider.query copies into
                // each row, so the two lists must change together.
                cursor = resolver.query(MonitorProvider.getContentUri(),
                    new String[]{"call_id", "clientTimestamp",
                        "uid", "cmd", "errorCode",
                        "cost",
                        "appVersion", "kwaiGameSDKVersion",
                        "apnType",
                        "remoteip"},
                    "call_id>?", new String[]{"" + fromCallId},
                    "clientTimestamp asc");
                if (cursor != null && cursor.getCount() > 0) {

                    final int columnIndexCallId =
                            cursor.getColumnIndex("call_id");
                    final int columnIndexClientTime =
                            cursor.getColumnIndex("clientTimestamp");
                    final int columnIndexKwaiId =
                            cursor.getColumnIndex("uid");
                    final int columnIndexCmd =
                            cursor.getColumnIndex("cmd");
                    final int columnIndexErrorCode =
                            cursor.getColumnIndex("errorCode");
                    final int columnIndexCost =
                            cursor.getColumnIndex("cost");
                    final int columnIndexApnVer =
                            cursor.getColumnIndex("appVersion");
                    final int columnIndexSdkVer =
                            cursor.getColumnIndex("kwaiGameSDKVersion");
                    final int columnIndexApnType =
                            cursor.getColumnIndex("apnType");
                    final int columnIndexRemoteIp =
                            cursor.getColumnIndex("remoteip");

                    while (cursor.moveToNext() && result.size() <= count) {
                        ContentValues values = new ContentValues();
                        values.put("call_id",
                            cursor.getLong(columnIndexCallId));
                        values.put("clientTimestamp",
                            cursor.getLong(columnIndexClientTime));
                        values.put("uid",
                            cursor.getString(columnIndexKwaiId));
                        values.put("cmd",
                            cursor.getString(columnIndexCmd));
                        // errorCode comes back as a string, and cost and apnType as ints; the
                        // uploaded JSON carries them with these types.
                        values.put("errorCode",
                            cursor.getString(columnIndexErrorCode));
                        values.put("cost",
                            cursor.getInt(columnIndexCost));
                        values.put("appVersion",
                            cursor.getString(columnIndexApnVer));
                        values.put("kwaiGameSDKVersion",
                            cursor.getString(columnIndexSdkVer));
                        values.put("apnType",
                            cursor.getInt(columnIndexApnType));
                        values.put("remoteip",
                            cursor.getString(columnIndexRemoteIp));
                        result.add(values);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // An empty list when the cursor has no rows or the query fails.
            return result;
        }
    }


    public static class UploadThread extends HandlerThread implements Handler.Callback {
        /**
         * call_id of the last row in the batch in flight; it is written on this thread and read by
         * ackUpload on the OkHttp callback thread, hence volatile.
         */
        private volatile long lastCallId;
        /**
         * True while a batch is in flight; it stops startUpload from starting a second one.
         */
        private volatile boolean uploading = false;
        private Handler handler;

        UploadThread() {
            super("monitor_upload");
        }

        void ackUpload() {
            // Runs on the callback thread; the id is captured now, and the delete runs later on
            // this thread.
            Message msg = handler.obtainMessage(MSG_DELETE_RECORDS);
            msg.obj = lastCallId;
            handler.sendMessage(msg);
        }

        private void startUpload() {
            if (uploading) {
                return;
            }

            uploading = true;
            uploadBatch();
        }

        void scheduleUpload(int delay) {
            Message msg = handler.obtainMessage(MSG_START_UPLOAD);
            // delay is in milliseconds; onLooperPrepared passes 300000.
            handler.sendMessageDelayed(msg, delay);
        }

        void enqueueSave(ContentValues values) {
            // A caller may come before onLooperPrepared.
            makeHandler();
            handler.removeMessages(MSG_IDLE);
            Message msg = handler.obtainMessage(MSG_SAVE_RECORD);
            msg.obj = values;
            handler.sendMessage(msg);
        }

        void onUploadFailed() {
            uploading = false;
            handler.removeMessages(MSG_IDLE);
            // 60 * 1000 = 60000 ms; any earlier idle message is removed first, so only one is
            // pending.
            handler.sendEmptyMessageDelayed(MSG_IDLE, 60 * 1000);
        }

        private void deleteAndScheduleNext(long lastCallId) {
            // The parameter is the id captured by ackUpload; rows up to it are deleted, then the
            // next batch is sent at once, and uploading stays true while batches keep coming.
            MonitorUploader.deleteRecords(lastCallId);
            int fetched = uploadBatch();

            // 如果没有更多数据了，进入空闲状态
            if (fetched <= 0) {
                uploading = false;
                handler.removeMessages(MSG_IDLE);
                handler.sendEmptyMessageDelayed(MSG_IDLE, 60 * 1000);
            }
        }

        private int uploadBatch() {
            // Always starts from call_id 0, so after a delete the next batch begins at the oldest
            // remaining row.
            List<ContentValues> records = MonitorUploader.queryRecords(50, 0);
            if (records.size() <= 0) {
                // Cleared here so that a later startUpload can run again.
                uploading = false;
                return 0;
            }

            List<JSONObject> uploads = new ArrayList<>();
            for (ContentValues values : records) {
                JSONObject json = new JSONObject();
                for (String key : values.keySet()) {
                    try {
                        if (!"call_id".equals(key)) {
                            json.put(key, values.get(key));
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                uploads.add(json);
            }
            // The delete after an acknowledgement removes every row at or below this id.
            lastCallId = records.get(records.size() - 1).getAsLong("call_id");

            MonitorUploader.upload(uploads);
            return records.size();
        }

        private static void saveRecord(ContentValues values) {
            // Filled at save time, so these describe the app and the network when the row is
            // stored.
            values.put("appVersion", DataUtil.getAppVersionName());
            values.put("kwaiGameSDKVersion", DataUtil.getSDKVersion());
            values.put("apnType",
                NetworkUtil.getActiveNetworkSubType(GlobalData.getContext()));
            long id = 0;
            try {
                id = MonitorUploader.store.insertRecord(values);
            } catch (Throwable t) {
                Flog.e("monitor", t.getMessage());
            }
            long callId = values.getAsLong("call_id");
            // An id of 0 or -1 means no row was stored: either there is no provider path outside
            // the main process, or an insert failed. One more insert is tried, and the record is
            // uploaded alone if that one stores nothing either.
            if (id <= 0) {
                try {
                    id = MonitorUploader.store.insertRecord(values);
                } catch (Throwable t) {
                    Flog.e("monitor", t.getMessage());
                    id = -1;
                }
                if (id <= 0) {
                    uploadValues(values);
                }
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            // All four messages run one at a time on this thread, so store access and batch state
            // changes made here never overlap.
            switch (msg.what) {
                case MSG_SAVE_RECORD:
                    saveRecord((ContentValues) msg.obj);
                    break;

                case MSG_START_UPLOAD:
                    startUpload();
                    break;

                case MSG_DELETE_RECORDS:
                    // obj is the boxed long set in ackUpload.
                    deleteAndScheduleNext((Long) msg.obj);
                    break;

                case MSG_IDLE:
                    // Under the lock, so enqueueValues either posts before the check below or
                    // finds the field cleared and starts a new thread.
                    synchronized (lock) {
                        if (uploadThread == null) {
                            break;
                        }
                        if (handler != null && (
                            handler.hasMessages(MSG_START_UPLOAD) ||
                                handler.hasMessages(MSG_SAVE_RECORD) ||
                                handler.hasMessages(MSG_DELETE_RECORDS))) {
                            // Work is still queued, so quitting is put off for another 60 seconds.
                            handler.removeMessages(MSG_IDLE);
                            handler.sendEmptyMessageDelayed(MSG_IDLE, 60 * 1000);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                // quitSafely lets messages that are already due run before the
                                // looper stops; quit on older API levels drops them.
                                uploadThread.quitSafely();
                            } else {
                                uploadThread.quit();
                            }
                            // With the field cleared under lock, the next enqueueValues builds and
                            // starts a new thread.
                            uploadThread = null;
                        }
                    }
                    break;

                default:
                    // Ignore it.
            }

            // Returning true means the Handler's own handleMessage is not called.
            return true;
        }

        /**
         * Makes the handler once, from whichever comes first: enqueueSave or onLooperPrepared.
         * getLooper waits until the started thread has its looper.
         */
        private synchronized void makeHandler() {
            if (handler == null) {
                handler = new Handler(getLooper(), this);
            }
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // The handler exists from here on, unless an earlier enqueueSave made it.
            // scheduleUpload, ackUpload and onUploadFailed all depend on it.
            makeHandler();
            if (AllInSdkUtil.isMainProcess(GlobalData.getContext())) {
                // Only the main process schedules uploads from here; 5 * 60 * 1000 = 300000 ms.
                scheduleUpload(5 * 60 * 1000);
            }
        }

        /**
         * 0xFFFFFFFF is -1 as an int, so it can't clash with the codes 1 to 3.
         */
        final private static int MSG_IDLE = 0xFFFFFFFF;
        final private static int MSG_START_UPLOAD = 1;
        final private static int MSG_DELETE_RECORDS = 2;
        final private static int MSG_SAVE_RECORD = 3;
    }
}
