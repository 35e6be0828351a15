/*
 * Drives TopicDownloadDialog for topics taken from the launched feed or parsed from JSON through
 * ObjectRuntime, then checks its button texts, the clipboard and the files left in folder(). Every
 * dialog first goes through shown(), which waits out its opening slide because earlier clicks are
 * ignored. holdTransfers() parks a blocking task on AsyncTask's serial executor, so a test can
 * click Download and look at the dialog while no transfer has run, then release the latch.
 * record() captures each intermediate button text along the way.
 */
package com.telnemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.AbstractTextWatcher;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.telnemex.main.MainActivity;
import com.telnemex.topic.controller.TopicDownloadDialog;
import com.telnemex.topic.model.Topic;
import com.telnemex.topic.view.TopicView;

import org.df.runtime.ObjectRuntime;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Copying a topic's text and downloading its media (TopicDownloadDialog), and how it
 * counts, cleans up and cancels its DownloadTasks.
 */
public class DownloadTest extends AppTestBase {

    @Before
    public void mountStorage() {
        // Set before every test because folder() lies under the external storage directory, which
        // the dialog saves into and the assertions read from.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static File folder() {
        // Saved files are named topic_<id>_<index>.jpg for a topic's images and topic_<id>.mp4 for
        // its single video, as the assertions below expect.
        return new File(Environment.getExternalStorageDirectory(), "com.telnemex/download");
    }

    static byte[] seeded(String name) throws Exception {
        // Resolved against the working directory and used to compare saved files byte for byte.
        return Files.readAllBytes(Paths.get("stubs/data", name));
    }

    /** Every text the view shows from now on, in order. */
    static List<String> record(TextView button) {
        List<String> seen = new ArrayList<>();
        // Attach this before the click so that the first text, the preparing one, is captured too;
        // the list keeps growing for as long as the view lives.
        button.addTextChangedListener(new AbstractTextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                seen.add(s.toString());
            }
        });
        return seen;
    }

    /** The shown dialog once its opening slide has ended (clicks are ignored until then). */
    static Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TopicDownloadDialog);
        // Waits 400 ms of looper time so the slide has ended and later clicks are honoured.
        PostTest.idleFor(400);
        return dialog;
    }

    /** Holds back the transfers (DownloadTask's AsyncTasks) until the latch is released. */
    static CountDownLatch holdTransfers() {
        CountDownLatch hold = new CountDownLatch(1);
        // The serial executor runs one task at a time, so this blocking task keeps every AsyncTask
        // queued after it waiting; it has to be queued before the click that starts the transfers.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return hold;
    }

    static Button button(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void forwardCopiesTextAndDownloadsEveryImage() throws Exception {
        MainActivity main = launch();
        // Topic 18 of the seeded feed carries text and two images, image1.png and image4.png.
        TopicView item = MediaTest.scrollTo(main, 18);
        item.findViewById(R.id.forwardButton).performClick();
        Dialog dialog = shown();

        button(dialog, R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("两张对比图。", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已拷贝到剪贴板", button(dialog, R.id.copyButton).getText().toString());
        // After copying, the button shows its copied text and is disabled, so a second click
        // cannot copy again.
        assertFalse(button(dialog, R.id.copyButton).isEnabled());

        Button download = button(dialog, R.id.downloadButton);
        List<String> seen = record(download);
        // the first transfer waits while its progress is polled
        CountDownLatch hold = holdTransfers();
        download.performClick();
        // While the transfers are held for 100 ms the dialog can only show its preparing text.
        // After release, 400 ms lets the first file finish and idle() delivers the polled texts,
        // so the second recorded text is file 1 of 2 complete at 638 bytes.
        Thread.sleep(100);
        hold.countDown();
        Thread.sleep(400);
        idle();
        assertEquals("正在准备下载...", seen.get(0));
        assertEquals("正在下载: 1/2\n638.00/638.00 (B)", seen.get(1));
        waitFor("downloaded", () -> download.getText().toString().startsWith("下载成功"));
        assertEquals("下载成功: 2/2\n保存至" + folder(), download.getText().toString());
        // Each image is saved under its index with a .jpg name and keeps its source bytes
        // unchanged.
        assertArrayEquals(seeded("image1.png"), Files.readAllBytes(new File(folder(), "topic_18_0.jpg").toPath()));
        assertArrayEquals(seeded("image4.png"), Files.readAllBytes(new File(folder(), "topic_18_1.jpg").toPath()));
    }

    /** A dialog for a topic parsed as the app parses the server's topics. */
    static TopicDownloadDialog dialog(String json) throws Exception {
        // Builds the topic from JSON the way server topics are built, shows the dialog over a
        // freshly launched MainActivity and waits out its slide.
        Topic topic = ObjectRuntime.getObject(Topic.class, new JSONObject(json));
        TopicDownloadDialog dialog = new TopicDownloadDialog(launch(), topic);
        dialog.show();
        shown();
        return dialog;
    }

    @Test
    public void failedFilesAreRemovedAndCountedOut() throws Exception {
        TopicDownloadDialog dialog = dialog("{\"id\":40,\"type\":5,\"text\":\"\",\"resources\":[{\"url\":\""
                + MediaTest.file("image2.png") + "\"},{\"url\":\"" + MediaTest.file("gone.png") + "\"}]}");
        // An empty text leaves the copy button hidden.
        assertFalse(button(dialog, R.id.copyButton).isShown());
        // a stale file where the missing image would go is removed
        folder().mkdirs();
        File stale = new File(folder(), "topic_40_1.jpg");
        Files.write(stale.toPath(), new byte[]{1, 2, 3});

        Button download = button(dialog, R.id.downloadButton);
        download.performClick();
        waitFor("done", () -> download.getText().toString().startsWith("下载成功"));
        // One image saved out of two still ends in the success text, which counts only the saved
        // file.
        assertTrue(download.getText().toString().startsWith("下载成功: 1/2\n"));
        assertFalse(stale.exists());
        assertTrue(new File(folder(), "topic_40_0.jpg").exists());

        // A type 4 topic with a single resource saves to topic_<id>.mp4 with no index; when
        // nothing is saved, the button ends on the failure text and no file is left.
        TopicDownloadDialog none = dialog("{\"id\":41,\"type\":4,\"resource\":{\"url\":\"" + MediaTest.file("gone.mp4") + "\"}}");
        Button failed = button(none, R.id.downloadButton);
        failed.performClick();
        waitFor("failed", () -> failed.getText().toString().equals("下载失败"));
        assertFalse(new File(folder(), "topic_41.mp4").exists());
    }

    @Test
    public void closingTheDialogCancelsTheDownloads() throws Exception {
        TopicDownloadDialog dialog = dialog("{\"id\":42,\"type\":5,\"resources\":[{\"url\":\""
                + MediaTest.file("image1.png") + "\"},{\"url\":\"" + MediaTest.file("image3.png") + "\"}]}");
        Button download = button(dialog, R.id.downloadButton);
        // what the cancelled transfer had written so far
        folder().mkdirs();
        File partial = new File(folder(), "topic_42_0.jpg");
        Files.write(partial.toPath(), new byte[]{1, 2, 3});
        CountDownLatch hold = holdTransfers();
        download.performClick();
        // polled before the transfer has begun, it is still preparing
        MediaTest.settle();
        // The transfers are still held, so the polled text cannot yet have moved on.
        assertEquals("正在准备下载...", download.getText().toString());
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Released only after the back key has closed the dialog; the settles and the 400 ms give
        // the cancelled tasks and the closing slide time to finish before the checks.
        hold.countDown();
        MediaTest.settle();
        MediaTest.settle();
        PostTest.idleFor(400);
        assertFalse(dialog.isShowing());
        // Cancelling removes the partly written file at index 0 and never writes index 1.
        assertFalse(partial.exists());
        assertFalse(new File(folder(), "topic_42_1.jpg").exists());
        assertFalse(download.getText().toString().startsWith("下载成功"));
    }
}
