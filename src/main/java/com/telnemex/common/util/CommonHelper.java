/*
 * Static helpers that act on the first activity in BaseActivity's activity stack as the current
 * one. They read its fragment, build intents that pass a class as the "class" extra to a
 * fragment-hosting activity, and start activities from it.
 */
package com.telnemex.common.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.telnemex.common.controller.BaseActivity;
import com.telnemex.common.controller.FragmentActivity;
import com.telnemex.common.controller.TranslucentFragmentActivity;

/**
 * 项目单独有关的Helper，可以放到app中
 */
public class CommonHelper {

    public static Activity getCurrentActivity() {
        return BaseActivity.activityStack.getFirst();
    }

    public static Fragment getCurrentFragment() {
        Activity activity = getCurrentActivity();
        Fragment fragment = null;
        // A fragment is returned only when the current activity is a FragmentActivity; otherwise
        // the result is null.
        if (activity instanceof FragmentActivity) {
            FragmentActivity fa = (FragmentActivity) activity;
            fragment = fa.getFragment();
        }
        return fragment;
    }

    public static Intent newFragmentActivityIntent(Class userClass) {
        // The new intent takes the current activity as its context.
        Intent it = new Intent(getCurrentActivity(), FragmentActivity.class);
        it.putExtra("class", userClass);
        return it;
    }

    public static Intent newTranslucentFragmentActivityIntent(Class userClass) {
        Intent it = new Intent(getCurrentActivity(), TranslucentFragmentActivity.class);
        it.putExtra("class", userClass);
        return it;
    }

    public static void startActivity(Intent intent) {
        Activity activity = getCurrentActivity();
        // Starting is skipped without notice when there is no current activity.
        if (activity != null) {
            activity.startActivity(intent);
        }
    }

    public static void startActivityForResult(Intent intent, int requestCode) {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

}
