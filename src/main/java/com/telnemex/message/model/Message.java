package com.telnemex.message.model;

import android.content.Intent;

import com.telnemex.common.util.CommonHelper;
import com.telnemex.topic.controller.TopicDetailFragment;
import com.telnemex.topic.model.Topic;
import com.telnemex.user.controller.UserCardFragment;
import com.telnemex.user.model.User;

/**
 * A message of the logged-in user. It is about a topic (topic set) or about a user (only user
 * set), and handleMessage opens that topic or that user's card.
 */
public class Message {

    private String icon;
    private String title;
    private String content;
    private String time;
    private boolean read;
    private User user;
    private Topic topic;

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * The extras are named after the opened fragment's fields, which FragmentActivity fills from
     * them. A message with neither a topic nor a user opens nothing.
     */
    public static void handleMessage(Message message) {
        Intent intent = null;
        if (message.topic != null) {
            intent = CommonHelper.newFragmentActivityIntent(TopicDetailFragment.class);
            intent.putExtra("topic", message.topic);
        } else if (message.user != null) {
            intent = CommonHelper.newFragmentActivityIntent(UserCardFragment.class);
            intent.putExtra("user", message.user);
        }
        if (intent != null) {
            CommonHelper.startActivity(intent);
        }
    }
}
