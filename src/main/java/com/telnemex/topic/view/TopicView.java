/*
 * Shows one topic as a list item: author avatar and nickname, time, text, a resource area chosen
 * by topic type, and like, comment and forward buttons with counts. setTopic rebinds every view so
 * the item can be reused, keeping the resource child only while its class still matches the type.
 * A single click handler opens the detail or user card screen, flips a like through the API and
 * the local SQLite record, or opens a download dialog. Like changes are sent as
 * "Notification_Topic_Action", and every attached TopicView whose topic equals the sent one copies
 * its counts and redraws them.
 */
package com.telnemex.topic.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnemex.R;
import com.telnemex.common.API;
import com.telnemex.common.CommonDefine;
import com.telnemex.common.SQLiteHelper;
import com.telnemex.common.controller.EventManager;
import com.telnemex.common.model.APIRequest;
import com.telnemex.common.model.BaseListItemHolder;
import com.telnemex.common.model.Params;
import com.telnemex.common.util.CommonHelper;
import com.telnemex.common.view.ListContainer;
import com.telnemex.topic.controller.TopicDetailFragment;
import com.telnemex.topic.controller.TopicDownloadDialog;
import com.telnemex.topic.model.Topic;
import com.telnemex.user.controller.UserCardFragment;
import com.telnemex.user.model.User;
import com.telnemex.user.view.UserAvatarView;

public class TopicView extends FrameLayout implements View.OnClickListener, EventManager.EventListener {
    private Topic topic;
    private ViewHolder holder;

    /**
     * One listener, this view, handles clicks on the root, avatar and the three action buttons.
     */
    public TopicView(Context context) {
        super(context);
        createView(context);
        holder.listContainer.setTopLineType(ListContainer.LineType_Full);
        holder.listContainer.setBottomLineType(ListContainer.LineType_Full);
        holder.rootView.setOnClickListener(this);
        holder.avatarView.setOnClickListener(this);
        holder.likeButton.setOnClickListener(this);
        holder.likeImageView.setImageBitmap(CommonDefine.TopicLikeIcon);
        holder.commentButton.setOnClickListener(this);
        holder.commentImageView.setImageBitmap(CommonDefine.TopicCommentIcon);
        holder.forwardButton.setOnClickListener(this);
        holder.forwardImageView.setImageBitmap(CommonDefine.TopicForwardIcon);
    }

    private void createView(Context context) {
        ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.topic_item, this, false);
        addView(root);
        holder = new ViewHolder();
        holder.findViews(root);
    }

    /**
     * Every view is set on each call, including the empty cases, because items are rebound to
     * other topics; topic must not be null.
     */
    public void setTopic(Topic topic) {
        this.topic = topic;

        User user = topic.getUser();
        if (user != null) {
            holder.avatarView.setImageURL(user.getAvatar());
            holder.nicknameView.setText(user.getNickname());
        } else {
            holder.avatarView.recycle();
            holder.nicknameView.setText(null);
        }
        holder.timeTextView.setText(topic.getTime());

        holder.textView.setText(topic.getText());
        // Tests the TextView's text after setting it, so null and empty text both hide it.
        if (!TextUtils.isEmpty(holder.textView.getText())) {
            holder.textView.setVisibility(View.VISIBLE);
        } else {
            holder.textView.setVisibility(View.GONE);
        }

        // Types 2, 3, 4 and 5 each map to one resource class; the child is rebuilt only when the
        // class differs, so a reused TopicVideoView keeps its player. Any other type clears the
        // container and hides it.
        int type = topic.getType();
        if (type == 2) {
            holder.container.setVisibility(View.VISIBLE);
            if (!(holder.resourceView instanceof TopicImageView)) {
                holder.resourceView = new TopicImageView(getContext());
                holder.container.removeAllViews();
                holder.container.addView(holder.resourceView);
            }
        } else if (type == 3) {
            holder.container.setVisibility(View.VISIBLE);
            if (!(holder.resourceView instanceof TopicGifImageView)) {
                holder.resourceView = new TopicGifImageView(getContext());
                holder.container.removeAllViews();
                holder.container.addView(holder.resourceView);
            }
        } else if (type == 4) {
            holder.container.setVisibility(View.VISIBLE);
            if (!(holder.resourceView instanceof TopicVideoView)) {
                holder.resourceView = new TopicVideoView(getContext());
                holder.container.removeAllViews();
                holder.container.addView(holder.resourceView);
            }
        } else if (type == 5) {
            holder.container.setVisibility(View.VISIBLE);
            if (!(holder.resourceView instanceof TopicImagesView)) {
                holder.resourceView = new TopicImagesView(getContext());
                holder.container.removeAllViews();
                holder.container.addView(holder.resourceView);
            }
        } else {
            holder.container.removeAllViews();
            holder.container.setVisibility(View.GONE);
            holder.resourceView = null;
        }
        if (holder.resourceView != null) {
            holder.resourceView.setTopic(topic);
        }

        // Concatenating with "" turns the count into text; zero or a negative count hides it.
        holder.likeCountTextView.setText(topic.getLikeCount() + "");
        if (topic.getLikeCount() <= 0) {
            holder.likeCountTextView.setVisibility(View.GONE);
        } else {
            holder.likeCountTextView.setVisibility(View.VISIBLE);
        }
        // The liked icon comes from the local SQLite record, not from the topic.
        boolean like = SQLiteHelper.getInstance().topicIsLike(topic.getId());
        if (like) {
            holder.likeImageView.setImageBitmap(CommonDefine.TopicLikedIcon);
        } else {
            holder.likeImageView.setImageBitmap(CommonDefine.TopicLikeIcon);
        }
        holder.commentCountTextView.setText(topic.getCommentCount() + "");
        if (topic.getCommentCount() <= 0) {
            holder.commentCountTextView.setVisibility(View.GONE);
        } else {
            holder.commentCountTextView.setVisibility(View.VISIBLE);
        }
        holder.forwardCountTextView.setText(topic.getForwardCount() + "");
        if (topic.getForwardCount() <= 0) {
            holder.forwardCountTextView.setVisibility(View.GONE);
        } else {
            holder.forwardCountTextView.setVisibility(View.VISIBLE);
        }
    }

    public Topic getTopic() {
        return topic;
    }

    public TopicResourceView getResourceView() {
        return holder.resourceView;
    }

    @Override
    public void onClick(View v) {
        if (v == holder.rootView) {
            if (!(CommonHelper.getCurrentFragment() instanceof TopicDetailFragment)) {
                Intent intent = CommonHelper.newFragmentActivityIntent(TopicDetailFragment.class);
                intent.putExtra("topic", getTopic());
                CommonHelper.startActivity(intent);
            }
        } else if (v == holder.avatarView) {
            if (!(CommonHelper.getCurrentFragment() instanceof UserCardFragment) && getTopic().getUser() != null) {
                Intent intent = CommonHelper.newFragmentActivityIntent(UserCardFragment.class);
                intent.putExtra("user", getTopic().getUser());
                CommonHelper.startActivity(intent);
            }
        } else if (v == holder.likeButton) {
            // The count changes locally by one in the direction given by the SQLite record, the
            // request is sent and the record is flipped; the event then redraws this view and
            // every other attached item for the same topic.
            APIRequest request;
            Params params = (new Params()).set("id", getTopic().getId());
            boolean like = SQLiteHelper.getInstance().topicIsLike(getTopic().getId());
            if (!like) {
                topic.setLikeCount(getTopic().getLikeCount() + 1);
                request = new APIRequest("topic/like", params);
                API.execute(request);
                SQLiteHelper.getInstance().topicLike(getTopic().getId());
            } else {
                topic.setLikeCount(getTopic().getLikeCount() - 1);
                request = new APIRequest("topic/dislike", params);
                API.execute(request);
                SQLiteHelper.getInstance().topicDislike(getTopic().getId());
            }
            EventManager.sendEvent("Notification_Topic_Action", topic);
        } else if (v == holder.commentButton) {
            // Inside the detail screen the comment button calls its post method; elsewhere it
            // opens that screen.
            Fragment fragment = CommonHelper.getCurrentFragment();
            if (fragment instanceof TopicDetailFragment) {
                ((TopicDetailFragment) fragment).post();
            } else {
                Intent intent = CommonHelper.newFragmentActivityIntent(TopicDetailFragment.class);
                intent.putExtra("topic", getTopic());
                CommonHelper.startActivity(intent);
            }
        } else if (v == holder.forwardButton) {
            new TopicDownloadDialog(CommonHelper.getCurrentActivity(), topic).show();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventManager.registerEventListener("Notification_Topic_Action", this);
    }

    @Override
    public void onEvent(String name, Object... args) {
        // Registered only for "Notification_Topic_Action", whose first argument is the changed
        // Topic.
        Topic topic = (Topic) args[0];
        // Matched by Topic.equals, so other items holding an equal but separate Topic also update;
        // only like and forward counts are copied into this instance.
        if (this.topic.equals(topic)) {
            this.topic.setLikeCount(topic.getLikeCount());
            this.topic.setForwardCount(topic.getForwardCount());
            holder.likeCountTextView.setText(topic.getLikeCount() + "");
            holder.likeCountTextView.setVisibility(topic.getLikeCount() <= 0 ? View.GONE : View.VISIBLE);
            holder.forwardCountTextView.setText(topic.getForwardCount() + "");
            holder.forwardCountTextView.setVisibility(topic.getForwardCount() <= 0 ? View.GONE : View.VISIBLE);
            boolean like = SQLiteHelper.getInstance().topicIsLike(topic.getId());
            if (like) {
                holder.likeImageView.setImageBitmap(CommonDefine.TopicLikedIcon);
            } else {
                holder.likeImageView.setImageBitmap(CommonDefine.TopicLikeIcon);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventManager.unregisterEventListener(this);
        if (holder.resourceView != null) {
            holder.resourceView.recycle();
        }
        holder.avatarView.recycle();
    }

    /**
     * rootView and listContainer used above come from BaseListItemHolder; resourceView is set by
     * setTopic, not from the layout.
     */
    private class ViewHolder extends BaseListItemHolder {
        UserAvatarView avatarView;
        TextView nicknameView;
        TextView timeTextView;
        TextView textView;
        FrameLayout container;

        TopicResourceView resourceView;

        View likeButton;
        ImageView likeImageView;
        TextView likeCountTextView;
        View commentButton;
        ImageView commentImageView;
        TextView commentCountTextView;
        View forwardButton;
        ImageView forwardImageView;
        TextView forwardCountTextView;
    }
}
