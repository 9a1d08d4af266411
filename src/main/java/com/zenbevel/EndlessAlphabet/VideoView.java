/*
 * Video view that plays either a downloaded file or a raw resource, and reports playback end and
 * taps to native code. openVideo sets the source and whether the MediaController is attached.
 * onPrepared makes the view visible, re-registers the completion listener and starts playback.
 * Completion or an error calls nativeNotifyVideoPlaybackEnd. The completion listener is removed
 * after it fires and while a silent stop or pause runs. onMeasure sizes the view from the 1152x768
 * design size and passes the result to ScreenUtils.
 */
package com.zenbevel.EndlessAlphabet;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;

public class VideoView extends com.zenbevel.utils.VideoView implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    Context mContext;
    private MediaController mediaController;
    private ImageView firstImageViewScene1;
    private RelativeLayout.LayoutParams firstFrameParams;
    private ImageView currentFirstImageView = null;
    /**
     * Decides what a tap does: toggle the controller when true, or report the tap to native code
     * when false.
     */
    private boolean hasVideoController;

    public VideoView(Context context) {
        super(context);
        mContext = context;

        setOnErrorListener(this);
        setOnCompletionListener(this);
        setOnPreparedListener(this);

        mediaController = new MediaController(context);
        mediaController.setMediaPlayer(this);
        setMediaController(mediaController);

        // A tap-up on the visible controller hides it and consumes the event. Every other event
        // passes through.
        mediaController.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                int action = ev.getActionMasked();

                switch (action) {
                    case MotionEvent.ACTION_UP:
                        if (mediaController.isShowing()) {
                            mediaController.hide();
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
    }

    public void setMediaControllerPosition(int offsetWidth, int offsetHeight) {
        mediaController.setAnchorView(this);
    }

    public void playVideo() {
        Log.d("activity", "videoView playVideo");
        start();
        Log.d("activity", "videoView endVideo");
    }

    public void openVideo(String fileName, boolean hasMediaController) {
        Log.d("activity", fileName);
        if (fileName.startsWith("/")) {
            Log.d("activity", "this is the downloaded file, NOT changing path");

            this.setVideoPath(fileName);
        } else {
            Log.d("activity", "this is NOT the downloaded file, changing path");
            fileName = "raw/" + fileName.substring(0, fileName.lastIndexOf('.')).replace('/', '_');
            fileName = "android.resource://" + mContext.getPackageName() + "/" + fileName;
            Log.d("activity", fileName);
            this.setVideoURI(Uri.parse(fileName));
        }
        requestFocus();

        // Passing null detaches the controller, so onTouchEvent's native branch handles taps
        // instead.
        if (!hasMediaController)
            setMediaController(null);
        else
            setMediaController(mediaController);

        this.hasVideoController = hasMediaController;
    }

    /**
     * Notifies native code before stopping. Returning true marks the error as handled, which stops
     * MediaPlayer from also calling onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("VideoView", " media player: what = " + what + "; extra = " + extra);
        notifyVideoPlaybackEnd();
        stopPlayback();
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Removing the listener keeps a single playback from reporting its end twice; onPrepared
        // registers it again for the next video.
        this.setOnCompletionListener(null);
        Log.d("activity", "end video, notifying the native code");
        notifyVideoPlaybackEnd();
    }

    private static native void nativeNotifyVideoPlaybackEnd();

    private static native void nativeNotifyVideoOnclicked();

    /**
     * Always returns true, so this view consumes every touch; only ACTION_UP acts. show(0) keeps
     * the controller up until it is hidden explicitly.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_UP) {
            if (hasVideoController) {
                if (mediaController.isShowing()) {
                    mediaController.hide();
                } else {
                    mediaController.show(0);
                }
            } else {
                nativeNotifyVideoOnclicked();
            }
        }

        return true;
    }

    private void notifyVideoPlaybackEnd() {
        nativeNotifyVideoPlaybackEnd();
    }

    /**
     * The completion listener is removed for the duration of stopPlayback and restored afterward.
     */
    public void silentlyStop() {
        this.setOnCompletionListener(null);
        stopPlayback();
        this.setOnCompletionListener(this);
    }

    public void silentlyPause() {
        this.setOnCompletionListener(null);
        pausePlayback();
        this.setOnCompletionListener(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.setVisibility(View.VISIBLE);
        this.setOnCompletionListener(this);
        start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This controls the video size
        int videoWidth = ScreenUtils.videoWidth;
        int videoHeight = ScreenUtils.videoHeight;
        // getDefaultSize takes the measure spec's size unless the spec is UNSPECIFIED, in which
        // case it falls back to the design size.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);

        if (!ScreenUtils.isUltraWideDevice()) {
            // Keeps the 3:2 design ratio, multiplying before dividing to keep precision: a width
            // of 1920 gives 1920 * 768 / 1152 = 1280.
            height = width * videoHeight / videoWidth;
        } else {
            // On ultra-wide screens the height is the offered height enlarged by 20%, e.g. 1080
            // becomes 1296.
            height = (int) (height * 1.2);
        }

        setMeasuredDimension(width, height);
        // Gives ScreenUtils the final size, e.g. 1920x1280 yields a scale of 1.667.
        ScreenUtils.setDynamicallyMeasuredVideoSize(width, height);
    }
}
