/*
 * These tests drive the topic feed, the channel grid and a topic's detail screen from the launcher
 * under Robolectric, then check the widgets and activity those screens are built on. Each test
 * launches the app and waits on looper-driven conditions with the AppTestBase helpers. Its
 * assertions count data rows in the refresh list's wrapped adapter and read the header and footer
 * states of WQRefreshListView. Failure cases point CommonDefine.APIHOST at a "/down" path. The
 * static helpers rows, listIn, pull and loadedFeed are also used by LikeTest, which supplies
 * openNewestTopic in return.
 */
package com.telnemex.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.telnemex.AppTestBase;
import com.telnemex.R;
import com.telnemex.TestApp;
import com.telnemex.channel.controller.ChannelDetailFragment;
import com.telnemex.channel.controller.ChannelFragment;
import com.telnemex.channel.model.Channel;
import com.telnemex.common.CommonDefine;
import com.telnemex.common.controller.FragmentActivity;
import com.telnemex.common.view.ListContainer;
import com.telnemex.main.MainActivity;
import com.telnemex.topic.controller.TopicDetailFragment;
import com.telnemex.topic.view.TopicView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import wq.widget.refresh.WQRefreshAbsExt;
import wq.widget.refresh.WQRefreshListView;
import wq.widget.refresh.WQScroller;

/**
 * The topic feed, the channels and a topic's detail with its comment tabs, each run from
 * the launcher against the API server replacement (20 seeded topics, 6 channels, topic 20 with 17
 * comments of which 10 have likes); then the paging and cache rules of BaseRefreshHandler and
 * FragmentActivity's start.
 */
public class FeedTest extends AppTestBase {

    /** Rows the list's own adapter holds (the refresh view adds its header and footer rows). */
    static int rows(WQRefreshListView list) {
        // getCount on the list itself would also count the refresh header and footer, so the
        // wrapped adapter is unwrapped to count data rows only: 15 topics with their separators
        // give 30.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /**
     * Returns the first refresh list findAll yields under root; the detail screens passed here are
     * searched for their comment or topic list.
     */
    static WQRefreshListView listIn(View root) {
        return findAll(root, WQRefreshListView.class).get(0);
    }

    /** Drags the list past its end as a user's finger does: down at the top, up at the bottom. */
    static void pull(WQRefreshListView list, boolean up) {
        // Selecting the last row (or the first) puts the list at its edge first, so the drag
        // overscrolls into the footer (or header) instead of scrolling rows; idle lets that layout
        // settle.
        list.setSelection(up ? list.getCount() - 1 : 0);
        idle();
        long t = SystemClock.uptimeMillis();
        // The drag spans a full list height from the middle, negative when pulling up: with a
        // 400px list, y runs from 200 to -200.
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f, dy = up ? -list.getHeight() : list.getHeight();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twenty moves 10 ms apart, each a twentieth of dy, give the refresh view a gradual drag
        // rather than one jump.
        for (int i = 1; i <= 20; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 20, 0));
        }
        // Releasing past the edge is what lets the header or footer switch to refreshing, as the
        // tests below check right after the call.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    static int footerState(WQRefreshListView list) {
        return list.getRefreshFooter().getState();
    }

    static WQRefreshListView loadedFeed(MainActivity activity) {
        WQRefreshListView list = (WQRefreshListView) activity.findViewById(R.id.refreshView);
        // A cached first page can already show 30 rows, so the header must also be back to Normal,
        // meaning the start-up refresh has ended.
        waitFor("page 1", () -> rows(list) == 30 && list.getRefreshHeader().getState() == WQRefreshAbsExt.State_Normal);
        return list;
    }

    @Test
    public void feedShowsPagesPullsUpToTheEndAndReloadsOnPullDown() {
        WQRefreshListView list = loadedFeed(launch());
        // Each of the 15 topics, newest first, is followed by its separator row.
        View first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals(20, ((TopicView) first).getTopic().getId().intValue());
        // Even positions are TopicViews and odd ones their separators, which is why rows counts
        // double the topics.
        for (int i = 0; i < 30; i++) {
            View row = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(i, null, list);
            assertEquals("row " + i, i % 2 == 0, row instanceof TopicView);
        }
        // A Normal footer means another page may still be asked for.
        assertEquals(WQRefreshAbsExt.State_Normal, footerState(list));

        pull(list, true);
        // 40 rows are 20 topics, so page 2 added 5.
        waitFor("page 2", () -> rows(list) == 40);
        // 5 topics came back: the last page, so pulling up asks nothing more.
        assertEquals(WQRefreshAbsExt.State_Disabling, footerState(list));
        // A second pull on a disabled footer starts no load and leaves it Disabling.
        pull(list, true);
        assertEquals(WQRefreshAbsExt.State_Disabling, footerState(list));

        // Pulling down reloads page 1, which replaces the 40 rows with 30 and re-enables the
        // footer.
        pull(list, false);
        assertEquals(WQRefreshAbsExt.State_Refreshing, list.getRefreshHeader().getState());
        waitFor("page 1 again", () -> rows(list) == 30 && footerState(list) == WQRefreshAbsExt.State_Normal);
    }

    @Test
    public void channelGridOpensAChannelWithItsTopics() {
        MainActivity activity = launch();
        activity.findViewById(R.id.tabChannel).performClick();
        idle();
        ChannelFragment channels = null;
        // The last ChannelFragment found is kept; if none exists, channels stays null and the next
        // line fails.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChannelFragment) {
                channels = (ChannelFragment) f;
            }
        }
        GridView grid = findAll(channels.getView(), GridView.class).get(0);
        // getChildCount counts the grid's laid-out cells, one per channel.
        waitFor("channels", () -> grid.getChildCount() == 6);
        assertEquals("热门|段子|图片|动图|视频|多图|", texts(grid));

        // Position 4 is the fifth cell, whose name the next assertion reads.
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        ChannelDetailFragment detail = openStarted(activity);
        assertEquals("视频", detail.getChannel().getName());
        // The detail title bar shows the back label before the channel name.
        assertTrue(texts(detail.getView()).startsWith("返回|视频|"));
        WQRefreshListView list = listIn(detail.getView());
        // The seed holds 3 video topics (type 4).
        waitFor("channel topics", () -> rows(list) == 6);
        // Only even rows are topics; odd ones are separators.
        for (int i = 0; i < 6; i += 2) {
            View row = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(i, null, list);
            assertEquals(4, ((TopicView) row).getTopic().getType());
        }
    }

    @Test
    public void topicDetailShowsTheTopicAndPagesBothCommentTabs() {
        MainActivity activity = launch();
        WQRefreshListView feed = loadedFeed(activity);
        TopicView topicView = findAll(feed, TopicView.class).get(0);
        // A tap on the TopicView's first child opens the topic's detail screen.
        topicView.getChildAt(0).performClick();
        TopicDetailFragment detail = openStarted(activity);
        View root = detail.getView();
        WQRefreshListView list = listIn(root);
        // The topic itself is a row of the detail list, above its comments.
        assertTrue(texts(list).contains("最新的一张，欢迎评论。"));

        // Hot tab (hot=1): the 10 liked comments, most liked first, one short page.
        waitFor("hot comments", () -> rows(list) == 10 && list.getRefreshHeader().getState() == WQRefreshAbsExt.State_Normal);
        assertEquals("5", commentLikeCount(list, 0));
        // Ten rows are fewer than a full page of 15, so the hot tab's footer is disabled.
        assertEquals(WQRefreshAbsExt.State_Disabling, footerState(list));

        // All tab (hot=0), loaded on its first switch: 15 of 17, then the rest on pull-up.
        root.findViewById(R.id.button2).performClick();
        waitFor("all comments", () -> rows(list) == 15 && footerState(list) == WQRefreshAbsExt.State_Normal);
        pull(list, true);
        waitFor("all comments page 2", () -> rows(list) == 17);
        // 17 rows end the list, so the footer is disabled.
        assertEquals(WQRefreshAbsExt.State_Disabling, footerState(list));

        root.findViewById(R.id.button1).performClick();
        // Switching back shows the hot tab's own 10 rows at once, without a reload, so each tab
        // keeps its rows apart.
        assertEquals(10, rows(list));
    }

    /** Switching back before the other tab's comments arrive keeps them out of this tab. */
    @Test
    public void commentsForATabLeftMeanwhileAreNotShown() {
        View root = LikeTest.openNewestTopic(launch()).getView();
        WQRefreshListView list = listIn(root);
        waitFor("hot comments", () -> rows(list) == 10);
        // Switching away and straight back leaves the all tab's request still in flight.
        root.findViewById(R.id.button2).performClick();
        root.findViewById(R.id.button1).performClick();
        // The looper is pumped for a full second so that pending reply arrives and is handled;
        // waitFor cannot serve because the expected state is the unchanged one.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
            idle();
        }
        assertEquals(10, rows(list));
        assertEquals("5", commentLikeCount(list, 0));
        // The all tab still loads its first 15 comments when opened again.
        root.findViewById(R.id.button2).performClick();
        waitFor("all comments", () -> rows(list) == 15);
    }

    static String commentLikeCount(WQRefreshListView list, int position) {
        // position counts data rows only, as in rows.
        View row = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.likeCountTextView)).getText().toString();
    }

    @Test
    public void nextStartShowsTheCachedPageFirstAndAFailedLoadEndsTheRefresh() {
        // The first launch loads page 1, which the next launch then shows from cache.
        loadedFeed(launch());
        // The server now answers every call with an error.
        CommonDefine.APIHOST = TestApp.server.getBaseUrl() + "/down";
        // Right after launch, before any reply, the 30 rows are already there, from the cached
        // page.
        WQRefreshListView list = (WQRefreshListView) launch().findViewById(R.id.refreshView);
        assertEquals(30, rows(list));
        // The failed refresh returns the header to Normal and leaves the cached rows in place,
        // newest topic first.
        waitFor("refresh ended", () -> list.getRefreshHeader().getState() == WQRefreshAbsExt.State_Normal);
        assertEquals(30, rows(list));
        assertEquals(20, ((TopicView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list)).getTopic().getId().intValue());
    }

    @Test
    public void failedNextPageLeavesTheListAndPullingAgainRetries() {
        WQRefreshListView list = loadedFeed(launch());
        // The working host is kept so it can be restored for the retry.
        String host = CommonDefine.APIHOST;
        CommonDefine.APIHOST = host + "/down";
        pull(list, true);
        assertEquals(WQRefreshAbsExt.State_Refreshing, footerState(list));
        // After the failure the footer goes back to Normal, not Disabling, so the page can be
        // asked for again.
        waitFor("failure", () -> footerState(list) == WQRefreshAbsExt.State_Normal);
        assertEquals(30, rows(list));

        CommonDefine.APIHOST = host;
        pull(list, true);
        // The retry against the restored host appends page 2 as usual.
        waitFor("page 2", () -> rows(list) == 40);
    }

    /** A row's edge line changed after it was drawn is drawn again (its line view is redrawn). */
    @Test
    public void listContainerRedrawsItsLinesWhenTheirTypeChanges() {
        ListContainer row = new ListContainer(launch());
        // Measuring, laying out and drawing at 100x40 draws every child once, which clears their
        // dirty flags.
        row.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 100, 40);
        row.draw(new Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)));
        // The container's last child is the view that draws its edge lines.
        View lines = row.getChildAt(row.getChildCount() - 1);
        assertFalse(lines.isDirty());
        row.setBottomLineType(ListContainer.LineType_Full);
        // Only the line type changed, yet the line view is invalidated.
        assertTrue(lines.isDirty());
    }

    /** A height animation started again while one runs ends once, in one chain of frames. */
    @Test
    public void heightAnimationStartedAgainFinishesOnce() {
        WQRefreshListView list = loadedFeed(launch());
        WQScroller scroller = new WQScroller(list);
        // The scroller drives the visible height of the list's refresh header.
        scroller.setExt(list.getRefreshHeader());
        List<Integer> finished = new ArrayList<>();
        scroller.setHandler(new WQScroller.ScrollerHandler() {
            public void onComputeScrollOffset(WQScroller s) {
            }

            public void onFinishScroll(WQScroller s) {
                // Each finished animation records the state it was started with.
                finished.add(s.getState());
            }
        });
        scroller.setDisplayFlag(true);
        scroller.startChangeVisiableHeight(100, WQScroller.State_SpringBack);
        // The second start, made while the first animation runs, must take it over; after the
        // frames run, only State_EndRefresh has finished.
        scroller.startChangeVisiableHeight(200, WQScroller.State_EndRefresh);
        idle();
        assertEquals("[" + WQScroller.State_EndRefresh + "]", finished.toString());
    }

    @Test
    public void fragmentActivityCopiesExtrasByNameAndStaysEmptyWithoutAFragment() {
        // Launching first brings the app up before the FragmentActivity is built directly.
        launch();
        Channel channel = new Channel();
        channel.setName("段子");
        channel.setUrl("topic/getList?type=1");
        // "class" names the fragment to show and "channel" matches a field of
        // ChannelDetailFragment; "unknown" matches nothing and must be ignored.
        Intent intent = new Intent().putExtra("class", ChannelDetailFragment.class).putExtra("channel", channel)
                .putExtra("unknown", 1);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        // The channel reached the fragment through the extra of the same name.
        assertEquals("段子", ((ChannelDetailFragment) activity.getFragment()).getChannel().getName());

        FragmentActivity empty = Robolectric.buildActivity(FragmentActivity.class,
                new Intent().putExtra("class", Channel.class)).setup().get();
        assertNull(empty.getFragment());
        assertEquals(0, ((ViewGroup) empty.findViewById(R.id.container)).getChildCount());
    }
}
