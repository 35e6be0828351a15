/*
 * Shows two paged lists for the logged-in user, one for channel CHANNEL_FOLLOW and one for
 * CHANNEL_FANS, under a two-tab indicator, plus a button that opens the search screen.
 * onActivityCreated builds one FollowListFragment per channel and registers each with addChild.
 * Both the pager adapter and the indicator adapter then read their pages and counts from those
 * children by index.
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
import com.telnemex.common.controller.BaseFragment;
import com.telnemex.common.util.CommonHelper;
import com.telnemex.main.MyAppliction;
import com.telnemex.user.model.LoginUser;
import com.telnemex.user.model.User;

import wq.widget.indicator.WQIndicator;
import wq.widget.indicator.WQIndicatorAdapter;

public class MyFriendFragment extends BaseFragment {

	private WQIndicator indicator;
	private ViewPager viewPager;
	private View addButton;

	@Override
	public @Nullable
	View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.myfriend_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		addButton = view.findViewById(R.id.addButton);
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		indicator = (WQIndicator) view.findViewById(R.id.indicator);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both lists get the same user, read once here from LoginUser.
		User user = LoginUser.getMe();

		// The order of addChild sets the page order. Page 0 is CHANNEL_FOLLOW and page 1 is
		// CHANNEL_FANS.
		// getText below labels them by position, so both must change together.
		FollowListFragment followListFragment = new FollowListFragment();
		followListFragment.setChannel(FollowListFragment.CHANNEL_FOLLOW);
		followListFragment.setUser(user);
		addChild(followListFragment);

		FollowListFragment fansListFragment = new FollowListFragment();
		fansListFragment.setChannel(FollowListFragment.CHANNEL_FANS);
		fansListFragment.setUser(user);
		addChild(fansListFragment);

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonHelper.startActivity(CommonHelper.newFragmentActivityIntent(FollowSearchFragment.class));
			}
		});

		// With two pages, a limit of 1 keeps the other page alive whichever one is shown.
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
				switch (postion) {
					case 0:
						text = "关注";
						break;
					case 1:
						text = "粉丝";
						break;
				}
				return text;
			}

			@Override
			public int getCount() {
				return getChildCount();
			}

			// Each tab gets half the window width, e.g. 540 for a 1080-wide window, which fits
			// exactly two tabs.
			@Override
			public int getWidth(int postion) {
				return MyAppliction.windowWidth / 2;
			}

		});
	}

}
