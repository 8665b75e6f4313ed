/*
 * Polls the user-status endpoint on a dedicated HandlerThread and routes each named action in the
 * response to a registered ActionProcesser. A successful response calls process for each known
 * action, calls onNoConfig for each registered action the response leaves out, and can replace the
 * polling interval. Any failure calls onFailed on every processor. Foreground, login and
 * immediate-start events start a repeating poll, while background and logout events stop the
 * repetition.
 */
package com.kwai.opensdk.allin.internal.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.manager.action.UploadLogActionProcesser;
import com.kwai.opensdk.allin.internal.utils.Constant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 用于做一些配置化,,需要定期从服务器拉取的相关操作
 */
public class ActionTask extends TaskDespatchManager.Task {
    private static final String TAG = "ActionManager";
    // 5 分钟
    private static final long DEFAULT_SYNC_INTERVAL_TIME = 300000;
    /**
     * A 20-second interval, used instead of the five-minute default when Constant.isUserTest is
     * set.
     */
    private static final long TEST_SYNC_INTERVAL_TIME = 20000;
    private static final int STATUS_NONE = 0;
    private static final int STATUS_RUNNING = 1;
    private static final int TYPE_MESSAGE_HEARTBEAT = 1;
    private static final int ARG_HEART_BEAT_TYPE_FOR_FRONT = 1;
    private static final int ARG_HEART_BEAT_TYPE_FOR_BACKEND = 2;
    /**
     * Also overwritten by any positive "interval" from the server, and used directly as the delay
     * in milliseconds before the next poll.
     */
    private long mLastSyncIntervalTime = Constant.isUserTest ?
            TEST_SYNC_INTERVAL_TIME : DEFAULT_SYNC_INTERVAL_TIME;
    /**
     * Started in the instance initializer, so every network call in processAction runs on this
     * thread rather than on the caller's.
     */
    private HandlerThread mHandlerThread = new HandlerThread(TAG);
    /**
     * Only STATUS_RUNNING lets a finished poll schedule the next one; onLogout resets it so the
     * cycle stops.
     */
    private int mCurrentRunStatus = STATUS_NONE;
    /**
     * 用于注册的处理策略
     */
    private static Map<String, ActionProcesser> sActionProcessMap = new HashMap<>(1);
    private Handler mHandler;

    static {
        // upload_log is registered statically, and other tasks can add entries later through
        // registerActionProcess.
        sActionProcessMap.put("upload_log", new UploadLogActionProcesser());
    }

    /**
     * Implementations receive exactly one of the three callbacks for each poll that passes the
     * game id check.
     */
    public interface ActionProcesser {
        /**
         * 处理策略
         */
        void process(Object object);

        /**
         * 无服务器的数据，当资源更新接口成功请求，但是没有该Action时
         */
        void onNoConfig();

        /**
         * 当出现无网络或其他错误时
         */
        void onFailed();
    }

    {
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case TYPE_MESSAGE_HEARTBEAT:
                        int type = msg.arg1;
                        processAction(type);
                        // Polls tagged FOR_BACKEND never reschedule. The rescheduled message is
                        // empty, so its arg1 is 0 and later polls send no type parameter. For
                        // example, onForeground polls with FOR_FRONT, and every poll after that
                        // uses the plain URL every mLastSyncIntervalTime milliseconds.
                        if (msg.arg1 != ARG_HEART_BEAT_TYPE_FOR_BACKEND && mCurrentRunStatus == STATUS_RUNNING) {
                            // 加载完成后，间隔 mLastSyncIntervalTime 再次加载
                            mHandler.sendEmptyMessageDelayed(TYPE_MESSAGE_HEARTBEAT, mLastSyncIntervalTime);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * The app id is concatenated directly after the base URL, with no separator added.
     */
    private static String getUrl() {
        return Constant.getUserStatusUrl() + "app_id=" + GlobalData.getProperties().get("kwai_app_id");
    }

    /**
     * Returns quietly when there is no game id, without calling any processor. A result of 1 ends
     * at the return; a non-1 result, a missing "actions" object, an unsuccessful response or a
     * network exception all fall through to the onFailed loop at the end.
     */
    private void processAction(int type) {
        if (TextUtils.isEmpty(AllInSDKClient.getGameId())) {
            return;
        }
        String url = getUrl();
        if (type == ARG_HEART_BEAT_TYPE_FOR_FRONT) {
            url = getUrl() + "&type=FOR_FRONT";
        } else if (type == ARG_HEART_BEAT_TYPE_FOR_BACKEND) {
            url = getUrl() + "&type=FOR_BACKEND";
        }
        Request.Builder builder = OkHttpManager.getDefaultRequestBuild()
                .get().url(url);
        try {
            Response response = OkHttpManager.getOkHttpClient(null).
                    newCall(builder.build()).execute();
            if (response != null && response.isSuccessful()) {
                String value = response.body().string();
                Flog.v(TAG, value);
                try {
                    JSONObject json = new JSONObject(value);
                    if (json.optInt("result") == 1) {

                        if (json.optLong("interval") > 0) {
                            mLastSyncIntervalTime = json.optLong("interval");
                        }
                        JSONObject actions = json.getJSONObject("actions");
                        if (actions != null) {
                            // Starts with a copy of every registered name and removes each name
                            // the server sent. For example, with upload_log and addiction
                            // registered and only upload_log returned, addiction receives
                            // onNoConfig.
                            Set<String> noConfigKeySet = new HashSet<>(sActionProcessMap.keySet());
                            Iterator<String> iterator = actions.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                if (!TextUtils.isEmpty(key) && sActionProcessMap.get(key) != null) {
                                    // 执行
                                    sActionProcessMap.get(key).process(actions.opt(key));
                                }
                                noConfigKeySet.remove(key);
                            }

                            Iterator<String> noConfigIt = noConfigKeySet.iterator();
                            while (noConfigIt.hasNext()) {
                                String nkey = noConfigIt.next();
                                if (sActionProcessMap.get(nkey) != null) {
                                    sActionProcessMap.get(nkey).onNoConfig();
                                }
                            }
                        }
                        return;
                    }
                } catch (Exception e) {
                    Flog.e(TAG, e.getMessage());
                }
            } else if (response != null) {
                response.close();
            }
        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        }
        // 执行失败的
        for (String key : sActionProcessMap.keySet()) {
            if (sActionProcessMap.get(key) != null) {
                sActionProcessMap.get(key).onFailed();
            }
        }
    }

    /**
     * Replaces any processor already registered under the same action name.
     */
    public static void registerActionProcess(String action, ActionProcesser processer) {
        sActionProcessMap.put(action, processer);
    }

    @Override
    public void onBackground() {
        Flog.v(TAG, "on backgroud,so load action");
        // Pending polls are removed first so that the single backend-tagged poll replaces the
        // repeating cycle while the app is in the background.
        mHandler.removeMessages(TYPE_MESSAGE_HEARTBEAT);
        Message message = Message.obtain();
        message.what = TYPE_MESSAGE_HEARTBEAT;
        message.arg1 = ARG_HEART_BEAT_TYPE_FOR_BACKEND;
        mHandler.sendMessage(message);
    }

    @Override
    public void onForeground() {
        Flog.v(TAG, " on foreground,so load action");
        mHandler.removeMessages(TYPE_MESSAGE_HEARTBEAT);
        Message message = Message.obtain();
        message.what = TYPE_MESSAGE_HEARTBEAT;
        message.arg1 = ARG_HEART_BEAT_TYPE_FOR_FRONT;
        mHandler.sendMessage(message);
    }

    public void onImmediateStart() {
        Flog.v(TAG, "on immediateStart,so load action");
        // Status must be set before the message is sent, because the handler checks it to decide
        // whether to reschedule.
        mCurrentRunStatus = STATUS_RUNNING;
        mHandler.removeMessages(TYPE_MESSAGE_HEARTBEAT);
        mHandler.sendEmptyMessage(TYPE_MESSAGE_HEARTBEAT);
    }

    @Override
    public void onLoginSuccess() {
        Flog.v(TAG, " onLoginSuccess , so reload action");
        mCurrentRunStatus = STATUS_RUNNING;
        mHandler.removeMessages(TYPE_MESSAGE_HEARTBEAT);
        mHandler.sendEmptyMessage(TYPE_MESSAGE_HEARTBEAT);
    }

    @Override
    public void onLogout() {
        Flog.v(TAG, " on loginOut ,so  stop load action");
        mCurrentRunStatus = STATUS_NONE;
        mHandler.removeMessages(TYPE_MESSAGE_HEARTBEAT);
    }

}
