package com.telnemex.topic.model;

import java.io.Serializable;

/**
 * A topic's media: url of the image, GIF or video, cover the still image shown in its place,
 * and the media's pixel size.
 */
public class TopicResource implements Serializable {

    private static final long serialVersionUID = 1L;

    private String            url;
    private String            cover;
    private int               width;
    private int               height;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCover() {
        return cover;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
