/*
 * Checks org.df.runtime.ObjectRuntime's reflective mapping from JSON and JDBC rows onto the app's
 * model classes and a local Post row type. getObject and getObjectList build new instances from a
 * JSONObject, a JSONArray or a ResultSet, matching keys or column names to field names.
 * setJSONValue and setResultSetValue write onto an existing object. A Configure steers them:
 * nullable decides whether an absent key or column clears a field, and names in filterFieldNames
 * are never written. TOPIC is the JSON sample; an in-memory H2 database supplies the rows.
 */
package com.telnemex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telnemex.topic.model.Topic;
import com.telnemex.topic.model.TopicResource;
import com.telnemex.user.model.User;

import org.df.runtime.Configure;
import org.df.runtime.ObjectRuntime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The carried org.df.runtime.ObjectRuntime, called as the app's parsing calls it. Plain JUnit:
 * the android-all jar's org.json is the real implementation, not a stub.
 */
public class ObjectRuntimeTest {

    /** A topic as the API server sends it. */
    private static final String TOPIC = "{\"id\":7,\"text\":\"猫\",\"time\":\"2024-05-01 13:15\",\"type\":2,"
            + "\"likeCount\":5,\"commentCount\":3,\"forwardCount\":1,"
            + "\"user\":{\"id\":2,\"nickname\":\"小红\",\"avatar\":\"http://h/a.png\",\"topicCount\":4,\"follow\":true},"
            + "\"resource\":{\"url\":\"http://h/v.mp4\",\"cover\":\"http://h/c.png\",\"width\":640,\"height\":480},"
            + "\"resources\":[{\"url\":\"http://h/1.png\",\"width\":10,\"height\":20},{\"url\":\"http://h/2.png\"}],"
            + "\"resourceStyle\":{\"type\":1,\"columnCount\":3}}";

    @Test
    public void topicListFromJsonFillsNestedObjectsAndTypedLists() throws Exception {
        // as BaseRefreshHandler reads a feed page; a key the JSON lacks leaves the field empty
        List<Topic> topics = ObjectRuntime.getObjectList(Topic.class,
                new JSONArray("[" + TOPIC + ",{\"id\":8,\"text\":\"second\",\"resourceStyle\":null}]"));
        assertEquals(2, topics.size());

        Topic t = topics.get(0);
        assertEquals(Integer.valueOf(7), t.getId());
        assertEquals("猫", t.getText());
        assertEquals("2024-05-01 13:15", t.getTime());
        assertEquals(2, t.getType());
        assertEquals(5, t.getLikeCount());
        assertEquals(3, t.getCommentCount());
        assertEquals(1, t.getForwardCount());
        // favouriteCount is absent from TOPIC, so the primitive stays 0; the absent forwardUrl
        // stays null.
        assertEquals(0, t.getFavouriteCount());
        assertNull(t.getForwardUrl());

        User u = t.getUser();
        assertEquals(Integer.valueOf(2), u.getId());
        assertEquals("小红", u.getNickname());
        assertEquals("http://h/a.png", u.getAvatar());
        assertEquals(4, u.getTopicCount());
        assertTrue(u.isFollow());

        TopicResource r = t.getResource();
        assertEquals("http://h/v.mp4", r.getUrl());
        assertEquals("http://h/c.png", r.getCover());
        assertEquals(640, r.getWidth());
        assertEquals(480, r.getHeight());

        ArrayList<TopicResource> list = t.getResources();
        // The list's elements are built as TopicResource from the field's generic type; the second
        // lacks width and cover, so they stay 0 and null.
        assertEquals(2, list.size());
        assertEquals("http://h/1.png", list.get(0).getUrl());
        assertEquals(10, list.get(0).getWidth());
        assertEquals(20, list.get(0).getHeight());
        assertEquals("http://h/2.png", list.get(1).getUrl());
        assertNull(list.get(1).getCover());
        assertEquals(0, list.get(1).getWidth());

        assertEquals(1, t.getResourceStyle().getType());
        assertEquals(3, t.getResourceStyle().getColumnCount());

        Topic second = topics.get(1);
        assertEquals("second", second.getText());
        assertNull(second.getUser());
        assertNull(second.getResources());
        assertNull(second.getResourceStyle());
        assertEquals(0, second.getLikeCount());
        // the same topic parsed twice is one topic in a set
        assertEquals(1, new HashSet<Topic>(Arrays.asList(t, ObjectRuntime.getObject(Topic.class, new JSONObject(TOPIC)))).size());
    }

    @Test
    public void setJsonValueHonoursConfigureAndSkipsABadListElement() throws Exception {
        Topic t = ObjectRuntime.getObject(Topic.class, new JSONObject(TOPIC));
        // Kept so the test can check that the list instance is refilled rather than replaced.
        ArrayList<TopicResource> list = t.getResources();

        // nullable off keeps what a missing key would clear; a filtered name is never written;
        // an existing list is cleared and refilled in place
        Configure keep = new Configure();
        keep.nullable = false;
        keep.filterFieldNames.add("text");
        // "many" cannot be read as a number, so likeCount keeps 5 rather than failing; user is
        // absent and survives because nullable is off.
        ObjectRuntime.setJSONValue(t, new JSONObject(
                "{\"id\":9,\"text\":\"new\",\"likeCount\":\"many\",\"resources\":[{\"url\":\"u3\"}]}"), keep);
        assertEquals(Integer.valueOf(9), t.getId());
        assertEquals("猫", t.getText());
        assertEquals(5, t.getLikeCount());
        assertEquals("小红", t.getUser().getNickname());
        assertSame(list, t.getResources());
        assertEquals(1, list.size());
        assertEquals("u3", list.get(0).getUrl());

        // the default Configure empties every field its key does not fill
        ObjectRuntime.setJSONValue(t, new JSONObject("{\"id\":10}"));
        assertEquals(Integer.valueOf(10), t.getId());
        assertNull(t.getText());
        assertNull(t.getUser());
        assertNull(t.getResources());
        assertEquals(0, t.getLikeCount());

        // an element that is not an object is skipped; the ones around it are kept
        List<User> users = ObjectRuntime.getObjectList(User.class,
                new JSONArray("[{\"id\":1},5,{\"id\":3}]"));
        assertEquals(2, users.size());
        assertEquals(Integer.valueOf(1), users.get(0).getId());
        assertEquals(Integer.valueOf(3), users.get(1).getId());
    }

    /** A row type with the JDBC getters' kinds of field. */
    public static class Post {
        private int id;
        private Integer likes;
        private String title;
        private Timestamp created;
        /**
         * A Time field mapped from the time column named at.
         */
        private Time at;
        private boolean pinned;
        /**
         * No column is named note, so this field stays null.
         */
        private String note;
    }

    @Test
    public void resultSetRowsFillFieldsFromColumnsOfTheSameName() throws Exception {
        // An unnamed in-memory H2 database, gone once the connection closes.
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:")) {
            Statement st = db.createStatement();
            // The column order differs from Post's field order, so the mapping must go by name,
            // not position.
            st.execute("create table posts(id int, likes int, title varchar(20), created timestamp, pinned boolean, at time)");
            st.execute("insert into posts values (1, 5, 'a', timestamp '2024-05-01 13:15:00', true, time '13:15:00'),"
                    + " (2, null, 'b', null, false, null)");

            List<Post> posts = ObjectRuntime.getObjectList(Post.class,
                    st.executeQuery("select * from posts order by id"));
            assertEquals(2, posts.size());
            Post p = posts.get(0);
            assertEquals(1, p.id);
            assertEquals(Integer.valueOf(5), p.likes);
            assertEquals("a", p.title);
            assertEquals(Timestamp.valueOf("2024-05-01 13:15:00"), p.created);
            assertEquals(Time.valueOf("13:15:00"), p.at);
            assertTrue(p.pinned);
            assertNull(p.note);
            Post q = posts.get(1);
            assertEquals(Integer.valueOf(0), q.likes); // SQL NULL through getInt
            assertNull(q.created);
            assertFalse(q.pinned);

            // getObject takes one row a call, then null
            ResultSet rs = st.executeQuery("select * from posts order by id");
            // getObject moves the cursor itself, so successive calls give row 1, then row 2, then
            // null once the rows run out.
            assertEquals(1, ObjectRuntime.getObject(Post.class, rs).id);
            assertEquals("b", ObjectRuntime.getObject(Post.class, rs).title);
            assertNull(ObjectRuntime.getObject(Post.class, rs));

            // onto an existing object: nullable off keeps fields without a column, filtered names stay
            rs = st.executeQuery("select id, title from posts where id = 2");
            // setResultSetValue reads the row the cursor is on, so the cursor is moved onto it
            // first.
            rs.next();
            Configure keep = new Configure();
            keep.nullable = false;
            keep.filterFieldNames.add("id");
            // id is filtered and stays 1; title comes from its column; likes and pinned have no
            // column and keep their values because nullable is off.
            ObjectRuntime.setResultSetValue(p, rs, keep);
            assertEquals(1, p.id);
            assertEquals("b", p.title);
            assertEquals(Integer.valueOf(5), p.likes);
            assertTrue(p.pinned);
            // With the default Configure, id is written as 2, and fields without a column are
            // cleared: likes and created to null, pinned to false.
            ObjectRuntime.setResultSetValue(p, rs);
            assertEquals(2, p.id);
            assertNull(p.likes);
            assertNull(p.created);
            assertFalse(p.pinned);
        }
    }
}
