/*
 * Runs when the VideoView has prepared the downloaded video. It stores the MediaPlayer on the ad
 * view, starts it muted, restores the saved position when useRetriever is set, and starts playback
 * if the view already has a parent. Until it runs, play, pause and resume on the ad view do
 * nothing.
 */
package com.kwai.allin.alive.video;

import android.media.MediaPlayer;
import android.view.View;

import com.kwai.allin.alive.GlobalConfig;
import com.kwai.allin.alive.core.log.Logger2;
import com.kwai.allin.alive.util.ResUtil;

final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    final VideoAdView videoAdView;

    VideoPreparedListener(VideoAdView videoAdView) {
        this.videoAdView = videoAdView;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The cover is hidden only once the first video frame starts rendering.
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer player, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    videoAdView.rootView.findViewById(ResUtil.getId(GlobalConfig.getContext(), "iv_cover")).setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });
        Logger2.info("video", "onPrepared");
        videoAdView.player = mediaPlayer;
        // Forcing muted to false and then taking the not-muted branch always starts silent with
        // the off icon. The toggle then leaves muted true, matching the button.
        videoAdView.muted = false;
        if (!videoAdView.muted) {
            videoAdView.player.setVolume(0.0F, 0.0F);
            videoAdView.voiceButton.setImageResource(ResUtil.getDrawable(GlobalConfig.getContext(), "box_btn_off"));
        } else {
            videoAdView.player.setVolume(1.0F, 1.0F);
            videoAdView.voiceButton.setImageResource(ResUtil.getDrawable(GlobalConfig.getContext(), "box_btn_on"));
        }
        videoAdView.muted = !videoAdView.muted;

        if (videoAdView.useRetriever) {
            videoAdView.player.seekTo(videoAdView.savedPosition);
        }

        // paused stays true while no play has succeeded, so an earlier play that found no player
        // is carried out here. onResume also sets it.
        if (videoAdView.paused && videoAdView.rootView.getParent() != null) {
            videoAdView.play();
        }

    }
}
