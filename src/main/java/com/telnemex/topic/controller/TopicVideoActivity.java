/*
 * Shows a topic's video full screen by borrowing the root of an existing TopicVideoView. The
 * caller sets the static videoView before launching. onCreate puts a TopicGifImageView placeholder
 * for the same topic in the root's parent and moves the root into this activity's FrameLayout, and
 * onDestroy returns the root with its saved layout params. Orientation follows the resource's
 * aspect ratio.
 */
package com.telnemex.topic.controller;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.telnemex.R;
import com.telnemex.common.controller.BaseActivity;
import com.telnemex.common.controller.EventManager;
import com.telnemex.topic.model.TopicResource;
import com.telnemex.topic.view.TopicGifImageView;
import com.telnemex.topic.view.TopicVideoView;

public class TopicVideoActivity extends BaseActivity {
    /**
     * Static hand-off: it must be set before the activity starts, is read in onCreate and is set
     * to null in onDestroy.
     */
    public static TopicVideoView videoView;

    private ViewGroup parentView;
    private ViewGroup.LayoutParams parentParams;
    private View container;
    private FrameLayout contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Empty animations are applied here and in finish, so entering and leaving full screen has
        // no transition.
        overridePendingTransition(R.anim.empty, R.anim.empty);

        super.onCreate(savedInstanceState);
        container = videoView.getRoot();
        ViewParent parent = container.getParent();

        // If the root isn't attached to a ViewGroup, there is nothing to borrow: the activity
        // closes and parentView stays null.
        if (parent == null || !(parent instanceof ViewGroup)) {
            finish();
            return;
        }

        TopicResource resource = videoView.getTopic().getResource();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Width greater than height requests landscape, and anything else requests portrait; for
        // example, 1920×1080 is landscape and 1080×1080 is portrait. The orientation is set only
        // when it differs.
        if (resource.getWidth() > resource.getHeight()) {
            if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        else {
            if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        parentView = (ViewGroup)parent;
        // The params are saved before removal so that onDestroy can restore the root with the same
        // sizing.
        parentParams = container.getLayoutParams();

        // leave a placeholder in the original spot while the video is shown full screen
        parentView.removeAllViews();
        TopicGifImageView resourceView = new TopicGifImageView(this);
        resourceView.setTopic(videoView.getTopic());
        parentView.addView(resourceView);

        contentView = new FrameLayout(this);
        setContentView(contentView);
        contentView.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        videoView.resumeToggle(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // move the video view back to its original parent, unless onCreate closed before taking it
        if (parentView != null) {
            // contentView is emptied first so the root has no parent, because a view that is still
            // attached elsewhere can't be added.
            contentView.removeAllViews();
            parentView.removeAllViews();
            parentView.addView(container, parentParams);
        }

        videoView.resumeToggle(false);
        videoView = null;

        parentView = null;
        parentParams = null;
        container = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventManager.sendEvent("Notification_Topic_Pause");
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.empty, R.anim.empty);
        videoView.toggle();
    }
}
