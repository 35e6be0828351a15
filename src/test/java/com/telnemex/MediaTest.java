/*
 * Exercises the feed's media views and the screens they open, for topics seeded on the test server
 * and for topics built from JSON. scrollTo selects the launcher feed's list positions one by one
 * until a TopicView for the wanted id is on screen. waitShown then polls a cover until the image
 * fetched from a file() url is drawn. Video tests register a ShadowMediaPlayer MediaInfo for the
 * video url before anything plays and move playback time with PostTest.idleFor. layOut builds a
 * TopicImagesView in a bare Activity from synthetic sizes, so its grid and waterfall geometry can
 * be checked against exact rectangles.
 */
package com.telnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnemex.common.controller.FragmentActivity;
import com.telnemex.common.controller.ImageFragment;
import com.telnemex.main.MainActivity;
import com.telnemex.topic.controller.TopicVideoActivity;
import com.telnemex.topic.model.Topic;
import com.telnemex.topic.view.TopicCoverView;
import com.telnemex.topic.view.TopicImagesView;
import com.telnemex.topic.view.TopicVideoView;
import com.telnemex.topic.view.TopicView;

import org.df.runtime.ObjectRuntime;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/**
 * Each topic type's media in the feed (image, GIF, video, several images), the image
 * viewer, and the layout and state rules of the multi-image and video views.
 */
public class MediaTest extends AppTestBase {

    /** Scrolls the launcher's feed until the topic's item is on screen. */
    static TopicView scrollTo(Activity main, int topicId) {
        View root = main.getWindow().getDecorView();
        waitFor("feed", () -> !findAll(root, TopicView.class).isEmpty());
        ListView list = findAll(root, ListView.class).get(0);
        for (int i = 0; i < list.getCount(); i++) {
            // After each selection, idle() lets the list lay out the new rows. Every visible
            // TopicView is checked, not only the selected one, so the search stops as soon as the
            // topic appears anywhere.
            list.setSelection(i);
            idle();
            for (TopicView view : findAll(root, TopicView.class)) {
                if (view.getTopic().getId() == topicId) {
                    return view;
                }
            }
        }
        throw new AssertionError("topic " + topicId + " not in the feed");
    }

    static String file(String name) {
        return TestApp.server.getBaseUrl() + "/files/" + name;
    }

    /** Waits until the cover shows an image fetched from the url. */
    static void waitShown(TopicCoverView cover, String url) {
        // The controller's text names its uri. The trailing comma keeps a url from matching a
        // longer one that starts with it, and hasImage() requires the image to be drawn, not only
        // requested.
        waitFor(url, () -> cover.getController() != null && cover.getController().toString().contains("uri=" + url + ",")
                && cover.getHierarchy().hasImage());
    }

    /** Lets events sent on EventManager's threads arrive. */
    static void settle() throws InterruptedException {
        // A fixed 200 ms lets other threads post to the main looper before idle() runs what they
        // posted.
        Thread.sleep(200);
        idle();
    }

    static void tap(View view, float x, float y) {
        // A down and an up at the same point, 50 ms apart and in the view's own coordinates, which
        // the view reads as a tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void imageCoverOpensTheFullScreenViewer() {
        MainActivity main = launch();
        TopicView item = scrollTo(main, 20);
        waitShown(findAll(item, TopicCoverView.class).get(0), file("image1.png"));

        // Clicking the first cover starts a FragmentActivity holding an ImageFragment for that
        // image's url.
        item.getResourceView().getChildAt(0).performClick();
        ImageFragment image = PostTest.<ImageFragment>open(main, FragmentActivity.class);
        assertEquals(file("image1.png"), image.getUrl());
        View photoView = image.getView().findViewById(R.id.photoView);
        waitFor("bitmap", () -> PostTest.bitmapOf(photoView) != null);
        // The bitmap's width confirms that the decoded image reached the photo view, and the
        // progress bar is hidden once it has.
        assertEquals(320, PostTest.bitmapOf(photoView).getWidth());
        assertFalse(on(image.getView(), R.id.progressBar));

        // A tap on the photo closes the viewer; a second of looper time passes before the activity
        // reports finishing.
        tap(photoView, 50, 50);
        PostTest.idleFor(1000);
        assertTrue(image.getActivity().isFinishing());
    }

    @Test
    public void viewerShowsFailureForAMissingImage() {
        launch();
        // Built by hand with the class and url extras, here for a file the server lacks, so the
        // viewer must end on the failure HUD text with its progress bar hidden.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentActivity.class)
                .putExtra("class", ImageFragment.class).putExtra("url", file("missing.png"));
        ImageFragment image = (ImageFragment) Robolectric.buildActivity(FragmentActivity.class, intent).setup().get()
                .getFragment();
        waitFor("failure", () -> ShadowDialog.getLatestDialog() != null && PostTest.hudText().contains("加载失败"));
        assertFalse(on(image.getView(), R.id.progressBar));
    }

    @Test
    public void gifTapTogglesStillAndAnimated() {
        TopicView item = scrollTo(launch(), 16);
        // The cover first shows the still anim1.png with the play icon; each click swaps to
        // anim1.gif and hides the icon, or swaps back again.
        TopicCoverView cover = findAll(item, TopicCoverView.class).get(0);
        waitShown(cover, file("anim1.png"));
        item.getResourceView().getChildAt(0).performClick();
        waitShown(cover, file("anim1.gif"));
        assertFalse(on(item, R.id.playIcon));
        item.getResourceView().getChildAt(0).performClick();
        waitShown(cover, file("anim1.png"));
        assertTrue(on(item, R.id.playIcon));
    }

    /** The video of seeded topics, 65 s long, ready after the delay (the player is a shadow). */
    static ShadowMediaPlayer.MediaInfo video(int preparationDelay) {
        // The 65000 ms duration is shown as 01:05, and the delay is how long preparation takes in
        // looper time. The info is keyed by the data source, so it must be added before the player
        // is given that url.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(65000, preparationDelay);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file("video1.mp4")), info);
        return info;
    }

    static boolean on(View root, int id) {
        // True only for VISIBLE, so INVISIBLE and GONE both count as off; an id that is absent
        // under root throws a NullPointerException.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void videoPlaysPausesSeeksAndGoesFullScreen() throws Exception {
        MainActivity main = launch();
        video(0);
        TopicView item = scrollTo(main, 17);
        TopicVideoView videoView = (TopicVideoView) item.getResourceView();
        waitShown(findAll(item, TopicCoverView.class).get(0), file("video1.png"));

        videoView.getRoot().performClick();
        waitFor("playing", () -> on(videoView, R.id.playView));
        assertFalse(on(videoView, R.id.coverView));
        assertFalse(on(videoView, R.id.loadingIndicator));
        TextView position = videoView.findViewById(R.id.playbackTimeTextView);
        assertEquals("01:05", ((TextView) videoView.findViewById(R.id.durationTextView)).getText().toString());

        // paused time does not count
        View control = videoView.findViewById(R.id.playControlButton);
        // Pausing shows the action bar. After 3000 ms paused and then 3000 ms playing, the
        // position must read 00:03, so only playing time advances it.
        control.performClick();
        assertTrue(on(videoView, R.id.actionBar));
        PostTest.idleFor(3000);
        control.performClick();
        PostTest.idleFor(3000);
        waitFor("position advances", () -> position.getText().toString().equals("00:03"));

        // dragging the bar to its middle seeks to half the duration
        SeekBar seekBar = videoView.findViewById(R.id.seekBar);
        // Taps the middle of the track between the paddings: half of 65000 ms is 32500 ms, shown
        // as 00:32 with the seconds truncated.
        int left = seekBar.getPaddingLeft();
        int width = seekBar.getWidth() - left - seekBar.getPaddingRight();
        tap(seekBar, left + width / 2f, seekBar.getHeight() / 2f);
        waitFor("seeked", () -> position.getText().toString().equals("00:32"));

        // full screen moves the player into TopicVideoActivity and back
        Object parent = videoView.getRoot().getParent();
        videoView.findViewById(R.id.screenControlButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TopicVideoActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the started intent; while it is up, the player root hangs under its decor
        // view.
        ActivityController<TopicVideoActivity> full = Robolectric.buildActivity(TopicVideoActivity.class, intent).setup();
        assertSame(full.get().getWindow().getDecorView(), videoView.getRoot().getRootView());
        // a still placeholder holds its place in the feed
        assertTrue(on(videoView, R.id.playIcon));

        videoView.getRoot().findViewById(R.id.screenControlButton).performClick();
        assertTrue(full.get().isFinishing());
        // the system pauses the finished screen, delivers its pause event, then destroys it
        full.pause();
        // Settling between pause and stop lets the pause event arrive before stop and destroy, in
        // the order the system uses.
        settle();
        full.stop().destroy();
        assertSame(parent, videoView.getRoot().getParent());
        // 2000 ms after returning, the position reads 00:34, two seconds on from the seek, so
        // playback went on through full screen.
        PostTest.idleFor(2000);
        assertTrue(on(videoView, R.id.playView));
        waitFor("still playing", () -> position.getText().toString().equals("00:34"));
    }

    /** Full screen for a video whose player is out of its place closes at once, and quietly. */
    @Test
    public void fullScreenWithThePlayerOutOfPlaceClosesAtOnce() {
        MainActivity main = launch();
        video(0);
        TopicVideoView videoView = (TopicVideoView) scrollTo(main, 17).getResourceView();
        videoView.getRoot().performClick();
        waitFor("playing", () -> on(videoView, R.id.playView));
        // Detaching the root puts the player out of its place before toggle() asks for full
        // screen.
        videoView.removeView(videoView.getRoot());
        videoView.toggle();
        ActivityController<TopicVideoActivity> full = Robolectric.buildActivity(TopicVideoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // The full-screen activity finishes during setup, and the static
        // TopicVideoActivity.videoView is null once it is destroyed.
        assertTrue(full.get().isFinishing());
        full.pause().stop().destroy();
        assertEquals(null, TopicVideoActivity.videoView);
    }

    @Test
    public void videoCancelsWhileLoadingStopsAtTheEndAndResetsOnError() {
        MainActivity main = launch();
        // Preparation takes 500 ms here, so there is a loading state to cancel.
        ShadowMediaPlayer.MediaInfo info = video(500);
        TopicVideoView videoView = (TopicVideoView) scrollTo(main, 17).getResourceView();

        // a second tap while loading cancels the load, which then never plays
        videoView.getRoot().performClick();
        assertTrue(on(videoView, R.id.loadingIndicator));
        assertFalse(on(videoView, R.id.playIcon));
        // The second click during preparation hides the indicator and restores the play icon; 1000
        // ms, twice the delay, then passes without the play view appearing.
        videoView.getRoot().performClick();
        assertFalse(on(videoView, R.id.loadingIndicator));
        assertTrue(on(videoView, R.id.playIcon));
        PostTest.idleFor(1000);
        assertFalse(on(videoView, R.id.playView));

        // played to the end it stops on its cover at 0, and plays again from the start
        videoView.getRoot().performClick();
        // 600 ms exceeds the 500 ms preparation, so it is playing; 66000 ms then passes the 65000
        // ms end.
        PostTest.idleFor(600);
        assertTrue(on(videoView, R.id.playView));
        PostTest.idleFor(66000);
        assertTrue(on(videoView, R.id.coverView));
        assertFalse(on(videoView, R.id.playView));
        assertTrue(on(videoView, R.id.actionBar));
        // An error with codes 1 and 0 is scheduled at 5000 ms of the next playback, which restarts
        // from 00:00.
        info.scheduleErrorAtOffset(5000, 1, 0);
        videoView.findViewById(R.id.playControlButton).performClick();
        assertTrue(on(videoView, R.id.playView));
        TextView position = videoView.findViewById(R.id.playbackTimeTextView);
        waitFor("from the start", () -> position.getText().toString().equals("00:00"));

        // an error while playing says so and returns to the start state
        PostTest.idleFor(6000);
        // The 6000 ms idle passes the 5000 ms error offset, so the view shows the failure HUD and
        // falls back to its start state, with a seek bar max of 0.
        assertTrue(PostTest.hudText().contains("播放失败"));
        assertTrue(on(videoView, R.id.playIcon));
        assertFalse(on(videoView, R.id.playView));
        assertEquals(0, ((SeekBar) videoView.findViewById(R.id.seekBar)).getMax());
    }

    @Test
    public void severalImagesShowAsAGridInTheFeed() {
        MainActivity main = launch();
        TopicView item = scrollTo(main, 18);
        // Topic 18 has two images, so two square covers sit in one row with a gap between them,
        // and clicking the second opens the viewer on image4.png.
        List<TopicCoverView> covers = findAll(item.getResourceView(), TopicCoverView.class);
        assertEquals(2, covers.size());
        waitShown(covers.get(0), file("image1.png"));
        waitShown(covers.get(1), file("image4.png"));
        assertEquals(covers.get(0).getWidth(), covers.get(0).getHeight());
        assertEquals(covers.get(0).getTop(), covers.get(1).getTop());
        assertTrue(covers.get(1).getLeft() > covers.get(0).getRight());

        covers.get(1).performClick();
        assertEquals(file("image4.png"), PostTest.<ImageFragment>open(main, FragmentActivity.class).getUrl());
    }

    /**
     * A TopicImagesView laid out at width, for a topic parsed as the app parses the server's:
     * style (JSON or null) and images of the given width, height pairs (covers c0, c1, ...).
     */
    static TopicImagesView layOut(String style, int width, int... sizes) throws Exception {
        // resourceStyle is put as null when no style is given. Each width, height pair becomes a
        // resource with url u<i> and cover c<i>, so an odd count of sizes throws.
        JSONObject json = new JSONObject().put("type", 5).put("resourceStyle", style == null ? null : new JSONObject(style));
        for (int i = 0; i < sizes.length; i += 2) {
            json.append("resources", new JSONObject().put("url", "u" + i / 2).put("cover", "c" + i / 2)
                    .put("width", sizes[i]).put("height", sizes[i + 1]));
        }
        TopicImagesView view = new TopicImagesView(Robolectric.buildActivity(Activity.class).setup().get());
        view.setTopic(ObjectRuntime.getObject(Topic.class, json));
        // An exact width and an unspecified height let the view choose its own height, which
        // layout then uses.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, width, view.getMeasuredHeight());
        return view;
    }

    static Rect bounds(View v) {
        return new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    @Test
    public void imagesLayOutAsGridOrWaterfall() throws Exception {
        int p = (int) RuntimeEnvironment.getApplication().getResources().getDimension(R.dimen.topicMultipleResourcePadding);
        // A width of 300 plus two gaps of p gives three columns of exactly 100 px.
        int width = 300 + 2 * p;

        // no style: 3 columns of squares, 7 images in 3 rows
        TopicImagesView grid = layOut(null, width, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1, 5, 5);
        // Without a style the sizes are ignored: seven images take ceil(7/3) = 3 rows of 100 px
        // squares plus two gaps. Child 4 is in row 1, column 1, and child 6 starts row 2.
        assertEquals(3 * 100 + 2 * p, grid.getMeasuredHeight());
        assertEquals(new Rect(100 + p, 100 + p, 200 + p, 200 + p), bounds(grid.getChildAt(4)));
        assertEquals(new Rect(0, 200 + 2 * p, 100, 300 + 2 * p), bounds(grid.getChildAt(6)));

        // a column count of 2
        grid = layOut("{type:0,columnCount:2}", 200 + p, 1, 1, 1, 1, 1, 1);
        // A width of 200 + p gives two 100 px columns; three images need two rows, so child 1 sits
        // in row 0, column 1, and the height is 200 + p.
        assertEquals(new Rect(100 + p, 0, 200 + p, 100), bounds(grid.getChildAt(1)));
        assertEquals(2 * 100 + p, grid.getMeasuredHeight());

        // waterfall: taller images first, each into the shortest column (ties go left)
        TopicImagesView fall = layOut("{type:1,columnCount:3}", width, 100, 100, 100, 200, 100, 50, 100, 150, 100, 100);
        // sorted: 100x200, 100x150, 100x100, 100x100, 100x50, shown as c1, c3, c0, c4, c2
        assertTrue(((TopicCoverView) fall.getChildAt(0)).getController().toString().contains("uri=c1,"));
        // Column heights: c1 (200) goes to column 0, c3 (150) to column 1 and c0 (100) to column
        // 2. c4 then joins column 2, the shortest at 100, at top 100 + p, and c2 (50) joins column
        // 1 at 150 + p. The tallest column ends at 200 + p, and c0 staying before c4 shows that
        // ties keep their input order.
        assertEquals(new Rect(0, 0, 100, 200), bounds(fall.getChildAt(0)));
        assertEquals(new Rect(100 + p, 0, 200 + p, 150), bounds(fall.getChildAt(1)));
        assertEquals(new Rect(200 + 2 * p, 0, 300 + 2 * p, 100), bounds(fall.getChildAt(2)));
        assertEquals(new Rect(200 + 2 * p, 100 + p, 300 + 2 * p, 200 + p), bounds(fall.getChildAt(3)));
        assertEquals(new Rect(100 + p, 150 + p, 200 + p, 200 + p), bounds(fall.getChildAt(4)));
        assertEquals(200 + p, fall.getMeasuredHeight());

        // a single image spans the width at its own ratio
        TopicImagesView one = layOut("{type:1,columnCount:3}", 300, 200, 100);
        // With one image the whole 300 px width is used, so a 200 x 100 image is 150 px tall.
        assertEquals(150, one.getMeasuredHeight());
        assertEquals(new Rect(0, 0, 300, 150), bounds(one.getChildAt(0)));
    }
}
