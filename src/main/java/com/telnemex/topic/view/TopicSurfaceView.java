/*
 * A SurfaceView with the three standard constructors; the shorter two chain to the last with a
 * null attribute set and a default style of 0.
 */
package com.telnemex.topic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class TopicSurfaceView extends SurfaceView {

    public TopicSurfaceView(Context context) {
        this(context, null);
    }

    public TopicSurfaceView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public TopicSurfaceView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

}
