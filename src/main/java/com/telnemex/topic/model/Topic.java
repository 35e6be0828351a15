/*
 * Serializable post record carrying text, author, counters, one or several attached resources and
 * their layout style. Identity for equals and hashCode comes from the id alone, and static helpers
 * answer emptiness questions for a topic that may itself be null.
 */
package com.telnemex.topic.model;

import android.text.TextUtils;

import com.telnemex.user.model.User;

import java.io.Serializable;
import java.util.ArrayList;

public class Topic implements Serializable {

    private static final long         serialVersionUID = 1L;

    /**
     * Boxed so it can be absent; equals and hashCode both dereference it, so they need it set.
     */
    private Integer                   id;
    private String                    text;
    private String                    time;
    private User                      user;
    private int                       likeCount;
    private int                       commentCount;
    private int                       forwardCount;
    private int                       favouriteCount;
    private int                       type;
    /**
     * The single attachment tested by isEmptyResource, kept apart from the resources list and its
     * own emptiness check.
     */
    private TopicResource             resource;
    private String                    forwardUrl;
    private ArrayList<TopicResource>  resources;
    private TopicResourceStyle        resourceStyle;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getForwardCount() {
        return forwardCount;
    }

    public void setForwardCount(int forwardCount) {
        this.forwardCount = forwardCount;
    }

    public int getFavouriteCount() {
        return favouriteCount;
    }

    public void setFavouriteCount(int favouriteCount) {
        this.favouriteCount = favouriteCount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public TopicResource getResource() {
        return resource;
    }

    public void setResource(TopicResource resource) {
        this.resource = resource;
    }

    public String getForwardUrl() {
        return forwardUrl;
    }

    public void setForwardUrl(String forwardUrl) {
        this.forwardUrl = forwardUrl;
    }

    public ArrayList<TopicResource> getResources() {
        return resources;
    }

    public void setResources(ArrayList<TopicResource> resources) {
        this.resources = resources;
    }

    public TopicResourceStyle getResourceStyle() {
        return resourceStyle;
    }

    public void setResourceStyle(TopicResourceStyle resourceStyle) {
        this.resourceStyle = resourceStyle;
    }

    /**
     * Two topics match when their ids match, whatever their text or counts differ; a non-Topic
     * argument falls back to Object identity, which is false for any other object.
     */
    @Override
    public boolean equals(Object o) {
        if( o instanceof Topic ) {
            return id.equals(((Topic) o).id);
        } else {
            return super.equals(o);
        }
    }

    /**
     * From the id alone, as equals, so equal topics meet in a HashSet or HashMap.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * A null topic counts as empty, so callers may pass a topic that has not been loaded.
     */
    public static boolean isEmptyText(Topic topic) {
        return topic == null || topic.isEmptyText();
    }

    public boolean isEmptyText() {
        // TextUtils.isEmpty is true for both null and a zero-length string.
        return TextUtils.isEmpty(text);
    }

    /**
     * Like the text check, a null topic reports an empty resource; the views rely on this before
     * reading getResource().
     */
    public static boolean isEmptyResource(Topic topic) {
        return topic == null || topic.isEmptyResource();
    }

    public boolean isEmptyResource() {
        return resource == null;
    }

    public static boolean isEmptyResources(Topic topic) {
        return topic == null || topic.isEmptyResources();
    }

    /**
     * A null list and a list of size 0 are both treated as empty.
     */
    public boolean isEmptyResources() {
        return resources == null || resources.size() == 0;
    }
}
