/*
 * Shows one channel by setting the title to the channel's name and nesting a topic list, loaded
 * from the channel's URL, inside the container view. setChannel must be called before
 * onActivityCreated, because that method reads the channel's name and URL without a null check.
 */
package com.telnemex.channel.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telnemex.R;
import com.telnemex.channel.model.Channel;
import com.telnemex.common.controller.BaseFragment;
import com.telnemex.topic.controller.TopicListFragment;

public class ChannelDetailFragment extends BaseFragment {
    private FrameLayout container;
    private Channel channel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.channeldetail_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // titleView comes from BaseFragment, and channel must already be set here.
        titleView.setText(channel.getName());

        TopicListFragment topicListFragment = new TopicListFragment();
        topicListFragment.setUrl(channel.getUrl());

        // The child fragment manager ties the nested list to this fragment's lifecycle. A new list
        // fragment is added each time onActivityCreated runs.
        getChildFragmentManager().beginTransaction().add(R.id.container, topicListFragment).commit();

    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }
}
