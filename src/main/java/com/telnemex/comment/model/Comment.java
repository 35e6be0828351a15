package com.telnemex.comment.model;

import com.telnemex.user.model.User;

/**
 * A comment on a topic. Comments are equal when their ids are equal, so an updated copy can
 * replace the one a list holds.
 */
public class Comment {

    private Integer id;
    private String text;
    private String time;
    private User user;
    private int likeCount;

    public Integer getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getTime() {
        return time;
    }

    public User getUser() {
        return user;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Comment) {
            return id != null && id.equals(((Comment) o).id);
        }
        return super.equals(o);
    }

    /**
     * From the id alone, as equals.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
