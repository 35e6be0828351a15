/*
 * Shows a refreshable list of messages fetched from "message/getMyList", sending the fragment's
 * type as a parameter. The refresh handler fills the shared messages list from cache, header and
 * footer replies, and the adapter draws one row per entry of that same list, so both must work on
 * the same instance. Views are looked up in onViewCreated and wired in onActivityCreated, where
 * the adapter has to exist before the handler is built because the handler's constructor receives
 * it. Tapping a row passes the message at that position to Message.handleMessage.
 */
package com.telnemex.message.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.telnemex.R;
import com.telnemex.common.BaseRefreshHandler;
import com.telnemex.common.controller.BaseFragment;
import com.telnemex.common.model.BaseListItemHolder;
import com.telnemex.common.model.Params;
import com.telnemex.common.view.BaseListAdapter;
import com.telnemex.common.view.ListContainer;
import com.telnemex.main.MyAppliction;
import com.telnemex.message.model.Message;
import com.telnemex.user.view.UserAvatarView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import wq.widget.refresh.WQRefreshListView;
import wq.widget.refresh.listener.WQListViewOnItemClickListener;

public class MessageListFragment extends BaseFragment {
    private Adapter adapter;
    private RefreshHandler handler;
    /**
     * Backing list shared by the adapter and the refresh handler; it is cleared and refilled on
     * cache and header refreshes and appended to on footer refreshes, but never reassigned.
     */
    private List<Message> messages = new ArrayList<>();
    private WQRefreshListView refreshView;
    /**
     * Read by getParams each time a request is built, so the value present at request time is the
     * one sent.
     */
    private String type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.messagelist_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshView = (WQRefreshListView)view.findViewById(R.id.refreshView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshView.setOnItemClickListener(new WQListViewOnItemClickListener() {
            @Override
            public void onCellClick(AdapterView<?> parent, View view, int position, long id) {
                Message.handleMessage(messages.get(position));
            }
        });
        // Order matters: RefreshHandler's constructor reads the adapter field, so building the
        // handler first would hand it null.
        adapter = new Adapter();
        handler = new RefreshHandler();
    }

    public String getType() {
        return type;
    }

    /**
     * Only stores the value; nothing reloads here, so a new type takes effect on the next request
     * the handler builds.
     */
    public void setType(String type) {
        this.type = type;
    }

    private class Adapter extends BaseListAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated and its holder cached in the tag only when no recycled view is
            // offered; otherwise the cached holder is reused, and every field below is rewritten
            // so nothing from an earlier row survives.
            if(convertView == null) {
                convertView = MyAppliction.inflater.inflate(R.layout.message_item, parent, false);
                holder = new ViewHolder();
                holder.findViews(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            Message message = messages.get(position);
            holder.avatarView.setImageURL(message.getIcon());
            holder.titleView.setText(message.getTitle());
            holder.contentView.setText(message.getContent());
            holder.timeTextView.setText(message.getTime());
            // Unread messages show the mark; INVISIBLE rather than GONE keeps the row layout the
            // same whether read or not.
            holder.readMarkImageView.setVisibility(message.isRead() ? View.INVISIBLE : View.VISIBLE);

            // Only the first row gets a LineType_Full top and only the last a LineType_Full bottom.
            // With three rows the tops are Full, Hidden, Hidden and the bottoms are Padding,
            // Padding, Full; a single row gets Full for both.
            holder.listContainer.setTopLineType(position == 0 ? ListContainer.LineType_Full : ListContainer.LineType_Hidden);
            holder.listContainer.setBottomLineType(position == getCount() - 1 ? ListContainer.LineType_Full : ListContainer.LineType_Padding);

            return convertView;
        }

        private class ViewHolder extends BaseListItemHolder {
            public UserAvatarView avatarView;
            public View readMarkImageView;
            public TextView timeTextView;
            public TextView titleView;
            public TextView contentView;
        }
    }

    private class RefreshHandler extends BaseRefreshHandler {
        public RefreshHandler() {
            // Receives the adapter field as it is at construction, which is why onActivityCreated
            // builds the adapter first; the trailing 0 goes to the base class unchanged.
            super(MessageListFragment.this, refreshView, adapter, 0);
        }

        @Override
        public boolean onCacheRefreshHandle(List objectList) {
            // A cached result replaces the whole list, and this callback always returns true.
            messages.clear();
            messages.addAll((List<Message>) objectList);
            return true;
        }

        @Override
        public boolean onHeaderRefreshHandle(JSONObject response, List objectList) {
            messages.clear();
            messages.addAll((List<Message>) objectList);
            // A header refresh replaces the list; the result is true only when at least 15 objects
            // came back, so 15 gives true and 14 gives false.
            return objectList.size() >= 15;
        }

        @Override
        public boolean onFooterRefreshHandle(JSONObject response, List objectList) {
            // A footer refresh appends without clearing, so earlier rows stay; the same 15-object
            // threshold decides the return value.
            messages.addAll((List<Message>) objectList);
            return objectList.size() >= 15;
        }

        @Override
        public String getObjectKey() {
            return "messages";
        }

        @Override
        public Class getObjectClass() {
            return Message.class;
        }

        @Override
        public String getUrl() {
            return "message/getMyList";
        }

        @Override
        public Map<String, String> getParams() {
            // Built fresh on each call, so the current type is sent rather than one captured
            // earlier.
            return new Params().set("type", type);
        }
    }
}
