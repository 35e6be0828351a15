/*
 * Drives the comment and topic post screens end to end under Robolectric against the API server
 * replacement, then checks what the server stored. Each test launches the main activity and logs
 * in through the AppTestBase helpers. It clicks through the UI and uses open() to build whichever
 * screen the click started. The static `last` controller keeps that screen so later steps can
 * recreate, pause or finish it. server() posts forms straight to the replacement, so assertions
 * read the server's own lists rather than the UI. Image tests feed a picked or captured picture
 * back as an activity result, then compare the stored resource's size and bytes.
 */
package com.telnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.telnemex.comment.controller.CommentPostFragment;
import com.telnemex.common.controller.FragmentActivity;
import com.telnemex.common.controller.TranslucentFragmentActivity;
import com.telnemex.common.view.MyHUD;
import com.telnemex.main.MainActivity;
import com.telnemex.topic.controller.TopicDetailFragment;
import com.telnemex.topic.controller.TopicPostFragment;
import com.telnemex.topic.view.TopicView;
import com.telnemex.user.controller.LoginFragment;
import com.telnemex.user.model.LoginUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import wq.widget.hud.WQHUDImageIconView;

/**
 * Posting a comment and posting a topic (text, picked or captured image), and the
 * upload-then-post chain they rest on.
 */
public class PostTest extends AppTestBase {

    /**
     * Controller of the screen most recently built by open(); each call overwrites it, so it only
     * ever refers to the newest screen, which tests then finish, pause, resume or recreate.
     */
    static ActivityController<FragmentActivity> last;

    /** Opens the screen that `from` last started, checking the activity class its intent names. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T open(Activity from, Class<?> activityClass) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second open()
        // from the same activity sees the following start, not this one again.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        // Building from the captured intent hands the new screen the same extras the app sent, for
        // example the topic to show; setup() carries it through create, start and resume.
        last = Robolectric.buildActivity((Class<FragmentActivity>) activityClass, intent).setup();
        idle();
        // Unchecked cast: if the hosted fragment is not the caller's T, the ClassCastException
        // surfaces at the caller's assignment.
        return (T) last.get().getFragment();
    }

    /** The next activity started for a result, skipping plain starts (recorded alike). */
    static Intent nextForResult(Activity activity) {
        // Robolectric records plain startActivity calls in the same for-result list with request
        // code -1. The loop drops those so an earlier plain start cannot hide the picker or camera
        // intent.
        ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(activity).getNextStartedActivityForResult();
        } while (next != null && next.requestCode == -1);
        // Null means nothing was started for a result; emptyPostIsRefusedAndImageChangesAskFirst
        // relies on this to show that no picker opened before the user confirmed.
        return next == null ? null : next.intent;
    }

    /**
     * Null stands for "no image chosen" in the tests; a drawable that is not a BitmapDrawable
     * would throw here instead.
     */
    static Bitmap bitmapOf(View imageView) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) imageView).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    static String hudText() {
        // Reads whichever dialog was shown last, so it yields the HUD's message only while no
        // later dialog, such as an AlertDialog, has appeared.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    static void idleFor(int millis) {
        // Moves the main looper's clock forward and runs the delayed tasks that fall due, such as
        // the HUD closing and the screen finishing after a success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** One call to the API server replacement, outside the app. */
    static JSONObject server(String api, String form) throws Exception {
        // setDoOutput turns the request into a POST with the form as body. The form is written as
        // given, so callers pass it already encoded.
        HttpURLConnection conn = (HttpURLConnection) new URL(TestApp.server.getBaseUrl() + "/" + api).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // The whole reply is parsed as one JSON object; a reply that is not JSON makes the test
        // throw.
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), "UTF-8"));
    }

    static JSONObject newestTopic() throws Exception {
        // Treats the first entry of topic/getList as the newest topic, which the tests comparing
        // ids and contents depend on.
        return server("topic/getList", "").getJSONArray("topics").getJSONObject(0);
    }

    @Test
    public void commentGoesThroughLoginThenReachesTheServer() throws Exception {
        MainActivity main = launch();
        int topicId = 20;
        // Brings the feed to topic 20 and clicks the first child of what scrollTo returns, which
        // starts that topic's detail screen for open() to build.
        MediaTest.scrollTo(main, topicId).getChildAt(0).performClick();
        TopicDetailFragment detail = open(main, FragmentActivity.class);

        // logged out, the post button leads to the login screen; the user backs out and logs in
        detail.getView().findViewById(R.id.postButton).performClick();
        // While logged out, the post button starts the login screen in the same FragmentActivity
        // host, so the fragment type is what tells the two screens apart.
        assertTrue(open(detail.getActivity(), FragmentActivity.class) instanceof LoginFragment);
        last.get().finish();
        // finish() alone does not run the lifecycle under Robolectric, so the controller is driven
        // to destroy before login() logs in through the helper.
        last.pause().stop().destroy();
        login("13800000001", "123456");

        // The first TopicView in the detail screen is the topic header; its comment button opens
        // the comment screen in the translucent host.
        TopicView header = findAll(detail.getView(), TopicView.class).get(0);
        header.findViewById(R.id.commentButton).performClick();
        CommentPostFragment post = open(detail.getActivity(), TranslucentFragmentActivity.class);
        assertEquals(topicId, (int) post.getTopic().getId());

        View submit = post.getView().findViewById(R.id.submitButton);
        EditText edit = post.getView().findViewById(R.id.editText);
        // The submit button follows the text: disabled while empty, enabled once there is text,
        // disabled again when the text is cleared.
        assertFalse(submit.isEnabled());
        edit.setText("说得好");
        assertTrue(submit.isEnabled());
        edit.setText("");
        assertFalse(submit.isEnabled());
        edit.setText("说得好");
        submit.performClick();

        // The request runs off the main thread, so the test polls the HUD text until the success
        // message appears.
        waitFor("success shown", () -> hudText().contains("提交成功"));
        // hot=0 asks for the plain comment list; the new comment is expected first, carrying the
        // logged-in user's nickname.
        JSONArray list = server("comment/getList", "hot=0&topicId=" + topicId).getJSONArray("comments");
        assertEquals("说得好", list.getJSONObject(0).getString("text"));
        assertEquals("小明", list.getJSONObject(0).getJSONObject("user").getString("nickname"));
        // The screen closes on a delay after success; advancing 2000 ms lets that delayed finish
        // run.
        idleFor(2000);
        assertTrue(post.getActivity().isFinishing());
    }

    @Test
    public void launcherPostsATextTopic() throws Exception {
        TopicPostFragment post = openPost();
        ((EditText) post.getView().findViewById(R.id.editText)).setText("只有文字的帖子");
        post.getView().findViewById(R.id.submitButton).performClick();

        waitFor("topic added", () -> hudText().contains("提交成功"));
        JSONObject topic = newestTopic();
        assertEquals("只有文字的帖子", topic.getString("text"));
        // The server stores a text-only topic as type 1; the image tests expect type 2.
        assertEquals(1, topic.getInt("type"));
        assertEquals("小明", topic.getJSONObject("user").getString("nickname"));
        idleFor(2000);
        assertTrue(post.getActivity().isFinishing());
    }

    /** Opens the post screen from the launcher for a logged-in user. */
    static TopicPostFragment openPost() {
        // Set before anything is launched, so every post test runs with external storage reported
        // as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = launch();
        login("13800000001", "123456");
        // Login comes first, so the launcher's post button opens the post screen itself instead of
        // the login screen.
        main.findViewById(R.id.postButton).performClick();
        return open(main, FragmentActivity.class);
    }

    /** Picks image1.png (320x240), saved in Robolectric's media store, from the gallery. */
    static void pickFromGallery(TopicPostFragment post) throws Exception {
        ContentResolver resolver = post.getActivity().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserting a row and writing the PNG bytes into it yields a content Uri the app can open
        // the way it would open a real gallery item.
        Uri picked = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(picked)) {
            out.write(Files.readAllBytes(Paths.get("stubs/data/image1.png")));
        }

        post.getView().findViewById(R.id.imageButton).performClick();
        Intent pick = nextForResult(post.getActivity());
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick request with RESULT_OK and the Uri as data, the reply a gallery app
        // gives.
        shadowOf(post.getActivity()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void pickedImageIsUploadedOnceThenPosted() throws Exception {
        TopicPostFragment post = openPost();
        pickFromGallery(post);
        // The preview is decoded at the picked image's full 320 px width, and the delete button
        // appears once an image is chosen.
        assertEquals(320, bitmapOf(post.getView().findViewById(R.id.imageView)).getWidth());
        assertEquals(View.VISIBLE, post.getView().findViewById(R.id.deleteButton).getVisibility());

        // the first topic/add fails after the upload: the login token goes bad once the token
        // request has been sent
        String token = LoginUser.getMe().getToken();
        // before and after bracket the first submit. The upload key parsed below is a millisecond
        // time, so a key inside this window proves the second post reused the first upload.
        long before = System.currentTimeMillis();
        post.getView().findViewById(R.id.submitButton).performClick();
        // The verifying text appears right after the click, before any background work has run.
        assertTrue(hudText().contains("正在验证"));
        // DownloadTest.record collects each text the HUD's text view takes, in order. It starts
        // after the verifying text was set, which is why that text is missing from the expected
        // list.
        List<String> steps = DownloadTest.record(ShadowDialog.getLatestDialog().findViewById(R.id.textView));
        // Changed while the chain is still in flight, so the upload succeeds and only topic/add
        // meets the bad token.
        LoginUser.getMe().setToken("expired");
        waitFor("topic/add refused", () -> hudText().contains("请先登录"));
        assertEquals("[正在上传..., 正在提交..., 请先登录]", steps.toString());
        long after = System.currentTimeMillis();
        // Lets the failure HUD close before the second click.
        idleFor(2000);

        // the second submit posts the same upload without asking for a token again
        LoginUser.getMe().setToken(token);
        post.getView().findViewById(R.id.submitButton).performClick();
        // This time the HUD goes straight to submitting, with neither the verifying nor the
        // uploading step.
        assertTrue(hudText().contains("正在提交"));
        waitFor("topic added", () -> hudText().contains("提交成功"));

        JSONObject resource = newestTopic().getJSONObject("resource");
        assertEquals(2, newestTopic().getInt("type"));
        assertEquals(320, resource.getInt("width"));
        assertEquals(240, resource.getInt("height"));
        // Strips everything up to and including "/files/", so ".../files/12345" gives the key
        // 12345.
        long key = Long.parseLong(resource.getString("url").replaceAll(".*/files/", ""));
        assertTrue("reused the first upload", key >= before && key <= after);
        // the served file is the JPEG the app compressed
        byte[] data = new URL(resource.getString("url")).openStream().readAllBytes();
        // 0xFF 0xD8 is the JPEG start-of-image marker; a PNG file would begin with 0x89 instead.
        assertEquals((byte) 0xFF, data[0]);
        assertEquals((byte) 0xD8, data[1]);
    }

    /** An icon set before the HUD shows replaces the one before; no hide animation closes at once. */
    @Test
    public void hudKeepsOneIconAndClosesWithoutAHideAnimation() {
        MyHUD hud = new MyHUD(launch());
        // Both icons are set before show(); finding one image icon view among two children means
        // the failure icon replaced the loading icon rather than sitting beside it.
        hud.setupLoading().setupFailure().setText("请先登录");
        // With no hide animation, dismiss() must close the dialog at once, which is checked
        // without advancing the looper.
        hud.setHideAnimation(null);
        hud.show();
        idleFor(1000);
        assertEquals(1, findAll(hud.getBackgroundView(), WQHUDImageIconView.class).size());
        assertEquals(2, hud.getBackgroundView().getChildCount());
        hud.dismiss();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The post chain's HUD ends on the last text and icon set, during its fade-in or as it ends. */
    @Test
    public void hudEndsOnTheLastTextAndIconSet() {
        MyHUD hud = MyHUD.showLoadingText(launch(), "正在验证...");
        hud.setupProgress().setText("正在上传...");
        // The listener fires when the show finishes, after the progress setup made during the
        // fade-in; after one second the text and icon must come from this last setup.
        hud.setOnShowListener(() -> hud.setupFailure().setText("请先登录"));
        idleFor(1000);
        assertEquals("请先登录", hud.getTextView().getText().toString());
        assertTrue(hud.getIconView() instanceof WQHUDImageIconView);
    }

    @Test
    public void capturedImageIsUploadedAndPosted() throws Exception {
        TopicPostFragment post = openPost();
        post.getView().findViewById(R.id.imageCameraButton).performClick();
        // The camera intent's EXTRA_OUTPUT names the file the app expects the camera to write its
        // photo into.
        Intent capture = nextForResult(post.getActivity());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Copying image4.png into that file stands for the camera's photo; the stored size of
        // 400x200 comes from it.
        Files.copy(Paths.get("stubs/data/image4.png"), photo.toPath());
        // The result carries no data, since the photo is in the EXTRA_OUTPUT file.
        shadowOf(post.getActivity()).receiveResult(capture, Activity.RESULT_OK, null);
        assertFalse("the capture file is removed", photo.exists());

        post.getView().findViewById(R.id.submitButton).performClick();
        waitFor("topic added", () -> hudText().contains("提交成功"));
        JSONObject topic = newestTopic();
        assertEquals(2, topic.getInt("type"));
        // Empty text is accepted here because an image is attached; with neither text nor image
        // the submit is refused.
        assertEquals("", topic.getString("text"));
        assertEquals(400, topic.getJSONObject("resource").getInt("width"));
        assertEquals(200, topic.getJSONObject("resource").getInt("height"));
    }

    /**
     * A photo taken while the system recreated the post screen still arrives; a picked Uri without
     * a row and leaving the screen at once are quiet.
     */
    @Test
    public void captureSurvivesARecreatedScreenAndLeavingAtOnceIsQuiet() throws Exception {
        TopicPostFragment post = openPost();
        post.getView().findViewById(R.id.imageCameraButton).performClick();
        // The raw record is read here because its request code is needed to deliver the result to
        // the recreated activity.
        ShadowActivity.IntentForResult capture = shadowOf(post.getActivity()).getNextStartedActivityForResult();
        File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.copy(Paths.get("stubs/data/image4.png"), photo.toPath());
        // Recreation destroys and rebuilds the activity and fragment, as the system may while the
        // camera is open. The result then has to find the photo path in the new instance.
        last.recreate();
        shadowOf(last.get()).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        // `post` belongs to the destroyed instance, so the fragment is read again from the new
        // activity.
        TopicPostFragment again = (TopicPostFragment) last.get().getFragment();
        assertEquals(400, bitmapOf(again.getView().findViewById(R.id.imageView)).getWidth());
        assertFalse(photo.exists());

        // a gallery answer whose Uri has no row chooses nothing
        again.getView().findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the delete and idling clears the image first, so the later assertNull
        // reflects the unknown Uri and not the old photo.
        idle();
        again.getView().findViewById(R.id.imageButton).performClick();
        // The pick intent is read from the recreated activity, which is the one that started it.
        Intent pick = nextForResult(last.get());
        shadowOf(last.get()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "999")));
        assertNull(bitmapOf(again.getView().findViewById(R.id.imageView)));

        // resumed, then closed before its keyboard's delayed focus runs
        last.pause().resume();
        last.get().finish();
        last.pause().stop().destroy();
        idleFor(500);
    }

    @Test
    public void emptyPostIsRefusedAndImageChangesAskFirst() throws Exception {
        TopicPostFragment post = openPost();
        View submit = post.getView().findViewById(R.id.submitButton);
        View imageView = post.getView().findViewById(R.id.imageView);
        // Remembered so the last assertion can show that neither refused submit created a topic.
        int newest = newestTopic().getInt("id");
        submit.performClick();
        // Empty text with no image is refused in the HUD.
        assertTrue(hudText().contains("想干什么"));

        // picking again asks before replacing; nothing starts until confirmed
        pickFromGallery(post);
        // With an image chosen, the image button asks for confirmation instead of opening the
        // picker.
        post.getView().findViewById(R.id.imageButton).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("替换"));
        assertNull(nextForResult(post.getActivity()));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only after the positive button does the picker request start.
        assertNotNull(nextForResult(post.getActivity()));

        // deleting asks too, then clears the image so empty text is refused again
        post.getView().findViewById(R.id.deleteButton).performClick();
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("删除"));
        // The image stays in place while the dialog is open; it is cleared only on confirmation.
        assertNotNull(bitmapOf(imageView));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(bitmapOf(imageView));
        assertEquals(View.INVISIBLE, post.getView().findViewById(R.id.deleteButton).getVisibility());
        submit.performClick();
        assertTrue(hudText().contains("想干什么"));
        idleFor(500);
        // idleFor gives any stray request time to reach the server; an unchanged newest id means
        // nothing was posted.
        assertEquals(newest, newestTopic().getInt("id"));
    }
}
