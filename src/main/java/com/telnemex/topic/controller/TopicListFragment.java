/*
 * Shows a refreshable list of topics loaded from the URL set through setUrl, with a fixed-height
 * blank row after each topic. The fragment keeps one flat list that mixes Topic and Separator
 * items; the adapter renders it and the nested refresh handler fills it from the cache, a header
 * refresh (replace) or a footer refresh (append). When a login event arrives and the URL starts
 * with "getMy", the list is cleared and reloaded. The view must exist before onActivityCreated
 * builds the adapter and handler, which read refreshView and adapter.
 */
package com.telnemex.topic.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.telnemex.R;
import com.telnemex.common.BaseRefreshHandler;
import com.telnemex.common.ContextHelper;
import com.telnemex.common.controller.BaseFragment;
import com.telnemex.common.controller.EventManager;
import com.telnemex.common.model.Separator;
import com.telnemex.common.view.BaseListAdapter;
import com.telnemex.topic.model.Topic;
import com.telnemex.topic.view.TopicView;
import com.telnemex.user.model.LoginUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import wq.widget.refresh.WQRefreshListView;

public class TopicListFragment extends BaseFragment implements EventManager.EventListener {
    private String url;
    /**
     * Holds Topic and Separator items in alternating order, so its size is twice the number of
     * topics loaded.
     */
    private List topics = new ArrayList();
    private Adapter adapter;
    private RefreshHandler handler;
    private WQRefreshListView refreshView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.topiclist_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshView = (WQRefreshListView) view.findViewById(R.id.refreshView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new Adapter();
        // Built after the adapter and after onViewCreated has set refreshView, because the
        // handler's constructor passes both to its base class.
        handler = new RefreshHandler();
        EventManager.registerEventListener("Notification_Me_Login", this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventManager.unregisterEventListener(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser == false) {
            // Sent whenever the page is hidden, for listeners elsewhere to react to.
            EventManager.sendEvent("Notification_Topic_Pause");
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Each topic is followed by a Separator; an empty page adds nothing, so no stray separator is
     * added.
     */
    private void addTopics(List<Topic> topics) {
        int count = topics.size();
        if (count == 0) {
            return;
        } else {
            for (int i = 0; i < count; i++) {
                this.topics.add(topics.get(i));
                this.topics.add(new Separator());
            }
        }
    }

    private class Adapter extends BaseListAdapter {

        @Override
        public int getCount() {
            return TopicListFragment.this.topics.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object object = TopicListFragment.this.topics.get(position);

            if (object instanceof Topic) {
                TopicView view = null;
                // Only a TopicView is reused; any other recycled view, such as a separator row, is
                // replaced with a new TopicView.
                if (convertView instanceof TopicView == false) {
                    convertView = view = new TopicView(TopicListFragment.this.getActivity());
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                } else {
                    view = (TopicView) convertView;
                }
                view.setTopic((Topic) object);
            } else if (object instanceof Separator) {
                // Separator rows are always built new, 10 dip high and as wide as the list.
                convertView = new View(parent.getContext());
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) ContextHelper.getUnitDIP(parent.getContext(), 10)));
            }
            return convertView;
        }
    }

    @Override
    public void onEvent(String eventName, Object... params) {
        // Expects setUrl to have been called first. Only the caller's own lists are reloaded on
        // login; every list is redrawn either way.
        if (LoginUser.isLogin() && this.url.startsWith("getMy")) {
            this.topics.clear();
            this.handler.reload();
        }
        this.adapter.notifyDataSetChanged();
    }

    private class RefreshHandler extends BaseRefreshHandler {
        public RefreshHandler() {
            super(TopicListFragment.this, TopicListFragment.this.refreshView, TopicListFragment.this.adapter, 0);
        }

        @Override
        public boolean onCacheRefreshHandle(List objectList) {
            TopicListFragment.this.topics.clear();
            TopicListFragment.this.addTopics(objectList);
            return true;
        }

        @Override
        public boolean onHeaderRefreshHandle(JSONObject jsonObject, List objectList) {
            TopicListFragment.this.topics.clear();
            TopicListFragment.this.addTopics(objectList);
            // A header refresh replaces the list; the result is true only when at least 15 topics
            // came back.
            return objectList.size() >= 15;
        }

        @Override
        public boolean onFooterRefreshHandle(JSONObject jsonObject, List objectList) {
            // A footer refresh appends to the list, with the same 15-item check.
            TopicListFragment.this.addTopics(objectList);
            return objectList.size() >= 15;
        }

        @Override
        public String getObjectKey() {
            return "topics";
        }

        @Override
        public Class getObjectClass() {
            return Topic.class;
        }

        @Override
        public String getUrl() {
            return TopicListFragment.this.url;
        }
    }
}
