/*
 * Shows, updates or closes an anti-addiction tip in response to the "addiction" action from
 * ActionTask's periodic poll. Once init succeeds with anti-addiction enabled, the processor is
 * registered. Each payload becomes an AntiAddictInfo, which is passed to the listener and then,
 * unless tips are disabled, applied on the UI thread to a frame attached to the last activity.
 */
package com.kwai.opensdk.allin.internal.task;

import android.app.Activity;
import android.content.Intent;

import com.kwai.opensdk.allin.client.model.AntiAddictInfo;
import com.kwai.opensdk.allin.internal.antiaddict.ActivityFrameManager;
import com.kwai.opensdk.allin.internal.antiaddict.AntiAddictManager;
import com.kwai.opensdk.allin.internal.antiaddict.AntiAddictionFrame;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;

import org.json.JSONObject;

public class AntiAddictionTask extends TaskDespatchManager.Task {

    /**
     * onNoConfig and onFailed do nothing, so a missing or failed poll leaves any tip on screen
     * unchanged.
     */
    private ActionTask.ActionProcesser actionProcesser = new ActionTask.ActionProcesser() {
        @Override
        public void process(final Object object) {
            if (object == null) {
                return;
            }
            try {
                // The payload is read through toString, so either a JSON object or a JSON string
                // from the poll response parses the same way.
                JSONObject json = new JSONObject(object.toString());
                final AntiAddictInfo info = new AntiAddictInfo();
                info.setAnonymous(json.optBoolean("anonymous"));
                info.setCanClose(json.optBoolean("canClose"));
                info.setMessage(json.optString("message"));
                info.setStatus(json.optInt("status"));
                // The listener is notified before the disabled check, so it receives updates even
                // when no tip is drawn.
                if (AntiAddictManager.getListener() != null) {
                    AntiAddictManager.getListener().didAddictInfoUpdate(info);
                }
                if (AntiAddictManager.isTipDisabled()) {
                    return;
                }
                // 存在防沉迷的数据
                showAntiAddictionTip(info);
            } catch (Exception e) {
                Flog.e("AntiAddictionHostingTas", e.getMessage() + "  value " + object);
            }

        }

        @Override
        public void onNoConfig() {

        }

        @Override
        public void onFailed() {

        }
    };

    private void showAntiAddictionTip(final AntiAddictInfo info) {
        if (info == null) {
            return;
        }
        if (AntiAddictManager.isTipDisabled()) {
            return;
        }
        // Frame changes need the UI thread, while process runs on ActionTask's handler thread.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // 需要当前的 Activity 才能展示
                Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
                // Without a tracked activity this update is dropped, and the next poll will try
                // again.
                if (activity != null) {

                    // 正常关闭
                    if (info.isNormal()) {
                        // A normal status closes any open frame, whether or not the game is in
                        // progress.
                        ActivityFrameManager manager = ActivityFrameManager.get(activity);
                        if (manager != null) {
                            manager.closeFrame();
                        }
                    } else {
                        // 异常开启
                        if (AntiAddictManager.getListener() != null &&
                                AntiAddictManager.getListener().isGaming()) {
                            // 游戏中状态不允许打断游戏
                            return;
                        }
                        Intent intent = new Intent();
                        intent.putExtra("extra_tip_info", info.getMessage());
                        intent.putExtra("extra_can_close", info.isCanClose());
                        ActivityFrameManager manager = ActivityFrameManager.get(activity);
                        // An existing frame is updated in place through onNewIntent, so repeated
                        // polls do not stack several tips.
                        if (manager != null && manager.getFrame() != null) {
                            manager.getFrame().onNewIntent(intent);
                            Flog.v("AntiAddictionHostingTas", " onNewIntent ");
                        } else {
                            AntiAddictionFrame frame = new AntiAddictionFrame(activity, intent);
                            ActivityFrameManager.obtain(activity).addFrame(frame);
                            Flog.v("AntiAddictionHostingTas", " add Frame ");
                        }

                    }
                }
            }
        });

    }

    @Override
    public void onInitSuccess() {
        super.onInitSuccess();
        // Registration happens once here, so if anti-addiction is disabled at this point the
        // action is never handled.
        if (AntiAddictManager.isEnabled()) {
            ActionTask.registerActionProcess("addiction", actionProcesser);
        }
    }
}
