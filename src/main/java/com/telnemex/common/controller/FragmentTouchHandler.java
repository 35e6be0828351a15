/*
 * Touch hook that declines every event unless a subclass overrides it.
 */
package com.telnemex.common.controller;

import android.view.MotionEvent;

public class FragmentTouchHandler {

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
