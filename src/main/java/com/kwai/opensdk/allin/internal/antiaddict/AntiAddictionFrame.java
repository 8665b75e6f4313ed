package com.kwai.opensdk.allin.internal.antiaddict;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kwai.opensdk.allin.internal.utils.ResUtil;

/**
 * The anti-addiction tip over the game. It takes every touch, so the game below cannot be
 * played while it shows; the close button appears only when the status may be closed.
 */
public class AntiAddictionFrame extends FrameLayout {

    private final Activity activity;
    private final TextView tipView;
    private final View closeButton;

    public AntiAddictionFrame(Activity activity, Intent intent) {
        super(activity);
        this.activity = activity;
        LayoutInflater.from(activity).inflate(ResUtil.getLayout(activity, "allin_kwai_simple_tip"), this);
        tipView = findViewById(ResUtil.getId(activity, "tip_tv"));
        closeButton = findViewById(ResUtil.getId(activity, "close_btn"));
        setClickable(true);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityFrameManager manager = ActivityFrameManager.get(AntiAddictionFrame.this.activity);
                if (manager != null) {
                    manager.closeFrame();
                }
            }
        });
        onNewIntent(intent);
    }

    public void onNewIntent(Intent intent) {
        tipView.setText(intent.getStringExtra("extra_tip_info"));
        closeButton.setVisibility(intent.getBooleanExtra("extra_can_close", false) ? VISIBLE : GONE);
    }
}
