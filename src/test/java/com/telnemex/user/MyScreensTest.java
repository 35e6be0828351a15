/*
 * These tests log in as seeded users, open the screens behind the launcher's Me tab and check the
 * lists on their pager pages, the indicator above the pager and what a tap on a row opens.
 * openFromMe, row and clickRow find rows by their text among the laid-out children of ListViews.
 * That is why the tall screen qualifier is set: every seeded row then gets a child view. page
 * reads the view of the screen's i-th child fragment. serverFollows asks the server directly
 * through API.execute and waits for the reply.
 */
package com.telnemex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.DraweeView;
import com.telnemex.AppTestBase;
import com.telnemex.R;
import com.telnemex.common.API;
import com.telnemex.common.controller.BaseFragment;
import com.telnemex.common.model.APIRequest;
import com.telnemex.common.model.APISuccessResponse;
import com.telnemex.common.model.Params;
import com.telnemex.main.MainActivity;
import com.telnemex.topic.controller.TopicDetailFragment;
import com.telnemex.user.controller.FollowSearchFragment;
import com.telnemex.user.controller.MyFriendFragment;
import com.telnemex.user.controller.MyMessageFragment;
import com.telnemex.user.controller.MyTopicFragment;
import com.telnemex.user.controller.UserCardFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDrawable;

import java.util.ArrayList;
import java.util.List;

import wq.widget.indicator.WQIndicator;

/**
 * From the launcher's Me tab: my messages, my topics, friends and finding people, and
 * the rules their screens rest on. The screen is tall, so every seeded row is laid out.
 */
@Config(qualifiers = "h2400dp")
public class MyScreensTest extends AppTestBase {

    /** Launches the app, switches to the Me tab and taps the entry; returns the opened screen. */
    static <T extends Fragment> T openFromMe(String entry) {
        MainActivity main = launch();
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(2).performClick();
        idle();
        // The entry is searched for across the whole window, since the Me tab's list is not in a
        // known fragment.
        clickRow(main.getWindow().getDecorView(), entry);
        return openStarted(main);
    }

    /** The list row under root showing text. */
    static View row(View root, String text) {
        // Only laid-out children are searched, so a row scrolled out of view is not found.
        for (ListView list : findAll(root, ListView.class)) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        // fail throws, so the return below is never reached but is needed to compile.
        fail("no row " + text + " in " + texts(root));
        return null;
    }

    /** Taps the list row showing text, as a finger on the list does. */
    static void clickRow(View root, String text) {
        View row = row(root, text);
        // The row's direct parent must be the ListView; the click passes its position and item id
        // as a tap would.
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    static View page(Fragment screen, int i) {
        // A page's view is null until its child fragment has created it, which the commented-page
        // wait below allows for.
        return ((BaseFragment) screen).getChildAt(i).getView();
    }

    static List<TextView> labels(Fragment screen) {
        return findAll(screen.getView().findViewById(R.id.indicator), TextView.class);
    }

    static int background(View view) {
        // The Robolectric shadow reports the drawable resource the view's background was created
        // from.
        return ((ShadowDrawable) Shadow.extract(view.getBackground())).getCreatedFromResId();
    }

    /** Whether the logged-in user follows user id, as the server has it. */
    static boolean serverFollows(int id) {
        // A list holds the reply because the anonymous request can only reach effectively final
        // locals; waitFor then pumps until onSuccess fills it.
        final List<Boolean> result = new ArrayList<>();
        API.execute(new APIRequest("user/getSingle", new Params().set("id", id)) {
            @Override
            public Object handleResponse(JSONObject json) throws Throwable {
                // The boolean taken from the reply is read back in onSuccess as
                // response.getObject().
                return json.getJSONObject("user").getBoolean("follow");
            }

            @Override
            public void onSuccess(APISuccessResponse response) {
                result.add((Boolean) response.getObject());
            }
        });
        waitFor("user/getSingle", () -> !result.isEmpty());
        return result.get(0);
    }

    @Test
    public void myMessagesListFriendAndTopicMessagesAndATapOpensTheUser() {
        login("13800000001", "123456");
        MyMessageFragment screen = openFromMe("我的消息");
        // Both pages load on their own, so the test waits until each shows a message of its kind.
        waitFor("both pages", () -> texts(page(screen, 0)).contains("关注了你")
                && texts(page(screen, 1)).contains("评论了你的囧贴"));

        String friends = texts(page(screen, 0));
        assertTrue(friends, friends.contains("阿强|关注了你|") && friends.contains("小红|关注了你|"));
        // Page 0 holds only follow messages and page 1 only comment messages.
        assertFalse(friends, friends.contains("评论"));
        String topics = texts(page(screen, 1));
        assertTrue(topics, topics.contains("小红|评论了你的囧贴：不抖不抖，挺好。|2024-05-04 04:06|"));
        assertFalse(topics, topics.contains("关注了你"));
        View row = row(page(screen, 1), "求原图！");
        // A visible read mark is how an unread message is shown.
        assertEquals(View.VISIBLE, row.findViewById(R.id.readMarkImageView).getVisibility());
        // The avatar's image address is checked through the string form of the Drawee controller.
        String icon = String.valueOf(((DraweeView) row.findViewById(R.id.avatarView)).getController());
        assertTrue(icon, icon.contains("/files/avatar3.png"));

        // A tap on a follow message opens that sender's user card.
        clickRow(page(screen, 0), "阿强");
        UserCardFragment card = openStarted(screen.getActivity());
        assertEquals("阿强", ((TextView) card.getView().findViewById(R.id.titleView)).getText().toString());
    }

    @Test
    public void myTopicsPagesListFollowedOwnAndCommentedTopics() {
        login("13800000001", "123456");
        MyTopicFragment screen = openFromMe("我的囧贴");
        // 关注: the topics of 小红 and 阿强, whom 小明 follows.
        waitFor("followed", () -> texts(page(screen, 0)).contains("路边的小视频。"));
        String followed = texts(page(screen, 0));
        assertTrue(followed, followed.contains("最新的一张，欢迎评论。"));
        // No topic by a user not followed, nor by the logged-in user, appears on the followed
        // page.
        assertFalse(followed, followed.contains("老王") || followed.contains("小明"));

        // A tap on the second label moves the pager to page 1, whose list then loads.
        labels(screen).get(1).performClick();
        waitFor("own", () -> texts(page(screen, 1)).contains("新买的桌面壁纸。"));
        String own = texts(page(screen, 1));
        assertFalse(own, own.contains("小红") || own.contains("阿强") || own.contains("老王"));

        labels(screen).get(2).performClick();
        // Right after the tap the third page's fragment may not have a view yet, hence the null
        // check.
        waitFor("commented", () -> page(screen, 2) != null && texts(page(screen, 2)).contains("这几张随手拍"));
        String commented = texts(page(screen, 2));
        assertTrue(commented, commented.contains("最新的一张，欢迎评论。")
                && commented.contains("今天上班路上看见一只猫"));
        assertFalse(commented, commented.contains("小明"));
    }

    @Test
    public void friendsListFollowsAndFansAndTheRowButtonFollows() {
        // 小红 follows 小明; 小明 and 老王 follow her.
        login("13800000002", "123456");
        MyFriendFragment screen = openFromMe("我的好友");
        waitFor("follow page", () -> texts(page(screen, 0)).contains("小明|已关注|"));
        // The follow page lists only the users she follows.
        assertFalse(texts(page(screen, 0)).contains("老王"));

        labels(screen).get(1).performClick();
        waitFor("fans page", () -> texts(page(screen, 1)).contains("老王|+关注|"));
        assertTrue(texts(page(screen, 1)).contains("小明|已关注|"));
        TextView button = (TextView) row(page(screen, 1), "老王").findViewById(R.id.button);
        // A high button background marks a user not yet followed back.
        assertEquals(R.drawable.button_high, background(button));
        button.performClick();
        waitFor("followed", () -> texts(page(screen, 1)).contains("老王|已关注|"));
        // The button is looked up again because the row was rebuilt after the follow.
        button = (TextView) row(page(screen, 1), "老王").findViewById(R.id.button);
        assertEquals(R.drawable.button_low, background(button));
        // The server agrees that the follow was stored.
        assertTrue(serverFollows(4));

        // The add button opens the people search, which lists each user other than the logged-in
        // one with their follow state.
        screen.getView().findViewById(R.id.addButton).performClick();
        FollowSearchFragment search = openStarted(screen.getActivity());
        waitFor("best list", () -> texts(search.getView()).contains("阿强"));
        String best = texts(search.getView());
        assertTrue(best, best.contains("小明|已关注|") && best.contains("老王|已关注|") && best.contains("阿强|+关注|"));
        assertFalse(best, best.contains("小红"));
    }

    /** Turning the pager (a swipe) moves the indicator, on each screen with its labels in order. */
    @Test
    public void indicatorFollowsThePagerOnEachScreen() {
        login("13800000001", "123456");
        // Each entry is a screen's Me entry followed by its labels in page order.
        String[][] screens = {{"我的消息", "好友", "帖子"}, {"我的囧贴", "关注", "发表", "参与"}, {"我的好友", "关注", "粉丝"}};
        for (String[] expected : screens) {
            BaseFragment screen = openFromMe(expected[0]);
            List<TextView> labels = labels(screen);
            ViewPager pager = (ViewPager) screen.getView().findViewById(R.id.viewPager);
            // The pager has one page per label.
            assertEquals(expected[0], expected.length - 1, pager.getAdapter().getCount());
            assertEquals(expected[0], expected.length - 1, labels.size());
            // Going from the last page down makes every setCurrentItem an actual change, starting
            // away from the default page 0.
            for (int i = labels.size() - 1; i >= 0; i--) {
                assertEquals(expected[i + 1], labels.get(i).getText().toString());
                pager.setCurrentItem(i);
                idle();
                for (int j = 0; j < labels.size(); j++) {
                    // Exactly the label of the current page is selected.
                    assertEquals(expected[0] + " page " + i + " label " + j, i == j, labels.get(j).isSelected());
                }
            }
        }
    }

    /** A tap on a label reaches the indicator's position listener, which the app can implement. */
    @Test
    public void indicatorTellsItsPositionListener() {
        login("13800000001", "123456");
        BaseFragment screen = openFromMe("我的囧贴");
        WQIndicator indicator = (WQIndicator) screen.getView().findViewById(R.id.indicator);
        List<String> changes = new ArrayList<>();
        // The listener records each change as current>next.
        indicator.setOnPostionChangeListener((current, next) -> changes.add(current + ">" + next));
        labels(screen).get(2).performClick();
        // A tap on the third label while on page 0 reports one change, 0>2, before the call
        // returns.
        assertEquals("[0>2]", changes.toString());
    }

    /** A topic message opens its topic (not its sender's card); listed once, messages are read. */
    @Test
    public void topicMessageOpensTheTopicAndListedMessagesTurnRead() {
        login("13800000001", "123456");
        MyMessageFragment screen = openFromMe("我的消息");
        waitFor("topic page", () -> texts(page(screen, 1)).contains("求原图！"));
        // A topic message opens its topic's detail screen, not the sender's card.
        clickRow(page(screen, 1), "求原图！");
        Fragment detail = openStarted(screen.getActivity());
        assertTrue(detail instanceof TopicDetailFragment);
        waitFor("the topic", () -> texts(detail.getView()).contains("新买的桌面壁纸。"));

        // Finishing the activity and opening the screen again shows whether listing the messages
        // marked them read.
        screen.getActivity().finish();
        MyMessageFragment again = openFromMe("我的消息");
        // The cached pages come first, still unread; the server's pages replace them.
        waitFor("read marks", () -> isRead(page(again, 0), "阿强") && isRead(page(again, 1), "求原图！"));
    }

    static boolean isRead(View page, String text) {
        // A message counts as read when its row is listed and its read mark is INVISIBLE.
        return texts(page).contains(text)
                && row(page, text).findViewById(R.id.readMarkImageView).getVisibility() == View.INVISIBLE;
    }
}
