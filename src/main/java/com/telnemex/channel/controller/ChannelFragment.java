/*
 * Shows the channel list as a three-column grid of name tiles inside a pull-to-refresh wrapper,
 * and opens a channel detail screen when a tile is tapped. RefreshHandler gives the base refresh
 * handler the endpoint, the JSON key and the element class. It copies each cached or freshly
 * fetched list into the shared channels field, which the adapter and the click handler read by
 * position. The grid and the adapter must exist before the handler is built, because its
 * constructor reads refreshView and adapter.
 */
package com.telnemex.channel.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.telnemex.R;
import com.telnemex.channel.model.Channel;
import com.telnemex.common.BaseRefreshHandler;
import com.telnemex.common.ContextHelper;
import com.telnemex.common.controller.BaseFragment;
import com.telnemex.common.model.BaseViewHolder;
import com.telnemex.common.util.CommonHelper;
import com.telnemex.common.view.BaseListAdapter;
import com.telnemex.main.MyAppliction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import wq.widget.refresh.WQRefreshGridViewWrapper;

public class ChannelFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private WQRefreshGridViewWrapper refreshView;
    private RefreshHandler handler;
    private Adapter adapter;
    /**
     * Backing list shared by the adapter, the click handler and the refresh handler. Each load
     * replaces its contents completely.
     */
    private List<Channel> channels = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.channel_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshView = (WQRefreshGridViewWrapper) getView().findViewById(R.id.refreshView);
        GridView gridView = refreshView.getInternalView();
        // Ten dip converted to pixels serves as the outer padding and as the gap between cells.
        int space = (int) ContextHelper.getUnitDIP(getActivity(), 10);
        // Splits the window width, minus the left and right padding, into three. For example, a
        // 1080 px window with 30 px spacing gives (1080 - 60) / 3 = 340 px per column.
        gridView.setColumnWidth((MyAppliction.windowWidth - space * 2) / 3);
        gridView.setPadding(space, space, space, space);
        gridView.setVerticalSpacing(space);
        gridView.setHorizontalSpacing(space);
        gridView.setNumColumns(3);
        gridView.setOnItemClickListener(this);
        adapter = new Adapter();

        // Built last because its constructor captures refreshView and adapter, which would still
        // be null if it were created earlier.
        handler = new RefreshHandler();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = CommonHelper.newFragmentActivityIntent(ChannelDetailFragment.class);
        // Putting the Channel itself as an extra only compiles if Channel is Serializable or
        // Parcelable.
        intent.putExtra("channel", channels.get(position));
        CommonHelper.startActivity(intent);
    }


    private class Adapter extends BaseListAdapter {


        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder vh;
            // Only a newly inflated tile gets a holder and a size. A recycled view reuses the
            // holder stored in its tag.
            if (view == null) {
                view = MyAppliction.inflater.inflate(R.layout.channel_item, parent, false);
                vh = new ViewHolder();
                vh.findViews(view);
                view.setTag(vh);

                GridView gridView = (GridView) parent;
                int columnWidth = gridView.getColumnWidth();
                // Tile height is 40% of the column width, so a 340 px column gives 136 px tall
                // tiles.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(columnWidth, (int) (columnWidth * 0.4f));
                view.setLayoutParams(params);
            } else {
                vh = (ViewHolder) view.getTag();
            }
            Channel channel = channels.get(position);
            vh.nameView.setText(channel.getName());

            return view;
        }


        /**
         * Holds the name label of one tile.
         */
        private class ViewHolder extends BaseViewHolder {
            public TextView nameView;
        }

    }


    private class RefreshHandler extends BaseRefreshHandler {


        public RefreshHandler() {
            // Hands this fragment, the refresh view and the adapter to the base handler, so all
            // three must already be assigned.
            super(ChannelFragment.this, ChannelFragment.this.refreshView, ChannelFragment.this.adapter, 0);
        }

        @Override
        public boolean onCacheRefreshHandle(List objectList) {
            channels.clear();
            channels.addAll(objectList);
            return true;
        }

        @Override
        public boolean onHeaderRefreshHandle(JSONObject response, List objectList) {
            channels.clear();
            channels.addAll(objectList);
            return false;
        }

        /**
         * The key, element class and relative endpoint here are what the base handler uses to
         * fetch and parse the channel list.
         */
        @Override
        public String getObjectKey() {
            return "channels";
        }

        @Override
        public Class getObjectClass() {
            return Channel.class;
        }

        @Override
        public String getUrl() {
            return "channel/getAllList";
        }
    }


}
