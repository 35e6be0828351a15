package com.telnemex.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.telnemex.R;
import com.telnemex.channel.controller.ChannelFragment;
import com.telnemex.common.controller.BaseActivity;
import com.telnemex.common.util.CommonHelper;
import com.telnemex.common.view.FragmentTabAdapter;
import com.telnemex.topic.controller.TopicListFragment;
import com.telnemex.topic.controller.TopicPostFragment;
import com.telnemex.user.controller.MeFragment;

import java.util.Arrays;
import java.util.List;

/**
 * Launcher. A tab bar switches between the home feed, the channel grid and the Me tab; the post
 * button opens the topic post screen once someone is logged in.
 */
public class MainActivity extends BaseActivity {

    private FragmentTabAdapter tabAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        TopicListFragment homeFragment = new TopicListFragment();
        // The url must be set before the fragment sees a login event.
        homeFragment.setUrl("topic/getList");
        final MeFragment meFragment = new MeFragment();
        // Tab child i of R.id.tabs pairs with fragments.get(i).
        List<Fragment> fragments = Arrays.<Fragment>asList(homeFragment, new ChannelFragment(), meFragment);
        tabAdapter = new FragmentTabAdapter(getSupportFragmentManager(), fragments, R.id.container,
                (ViewGroup) findViewById(R.id.tabs));
        tabAdapter.setCurrentFragment(homeFragment);

        findViewById(R.id.postButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged out, checkLogin opens the login screen instead.
                if (meFragment.checkLogin()) {
                    CommonHelper.startActivity(CommonHelper.newFragmentActivityIntent(TopicPostFragment.class));
                }
            }
        });
    }
}
