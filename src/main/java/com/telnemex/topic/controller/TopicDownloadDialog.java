/*
 * Shows a bottom dialog that lets the user copy a topic's text or save its media files to external
 * storage, sliding the panel up over a fading cover and reversing that on close. A download click
 * builds one DownloadTask per topic resource, queues them all, and runs them one at a time: each
 * task's success or failure callback starts the next, and the button text shows progress and then
 * a final count. The isAnimationPlaying flag, set by show and dismiss, makes clicks do nothing
 * while a slide runs. Dismissing empties the queue and cancels every task before the closing
 * animation starts.
 */
package com.telnemex.topic.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import com.telnemex.R;
import com.telnemex.common.ContextHelper;
import com.telnemex.topic.model.DownloadTask;
import com.telnemex.topic.model.Progress;
import com.telnemex.topic.model.Topic;
import com.telnemex.topic.model.TopicResource;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class TopicDownloadDialog extends Dialog implements View.OnClickListener, DownloadTask.DownloadTaskListener {

    private static final String TAG = TopicDownloadDialog.class.getSimpleName();
    private ViewGroup container;
    private Button copyButton;
    private Button downloadButton;
    private Button cancelButton;
    private View coverView;
    private View separatorView;

    private Topic topic;
    private File fileParent;
    /**
     * True from the start of a show or dismiss animation until its slide ends; onClick returns
     * early while it is set, and show and dismiss do not restart a running animation.
     */
    private boolean isAnimationPlaying;
    /**
     * Only a starting value: init replaces it with the integer resource before any animation can
     * run.
     */
    private int animationDuration = 300;
    /**
     * Every task built for this topic, kept after it runs so the final success count and the total
     * in the progress text can be read from it.
     */
    private ArrayList<DownloadTask> downloadTasks = new ArrayList<>();
    /**
     * Tasks still waiting to start; the running task has already been popped, so the total minus
     * this size is the 1-based number of the current task.
     */
    private LinkedList<DownloadTask> downloadTasksQueue = new LinkedList<>();

    public TopicDownloadDialog(Activity context, Topic topic) {
        super(context, R.style.dialog);
        this.topic = topic;
        // The views must exist before init, which attaches listeners to them and hides some of
        // them.
        createView(context);
        init(context);
    }

    private void init(Activity context) {
        // Back is handled in onKeyDown, so closing always goes through the animated dismiss.
        this.setCancelable(false);
        this.coverView.setOnClickListener(this);
        this.copyButton.setOnClickListener(this);
        this.downloadButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);

        // Paired by index with the state arrays: enabled buttons get black text, and disabled ones
        // (after a click) get the grey colour from the resources.
        int[] color = {Color.BLACK, context.getResources().getColor(R.color.RGB999)};
        int[][] state = new int[2][];
        state[0] = new int[]{
                android.R.attr.state_enabled
        };
        state[1] = new int[]{
                -android.R.attr.state_enabled
        };
        ColorStateList colorState = new ColorStateList(state, color);
        copyButton.setTextColor(colorState);
        downloadButton.setTextColor(colorState);

        animationDuration = context.getResources().getInteger(R.integer.topicDialogAnimationDuration);

        if (Topic.isEmptyText(this.topic)) {
            this.separatorView.setVisibility(View.GONE);
            this.copyButton.setVisibility(View.GONE);
        }
        // The download button is hidden only when all three emptiness checks report no resource.
        if (Topic.isEmptyResource(this.topic) && Topic.isEmptyResources(this.topic) && this.topic.isEmptyResource()) {
            this.separatorView.setVisibility(View.GONE);
            this.downloadButton.setVisibility(View.GONE);
        }
    }

    private void createView(Activity context) {
        this.setContentView(R.layout.topicdownload_dialog);
        this.container = (ViewGroup) this.findViewById(R.id.container);
        this.copyButton = (Button) this.findViewById(R.id.copyButton);
        this.downloadButton = (Button) this.findViewById(R.id.downloadButton);
        this.cancelButton = (Button) this.findViewById(R.id.cancelButton);
        this.coverView = this.findViewById(R.id.coverView);
        this.separatorView = this.findViewById(R.id.separatorView);
    }

    @Override
    public void show() {
        super.show();

        // The dialog itself is shown first; only the animation is skipped if one is already
        // running.
        if (this.isAnimationPlaying == true)
            return;
        this.isAnimationPlaying = true;

        {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(this.animationDuration);
            alphaAnimation.setInterpolator(new LinearInterpolator());
            alphaAnimation.setFillAfter(true);
            this.coverView.startAnimation(alphaAnimation);
        }
        {
            // Y moves from one full height of the container, relative to itself, down to 0, so the
            // panel slides up from below its resting place.
            Animation translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0,
                    TranslateAnimation.ABSOLUTE, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 1,
                    TranslateAnimation.ABSOLUTE, 0);
            translateAnimation.setDuration(this.animationDuration);
            translateAnimation.setInterpolator(new LinearInterpolator());
            translateAnimation.setFillAfter(true);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimationPlaying = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            this.container.startAnimation(translateAnimation);
        }
    }

    @Override
    public void dismiss() {
        // Tasks are cleared and cancelled before the animation check, so a second dismiss during
        // the closing slide still stops downloads. Each cancelled task calls onCancel, which
        // deletes its partial file.
        this.downloadTasksQueue.clear();
        for (DownloadTask downloadTask : this.downloadTasks) {
            downloadTask.cancel();
        }

        if (this.isAnimationPlaying == true)
            return;
        this.isAnimationPlaying = true;

        {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(this.animationDuration);
            alphaAnimation.setInterpolator(new LinearInterpolator());
            alphaAnimation.setFillAfter(true);
            this.coverView.startAnimation(alphaAnimation);
        }
        {
            // The reverse of the opening slide: from 0 down by one full height of the container.
            Animation translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0,
                    TranslateAnimation.ABSOLUTE, 0,
                    TranslateAnimation.ABSOLUTE, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 1);
            translateAnimation.setDuration(this.animationDuration);
            translateAnimation.setInterpolator(new LinearInterpolator());
            translateAnimation.setFillAfter(true);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimationPlaying = false;
                    // The real dismiss only runs here, once the slide is done, so the closing
                    // animation stays visible.
                    TopicDownloadDialog.super.dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            this.container.startAnimation(translateAnimation);
        }
    }

    private void buildDownloadTasks() {
        // Uses the same folder that onClick has just created.
        this.fileParent = new File(Environment.getExternalStorageDirectory(), getContext().getPackageName() + "/download");

        String fileExtension = "";
        // The topic type picks a single extension used for every file of this topic; types not
        // listed in the switch leave it empty.
        switch (this.topic.getType()) {
            case 2:
                fileExtension = "jpg";
                break;
            case 3:
                fileExtension = "gif";
                break;
            case 4:
                fileExtension = "mp4";
                break;
            case 5:
                fileExtension = "jpg";
                break;
            default:
                break;
        }

        TopicResource resource = this.topic.getResource();
        if (resource != null) {
            String fileUrl = resource.getUrl();
            // The single resource is saved as topic_<id>.<ext>, while list entries add their
            // index, e.g. topic_7_0.jpg and topic_7_1.jpg for a topic with id 7.
            File filePath = new File(this.fileParent, "topic_" + this.topic.getId() + "." + fileExtension);
            DownloadTask downloadTask = new DownloadTask(fileUrl, filePath);
            downloadTask.setTaskListener(this);
            this.downloadTasks.add(downloadTask);
        }
        ArrayList<TopicResource> resources = this.topic.getResources();
        if (resources != null) {
            for (int i = 0; i < this.topic.getResources().size(); i++) {
                TopicResource topicResource = this.topic.getResources().get(i);
                String fileUrl = topicResource.getUrl();
                File filePath = new File(this.fileParent, "topic_" + this.topic.getId() + "_" + i + "." + fileExtension);
                DownloadTask downloadTask = new DownloadTask(fileUrl, filePath);
                downloadTask.setTaskListener(this);
                this.downloadTasks.add(downloadTask);
            }
        }

        // The queue starts in the same order as the list: single resource first, then the list
        // entries in index order.
        this.downloadTasksQueue.addAll(this.downloadTasks);
    }

    /**
     * Drives the sequential chain: onSuccess and onFailure each call this again, so only one task
     * runs at a time. With an empty queue it writes the summary, e.g. 2 of 3 tasks successful
     * gives the success text with 2/3 and the folder path; zero successes gives the failure text.
     */
    public void executeNextDownloadTask() {
        if (this.downloadTasksQueue.size() > 0) {
            DownloadTask downloadTask = this.downloadTasksQueue.pop();
            downloadTask.execute();
        } else {
            int downloadSuccessCount = 0;
            for (DownloadTask downloadTask : this.downloadTasks) {
                if (downloadTask.isSuccessful()) {
                    downloadSuccessCount++;
                }
            }

            if (downloadSuccessCount > 0) {
                this.downloadButton.setText(  "下载成功: " + downloadSuccessCount + "/" + this.downloadTasks.size() + "\n保存至" + fileParent);
            } else {
                this.downloadButton.setText("下载失败");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores every click, cancel included, while a slide animation runs.
        if (this.isAnimationPlaying == true)
            return;

        if (v == this.coverView) {
            this.dismiss();
        } else if (v == this.copyButton) {
            // Disabled so the copy runs once; the ColorStateList from init greys the text.
            this.copyButton.setEnabled(false);
            ContextHelper.copy(this.getContext(), this.topic.getText());
            this.copyButton.setText("已拷贝到剪贴板");
        } else if (v == this.downloadButton) {
            // Disabled for good, so a second click cannot build duplicate tasks; the button then
            // becomes the status display.
            this.downloadButton.setEnabled(false);

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {
                this.downloadButton.setText("下载失败\nSD卡不可用");
            } else {
                this.fileParent = new File(Environment.getExternalStorageDirectory(), getContext().getPackageName() + "/download");
                this.fileParent.mkdirs();

                if (this.fileParent.exists() == false && this.fileParent.isDirectory() == false) {
                    this.downloadButton.setText("下载失败\n创建目录" + this.fileParent.getAbsolutePath() + "失败");
                } else {
                    this.buildDownloadTasks();
                    this.downloadButton.setText("正在准备下载...");
                    // Starts the first task only; the rest follow from the task callbacks.
                    this.executeNextDownloadTask();
                }
            }
        } else if (v == this.cancelButton) {
            this.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed through the animated dismiss, which also cancels downloads.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.dismiss();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(DownloadTask downloadTask) {
        // Asks the media scanner to index the saved file so it shows up in gallery apps, then
        // moves on.
        this.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(downloadTask.getFilePath())));
        this.executeNextDownloadTask();
    }

    @Override
    public void onCancel(DownloadTask downloadTask) {
        if (downloadTask.getFilePath().exists()) {
            boolean deleteSuccess = downloadTask.getFilePath().delete();
            Log.e(TAG, deleteSuccess ? "Delete Success" : "Delete Failure");
        }
    }

    @Override
    public void onFailure(DownloadTask downloadTask) {
        if (downloadTask.getFilePath().exists()) {
            boolean deleteSuccess = downloadTask.getFilePath().delete();
            Log.e(TAG, deleteSuccess ? "Delete Success" : "Delete Failure");
        }
        // A failed task still advances the chain, so one bad URL does not stop the remaining
        // downloads.
        this.executeNextDownloadTask();
    }

    @Override
    public void onProgressUpdate(DownloadTask downloadTask) {
        Progress progress = downloadTask.getProgress();

        // With 3 tasks and the first running, the queue holds 2, giving 1/3.
        StringBuilder buffer = new StringBuilder("正在下载: " + (this.downloadTasks.size() - this.downloadTasksQueue.size()) + "/" + this.downloadTasks.size());
        buffer.append("\n");
        long totalUnitCount = progress.getTotalUnitCount();
        long completedUnitCount = progress.getCompletedUnitCount();
        // A total of zero means the size is not known yet, so only dots are shown.
        if (totalUnitCount == 0) {
            buffer.append("...");
        } else if (totalUnitCount > (1024 * 1024 * 1024)) {
            buffer.append(String.format("%.2f/%.2f (GB)", (float) completedUnitCount / (1024 * 1024 * 1024), (float) totalUnitCount / (1024 * 1024 * 1024)));
        } else if (totalUnitCount > (1024 * 1024)) {
            buffer.append(String.format("%.2f/%.2f (MB)", (float) completedUnitCount / (1024 * 1024), (float) totalUnitCount / (1024 * 1024)));
        } else if (totalUnitCount > 1024) {
            buffer.append(String.format("%.2f/%.2f (KB)", (float) completedUnitCount / 1024, (float) totalUnitCount / 1024));
        } else {
            buffer.append(String.format("%.2f/%.2f (B)", (float) completedUnitCount, (float) totalUnitCount));
        }

        this.downloadButton.setText(buffer);
    }

}
