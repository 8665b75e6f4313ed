/*
 * Replays the ad when playback finishes, by calling play again while a player is set and the root
 * view still has a parent.
 */
package com.kwai.allin.alive.video;

import android.media.MediaPlayer;

final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    final VideoAdView videoAdView;

    VideoCompletionListener(VideoAdView videoAdView) {
        this.videoAdView = videoAdView;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (videoAdView.player != null && videoAdView.rootView.getParent() != null) {
            videoAdView.play();
        }
    }
}
