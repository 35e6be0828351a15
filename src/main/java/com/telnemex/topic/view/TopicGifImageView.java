/*
 * Topic resource view for an animated image that toggles between a still cover and playback on
 * tap. Playing hides the play icon and loads the resource URL into the cover view, whose
 * controller auto-plays animations; stopping shows the icon and reloads the cover image. recycle()
 * returns to the stopped state and releases the image.
 */
package com.telnemex.topic.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telnemex.R;
import com.telnemex.common.CommonDefine;
import com.telnemex.common.model.BaseViewHolder;
import com.telnemex.topic.model.Topic;

public class TopicGifImageView extends TopicResourceView {

    private ViewHolder holder;
    private boolean    isPlaying;

    private class ViewHolder extends BaseViewHolder {
        ViewGroup     root;
        ImageView     playIcon;
        TopicCoverView coverView;
    }

    public TopicGifImageView(Context context) {
        super(context);

        createView(context);

        holder.playIcon.setImageBitmap(CommonDefine.TopicPlayIcon);
        // Taps are ignored until the topic has a resource.
        holder.root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if( !Topic.isEmptyResource(topic) ) {
                    if( isPlaying ) {
                        stop();
                    } else {
                        play();
                    }
                }
            }
        });
    }

    private void createView(Context context) {
        ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(
                R.layout.topicgifimage_container, TopicGifImageView.this, false);
        addView(root);

        holder = new ViewHolder();
        holder.findViews(root);
        holder.root = root;
    }

    /**
     * Expects the topic and its resource to be set, because it reads the cover URL directly.
     */
    public void stop() {
        holder.playIcon.setVisibility(View.VISIBLE);
        isPlaying = false;
        holder.coverView.setImageUrl(topic.getResource().getCover());
    }

    /**
     * When already playing, stop() restores the icon and cover first, and then the animated URL is
     * loaded in its place.
     */
    @Override
    public void play() {
        if( isPlaying ) {
            stop();
        }

        holder.playIcon.setVisibility(View.INVISIBLE);
        isPlaying = true;
        holder.coverView.setImageUrl(topic.getResource().getUrl());
    }

    @Override
    public void recycle() {
        super.recycle();
        holder.playIcon.setVisibility(View.VISIBLE);
        isPlaying = false;
        holder.coverView.recycle();
    }

    /**
     * Shows only the cover; playback starts only when play() runs, from a tap or a caller.
     */
    @Override
    public void setTopic(Topic topic) {
        super.setTopic(topic);

        if( !Topic.isEmptyResource(topic) ) {
            holder.coverView.setImageUrl(topic.getResource().getCover());
        }
    }
}
