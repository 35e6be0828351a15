/*
 * Shows three topic lists in a pager under a tab indicator, each list loaded from the URL of one
 * channel. onActivityCreated fills channels and creates one TopicListFragment per channel in the
 * same order. The indicator reads its labels from channels at the same index the pager uses for
 * its children.
 */
package com.telnemex.user.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnemex.R;
import com.telnemex.channel.model.Channel;
import com.telnemex.common.ContextHelper;
import com.telnemex.common.controller.BaseFragment;
import com.telnemex.main.MyAppliction;
import com.telnemex.topic.controller.TopicListFragment;

import java.util.ArrayList;
import java.util.List;

import wq.widget.indicator.WQIndicator;
import wq.widget.indicator.WQIndicatorAdapter;

public class MyTopicFragment extends BaseFragment {

	/**
	 * Index i here matches child i in the pager, which getText relies on.
	 */
	private List<Channel> channels = new ArrayList<>();

	@Override
	public @Nullable
	View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mytopic_fragment, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Channel channel = new Channel();
		channel.setName("关注");
		channel.setUrl("topic/getMyFollowList");
		channels.add(channel);

		channel = new Channel();
		channel.setName("发表");
		channel.setUrl("topic/getMyList");
		channels.add(channel);

		channel = new Channel();
		channel.setName("参与");
		channel.setUrl("topic/getMyCommentList");
		channels.add(channel);

		for (int i = 0; i < channels.size(); i++) {
			channel = channels.get(i);
			TopicListFragment fragment = new TopicListFragment();
			fragment.setUrl(channel.getUrl());
			addChild(fragment);
		}

		// Views are looked up here because this class has no onViewCreated; getView already
		// returns the layout that onCreateView inflated.
		View view = getView();
		ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		WQIndicator indicator = (WQIndicator) view.findViewById(R.id.indicator);

		viewPager.setOffscreenPageLimit(1);
		viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {

			@Override
			public int getCount() {
				return getChildCount();
			}

			@Override
			public Fragment getItem(int position) {
				return getChildAt(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {

			}

		});

		indicator.setViewPager(viewPager);
		indicator.setTextPadding((int) ContextHelper.getUnitDIP(getActivity(), 10));
		indicator.setAdapter(new WQIndicatorAdapter() {

			@Override
			public CharSequence getText(int postion) {
				return channels.get(postion).getName();
			}

			@Override
			public int getCount() {
				return getChildCount();
			}

			@Override
			public int getWidth(int postion) {
				// Splits the width evenly among the tabs: with the three channels above, 1080 / 3
				// = 360 per tab.
				return MyAppliction.windowWidth / getCount();
			}

		});
	}

}
