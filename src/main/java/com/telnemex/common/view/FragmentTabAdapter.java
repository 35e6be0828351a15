/*
 * Switches among fragments in one container, driven by clicks on the children of a tab ViewGroup,
 * where tab i pairs with fragment i. The constructor adds every fragment hidden. onClick maps the
 * clicked tab to its index and lets the TabListener veto. setCurrentFragment then hides the old
 * fragment, shows the new one, moves the selected state between tabs and notifies the
 * FragmentListener.
 */
package com.telnemex.common.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Fragment切换适配器工具类
 */
public class FragmentTabAdapter implements View.OnClickListener {

    private List<Fragment> fragments;

    private ViewGroup tabs;

    private Fragment currentFragment;

    private View currentItem;

    private TabListener tabListener;

    public FragmentListener getFragmentListener() {
        return fragmentListener;
    }

    public void setFragmentListener(FragmentListener fragmentListener) {
        this.fragmentListener = fragmentListener;
    }

    private FragmentListener fragmentListener;

    public TabListener getTabListener() {
        return tabListener;
    }

    public void setTabListener(TabListener tabListener) {
        this.tabListener = tabListener;
    }

    private FragmentManager fm;

    public FragmentTabAdapter(FragmentManager fm, List<Fragment> fragments, int containerViewId, ViewGroup tabs) {
        this.fragments = fragments;
        this.tabs = tabs;
        this.fm = fm;

        // add all
        FragmentTransaction ft = fm.beginTransaction();
        // Each fragment is added once and hidden, so later switches only show and hide and never
        // add.
        for (Fragment fragment : fragments) {
            ft.add(containerViewId, fragment);
            ft.hide(fragment);
        }
        // The commit goes through even after state has been saved; in that case the change can be
        // lost on restore.
        ft.commitAllowingStateLoss();

        for (int i = 0; i < tabs.getChildCount(); i++) {
            View child = tabs.getChildAt(i);
            child.setOnClickListener(this);
        }
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public void setCurrentFragment(Fragment fragment) {
        // Selecting the current fragment again does nothing: no transaction and no callback.
        if (fragment == currentFragment) {
            return;
        }

        // show & hide Fragment
        FragmentTransaction ft = fm.beginTransaction();
        Fragment oldFragment = currentFragment;
        if (oldFragment != null) {
            oldFragment.setUserVisibleHint(false);
            ft.hide(oldFragment);
        }
        fragment.setUserVisibleHint(true);
        ft.show(fragment);
        currentFragment = fragment;
        ft.commitAllowingStateLoss();

        // tab selected
        if (currentItem != null) {
            currentItem.setSelected(false);
        }
        // The tab is found by the fragment's list position; for example, the fragment at index 2
        // selects the tab child at index 2.
        int selected = fragments.indexOf(currentFragment);
        View currentItem = tabs.getChildAt(selected);
        currentItem.setSelected(true);
        this.currentItem = currentItem;

        // FragmentListener
        if ( fragmentListener != null ) {
            fragmentListener.onFragmentChanged(fm, oldFragment, currentFragment);
        }
    }

    @Override
    public void onClick(View view) {
        // same item
        if (view == currentItem) {
            return;
        }

        // find index
        int index = -1;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View child = tabs.getChildAt(i);
            // Tabs are matched by view id, so tabs that share an id resolve to the first of them.
            if (child.getId() == view.getId()) {
                index = i;
                break;
            }
        }
        // A tab beyond the fragment list is ignored, such as a fourth tab when there are three
        // fragments.
        if (index == -1 || index >= fragments.size()) {
            return;
        }

        // delegate listener to change
        if ( tabListener != null ) {
            // A true return means the listener handled the click, and no fragment change happens.
            if ( tabListener.onTabChanged(currentItem, view) ) {
                return;
            }
        }

        // change Fragment
        Fragment fragment = fragments.get(index);
        setCurrentFragment(fragment);
    }

    /**
     * Tab监听器接口,自定义Tab的切换
     */
    public interface TabListener {

        /**
         * Tab改变
         *
         * @return 是否已经处理,FragmentTabAdapter将不机型操作
         */
        public boolean onTabChanged(View oldTab, View newTab);
    }

    /**
     * Fragment改变后的回调接口
     */
    public interface FragmentListener {
        public void onFragmentChanged(FragmentManager fm, Fragment oldFragment, Fragment newFragment);
    }


}
