/*
 * Robolectric tests of the user card, opened from a feed avatar or from a best-list row, each
 * reading the header that header() builds (topic-count text, a bar, then the follow button's
 * label, or nothing after the bar when the button is hidden) and pressing the follow button. Each
 * test polls with waitFor until the screen shows the server's reply, then checks the button
 * background and, through serverFollows, the server's follow state. Follow state depends on the
 * login, so the tests that follow call login before opening a card, and the last test stays logged
 * out to reach the login screen.
 */
package com.telnemex.user;

import static com.telnemex.user.MyScreensTest.background;
import static com.telnemex.user.MyScreensTest.clickRow;
import static com.telnemex.user.MyScreensTest.openFromMe;
import static com.telnemex.user.MyScreensTest.page;
import static com.telnemex.user.MyScreensTest.row;
import static com.telnemex.user.MyScreensTest.serverFollows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.DraweeView;
import com.telnemex.AppTestBase;
import com.telnemex.R;
import com.telnemex.common.API;
import com.telnemex.common.model.APIRequest;
import com.telnemex.common.model.APISuccessResponse;
import com.telnemex.common.model.Params;
import com.telnemex.main.MainActivity;
import com.telnemex.topic.view.TopicView;
import com.telnemex.user.controller.FollowSearchFragment;
import com.telnemex.user.controller.LoginFragment;
import com.telnemex.user.controller.MyFriendFragment;
import com.telnemex.user.controller.UserCardFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The user card, opened by tapping an avatar in the launcher's feed or a row of the best
 * list, with its follow button.
 */
@Config(qualifiers = "h2400dp")
public class UserCardTest extends AppTestBase {

    /** Launches the app, taps the avatar of the feed's first topic by nickname; returns the card. */
    static UserCardFragment cardFromFeed(String nickname) {
        // Launches the app and waits until the nickname appears among the window's texts, so the
        // feed has arrived before topic views are searched.
        MainActivity main = launch();
        waitFor("feed", () -> texts(main.getWindow().getDecorView()).contains(nickname));
        // Only the first topic whose user has this nickname gets its avatar tapped; the loop stops
        // there, and the card is whatever screen that tap started.
        for (TopicView topicView : findAll(main.getWindow().getDecorView(), TopicView.class)) {
            if (topicView.getTopic().getUser().getNickname().equals(nickname)) {
                topicView.findViewById(R.id.avatarView).performClick();
                break;
            }
        }
        return openStarted(main);
    }

    static TextView button(UserCardFragment card) {
        return (TextView) card.getView().findViewById(R.id.followButton);
    }

    static String header(UserCardFragment card) {
        // For example, a card that follows its user reads "Ta有6囧贴|已关注", while a hidden button
        // gives "Ta有6囧贴|", so tests can check both parts with one string.
        return ((TextView) card.getView().findViewById(R.id.topicCountTextView)).getText() + "|"
                + (button(card).getVisibility() == View.VISIBLE ? button(card).getText() : "");
    }

    @Test
    public void avatarOpensTheCardWithCountFollowStateAndTopicsAndUnfollows() {
        login("13800000001", "123456");
        UserCardFragment card = cardFromFeed("小红");
        // The title and the avatar come from the tapped topic's user, before any reply.
        assertEquals("小红", ((TextView) card.getView().findViewById(R.id.titleView)).getText().toString());
        String avatar = String.valueOf(((DraweeView) card.getView().findViewById(R.id.avatarView)).getController());
        assertTrue(avatar, avatar.contains("/files/avatar2.png"));

        // Count and follow label wait for the user/getSingle reply; with this login the card
        // starts out followed.
        waitFor("user/getSingle", () -> header(card).equals("Ta有6囧贴|已关注"));
        // Across these tests, button_low marks the followed state and button_high the unfollowed
        // one.
        assertEquals(R.drawable.button_low, background(button(card)));
        // Six topic views match the count of 6, and the loop below shows every one belongs to 小红,
        // so the card lists her topics and not the whole feed.
        waitFor("her topics", () -> findAll(card.getView(), TopicView.class).size() == 6);
        for (TopicView topicView : findAll(card.getView(), TopicView.class)) {
            assertEquals("小红", topicView.getTopic().getUser().getNickname());
        }

        button(card).performClick();
        waitFor("unfollowed", () -> header(card).equals("Ta有6囧贴|+关注"));
        assertEquals(R.drawable.button_high, background(button(card)));
        assertFalse(serverFollows(2));
    }

    /**
     * Follow and unfollow on the card change the server, and the next card and the friends list
     * show what the server has; unfollowing there changes it back.
     */
    @Test
    public void followStateRoundTripsThroughTheServer() {
        login("13800000001", "123456");
        UserCardFragment card = cardFromFeed("老王");
        waitFor("user/getSingle", () -> header(card).equals("Ta有5囧贴|+关注"));
        // Three presses (follow, unfollow, follow) leave the user followed; each step waits for
        // the label before asking the server, so a slow reply can't pass as the old state.
        button(card).performClick();
        waitFor("followed", () -> header(card).endsWith("|已关注"));
        assertTrue(serverFollows(4));
        button(card).performClick();
        waitFor("unfollowed", () -> header(card).endsWith("|+关注"));
        assertFalse(serverFollows(4));
        button(card).performClick();
        waitFor("followed again", () -> header(card).endsWith("|已关注"));
        // The card's activity is closed before a fresh launch, so the next card must read the
        // follow state from the server rather than from this screen.
        card.getActivity().finish();

        UserCardFragment next = cardFromFeed("老王");
        waitFor("next card", () -> header(next).equals("Ta有5囧贴|已关注"));

        // The friends list is checked against the same server state, then an unfollow from the
        // list must reach the server as well.
        MyFriendFragment friends = openFromMe("我的好友");
        // A row's texts are matched as nickname, label and an empty trailing part, joined by bars.
        waitFor("follow page", () -> texts(page(friends, 0)).contains("老王|已关注|"));
        row(page(friends, 0), "老王").findViewById(R.id.button).performClick();
        waitFor("unfollowed in the list", () -> texts(page(friends, 0)).contains("老王|+关注|"));
        assertEquals(R.drawable.button_high, background(row(page(friends, 0), "老王").findViewById(R.id.button)));
        assertFalse(serverFollows(4));
    }

    /** A user without topics has the other count text; following oneself is refused, unchanged. */
    @Test
    public void cardOfAUserWithoutTopicsAndARefusedFollow() {
        // A one-element array lets the anonymous callback set a flag that the waitFor lambda can
        // read; the new user 新人 has no topics.
        final boolean[] registered = {false};
        API.execute(new APIRequest("user/register", new Params().set("mobile", "13900000009")
                .set("password", "123456").set("nickname", "新人")) {
            @Override
            public void onSuccess(APISuccessResponse response) {
                registered[0] = true;
            }
        });
        waitFor("register", () -> registered[0]);
        login("13800000001", "123456");

        // 小明's card is the logged-in user's own here, so the follow press must be refused with
        // 不能关注自己.
        UserCardFragment own = cardFromFeed("小明");
        waitFor("own card", () -> header(own).equals("Ta有4囧贴|+关注"));
        button(own).performClick();
        // The HUD shows the server's message once its fade-in (300 ms of looper time) is over.
        waitFor("refusal", () -> {
            // Each poll advances the main looper by 50 ms, so the 300 ms fade-in is over after
            // about six polls; without this the dialog's text would never show.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return ShadowDialog.getLatestDialog() != null
                    && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("不能关注自己");
        });
        // A further second of looper time lets any late change land before the header and
        // background are checked as unchanged.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Ta有4囧贴|+关注", header(own));
        assertEquals(R.drawable.button_high, background(button(own)));
        own.getActivity().finish();

        MyFriendFragment friends = openFromMe("我的好友");
        friends.getView().findViewById(R.id.addButton).performClick();
        FollowSearchFragment search = openStarted(friends.getActivity());
        // The best list is reached through the friends screen's add button; waiting for 新人 makes
        // sure the freshly registered user is in it.
        waitFor("best list", () -> texts(search.getView()).contains("新人"));
        clickRow(search.getView(), "新人");
        UserCardFragment card = openStarted(search.getActivity());
        // "Ta还未发表过囧贴" is the text for zero topics, replacing the "Ta有N囧贴" form, and no topic views
        // follow.
        waitFor("user/getSingle", () -> header(card).equals("Ta还未发表过囧贴|+关注"));
        assertEquals(0, findAll(card.getView(), TopicView.class).size());
    }

    @Test
    public void loggedOutTheFollowButtonOpensLogin() {
        UserCardFragment card = cardFromFeed("小红");
        waitFor("user/getSingle", () -> header(card).equals("Ta有6囧贴|+关注"));
        // Logged out, the button doesn't call the server; it starts another screen.
        button(card).performClick();
        Intent intent = shadowOf(card.getActivity()).getNextStartedActivity();
        // The started intent names the fragment to host through its "class" extra, which must be
        // the login fragment.
        assertEquals(LoginFragment.class, intent.getSerializableExtra("class"));
    }
}
