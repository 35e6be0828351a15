/*
 * These tests like and unlike a topic and a comment through the UI. Each time they check the count
 * and icon on every view that shows the item, the count the server holds (read over plain HTTP)
 * and the state after the database is reopened as by a restart. They then test the two pieces
 * liking rests on: SQLiteHelper's like table and EventManager's delivery of events. reopenDatabase
 * runs before each test and is also called mid-test to stand in for a new process. The view
 * helpers here build on FeedTest's, and openNewestTopic is shared back with FeedTest.
 */
package com.telnemex.topic;

import static com.telnemex.topic.FeedTest.listIn;
import static com.telnemex.topic.FeedTest.loadedFeed;
import static com.telnemex.topic.FeedTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnemex.AppTestBase;
import com.telnemex.R;
import com.telnemex.TestApp;
import com.telnemex.common.CommonDefine;
import com.telnemex.common.SQLiteHelper;
import com.telnemex.common.controller.EventManager;
import com.telnemex.main.MainActivity;
import com.telnemex.topic.controller.TopicDetailFragment;
import com.telnemex.topic.view.TopicView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import wq.widget.refresh.WQRefreshListView;

/**
 * Liking and unliking a topic and a comment, from the launcher, against the API
 * server replacement (topic 20, the newest, has 9 likes; its most liked comments have 5); then the
 * rules they rest on: the likes table and the event bus.
 */
public class LikeTest extends AppTestBase {

    /** As a new process would: the database is opened anew from its file. */
    @Before
    public void reopenDatabase() throws Exception {
        // The open helper is closed, then its static field "instance" is cleared by reflection, so
        // the helper used so far is no longer the one stored there.
        SQLiteHelper.getInstance().close();
        Field instance = SQLiteHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The likeCount the server holds for the item of that text in the list the call returns. */
    static int serverLikes(String api, String form, String key, String text) {
        try {
            // Proxy.NO_PROXY sends the request straight to the test server's base URL.
            HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server.getBaseUrl() + "/" + api)
                    .openConnection(Proxy.NO_PROXY);
            // setDoOutput makes HttpURLConnection send a POST, with form (for example "page=1") as
            // its body.
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            // The whole reply is parsed as UTF-8 JSON and the array under key ("topics" or
            // "comments") is searched.
            JSONArray list = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray(key);
            for (int i = 0; i < list.length(); i++) {
                // The first item with that exact text wins; -1 means none matched, and any I/O or
                // JSON error is rethrown unchecked.
                if (list.getJSONObject(i).getString("text").equals(text)) {
                    return list.getJSONObject(i).getInt("likeCount");
                }
            }
            return -1;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The count shown and whether the liked icon is, as "10+" or "9-". */
    static String shown(TopicView view) {
        ImageView icon = (ImageView) view.findViewById(R.id.likeImageView);
        // The topic icon counts as liked only when its bitmap is the very same object as
        // CommonDefine.TopicLikedIcon; "10+" means a count of 10 with the liked icon.
        boolean liked = ((BitmapDrawable) icon.getDrawable()).getBitmap() == CommonDefine.TopicLikedIcon;
        return ((TextView) view.findViewById(R.id.likeCountTextView)).getText() + (liked ? "+" : "-");
    }

    static String shown(View commentRow) {
        ImageView icon = (ImageView) commentRow.findViewById(R.id.likeImageView);
        // Comment rows are checked instead through the Robolectric shadow's record of the drawable
        // resource the icon came from.
        boolean liked = shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.topic_liked;
        return ((TextView) commentRow.findViewById(R.id.likeCountTextView)).getText() + (liked ? "+" : "-");
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.textView)).getText().toString();
    }

    static TopicDetailFragment openNewestTopic(MainActivity activity) {
        findAll(loadedFeed(activity), TopicView.class).get(0).getChildAt(0).performClick();
        return openStarted(activity);
    }

    /** The first comment row on screen (comment rows have a timeView, the topic has not). */
    static View firstCommentRow(WQRefreshListView list) {
        // Scrolling so the first data row is on top and idling lays out the rows below the topic,
        // which the loop then scans.
        list.setSelection(list.getHeaderViewsCount());
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only comment rows have a timeView, which keeps the topic row from matching.
            if (list.getChildAt(i).findViewById(R.id.timeView) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no comment on screen");
    }

    @Test
    public void likingATopicCountsSendsIsKeptAndOtherViewsFollow() throws Exception {
        MainActivity activity = launch();
        TopicView inFeed = findAll(loadedFeed(activity), TopicView.class).get(0);
        String text = inFeed.getTopic().getText();
        // Before the tap the topic shows 9 likes with the unliked icon.
        assertEquals("9-", shown(inFeed));
        inFeed.getChildAt(0).performClick();
        TopicView inDetail = findAll(((TopicDetailFragment) openStarted(activity)).getView(), TopicView.class).get(0);

        inDetail.findViewById(R.id.likeButton).performClick();
        // The feed's view of the same topic must follow the detail screen's like, though it was
        // not tapped.
        waitFor("liked here", () -> shown(inDetail).equals("10+"));
        waitFor("liked in the feed", () -> shown(inFeed).equals("10+"));
        waitFor("liked on the server", () -> serverLikes("topic/getList", "page=1", "topics", text) == 10);

        // After the reopen, the liked icon can only come from what the like table saved to its
        // file.
        reopenDatabase();
        TopicView restarted = findAll(loadedFeed(launch()), TopicView.class).get(0);
        waitFor("server page shown", () -> shown(restarted).equals("10+"));
        // On the restarted feed the same button now unlikes, bringing both counts back to 9.
        restarted.findViewById(R.id.likeButton).performClick();
        waitFor("unliked", () -> shown(restarted).equals("9-"));
        waitFor("unliked on the server", () -> serverLikes("topic/getList", "page=1", "topics", text) == 9);
    }

    @Test
    public void likingACommentCountsSendsIsKeptAndTheOtherTabFollows() throws Exception {
        TopicDetailFragment detail = openNewestTopic(launch());
        View root = detail.getView();
        WQRefreshListView list = listIn(root);
        waitFor("hot comments", () -> rows(list) == 10);
        // Both tabs are loaded before liking, so the all tab holds its own copy of the comment for
        // the update to reach.
        root.findViewById(R.id.button2).performClick();
        waitFor("all comments", () -> rows(list) == 15);
        root.findViewById(R.id.button1).performClick();
        idle();

        View row = firstCommentRow(list);
        String text = text(row);
        // The hot tab's first comment has the most likes, 5, and is not yet liked.
        assertEquals("5-", shown(row));
        row.findViewById(R.id.likeButton).performClick();
        waitFor("liked here", () -> shown(firstCommentRow(list)).equals("6+"));
        // hot=0 asks the server for the all list, where the comment can be found by its text.
        String form = "topicId=20&hot=0";
        waitFor("liked on the server", () -> serverLikes("comment/getList", form, "comments", text) == 6);
        // The all tab's copy of the comment was replaced through Notification_Comment.
        root.findViewById(R.id.button2).performClick();
        boolean found = false;
        // Every row of the all tab is scanned, since the liked comment's position there is not
        // fixed.
        for (int i = 0; i < rows(list); i++) {
            View other = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(i, null, list);
            if (text(other).equals(text)) {
                assertEquals("6+", shown(other));
                found = true;
            }
        }
        assertTrue(found);

        reopenDatabase();
        WQRefreshListView again = listIn(openNewestTopic(launch()).getView());
        // After the restart the hot tab lists the same comment first, with the like kept.
        waitFor("hot comments", () -> rows(again) == 10);
        View restarted = firstCommentRow(again);
        assertEquals(text, text(restarted));
        assertEquals("6+", shown(restarted));
        restarted.findViewById(R.id.likeButton).performClick();
        waitFor("unliked", () -> shown(firstCommentRow(again)).equals("5-"));
        waitFor("unliked on the server", () -> serverLikes("comment/getList", form, "comments", text) == 5);
    }

    @Test
    public void likesAreKeptPerKindAndId() {
        // Liking the same topic twice and then unliking it once leaves it unliked, so a repeated
        // like adds no second lasting record.
        SQLiteHelper.getInstance().topicLike(7);
        SQLiteHelper.getInstance().topicLike(7);
        SQLiteHelper.getInstance().commentLike(8);
        assertTrue(SQLiteHelper.getInstance().topicIsLike(7));
        // Id 7 liked as a topic is not liked as a comment, and id 8 the other way round: kinds are
        // kept apart.
        assertFalse(SQLiteHelper.getInstance().commentIsLike(7));
        assertFalse(SQLiteHelper.getInstance().topicIsLike(8));
        SQLiteHelper.getInstance().topicDislike(7);
        assertFalse(SQLiteHelper.getInstance().topicIsLike(7));
        assertTrue(SQLiteHelper.getInstance().commentIsLike(8));
        // A null id is answered false rather than failing.
        assertFalse(SQLiteHelper.getInstance().topicIsLike(null));
    }

    @Test
    public void eventsReachTheirListenersOnceAndInOrderOnTheMainLooper() {
        List<String> got = new ArrayList<String>();
        EventManager.EventListener listener = (name, args) ->
                got.add(name + args[0] + (Looper.myLooper() == Looper.getMainLooper()));
        EventManager.registerEventListener("Test_A", listener);
        // The same listener is registered twice for Test_A; the assertion below expects one
        // delivery.
        EventManager.registerEventListener("Test_A", listener);
        EventManager.registerEventListener("Test_B", listener);
        EventManager.sendEvent("Test_A", 1);
        // sendEvent does not call listeners at once; delivery comes on a later looper turn.
        assertTrue(got.isEmpty());
        waitFor("event", () -> !got.isEmpty());

        // Unregistering removes the listener from every name: the later Test_B and Test_A events
        // reach no one during the 300 ms of pumping.
        EventManager.unregisterEventListener(listener);
        EventManager.sendEvent("Test_B", 2);
        EventManager.sendEvent("Test_A", 3);
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            idle();
        }
        assertEquals("[Test_A1true]", got.toString());

        // events sent one after another arrive in that order
        List<Object> order = new ArrayList<Object>();
        List<Object> sent = new ArrayList<Object>();
        EventManager.registerEventListener("Test_C", (name, args) -> order.add(args[0]));
        // 200 events sent back to back must arrive in the order they were sent.
        for (int i = 0; i < 200; i++) {
            sent.add(i);
            EventManager.sendEvent("Test_C", i);
        }
        waitFor("events", () -> order.size() == 200);
        assertEquals(sent, order);
    }
}
