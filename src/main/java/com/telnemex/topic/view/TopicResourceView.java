/*
 * Base for views that show a topic's media. It takes the full width and sets its height from the
 * aspect ratio of the topic's single resource, or of the first entry in its resource list, then
 * stretches every child to that size. Binding a topic or detaching from the window calls recycle()
 * before the view is reused; here play() and recycle() do nothing, and subclasses can override
 * them.
 */
package com.telnemex.topic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.telnemex.topic.model.Topic;
import com.telnemex.topic.model.TopicResource;

public abstract class TopicResourceView extends ViewGroup {

    protected Topic topic;

    public TopicResourceView(Context context) {
        this(context, null);
    }

    public TopicResourceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycle();
    }

    public void recycle() {}

    public void play() {}

    public void setTopic(Topic topic) {
        recycle();
        this.topic = topic;
        requestLayout();
    }

    public Topic getTopic() {
        return topic;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            view.layout(0, 0, width, height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view collapses to zero size only when both the single resource and the resource list
        // are empty.
        if (topic.isEmptyResource() && topic.isEmptyResources()) {
            setMeasuredDimension(0, 0);
        } else {
            TopicResource resource = topic.getResource();
            if (resource == null) {
                resource = topic.getResources().get(0);
            }
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: width 1080 with a 1920x1080 resource gives scale 0.5625 and, after
            // truncation, height 607.
            float scale = (float) width / resource.getWidth();
            int height = (int) (resource.getHeight() * scale);
            setMeasuredDimension(width, height);
            for (int i = 0; i < getChildCount(); ++i) {
                View view = getChildAt(i);
                int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                        MeasureSpec.EXACTLY);
                int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
                        MeasureSpec.EXACTLY);
                view.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

}
