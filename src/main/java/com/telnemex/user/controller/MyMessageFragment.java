/*
 * Pages between two MessageListFragment lists, one of type "user" and one of type "topic", under a
 * two-tab indicator. The children are added with addChild, and both adapters take their pages and
 * counts from those children by index, so the order of addChild decides which label each page
 * gets.
 */
package com.telnemex.user.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnemex.R;
import com.telnemex.common.controller.BaseFragment;
import com.telnemex.main.MyAppliction;
import com.telnemex.message.controller.MessageListFragment;

import wq.widget.indicator.WQIndicator;
import wq.widget.indicator.WQIndicatorAdapter;

public class MyMessageFragment extends BaseFragment {

	private WQIndicator indicator;
	private ViewPager viewPager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mymessage_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		indicator = (WQIndicator) view.findViewById(R.id.indicator);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Added first, so it becomes page 0 and takes the first label in getText.
		MessageListFragment friendFragment = new MessageListFragment();
		friendFragment.setType("user");
		addChild(friendFragment);

		MessageListFragment topicFragment = new MessageListFragment();
		topicFragment.setType("topic");
		addChild(topicFragment);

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

		});

		indicator.setViewPager(viewPager);
		indicator.setAdapter(new WQIndicatorAdapter() {

			@Override
			public CharSequence getText(int postion) {
				String text = null;
				// Positions 0 and 1 follow the addChild order above; any other position gets a
				// null label.
				switch (postion) {
					case 0:
						text = "好友";
						break;
					case 1:
						text = "帖子";
						break;
				}
				return text;
			}

			@Override
			public int getCount() {
				return getChildCount();
			}

			@Override
			public int getWidth(int postion) {
				// Each tab gets half the window width, e.g. 540 for a 1080-wide window.
				return MyAppliction.windowWidth / 2;
			}

		});
	}

}
