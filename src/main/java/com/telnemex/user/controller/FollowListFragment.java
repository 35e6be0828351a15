/*
 * Shows a pull-to-refresh list of users for one of three channels and lets each row toggle
 * following that user. The caller sets channel, and optionally user, on the fragment.
 * RefreshHandler picks the endpoint from channel, sends the user's id when one is set, and fills
 * the shared users list, which Adapter draws. Tapping a row opens UserCardFragment for that user.
 * The row's button calls addFollow or deleteFollow, which flip the user's follow flag only after
 * the request succeeds and then redraw the list.
 */
package com.telnemex.user.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.telnemex.R;
import com.telnemex.common.BaseRefreshHandler;
import com.telnemex.common.ViewHelper;
import com.telnemex.common.controller.BaseFragment;
import com.telnemex.common.model.APIRequest;
import com.telnemex.common.model.APISuccessResponse;
import com.telnemex.common.model.BaseListItemHolder;
import com.telnemex.common.util.CommonHelper;
import com.telnemex.common.view.BaseListAdapter;
import com.telnemex.common.view.ListContainer;
import com.telnemex.common.view.MyHUD;
import com.telnemex.main.MyAppliction;
import com.telnemex.user.model.User;
import com.telnemex.user.view.UserAvatarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import wq.widget.refresh.WQRefreshListView;
import wq.widget.refresh.listener.WQListViewOnItemClickListener;

public class FollowListFragment extends BaseFragment {

    /**
     * Channel codes read by RefreshHandler.getUrl to choose the list endpoint; they are set
     * through setChannel.
     */
    public static final int CHANNEL_FANS = 0;
    public static final int CHANNEL_FOLLOW = 1;
    public static final int CHANNEL_BEST = 2;

    private WQRefreshListView refreshView;
    /**
     * Backing list shared by Adapter, the row click listener and RefreshHandler; a list position
     * is used directly as an index into it.
     */
    private List<User> users = new ArrayList<>();
    private Adapter adapter;
    private RefreshHandler handler;

    /**
     * When set, its id is sent as the "id" parameter of every list request; when null, no id is
     * sent.
     */
    private User user;

    /**
     * getParams reads this field each time a request is built, so set it before the list loads.
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Defaults to 0, which is CHANNEL_FANS, when setChannel is never called.
     */
    private int channel;

    public void setChannel(int channel) {
        this.channel = channel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.followlist_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshView = (WQRefreshListView) getView().findViewById(R.id.refreshView);
        refreshView.setOnItemClickListener(new WQListViewOnItemClickListener() {
            @Override
            public void onCellClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes users directly, so the row tapped and the user opened come
                // from the same list.
                User user = users.get(position);
                Intent intent = CommonHelper.newFragmentActivityIntent(UserCardFragment.class);
                intent.putExtra("user", user);
                CommonHelper.startActivity(intent);
            }
        });
        // The adapter is created before the handler, and refreshView is assigned above, because
        // the RefreshHandler constructor passes both to its base class; swapping these lines would
        // hand it a null adapter.
        adapter = new Adapter();
        handler = new RefreshHandler();
    }

    /**
     * Draws one row per entry in users, reusing recycled rows through a ViewHolder kept in the
     * row's tag.
     */
    private class Adapter extends BaseListAdapter {

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when there is no recycled view; its holder is stored as the
            // tag, so later reuse skips findViews.
            if (convertView == null) {
                convertView = MyAppliction.inflater.inflate(R.layout.follow_item, parent, false);
                holder = new ViewHolder();
                holder.findViews(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Kept final so that this bind's click listener captures this row's user. The listener
            // is replaced on every bind, so a recycled row never acts on the user it showed
            // before.
            final User user = users.get(position);
            holder.avatarView.setImageURL(user.getAvatar());
            holder.nicknameView.setText(user.getNickname());
            // Style and label follow isFollow: a user not yet followed gets the high style and the
            // follow label, and a followed user gets the low style.
            if (!user.isFollow()) {
                ViewHelper.setupHighButton(holder.button);
                holder.button.setText("+关注");
            } else {
                ViewHelper.setupLowButton(holder.button);
                holder.button.setText("已关注");
            }
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is read at click time, not at bind time, so the choice reflects any
                    // change made by a request that has already finished.
                    if (!user.isFollow()) {
                        addFollow(user);
                    } else {
                        deleteFollow(user);
                    }
                }
            });
            // Separator line types: the first and last rows differ from the inner ones
            int topLineType = position == 0 ? ListContainer.LineType_Full : ListContainer.LineType_Hidden;
            // The first row gets top type LineType_Full and the rest get LineType_Hidden. The last
            // row gets bottom type LineType_Full and the rest get LineType_Padding. A single row gets
            // LineType_Full on both.
            holder.listContainer.setTopLineType(topLineType);
            int bottomLineType = position == getCount() - 1 ? ListContainer.LineType_Full : ListContainer.LineType_Padding;
            holder.listContainer.setBottomLineType(bottomLineType);
            return convertView;
        }

        /**
         * Shows a loading HUD and posts the user's id to user/addFollow. Only onSuccess marks the
         * user as followed and calls notifyDataSetChanged so the button is redrawn. A failed
         * request leaves the flag and the button as they were.
         */
        private void addFollow(final User user) {
            final MyHUD hud = MyHUD.showLoadingText(getActivity(), "正在关注...").show();
            HashMap<String, String> params = new HashMap<>();
            params.put("id", String.valueOf(user.getId()));
            execute(new APIRequest("user/addFollow", params) {
                @Override
                public void onSuccess(APISuccessResponse response) {
                    user.setIsFollow(true);
                    adapter.notifyDataSetChanged();
                    hud.setupSuccess().setText("关注成功").dismissDelayed();
                }
            }, hud);
        }

        /**
         * Mirror of addFollow: it posts the id to user/deleteFollow and clears the flag only on
         * success.
         */
        private void deleteFollow(final User user) {
            final MyHUD hud = MyHUD.showLoadingText(getActivity(), "正在取消关注...").show();
            HashMap<String, String> params = new HashMap<>();
            params.put("id", String.valueOf(user.getId()));
            execute(new APIRequest("user/deleteFollow", params) {
                @Override
                public void onSuccess(APISuccessResponse response) {
                    user.setIsFollow(false);
                    adapter.notifyDataSetChanged();
                    hud.setupSuccess().setText("取消关注成功").dismissDelayed();
                }
            }, hud);
        }

        /**
         * Per-row views, cached in the row's tag so recycled rows skip the lookups.
         */
        private class ViewHolder extends BaseListItemHolder {
            public UserAvatarView avatarView;
            public TextView nicknameView;
            public Button button;
        }
    }

    /**
     * Connects this fragment, the list view and the adapter to paged loading. The overrides supply
     * the endpoint, the parameters, the "users" key and the User class, and decide how each page
     * merges into users.
     */
    private class RefreshHandler extends BaseRefreshHandler {

        public RefreshHandler() {
            super(FollowListFragment.this, refreshView, adapter, 0);
        }

        @Override
        public boolean onCacheRefreshHandle(List objectList) {
            // Cached objects replace the whole list and the method always returns true.
            users.clear();
            users.addAll(objectList);
            return true;
        }

        @Override
        public boolean onHeaderRefreshHandle(JSONObject json, List objectList) {
            users.clear();
            users.addAll(objectList);
            // A header refresh replaces the list. The result is true only for a page of 15 or more
            // items: for example 15 items give true and 14 give false.
            return objectList.size() >= 15;
        }

        @Override
        public boolean onFooterRefreshHandle(JSONObject json, List objectList) {
            // A footer refresh appends instead of clearing, so pages accumulate. It uses the same
            // rule of at least 15 items.
            users.addAll(objectList);
            return objectList.size() >= 15;
        }

        @Override
        public String getObjectKey() {
            return "users";
        }

        @Override
        public Class getObjectClass() {
            return User.class;
        }

        @Override
        public String getUrl() {
            // Any channel value other than 0, 1 or 2 matches no case, so url stays null.
            String url = null;
            switch (channel) {
                case CHANNEL_FANS:
                    url = "user/getMyFansList";
                    break;
                case CHANNEL_FOLLOW:
                    url = "user/getMyFollowList";
                    break;
                case CHANNEL_BEST:
                    url = "user/getBestList";
                    break;
            }
            return url;
        }

        @Override
        public Map<String, String> getParams() {
            HashMap<String, String> params = new HashMap<>();
            // With no user set, the request goes out with an empty map; FollowSearchFragment never
            // sets one.
            if (user != null) {
                params.put("id", String.valueOf(user.getId()));
            }
            return params;
        }
    }
}
