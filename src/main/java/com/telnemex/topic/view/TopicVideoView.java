/*
 * Plays one topic's video inside a list item through a single MediaPlayer drawn on a TextureView,
 * driven by a five-state machine (normal, loading, playing, pausing, stopped) in setState. Each
 * state change calls the player and sets the cover, play icon, loading indicator, action bar and
 * control button together. Clicks, player callbacks and the "Notification_Topic_Play" and
 * "Notification_Topic_Pause" events all go through play, pause, resume, stop and reset, and each
 * acts only from particular states. While playing, a one-second Timer posts to a Handler that
 * redraws the seek bar and time labels from the player. toggle hands this view to
 * TopicVideoActivity or finishes it; resumeToggle clears the flag toggle set and restarts or
 * re-pauses the player, and the surface callbacks reattach the player whenever the TextureView
 * gets a new texture.
 */
package com.telnemex.topic.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnemex.R;
import com.telnemex.common.MyLog;
import com.telnemex.common.controller.BaseActivity;
import com.telnemex.common.controller.EventManager;
import com.telnemex.common.model.BaseViewHolder;
import com.telnemex.common.util.CommonHelper;
import com.telnemex.common.view.LoadingIndicator;
import com.telnemex.common.view.MyHUD;
import com.telnemex.main.MyAppliction;
import com.telnemex.topic.controller.TopicVideoActivity;
import com.telnemex.topic.model.Topic;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class TopicVideoView extends TopicResourceView implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, EventManager.EventListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnBufferingUpdateListener, TextureView.SurfaceTextureListener {
    private static final String TAG = TopicVideoView.class.getSimpleName();
    /**
     * Values of state; only setState changes it, and the public controls compare against these to
     * decide whether to act.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSING = 3;
    public static final int STATE_STOPING = 4;

    private ViewHolder holder;
    private MediaPlayer mediaPlayer;
    private int state;
    /**
     * Set by toggle and cleared by resumeToggle; while set, toggle does nothing again and the
     * pause event is ignored.
     */
    private boolean isToggleing;
    /**
     * Non-null only while progress ticks run, so updateProgress treats a null timer as "not
     * playing".
     */
    private Timer timer;
    /**
     * The Timer thread cannot touch views, so each tick only sends a message here and
     * updateProgress runs on the thread whose Looper this no-argument Handler was bound to when
     * the view was built.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateProgress();
        }
    };
    /**
     * Wraps the current SurfaceTexture for the player; released when a new texture arrives or the
     * texture is destroyed.
     */
    private Surface surface;
    private boolean isDrag;
    /**
     * Last buffering percentage, 0 to 100, from onBufferingUpdate; drawn as secondary progress on
     * the next tick and zeroed in NORMAL.
     */
    private int percent;

    public TopicVideoView(Context context) {
        super(context);
        createView(context);
        // With a resource, a tap in NORMAL starts loading, a tap in LOADING cancels back to
        // NORMAL, and in any other state it shows or hides the action bar.
        holder.root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Topic.isEmptyResource(topic)) {
                    if (state == STATE_NORMAL) {
                        play();
                    } else if (state == STATE_LOADING) {
                        reset();
                    } else {
                        if (holder.actionBar.getVisibility() != View.VISIBLE) {
                            holder.actionBar.setVisibility(View.VISIBLE);
                        } else {
                            holder.actionBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });
        holder.playView.setSurfaceTextureListener(this);

        holder.playIcon.setImageResource(R.drawable.topic_play);
        holder.loadingIndicator.setVisibility(View.INVISIBLE);
        // PLAYING pauses, PAUSING resumes and STOPING plays again; NORMAL and LOADING taps are
        // ignored here.
        holder.playControlButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == STATE_PLAYING) {
                    pause();
                } else if (state == STATE_PAUSING) {
                    resume();
                } else if (state == STATE_STOPING) {
                    play();
                }
            }
        });
        holder.screenControlButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.d(TAG, "ScreenControlButton Click");
                toggle();
            }
        });
        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Seeks only on release; progress is in milliseconds because updateProgress sets the
            // bar's max to the duration.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mediaPlayer.seekTo(seekBar.getProgress());
                updateProgress();
            }
        });
        // Returns false so the SeekBar still handles the touch; the flag only keeps ticks from
        // moving the thumb under the finger.
        holder.seekBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isDrag = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isDrag = false;
                        break;
                }
                return false;
            }
        });

        // One player per view, reused across topics because entering NORMAL resets it to idle.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached; onDetachedFromWindow unregisters both.
        EventManager.registerEventListener("Notification_Topic_Play", this);
        EventManager.registerEventListener("Notification_Topic_Pause", this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Resetting stops and resets the player, so a detached item does not keep playing or
        // ticking.
        reset();
        EventManager.unregisterEventListener(this);
    }

    private void createView(Context context) {
        // Inflated without attaching and then added, so root is the layout itself and can be
        // returned by getRoot.
        ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.topicvideo_container, this, false);
        addView(root);
        holder = new ViewHolder();
        holder.findViews(root);
        holder.root = root;
    }

    /**
     * NORMAL goes to LOADING to prepare the source; STOPING goes straight to PLAYING because the
     * stopped state only seeks to 0 and pauses, leaving the player prepared. Other states do
     * nothing.
     */
    @Override
    public void play() {
        if (state == STATE_NORMAL) {
            setState(STATE_LOADING);
        } else if (state == STATE_STOPING) {
            setState(STATE_PLAYING);
        }
    }

    public void stop() {
        if (state == STATE_PLAYING || state == STATE_PAUSING) {
            setState(STATE_STOPING);
        }
    }

    public void pause() {
        if (state == STATE_PLAYING) {
            setState(STATE_PAUSING);
        }
    }

    public void resume() {
        if (state == STATE_PAUSING) {
            setState(STATE_PLAYING);
        }
    }

    /**
     * Pauses the player and timer without changing state, so resumeToggle can read state to decide
     * whether to restart. If the first activity in BaseActivity.activityStack is a
     * TopicVideoActivity it is finished; otherwise this view is stored in
     * TopicVideoActivity.videoView and that activity is started.
     */
    public void toggle() {
        if (!isToggleing) {
            isToggleing = true;

            mediaPlayer.pause();
            endTimer();
            Activity activity = BaseActivity.activityStack.getFirst();
            if (activity instanceof TopicVideoActivity) {
                activity.finish();
            } else {
                Intent intent = (new Intent(activity, TopicVideoActivity.class));
                TopicVideoActivity.videoView = this;
                activity.startActivity(intent);
            }
        }
    }

    /**
     * isFull picks the screen button icon. PLAYING restarts the player and timer; any other state
     * starts the player and pauses it again after about 100 ms, blocking the calling thread
     * meanwhile.
     */
    public void resumeToggle(boolean isFull) {
        if (isToggleing) {
            isToggleing = false;
            holder.screenControlButton.setImageResource(isFull ? R.drawable.topic_video_initialization : R.drawable.topic_video_maximization);
            if (state == STATE_PLAYING) {
                mediaPlayer.start();
                beginTimer();
            } else {
                mediaPlayer.start();
                try {
                    Thread.sleep(100);
                    mediaPlayer.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void reset() {
        setState(STATE_NORMAL);
    }

    /**
     * Ends any running timer first so only one ever ticks; the first tick fires at once and then
     * every 1000 ms.
     */
    private void beginTimer() {
        endTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerHandler.sendEmptyMessage(0);
            }
        }, 0, 1000);
    }

    private void endTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        MyLog.d(TAG, "onPrepared");
        if (state == STATE_LOADING) {
            setState(STATE_PLAYING);
        }
    }

    @Override
    public void onEvent(String name, Object... args) {
        MyLog.d(TAG, "onEvent: " + name + "," + Arrays.toString(args));
        if (name.equals("Notification_Topic_Play")) {
            if (args[0] != mediaPlayer) {
                stop();
            }
        } else if (name.equals("Notification_Topic_Pause")) {
            if (!isToggleing) {
                if (state == STATE_LOADING) {
                    reset();
                } else if (state == STATE_PLAYING) {
                    pause();
                }
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        MyLog.e(TAG, "onError " + what + " " + extra);
        if (state == STATE_PLAYING) {
            MyHUD.showFailureText(CommonHelper.getCurrentActivity(), "播放失败");
        }
        reset();
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        MyLog.d(TAG, "onCompletion");
        stop();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        MyLog.d(TAG, "onVideoSizeChanged " + width + "," + height);
    }

    /**
     * Reads duration and position from the player in milliseconds, sets them as the bar's max and
     * progress, and formats both labels to whole seconds with the same number of fields.
     */
    private void updateProgress() {
        // Skipped while the thumb is held, so a tick does not pull it away from the finger. Also
        // skipped whenever no timer runs, but in STOPING, whose position 0 is always shown.
        if (!isDrag && (timer != null || state == STATE_STOPING)) {
            int duration = mediaPlayer.getDuration();
            int currentPosition = mediaPlayer.getCurrentPosition();

            // For example, percent 40 and duration 200000 ms give secondary progress 80000.
            int secondProgress = (int) (duration * (percent / 100f));
            holder.seekBar.setMax(duration);
            holder.seekBar.setSecondaryProgress(secondProgress);
            holder.seekBar.setProgress(currentPosition);

            // Pads each field to two digits, so 5 prints as "05".
            DecimalFormat format = new DecimalFormat("00");
            StringBuilder durationText = new StringBuilder();
            StringBuilder playbackTimeText = new StringBuilder();

            int durationInt = duration / 1000;
            int currentPositionInt = currentPosition / 1000;
            // For example, duration 3725000 ms gives 3725 s, h 1, m 2 and "01:02:05", and position
            // 65000 ms then prints "00:01:05"; a 45 s video shows only "45", and a 125 s one
            // "02:05".
            int h = durationInt / 60 / 60;
            int m = durationInt / 60 % 60;
            if (h > 0) {
                durationText.append(format.format(h)).append(":");
                playbackTimeText.append(format.format(currentPositionInt / 60 / 60)).append(":");
            }
            if (h > 0 || m > 0) {
                durationText.append(format.format(m)).append(":");
                playbackTimeText.append(format.format(currentPositionInt / 60 % 60)).append(":");
            }
            durationText.append(format.format(durationInt % 60));
            playbackTimeText.append(format.format(currentPositionInt % 60));

            holder.durationTextView.setText(durationText);
            holder.playbackTimeTextView.setText(playbackTimeText);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Only stored here; the next tick draws it.
        MyLog.d(TAG, "onBufferingUpdate " + percent);
        this.percent = percent;
    }

    /**
     * When TopicVideoActivity.videoView is set, the video is fitted into the window keeping its
     * aspect: a wider-than-tall source gets a box windowHeight wide and windowWidth tall, any
     * other source windowWidth wide and windowHeight tall. With windowWidth 1080 and windowHeight
     * 1920, a 1280x720 source scales by 1.5 to 1920x1080; a 720x1600 source first gives height
     * 2400, which is capped to 1920 with scale 1.2 and width 864. Otherwise the TextureView fills
     * its parent.
     */
    public void updateSurfaceViewLayout() {
        FrameLayout.LayoutParams layoutParams;
        if (TopicVideoActivity.videoView != null) {
            int sourceWidth = topic.getResource().getWidth();
            int sourceHeight = topic.getResource().getHeight();
            int layoutWidth;
            int layoutHeight;
            float scale;
            if (sourceWidth > sourceHeight) {
                layoutWidth = MyAppliction.windowHeight;
                scale = (float) layoutWidth / sourceWidth;
                // Adding 0.5 before the cast rounds to the nearest pixel instead of truncating.
                layoutHeight = (int) (sourceHeight * scale + 0.5);
                if (layoutHeight > MyAppliction.windowWidth) {
                    layoutHeight = MyAppliction.windowWidth;
                    scale = (float) layoutHeight / sourceHeight;
                    layoutWidth = (int) (sourceWidth * scale + 0.5);
                }
            } else {
                layoutWidth = MyAppliction.windowWidth;
                scale = (float) layoutWidth / sourceWidth;
                layoutHeight = (int) (sourceHeight * scale + 0.5);
                if (layoutHeight > MyAppliction.windowHeight) {
                    layoutHeight = MyAppliction.windowHeight;
                    scale = (float) layoutHeight / sourceHeight;
                    layoutWidth = (int) (sourceWidth * scale + 0.5);
                }
            }
            layoutParams = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
            layoutParams.gravity = Gravity.CENTER;
            MyLog.d(TAG, "updateSurfaceViewLayout " + layoutWidth + "," + layoutHeight);
        } else {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            MyLog.d(TAG, "updateSurfaceViewLayout -1,-1");
        }
        holder.playView.setLayoutParams(layoutParams);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        MyLog.d(TAG, "onSurfaceTextureAvailable: " + width + "," + height);
        if (surface != null) {
            mediaPlayer.setSurface(null);
            surface.release();
        }
        updateSurfaceViewLayout();
        surface = new Surface(surfaceTexture);
        mediaPlayer.setSurface(surface);
        // The player starts on the new surface in every state. Any state but PLAYING pauses it
        // again after about 100 ms, blocking this thread meanwhile; PLAYING restarts the timer
        // that onSurfaceTextureDestroyed ended.
        mediaPlayer.start();
        if (state != STATE_PLAYING) {
            try {
                Thread.sleep(100);
                mediaPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            beginTimer();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        MyLog.d(TAG, "onSurfaceTextureSizeChanged: " + width + "," + height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        MyLog.d(TAG, "onSurfaceTextureDestroyed: ");
        if (state == STATE_PLAYING) {
            mediaPlayer.pause();
            endTimer();
        }
        // The Surface made on it goes, and true has TextureView release the SurfaceTexture.
        mediaPlayer.setSurface(null);
        this.surface.release();
        this.surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * The field is assigned before the switch, so callbacks fired inside it and the recursive
     * fallback to NORMAL see the new state.
     */
    private void setState(int state) {
        this.state = state;
        switch (state) {
            case STATE_NORMAL:
                percent = 0;
                // Stops only when playing, then resets to idle so a later setDataSource is
                // accepted.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                endTimer();
                holder.seekBar.setMax(0);
                holder.seekBar.setProgress(0);
                holder.seekBar.setSecondaryProgress(0);
                holder.durationTextView.setText(null);
                holder.playbackTimeTextView.setText(null);

                holder.coverView.setVisibility(View.VISIBLE);
                holder.playView.setVisibility(View.INVISIBLE);
                holder.actionBar.setVisibility(View.INVISIBLE);
                holder.playIcon.setVisibility(View.VISIBLE);
                holder.loadingIndicator.setVisibility(View.INVISIBLE);
                holder.playControlButton.setImageResource(R.drawable.topic_video_play);
                break;
            case STATE_LOADING:
                try {
                    // prepareAsync returns at once; onPrepared moves LOADING to PLAYING. Any
                    // exception, such as a bad URL, drops back to NORMAL and hides the loading
                    // indicator again.
                    mediaPlayer.setDataSource(topic.getResource().getUrl());
                    mediaPlayer.prepareAsync();
                    holder.playIcon.setVisibility(View.INVISIBLE);
                    holder.loadingIndicator.setVisibility(View.VISIBLE);
                    // Sent while still loading so other views stop before this one starts.
                    EventManager.sendEvent("Notification_Topic_Play", mediaPlayer);
                } catch (Exception e) {
                    setState(STATE_NORMAL);
                }
                break;
            case STATE_PLAYING:
                // Sent again on each entry to PLAYING, so resuming from pause or restarting after
                // stop also stops other players.
                mediaPlayer.start();
                beginTimer();
                updateProgress();
                EventManager.sendEvent("Notification_Topic_Play", mediaPlayer);
                holder.coverView.setVisibility(View.INVISIBLE);
                holder.loadingIndicator.setVisibility(View.INVISIBLE);
                holder.playView.setVisibility(View.VISIBLE);
                holder.playControlButton.setImageResource(R.drawable.topic_video_pause);
                break;
            case STATE_PAUSING:
                mediaPlayer.pause();
                endTimer();
                // The action bar stays visible while paused so the play button can be reached.
                holder.actionBar.setVisibility(View.VISIBLE);
                holder.playControlButton.setImageResource(R.drawable.topic_video_play);
                break;
            case STATE_STOPING:
                // updateProgress redraws the bar and labels at position 0, even when a pause
                // before this has already ended the timer.
                mediaPlayer.seekTo(0);
                mediaPlayer.pause();
                updateProgress();
                endTimer();
                holder.coverView.setVisibility(View.VISIBLE);
                holder.playView.setVisibility(View.INVISIBLE);
                holder.actionBar.setVisibility(View.VISIBLE);
                holder.playControlButton.setImageResource(R.drawable.topic_video_play);
                break;
        }
    }

    @Override
    public void setTopic(Topic topic) {
        super.setTopic(topic);
        if (!Topic.isEmptyResource(topic)) {
            holder.coverView.setImageUrl(topic.getResource().getCover());
        }
    }

    @Override
    public void recycle() {
        super.recycle();
        holder.coverView.recycle();
        reset();
    }

    public ViewGroup getRoot() {
        return holder.root;
    }

    /**
     * createView passes the inflated layout to findViews and then sets root itself.
     */
    private class ViewHolder extends BaseViewHolder {
        ViewGroup root;
        TopicCoverView coverView;
        ImageView playIcon;
        LoadingIndicator loadingIndicator;
        TextureView playView;

        View actionBar;
        ImageButton playControlButton;
        SeekBar seekBar;
        TextView playbackTimeTextView;
        TextView durationTextView;
        ImageButton screenControlButton;
    }
}
