/*
 * Shows a video ad in an inflated layout. The constructor starts downloads of the cover image and
 * the video through the AppManager plugin, and each listener posts its result to the UI thread:
 * the cover bitmap goes into the layout, and the video file goes to the VideoView. The layout
 * stays invisible until it is attached to a window, where it is sized to the ad's aspect ratio and
 * the guide text is shrunk to fit. VideoPreparedListener stores the MediaPlayer in the
 * package-private player field; play, pause and resume act on it only when it is set, and each
 * posts its work to the UI thread. Registration with ActivityStack routes activity pause, resume
 * and destroy here until stop unregisters it.
 */
package com.kwai.allin.alive.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.kwai.allin.alive.BoxAPI;
import com.kwai.allin.alive.Constant;
import com.kwai.allin.alive.GlobalConfig;
import com.kwai.allin.alive.api.AppManager;
import com.kwai.allin.alive.core.app.DownloadStatus;
import com.kwai.allin.alive.core.download.DownloadTaskListener2;
import com.kwai.allin.alive.core.activity.ActivityStack;
import com.kwai.allin.alive.core.log.Logger2;
import com.kwai.allin.alive.listener.ActivityLifeListener;
import com.kwai.allin.alive.listener.IVideo;
import com.kwai.allin.alive.model.AdInfo;
import com.kwai.allin.alive.model.TaskInfo;
import com.kwai.allin.alive.provider.FileProvider;
import com.kwai.allin.alive.util.ResUtil;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.allin.alive.util.ViewUtil;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;

public final class VideoAdView implements ActivityLifeListener, IVideo {
    private final AdInfo adInfo;
    private VideoView videoView;
    /**
     * Set by VideoPreparedListener once the video is prepared; null before that and after stop or
     * onDestroy, and each playback path checks it first.
     */
    MediaPlayer player;
    /**
     * paused starts true, so the prepared callback starts playback if the view already has a
     * parent. useRetriever enables saving a frame and position on pause and seeking back on
     * prepare.
     */
    boolean muted, paused = true, useRetriever = false;
    /**
     * downloaded is set when the video download completes, and play needs it as well as a player.
     */
    private boolean downloaded = false, ready = false;
    private ImageView coverView;
    ImageView voiceButton;
    private View bottomView;
    View rootView;

    /**
     * Created only when useRetriever is set, reading from the video's save path.
     */
    MediaMetadataRetriever frameRetriever;

    private boolean attached, coverLoaded;

    /**
     * Position in milliseconds saved by onPause when useRetriever is set, and restored by
     * VideoPreparedListener with seekTo.
     */
    int savedPosition;

    /**
     * A click on the root runs clickListener first, then hideClickListener. hideClickListener also
     * fires when the cover download ends in error.
     */
    private View.OnClickListener clickListener, hideClickListener;

    private DownloadTaskListener2 coverTaskListener = new DownloadTaskListener2() {

        private String path;

        @Override
        public void completed(TaskInfo info) {
            // The path is kept in a field so that the UI-thread runnable can read it.
            path = info.path;
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    // Decoding runs on the UI thread with 400 by 400 passed as the sampling
                    // bounds. A null bitmap leaves the layout's cover unchanged and coverLoaded
                    // false.
                    Bitmap bmp = ViewUtil.decodeSampleBitmapFromLocal(path, 400, 400);
                    if (bmp != null) {
                        coverLoaded = true;
                        ((ImageView) rootView.findViewById(ResUtil.getId(GlobalConfig.getContext(), "iv_cover"))).setImageBitmap(bmp);
                    }
                }
            });
        }

        @Override
        public void over(TaskInfo task) {
            // The status is looked up by URL when the download ends. Only LOAD_STATUS_ERROR hides
            // the ad, passing rootView as the clicked view.
            byte status = DownloadStatus.query(task.url, "");
            Logger2.info("load", "cover:" + status + " ");
            if (status == Constant.LOAD_STATUS_ERROR && hideClickListener != null) {
                hideClickListener.onClick(rootView);
            }
        }


    };
    private DownloadTaskListener2 videoTaskListener = new DownloadTaskListener2() {
        @Override
        public void completed(TaskInfo task) {
            // Set on the callback's thread before the runnable is posted. play still needs a
            // player, which exists only after the VideoView prepares.
            downloaded = true;
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    // Only URLs ending in MP4, in any letter case, get a video source. For others
                    // no player is ever prepared, so play never starts.
                    if (!adInfo.url.toUpperCase().endsWith("MP4")) {
                        Logger2.debug("video", "error:" + adInfo.url);
                        return;
                    }
                    Uri uri = null;
                    // On Android N and later a content URI from FileProvider is tried, using the
                    // package name plus ".fileprovider" as the authority. If that throws or yields
                    // null, a plain file URI is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            uri = FileProvider.getUriForFile(GlobalConfig.getContext(), GlobalConfig.getContext().getPackageName() + ".fileprovider", videoFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (uri == null) {
                        uri = Uri.fromFile(videoFile);
                    }
                    // VideoView prepares the source asynchronously, so the prepared listener set
                    // on the next line is in place when preparation ends.
                    videoView.setVideoURI(uri);
                    videoView.setOnPreparedListener(new VideoPreparedListener(VideoAdView.this));
                    videoView.setOnCompletionListener(new VideoCompletionListener(VideoAdView.this));
                }
            });
        }

        @Override
        public void over(TaskInfo task) {

        }
    };

    private File videoFile;

    public VideoAdView(AdInfo info) {
        adInfo = info;
        // The video is read from the default save path that FileDownloadUtils derives from the
        // video URL.
        String path = FileDownloadUtils.getDefaultSaveFilePath(adInfo.url);
        videoFile = new File(path);
        TaskInfo coverInfo = new TaskInfo();
        coverInfo.url = adInfo.cover;
        // The same loadAPK call fetches both the cover and the video. Each download reports to its
        // own listener.
        BoxAPI.getPlugin(AppManager.class).loadAPK(coverInfo, coverTaskListener);

        TaskInfo taskInfo = new TaskInfo();
        taskInfo.url = adInfo.url;
        BoxAPI.getPlugin(AppManager.class).loadAPK(taskInfo, videoTaskListener);

        if(useRetriever){
            frameRetriever = new MediaMetadataRetriever();
            frameRetriever.setDataSource(path);
        }

        // Inflated without a parent; the host adds getView() to its own container.
        rootView = LayoutInflater.from(GlobalConfig.getContext()).inflate(ResUtil.getLayout(GlobalConfig.getContext(), "box_view_video"), null);

        videoView = rootView.findViewById(ResUtil.getId(GlobalConfig.getContext(), "video"));
        // Places the video surface above other regular SurfaceViews in the window.
        videoView.setZOrderMediaOverlay(true);
        voiceButton = rootView.findViewById(ResUtil.getId(GlobalConfig.getContext(), "iv_voice"));
        coverView = rootView.findViewById(ResUtil.getId(GlobalConfig.getContext(), "iv_cover"));

        // The bottom bar appears only when the ad has guide text, showing appName as the label and
        // guide on the button. Otherwise bottomView stays null, and the attach handler skips the
        // bar.
        if (!TextUtils.isEmpty(adInfo.guide)) {
            bottomView = rootView.findViewById(ResUtil.getId(GlobalConfig.getContext(), "bottom"));
            bottomView.setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(ResUtil.getId(GlobalConfig.getContext(), "tv_guide"))).setText(adInfo.appName);
            ((TextView) rootView.findViewById(ResUtil.getId(GlobalConfig.getContext(), "tv_bt"))).setText(adInfo.guide);
        }

        // Hidden until the attach handler has sized the video area.
        rootView.setVisibility(View.INVISIBLE);

        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle does nothing until a player exists. It flips the volume between 0 and
                // 1, swaps the icon, then flips muted to match.
                if (player != null) {
                    if (!muted) {
                        player.setVolume(0.0F, 0.0F);
                        voiceButton.setImageResource(ResUtil.getDrawable(GlobalConfig.getContext(), "box_btn_off"));
                    } else {
                        player.setVolume(1.0F, 1.0F);
                        voiceButton.setImageResource(ResUtil.getDrawable(GlobalConfig.getContext(), "box_btn_on"));
                    }
                    muted = !muted;
                }
            }
        });

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
                if (hideClickListener != null) {
                    hideClickListener.onClick(v);
                }
            }
        });

        // Lifecycle callbacks arrive here until stop unregisters this view.
        ActivityStack.getInstance().register(this);

        // Sizing runs on every attach, because the available space comes from measuring at that
        // moment.
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Measuring with UNSPECIFIED gives the layout's own preferred size, not a size
                // imposed by a parent.
                v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                Logger2.debug("video", v.getMeasuredWidth() + " / " + v.getMeasuredHeight());
                int width = v.getMeasuredWidth(), height = v.getMeasuredHeight();
                if (bottomView != null) {
                    bottomView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                    // The bar's height and a 16dp gap come off the height, and a 16dp margin comes
                    // off the width.
                    height -= bottomView.getMeasuredHeight() + ViewUtil.dip2px(GlobalConfig.getContext(), 16);
                }
                width -= ViewUtil.dip2px(GlobalConfig.getContext(), 16);
                int w = adInfo.width, h = adInfo.height;
                Logger2.debug("video", "h:" + h + "/w:" + w);
                // Fit the video into the available area, keeping the ad's aspect ratio. An ad
                // without a size keeps the available area.
                if (w > 0 && h > 0) {
                    int fittedHeight = h * width / w;
                    // fittedHeight is the height that the full width would need. For example, with
                    // 1000x600 available and a 1920x1080 ad, 1080*1000/1920 = 562 < 600, so the
                    // result is 1000x562. With 1000x400 available, 562 >= 400, so the width becomes
                    // 1920*400/1080 = 711 and the result is 711x400.
                    width = fittedHeight < height ? width : w * height / h;
                    height = fittedHeight < height ? fittedHeight : height;
                }

                // video_group takes the fitted size, and the bar gets the same width so it lines
                // up under the video.
                View groupV = rootView.findViewById(ResUtil.getId(GlobalConfig.getContext(), "video_group"));
                ViewGroup.LayoutParams param = groupV.getLayoutParams();
                param.width = width;
                param.height = height;
                groupV.setLayoutParams(param);

                if (bottomView != null) {
                    ViewGroup.LayoutParams param2 = bottomView.getLayoutParams();
                    param2.width = width;
                    bottomView.setLayoutParams(param2);
                    bottomView.requestLayout();
                }

                rootView.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(adInfo.guide)) {
                    int len = adInfo.guide.length();
                    int textWidth = width - ViewUtil.dip2px(GlobalConfig.getContext(), 36);
                    // size is how many 12dp characters fit. For example, with 711px width and 12dp
                    // = 36px, textWidth is 711 - 108 = 603 and size is 16. A 20-character guide
                    // then gets 603 / 20 = 30px text, while a 10-character guide keeps its layout
                    // size.
                    int size = textWidth / ViewUtil.dip2px(GlobalConfig.getContext(), 12);
                    // Shrink the guide text so it fits on the button
                    if (size <= len) {
                        int px = (int) (textWidth * 1.0f / len);
                        TextView tv = rootView.findViewById(ResUtil.getId(GlobalConfig.getContext(), "tv_bt"));
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
                        Logger2.debug("video", "temp:w" + width + " / h" + height + " size:" + size + " px:" + px);
                    }
                }

                attached = true;
            }

            @Override
            public void onViewDetachedFromWindow(View v) {

            }
        });
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void onCreate(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {
        if (player != null) {
            // When the root is not in a window, nothing is released and player stays set.
            if (rootView == null || rootView.getWindowToken() == null) {
                return;
            }
            // The VideoView owns the player: it releases it here and not again on surface teardown.
            videoView.stopPlayback();
            player = null;
        }
    }

    @Override
    public void onPause(Activity activity) {
        // With useRetriever, the frame at the current position (milliseconds times 1000 gives
        // microseconds) becomes the cover, and the position is saved for the next prepare.
        if (useRetriever) {
            int p = videoView.getCurrentPosition();
            Bitmap b = frameRetriever.getFrameAtTime(p * 1000);
            if (b != null) {
                coverView.setImageBitmap(b);
            }
            savedPosition = p;
        }
        // The cover is shown over the video on every pause. Only VideoPreparedListener's
        // rendering-start callback hides it again.
        if (coverView != null) {
            coverView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume(Activity activity) {
        // Only marks playback as paused while the root is in a window. It does not restart the
        // player; a later prepare or an explicit play does that.
        if (player != null) {
            if (rootView == null || rootView.getWindowToken() == null) {
                return;
            }
            paused = true;
        }
    }

    @Override
    public void setOnClick(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void setOnHideClick(View.OnClickListener clickListener) {
        this.hideClickListener = clickListener;
    }

    @Override
    public void play() {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // Starts only once the video is prepared and downloaded. Otherwise it logs the
                // download status and keeps paused true, so VideoPreparedListener starts playback
                // when preparation ends.
                if(player != null && downloaded ) {
                    paused = false;
                    player.start();
                    rootView.setVisibility(View.VISIBLE);
                }else{
                    byte s = BoxAPI.getPlugin(AppManager.class).queryDownloadStatus(adInfo.url,"");
                    Logger2.debug("video", "status:" + s);
                    paused = true;
                }

            }
        });
    }

    @Override
    public void pause() {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // paused is left unchanged here.
                if (player != null) {
                    player.pause();
                }
            }
        });
    }

    @Override
    public void resume() {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    player.start();
                }
            }
        });
    }

    @Override
    public void stop() {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    player.stop();
                }
                // Clearing player turns later play, pause and resume into no-ops and stops
                // VideoCompletionListener from replaying.
                player = null;
                ViewGroup p = (ViewGroup) getView().getParent();
                if (p != null) {
                    p.removeView(getView());
                }
            }
        });
        // Runs on the calling thread, so unregistering can happen before the posted removal runs.
        ActivityStack.getInstance().unRegister(this);
    }
}
