/*
 * Shows one topic above its comments, with two tabs switching between a hot list and a non-hot
 * list fetched from "comment/getList". The list view carries three fixed headers, the topic view,
 * a spacer and the tab bar, and the adapter draws rows from whichever comment list is active while
 * the refresh handler fills that same list and asks with hot set to 1 or 0. A tab button's tag
 * marks that its list has had a header refresh, so switching back only redraws. Like toggles raise
 * a "Notification_Comment" event that swaps the changed comment into both lists. The post button
 * opens CommentPostFragment for the topic, or LoginFragment when logged out.
 */
package com.telnemex.topic.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnemex.R;
import com.telnemex.comment.controller.CommentPostFragment;
import com.telnemex.comment.model.Comment;
import com.telnemex.common.BaseRefreshHandler;
import com.telnemex.common.ContextHelper;
import com.telnemex.common.SQLiteHelper;
import com.telnemex.common.ViewHelper;
import com.telnemex.common.controller.BaseFragment;
import com.telnemex.common.controller.EventManager;
import com.telnemex.common.model.APIRequest;
import com.telnemex.common.model.BaseListItemHolder;
import com.telnemex.common.util.CommonHelper;
import com.telnemex.common.view.BaseListAdapter;
import com.telnemex.common.view.ListContainer;
import com.telnemex.main.MyAppliction;
import com.telnemex.topic.model.Topic;
import com.telnemex.topic.view.TopicView;
import com.telnemex.user.controller.LoginFragment;
import com.telnemex.user.controller.UserCardFragment;
import com.telnemex.user.model.LoginUser;
import com.telnemex.user.model.User;
import com.telnemex.user.view.UserAvatarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONObject;

import wq.widget.refresh.WQRefreshListView;

public class TopicDetailFragment extends BaseFragment implements EventManager.EventListener, View.OnClickListener {
    private Adapter adapter;
    private Button commentTabButton1;
    private Button commentTabButton2;
    private ListContainer commentTabView;
    private RefreshHandler handler;
    private Button postButton;
    private WQRefreshListView refreshView;
    /**
     * Must be set through setTopic before onActivityCreated, because the topic view is given it
     * there and getParams dereferences it for every request.
     */
    private Topic topic;
    private TopicView topicView;
    /**
     * Comments for hot=0, kept apart from hotComments so each tab keeps its rows while the other
     * is shown.
     */
    private List<Comment> comments = new ArrayList<>();
    private List<Comment> hotComments = new ArrayList<>();
    /**
     * Picks the active list for getCount, the refresh callbacks and getParams; it starts true to
     * match commentTabButton1 being selected in onActivityCreated.
     */
    private boolean isHot = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.topicdetail_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshView = (WQRefreshListView) view.findViewById(R.id.refreshView);
        postButton = (Button) view.findViewById(R.id.postButton);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ViewHelper.setupLowButton(postButton);
        postButton.setOnClickListener(this);

        topicView = new TopicView(getActivity());
        topicView.setTopic(topic);
        topicView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // Headers are added as non-selectable and sit ahead of the comment rows, so they take no
        // item clicks.
        refreshView.addHeaderView(topicView, null, false);

        View separatorView = new View(getActivity());
        // The spacer height is 10 converted by ContextHelper.getUnitDIP and truncated to an int.
        separatorView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) ContextHelper.getUnitDIP(getActivity(), 10.0f)));
        refreshView.addHeaderView(separatorView, null, false);

        commentTabView = (ListContainer) MyAppliction.inflater.inflate(R.layout.comment_tab, refreshView, false);
        commentTabView.setTopLineType(ListContainer.LineType_Full);
        commentTabButton1 = (Button) commentTabView.findViewById(R.id.button1);
        // The hot tab starts selected; getView picks its list from this selection rather than from
        // isHot, so the two must stay in step.
        commentTabButton1.setSelected(true);
        commentTabButton1.setOnClickListener(this);
        commentTabButton2 = (Button) commentTabView.findViewById(R.id.button2);
        commentTabButton2.setOnClickListener(this);
        refreshView.addHeaderView(commentTabView, null, false);

        // Same order as in other list fragments: the handler's constructor reads the adapter
        // field, so the adapter is created first.
        adapter = new Adapter();
        handler = new RefreshHandler();

        // Also receives the events this fragment raises itself from the like button; the listener
        // is removed in onDestroy.
        EventManager.registerEventListener("Notification_Comment", this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventManager.unregisterEventListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback resumes only when the topic view has a resource view.
        if(topicView.getResourceView() != null) {
            topicView.getResourceView().play();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing is announced as an event, while onResume calls play() on the resource view
        // directly.
        EventManager.sendEvent("Notification_Topic_Pause");
    }

    @Override
    public void onEvent(String name, Object... args) {
        // Expects a Comment as the first argument; any other payload throws ClassCastException and
        // an empty array throws ArrayIndexOutOfBoundsException.
        Comment comment = (Comment) args[0];
        boolean reload = false;
        // Both lists are scanned because one comment can sit in the hot and the non-hot list at
        // once; each element that equals() the incoming comment is replaced by that instance, so
        // rows pick up its new like count.
        for(ListIterator<Comment> it = hotComments.listIterator(); it.hasNext(); ) {
            if(it.next().equals(comment)) {
                reload = true;
                it.set(comment);
            }
        }
        for(ListIterator<Comment> it = comments.listIterator(); it.hasNext(); ) {
            if(it.next().equals(comment)) {
                reload = true;
                it.set(comment);
            }
        }
        // Redraws only when something matched, so events for comments not listed here cost
        // nothing.
        if(reload) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if(v == postButton) {
            post();
        } else if(v == commentTabButton1) {
            // Clicking the tab already active does nothing; isHot flips first so the reload below
            // requests the new tab's list.
            if(!isHot) {
                isHot = true;
                commentTabButton1.setSelected(true);
                commentTabButton2.setSelected(false);
                // No tag means this tab's list has never had a header reply, so it is fetched;
                // otherwise the kept rows are just redrawn.
                if(commentTabButton1.getTag() == null) {
                    handler.reload();
                }
                adapter.notifyDataSetChanged();
            }
        } else if(v == commentTabButton2) {
            if(isHot) {
                isHot = false;
                commentTabButton2.setSelected(true);
                commentTabButton1.setSelected(false);
                if(commentTabButton2.getTag() == null) {
                    handler.reload();
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }

    public void post() {
        // Logged-out users are sent to the login screen instead of the post screen, and the topic
        // is not passed along there.
        if(LoginUser.isLogin()) {
            Intent intent = CommonHelper.newTranslucentFragmentActivityIntent(CommentPostFragment.class);
            intent.putExtra("topic", topic);
            CommonHelper.startActivity(intent);
        } else {
            CommonHelper.startActivity(CommonHelper.newFragmentActivityIntent(LoginFragment.class));
        }
    }

    public class Adapter extends BaseListAdapter {

        @Override
        public int getCount() {
            // The count follows isHot while getView indexes by the tab button's selection; onClick
            // changes both together so positions stay in range.
            return isHot ? hotComments.size() : comments.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view whose tag is not this ViewHolder is also discarded and a fresh
            // comment row inflated.
            if(convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                convertView = MyAppliction.inflater.inflate(R.layout.comment_item, parent, false);
                holder = new ViewHolder();
                holder.findViews(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            final Comment comment;
            if(commentTabButton1.isSelected()) {
                comment = hotComments.get(position);
            } else {
                comment = comments.get(position);
            }

            holder.textView.setText(comment.getText());
            holder.timeView.setText(comment.getTime());

            final User user = comment.getUser();
            // Without a user the avatar is recycled and the nickname cleared, so a reused row
            // shows no earlier author.
            if(user != null) {
                holder.nicknameView.setText(user.getNickname());
                holder.avatarView.setImageURL(user.getAvatar());
                holder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = CommonHelper.newFragmentActivityIntent(UserCardFragment.class);
                        intent.putExtra("user", user);
                        CommonHelper.startActivity(intent);
                    }
                });
            } else {
                holder.avatarView.recycle();
                holder.nicknameView.setText(null);
            }

            // Like state comes from the local SQLite store, keyed by comment id, not from the
            // comment object.
            boolean isLike = SQLiteHelper.getInstance().commentIsLike(comment.getId());
            if(isLike) {
                holder.likeImageView.setImageResource(R.drawable.topic_liked);
            } else {
                holder.likeImageView.setImageResource(R.drawable.topic_like);
            }
            // The count is hidden when zero, with INVISIBLE keeping its space in the row.
            holder.likeCountTextView.setText(""+comment.getLikeCount());
            holder.likeCountTextView.setVisibility(comment.getLikeCount() == 0 ? View.INVISIBLE : View.VISIBLE);
            holder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Like state is read again at click time so taps toggle: unliked adds 1, calls
                    // comment/like and records the like locally; liked subtracts 1, calls
                    // comment/dislike and removes it. A count of 3 becomes 4 on the first tap and
                    // 3 on the next.
                    Integer id = comment.getId();
                    boolean isLike = SQLiteHelper.getInstance().commentIsLike(id);
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("id", String.valueOf(id));
                    if (!isLike) {
                        comment.setLikeCount(comment.getLikeCount() + 1);
                        execute(new APIRequest("comment/like", params));
                        SQLiteHelper.getInstance().commentLike(id);
                    } else {
                        comment.setLikeCount(comment.getLikeCount() - 1);
                        execute(new APIRequest("comment/dislike", params));
                        SQLiteHelper.getInstance().commentDislike(id);
                    }
                    // This fragment's own onEvent receives it too, swapping the comment into both
                    // lists and redrawing.
                    EventManager.sendEvent("Notification_Comment", comment);
                }
            });

            // Line types are computed against getCount, so they follow the size of the active
            // list.
            holder.listContainer.setTopLineType(position == 0 ? ListContainer.LineType_Full : ListContainer.LineType_Hidden);
            holder.listContainer.setBottomLineType(position == getCount() - 1 ? ListContainer.LineType_Full : ListContainer.LineType_Padding);
            return convertView;
        }

        private class ViewHolder extends BaseListItemHolder {
            public UserAvatarView avatarView;
            public View likeButton;
            public TextView likeCountTextView;
            public ImageView likeImageView;
            public TextView nicknameView;
            public TextView textView;
            public TextView timeView;
        }
    }


    private class RefreshHandler extends BaseRefreshHandler {
        public RefreshHandler() {
            // The adapter field is read here, so it must already be built; the trailing 1 goes to
            // the base class unchanged.
            super(TopicDetailFragment.this, TopicDetailFragment.this.refreshView, TopicDetailFragment.this.adapter, 1);
        }

        /**
         * Every callback fills the list picked by isHot at the moment it runs. A reply asked for
         * under the other tab never gets here, as its params (hot) differ from getParams() now.
         */
        @Override
        public boolean onCacheRefreshHandle(List objectList) {
            if(isHot) {
                hotComments.clear();
                hotComments.addAll((List<Comment>) objectList);
            } else {
                comments.clear();
                comments.addAll((List<Comment>) objectList);
            }
            return true;
        }

        @Override
        public boolean onHeaderRefreshHandle(JSONObject response, List objectList) {
            if(isHot) {
                hotComments.clear();
                hotComments.addAll((List<Comment>) objectList);
                // Tags the hot button so later switches back to this tab skip the reload; nothing
                // in this class clears the tag.
                commentTabButton1.setTag(1);
            } else {
                comments.clear();
                comments.addAll((List<Comment>) objectList);
                commentTabButton2.setTag(1);
            }
            // True only when at least 15 comments arrived, e.g. 15 gives true and 14 false.
            return objectList.size() >= 15;
        }

        @Override
        public boolean onFooterRefreshHandle(JSONObject response, List objectList) {
            if(isHot) {
                // Appends to the active list only, leaving the other tab's rows untouched.
                hotComments.addAll((List<Comment>) objectList);
            } else {
                comments.addAll((List<Comment>) objectList);
            }
            return objectList.size() >= 15;
        }

        @Override
        public String getObjectKey() {
            return "comments";
        }

        @Override
        public Class getObjectClass() {
            return Comment.class;
        }

        @Override
        public String getUrl() {
            return "comment/getList";
        }

        @Override
        public Map<String, String> getParams() {
            // Built fresh on each call: topicId comes from the topic and hot is "1" or "0" from
            // isHot at that moment, so a reload after a tab switch asks for the new list.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("topicId", String.valueOf(topic.getId()));
            if(isHot) {
                params.put("hot", "1");
            } else {
                params.put("hot", "0");
            }
            return params;
        }
    }
}
