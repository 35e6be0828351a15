package com.telnemex.user.model;

import java.io.Serializable;

/**
 * A user as the server sends it. follow tells whether the logged-in user follows this one.
 * Serializable, since users travel as intent extras and LoginUser is written to a cache file.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String nickname;
    private String avatar;
    private boolean follow;
    private int topicCount;

    public Integer getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isFollow() {
        return follow;
    }

    public void setIsFollow(boolean follow) {
        this.follow = follow;
    }

    public int getTopicCount() {
        return topicCount;
    }
}
