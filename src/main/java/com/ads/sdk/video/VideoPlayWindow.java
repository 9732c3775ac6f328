/*
 * Builds the ad video surface with an overlay of icon buttons, and drives playback, mute and a
 * delayed skip control. The constructor stacks a VideoView, a full-size controls layer and a
 * bottom bar, then registers with the EventCenter singleton for play, complete and close events.
 * An EVENT_PLAY stores the skip delay and starts a timer on the main-thread handler, which play,
 * stop and reset cancel or restart. Taps go to the VideoWindowListener, except the sound toggle,
 * which is handled here. The playing flag is set only by markPlaying and replay, and resume
 * depends on it.
 */
package com.ads.sdk.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.ads.sdk.tool.BitmapLoader;
import com.ads.sdk.tool.Tool;
import com.ads.sdk.videocache.AdResourceNames;

/**
 * The video itself with its controls: sound (top left), skip and close (top right), the scale
 * control in the bottom bar and a replay button in the middle. The skip control shows v_skip
 * seconds after a play starts.
 */
public class VideoPlayWindow extends RelativeLayout implements View.OnClickListener, EventCenter.EventListener {
    VideoView videoView;
    private RelativeLayout controls;
    private RelativeLayout bar;
    ImageView soundButton, skipButton, closeButton, scaleButton, replayButton;
    /**
     * Receives every tap except the sound toggle; while it is null, those taps are only logged.
     */
    private VideoWindowListener listener = null;
    /**
     * Captured in onPrepared so mute changes can reach the player; until a video is prepared it is
     * null and setVolume does nothing.
     */
    private MediaPlayer player = null;
    /**
     * Bound to the main looper so the skip control is made visible on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private String url = null;
    private boolean playing = false;
    private boolean muted = false;
    /**
     * Saved playback position in ms: set by pause or reset, restored by resume, and put back to 0
     * by play.
     */
    private int position = 0;
    /**
     * Skip delay in seconds from the latest EVENT_PLAY; play reuses it, so a new video keeps the
     * previous delay until the next event arrives.
     */
    private int skipSeconds = 0;

    private Runnable showSkip = new Runnable() {
        @Override
        public void run() {
            skipButton.setVisibility(VISIBLE);
        }
    };

    public VideoPlayWindow(Context context) {
        super(context);
        videoView = new VideoView(context);
        LayoutParams videoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoParams.addRule(CENTER_IN_PARENT);
        addView(videoView, videoParams);
        videoView.setOnClickListener(this);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Applying the volume on each prepare carries the muted flag over to a newly
                // loaded video.
                player = mp;
                setVolume();
            }
        });

        controls = new RelativeLayout(context);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        bar = new RelativeLayout(context);
        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        barParams.addRule(ALIGN_PARENT_BOTTOM);
        controls.addView(bar, barParams);

        soundButton = addIcon(controls, AdResourceNames.soundIcon, 0, ALIGN_PARENT_TOP, ALIGN_PARENT_LEFT);
        closeButton = addIcon(controls, AdResourceNames.closeIcon, 0, ALIGN_PARENT_TOP, ALIGN_PARENT_RIGHT);
        // Offset 1 moves skip one icon width left of close, so both fit in the top-right corner.
        skipButton = addIcon(controls, AdResourceNames.skipIcon, 1, ALIGN_PARENT_TOP, ALIGN_PARENT_RIGHT);
        scaleButton = addIcon(bar, AdResourceNames.scaleIcon, 0, ALIGN_PARENT_RIGHT);
        replayButton = addIcon(controls, AdResourceNames.playIcon, 0, CENTER_IN_PARENT);
        // Both start hidden: skip waits for its timer, replay for showReplayButton.
        skipButton.setVisibility(GONE);
        replayButton.setVisibility(GONE);

        EventCenter.getInstance().addListener(this, EventCenter.EVENT_PLAY);
        EventCenter.getInstance().addListener(this, EventCenter.EVENT_COMPLETE);
        EventCenter.getInstance().addListener(this, EventCenter.EVENT_CLOSE);
    }

    // places an icon button; offset counts icon widths from the right
    private ImageView addIcon(RelativeLayout parent, String name, int offset, int... rules) {
        ImageView icon = new ImageView(getContext());
        icon.setImageBitmap(BitmapLoader.loadVideoAdBitmap(getContext(), name));
        icon.setOnClickListener(this);
        // Every icon is a 36dp square, so the right margin is offset times 36dp, e.g. 36dp for
        // offset 1.
        int size = Tool.dpToPx(getContext(), 36.0F);
        LayoutParams params = new LayoutParams(size, size);
        for (int rule : rules) {
            params.addRule(rule);
        }
        params.rightMargin = offset * size;
        parent.addView(icon, params);
        return icon;
    }

    private void setIcon(ImageView icon, String name) {
        icon.setImageBitmap(BitmapLoader.loadVideoAdBitmap(getContext(), name));
    }

    private void setVolume() {
        if (player != null) {
            float volume = muted ? 0f : 1f;
            player.setVolume(volume, volume);
        }
    }

    @Override
    public void onClick(View v) {
        // The sound toggle is checked before the listener, so muting still works when no listener
        // is set.
        if (v == soundButton) {
            muted = !muted;
            setIcon(soundButton, muted ? AdResourceNames.noSoundIcon : AdResourceNames.soundIcon);
            setVolume();
        } else if (listener == null) {
            Tool.logInfo("VideoPlayWindow listener is null");
        } else if (v == videoView) {
            listener.onVideoClick();
        } else if (v == skipButton) {
            listener.onSkip();
        } else if (v == closeButton) {
            listener.onCloseClick();
        } else if (v == scaleButton) {
            listener.onScale();
        } else if (v == replayButton) {
            listener.onReplay();
        }
    }

    @Override
    public void onEvent(int event, Object data) {
        if (event == EventCenter.EVENT_PLAY) {
            // A payload that is not an Integer counts as 0, which means no skip control.
            skipSeconds = data instanceof Integer ? (Integer) data : 0;
            scheduleSkip();
        } else if (event == EventCenter.EVENT_COMPLETE) {
            cancelSkip();
        } else if (event == EventCenter.EVENT_CLOSE) {
            close();
        }
    }

    // v_skip of 0 or less: no skip control
    private void scheduleSkip() {
        // Cancelling first drops a timer left from an earlier play, so at most one showSkip is
        // ever pending.
        cancelSkip();
        if (skipSeconds > 0) {
            // The long multiplication keeps large delays from overflowing an int; a delay of 5
            // posts showSkip after 5000 ms.
            handler.postDelayed(showSkip, skipSeconds * 1000L);
        }
    }

    private void cancelSkip() {
        // The callback is removed and the button hidden together, so a stopped or finished video
        // never shows skip late.
        handler.removeCallbacks(showSkip);
        skipButton.setVisibility(GONE);
    }

    public void play(String url) {
        this.url = url;
        position = 0;
        replayButton.setVisibility(GONE);
        videoView.setVideoPath(url);
        videoView.start();
        scheduleSkip();
    }

    public void pause() {
        // The position is saved only while the video plays, so a second pause keeps the position
        // from the first.
        if (videoView.isPlaying()) {
            position = videoView.getCurrentPosition();
        }
        videoView.pause();
    }

    /** Goes on only with a video marked playing. */
    public void resume() {
        // The flag comes from markPlaying or replay, and markPaused and stop clear it.
        if (playing) {
            videoView.seekTo(position);
            videoView.start();
        }
    }

    public void stop() {
        cancelSkip();
        videoView.stopPlayback();
        playing = false;
    }

    public void replay() {
        if (url != null) {
            play(url);
            // Set after play because play leaves the flag alone; resume needs it to restart later.
            playing = true;
        }
    }

    public void close() {
        stop();
        // Unlike finish, close also hides the whole overlay, so none of the controls stay
        // tappable.
        controls.setVisibility(GONE);
    }

    public void finish() {
        stop();
    }

    public void reset(int position) {
        // Stored so that a following resume seeks to this same position.
        this.position = position;
        videoView.seekTo(position);
        // The skip control is hidden and not rescheduled; it comes back only with the next play or
        // EVENT_PLAY.
        cancelSkip();
        replayButton.setVisibility(GONE);
    }

    public void markPlaying() {
        playing = true;
    }

    public void markPaused() {
        playing = false;
    }

    /** Full screen: the scale control takes the way back. */
    public void startWindow() {
        setIcon(scaleButton, AdResourceNames.scaleMiniIcon);
    }

    public void stopWindow() {
        setIcon(scaleButton, AdResourceNames.scaleIcon);
    }

    public void showCloseButton() {
        closeButton.setVisibility(VISIBLE);
    }

    public void hideCloseButton() {
        closeButton.setVisibility(GONE);
    }

    public void showReplayButton() {
        replayButton.setVisibility(VISIBLE);
    }

    public void showControls() {
        controls.setVisibility(VISIBLE);
    }

    public void hideControls() {
        controls.setVisibility(GONE);
    }

    public void hideBar() {
        bar.setVisibility(GONE);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        videoView.setOnErrorListener(listener);
    }

    public void setOnCompleteListener(MediaPlayer.OnCompletionListener listener) {
        videoView.setOnCompletionListener(listener);
    }

    public void setVideoViewClickListener(VideoWindowListener listener) {
        this.listener = listener;
    }
}
