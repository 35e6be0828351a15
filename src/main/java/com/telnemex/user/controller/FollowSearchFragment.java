/*
 * Hosts a FollowListFragment on the best-users channel inside this layout's container view, with
 * no user set, so its list requests carry no id. The child is added in onActivityCreated, after
 * the layout that holds the container exists.
 */
package com.telnemex.user.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnemex.R;
import com.telnemex.common.controller.BaseFragment;

public class FollowSearchFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.followsearch_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FollowListFragment listFragment = new FollowListFragment();
        listFragment.setChannel(FollowListFragment.CHANNEL_BEST);
        getChildFragmentManager().beginTransaction().add(R.id.container, listFragment).commit();
    }
}
