package com.telnemex.channel.model;

import java.io.Serializable;

/**
 * A channel of the channel grid. url is the list endpoint its topics are loaded from; the channel
 * travels to ChannelDetailFragment as an intent extra, hence Serializable.
 */
public class Channel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
