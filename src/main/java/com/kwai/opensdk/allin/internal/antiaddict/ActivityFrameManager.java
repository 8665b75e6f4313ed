/*
 * Keeps one manager per activity that places anti-addiction frames into the activity's content
 * view. obtain creates the manager on first use, while get only looks it up. addFrame closes any
 * current frame before adding the new one, so at most one frame is attached, and closeFrame
 * detaches it.
 */
package com.kwai.opensdk.allin.internal.antiaddict;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One per activity: shows at most one AntiAddictionFrame over the activity's content. Use on
 * the UI thread.
 */
public class ActivityFrameManager {

    /**
     * Weak keys let an activity's entry go once the activity is collected.
     */
    private static final Map<Activity, ActivityFrameManager> sManagers = new WeakHashMap<>();

    private final FrameLayout content;
    private AntiAddictionFrame frame;

    private ActivityFrameManager(Activity activity) {
        // android.R.id.content is the window's content FrameLayout, so a frame covers the whole
        // layout the activity set.
        content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    /**
     * Null when the activity has none.
     */
    public static ActivityFrameManager get(Activity activity) {
        return sManagers.get(activity);
    }

    public static ActivityFrameManager obtain(Activity activity) {
        ActivityFrameManager manager = sManagers.get(activity);
        if (manager == null) {
            manager = new ActivityFrameManager(activity);
            sManagers.put(activity, manager);
        }
        return manager;
    }

    /**
     * Replaces the frame shown, if any.
     */
    public void addFrame(AntiAddictionFrame newFrame) {
        closeFrame();
        frame = newFrame;
        content.addView(newFrame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public AntiAddictionFrame getFrame() {
        return frame;
    }

    public void closeFrame() {
        if (frame != null) {
            content.removeView(frame);
            frame = null;
        }
    }
}
