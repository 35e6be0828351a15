/*
 * Topic resource view for a still image that shows the resource's cover and opens the full image
 * on tap. setTopic gives the cover view the cover as its low URL and the full URL as fallback, and
 * recycle() releases the loaded image.
 */
package com.telnemex.topic.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnemex.R;
import com.telnemex.common.controller.ImageFragment;
import com.telnemex.common.model.BaseViewHolder;
import com.telnemex.common.util.CommonHelper;
import com.telnemex.topic.model.Topic;

public class TopicImageView extends TopicResourceView {

    private ViewHolder holder;

    private class ViewHolder extends BaseViewHolder {
        ViewGroup      root;
        TopicCoverView coverView;
    }

    public TopicImageView(Context context) {
        super(context);

        createView(context);

        // Opens ImageFragment in a new activity with the full resource URL passed as the "url"
        // extra; taps on a topic without a resource do nothing.
        holder.root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if( !Topic.isEmptyResource(topic) ) {
                    Intent intent = CommonHelper.newFragmentActivityIntent(ImageFragment.class);
                    intent.putExtra("url", TopicImageView.this.topic.getResource().getUrl());
                    CommonHelper.startActivity(intent);
                }
            }
        });
    }

    private void createView(Context context) {
        ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(
                R.layout.topicimage_container, TopicImageView.this, false);
        addView(root);

        holder = new ViewHolder();
        holder.findViews(root);
        holder.root = root;
    }

    /**
     * Only the cover is requested; the full URL loads here only if the cover request fails.
     */
    @Override
    public void setTopic(Topic topic) {
        super.setTopic(topic);

        if( !Topic.isEmptyResource(topic) ) {
            holder.coverView.setImageUrl(topic.getResource().getCover(), topic.getResource()
                    .getUrl());
        }
    }

    @Override
    public void recycle() {
        super.recycle();
        holder.coverView.recycle();
    }
}
