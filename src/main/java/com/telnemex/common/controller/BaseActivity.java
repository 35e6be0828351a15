/*
 * Base activity that keeps every live instance in a shared static stack, locks the screen to
 * portrait, logs lifecycle steps and reports page start and end to an analytics agent. When the
 * layout has them, it wires a back button and a title view. It also runs two media flows, gallery
 * pick and camera capture, and onActivityResult turns either result into a file path for an
 * overridable hook. After that, every result is forwarded to the authorization API and to the
 * attached support fragments.
 */
package com.telnemex.common.controller;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telnemex.R;
import com.telnemex.common.AuthorizeAPI;
import com.telnemex.common.MyLog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BaseActivity extends AppCompatActivity {

    /**
     * Shared by all subclasses. onCreate pushes to the head and onDestroy removes, so the head is
     * the most recently created live activity. Only lifecycle callbacks change it here.
     */
    public static LinkedList<Activity> activityStack = new LinkedList<Activity>();

    /**
     * Set in onCreate from the runtime class, so each subclass logs and reports analytics under
     * its own simple name.
     */
    public String TAG;
    public String pageName;
    public BaseActivity self;

    // action bar
    protected View backButton;
    protected TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        TAG = getClass().getSimpleName();
        pageName = TAG;
        // A capture started before the activity was recreated keeps its file.
        if (savedInstanceState != null) {
            cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
        }
        activityStack.push(this);
        // Applies to every subclass; a later setRequestedOrientation call in a subclass's onCreate
        // replaces it.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        MyLog.d(TAG, "onCreate stack: " + activityStack);
    }

    /**
     * Returns null rather than an empty map when the launching intent carries no extras.
     */
    public Map<String, Object> getBundleMap() {
        Bundle bundle = getIntent().getExtras();
        Map<String, Object> bundleMap = null;
        if (bundle != null) {
            bundleMap = new HashMap<String, Object>();
            for (String key : bundle.keySet()) {
                bundleMap.put(key, bundle.get(key));
            }
        }
        return bundleMap;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Both views are optional. A layout without these ids leaves the fields null, so users of
        // titleView must check it.
        backButton = findViewById(R.id.backButton);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    finish();
                }
            });
        }
        titleView = (TextView) findViewById(R.id.titleView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyLog.d(TAG, "onPause");
        // Page end is reported before the session pause, the reverse of the order used in
        // onResume.
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLog.d(TAG, "onResume");
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyLog.d(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyLog.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes by equality, so this instance leaves the stack wherever it sits, not only from
        // the head.
        activityStack.remove(this);
        MyLog.d(TAG, "onDestroy stack: " + activityStack);
    }

    /**
     * super is not called, so no view or fragment state is saved here; only a running capture's
     * file is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("cameraFile", cameraFile);
    }

    /**
     * Any other request code used by fragments or the authorization API has to differ from these
     * two, or onActivityResult would also treat it as a media result.
     */
    private static final int REQUEST_CODE_IMAGE = 10000;
    private static final int REQUEST_CODE_TAKEPIC = 10001;
    protected File cameraFile;

    public void startActivityForImageContent() {
        Intent imageIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        this.startActivityForResult(imageIntent, REQUEST_CODE_IMAGE);
    }

    /**
     * The photo goes to a file named by the current millis in the external cache dir. cameraFile
     * must stay set until the result arrives, and is kept across a recreation of the activity.
     */
    public void startActivityForImageCapture() {
        File cameraFileDir = this.getExternalCacheDir();
        // Without external storage there is no such dir, and the camera is not launched.
        if (cameraFileDir == null) {
            return;
        }
        // The result of mkdirs is not checked; the exists and isDirectory test below decides
        // whether the camera starts.
        cameraFileDir.mkdirs();
        if (cameraFileDir.exists() && cameraFileDir.isDirectory()) {
            // Example: at 123456 millis the photo file is named 123456.jpg.
            cameraFile = new File(cameraFileDir, System.currentTimeMillis() + ".jpg");
            // With EXTRA_OUTPUT the camera app writes the full photo to this file rather than
            // returning it in the result intent.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)), REQUEST_CODE_TAKEPIC);
        }
    }

    /**
     * Empty hooks for subclasses. onActivityResult does not read the boolean returned by the
     * capture hook.
     */
    protected void onActivityResultForImageContent(String pathName) {}
    protected boolean onActivityResultForImageCapture(String pathName) { return false; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_IMAGE) {
            if (data == null || data.getData() == null) {
                return;
            }
            Uri selectedImageUri = data.getData();
            // The DATA column of the media provider holds the file path of the picked image.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            ContentResolver contentResolver = getContentResolver();
            Cursor c = contentResolver.query(selectedImageUri, filePathColumn, null, null, null);
            int idx = c.getColumnIndex(MediaStore.Images.Media.DATA);
            // The hook fires only when the DATA column of a first row yields a non-empty path to a
            // file that exists.
            if (idx >= 0 && c.moveToFirst()) {
                String pathName = c.getString(idx);
                if (!TextUtils.isEmpty(pathName)) {
                    if (new File(pathName).exists()) {
                        onActivityResultForImageContent(pathName);
                    }
                }
            }
            c.close();
        } else if (requestCode == REQUEST_CODE_TAKEPIC) {
            if (resultCode == RESULT_OK) {
                // cameraFile comes from startActivityForImageCapture or, after a recreation, from
                // the saved state.
                if (cameraFile.exists()) {
                    onActivityResultForImageCapture(cameraFile.getAbsolutePath());
                    // The photo is deleted as soon as the hook returns, so the hook must read or
                    // copy the file before returning.
                    cameraFile.delete();
                }
            }
            // Cleared for every result code, so a cancelled capture leaves no file reference
            // behind.
            cameraFile = null;
        }
        // Pass the result on to the authorization flow and to the attached fragments
        AuthorizeAPI.getInstance().onActivityResult(requestCode, resultCode, data);
        // Every attached fragment receives each result, including the two request codes handled
        // above.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
