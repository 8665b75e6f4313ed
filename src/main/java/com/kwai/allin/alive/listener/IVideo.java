/*
 * Video ad view: extends AdHandler's view with playback controls and separate click hooks for the
 * video and banner areas.
 */
package com.kwai.allin.alive.listener;

import android.view.View;

public interface IVideo extends AdHandler {

    public void play();

    public void pause();

    public void stop();

    public void resume();

    /**
     * 视频热区点击
     */
    void setOnClick(View.OnClickListener clickListener);

    /**
     * banner热区点击
     */
    void setOnHideClick(View.OnClickListener clickListener);


}
