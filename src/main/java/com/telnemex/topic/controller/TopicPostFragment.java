/*
 * Lets the user write a topic post made of text and at most one image, then submits it for review.
 * The image buttons hand off to the hosting BaseActivity for the gallery or the camera, and the
 * result comes back through the onActivityResultFor callbacks, which store a decoded bitmap and
 * clear any earlier upload record. submit chooses a path: if a bitmap has no upload record yet, it
 * first fetches an upload token, uploads the compressed image with the Qiniu UploadManager,
 * records the key and size as a TopicResource, and then posts; otherwise it posts at once. The
 * bitmap and resource fields are shared state, and a non-null resource means the current bitmap is
 * already uploaded.
 */
package com.telnemex.topic.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.telnemex.R;
import com.telnemex.common.BitmapHelper;
import com.telnemex.common.ContextHelper;
import com.telnemex.common.controller.BaseFragment;
import com.telnemex.common.model.APIRequest;
import com.telnemex.common.model.APISuccessResponse;
import com.telnemex.common.view.MyHUD;
import com.telnemex.topic.model.TopicResource;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.util.HashMap;

import org.json.JSONObject;

import wq.widget.hud.WQHUD;

public class TopicPostFragment extends BaseFragment {
    public static final String TAG = TopicPostFragment.class.getSimpleName();

    /**
     * These views are bound in onViewCreated, and their listeners are attached in
     * onActivityCreated, which runs after it.
     */
    private ScrollView scrollView;
    private EditText editText;
    private ImageView imageView;
    private View deleteButton;
    private View submitButton;
    private View imageButton;
    private View imageCameraButton;

    /**
     * The image attached to the post, or null for a text-only post. It is set only by the two
     * activity-result callbacks and cleared by deleteResource.
     */
    private Bitmap bitmap;
    /**
     * Upload record for the current bitmap. It stays null until an upload completes and is reset
     * whenever the bitmap changes, so a new image is always uploaded before it is posted.
     */
    private TopicResource resource;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.topicpost_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollView = (ScrollView)view.findViewById(R.id.scrollView);
        editText = (EditText)view.findViewById(R.id.editText);
        imageView = (ImageView)view.findViewById(R.id.imageView);
        deleteButton = view.findViewById(R.id.deleteButton);
        submitButton = view.findViewById(R.id.submitButton);
        imageButton = view.findViewById(R.id.imageButton);
        imageCameraButton = view.findViewById(R.id.imageCameraButton);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Touching the scroll area hides the keyboard, and returning false leaves the event to the
        // ScrollView, so scrolling still works.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        // 0: pick from gallery
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing alert as true makes the user confirm before an existing image is
                // replaced.
                putImage(0, true);
            }
        });

        // 1: take with camera
        imageCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                putImage(1, true);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteResource(true);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus and keyboard are requested 100 ms after resume, unless the fragment has left its
        // activity by then.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                editText.requestFocus();

                // getActivity was checked just above, because the fragment may have been detached
                // during the 100 ms delay.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            }
        }, 100);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the keyboard so it doesn't stay open after the fragment leaves the foreground.
        hideKeyboard();
    }

    /**
     * Called from the scroll-view touch listener and from onPause, and it needs getActivity to be
     * non-null. Focus is cleared first, and then the keyboard is closed through the EditText's
     * window token.
     */
    public void hideKeyboard() {
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * A type of 0 opens the gallery, and any other value opens the camera. If an image is already
     * attached and alert is true, only a confirmation dialog is shown. Confirming calls this
     * method again with alert false, which skips the check. The old bitmap is replaced only later,
     * when the chosen image decodes.
     */
    private void putImage(final int type, boolean alert) {
        if (bitmap != null && alert) {
            new AlertDialog.Builder(context)
                    .setMessage("资源只能提交一个，如果继续添加将替换本资源")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            putImage(type, false);
                        }
                    }).show();
            return;
        }

        if (type == 0) {
            getBaseActivity().startActivityForImageContent();
        } else {
            // Camera capture needs the SD card. If the card is unavailable, failure text is shown
            // and no capture is started.
            if (!ContextHelper.isExitsSdcard()) {
                MyHUD.showFailureText(getActivity(), "SD卡不可用");
                return;
            }

            getBaseActivity().startActivityForImageCapture();
        }
    }

    /**
     * Uses the same two-step pattern: alert true only shows a dialog, and confirming calls back
     * with false. That call clears the preview, hides the delete button and drops both the bitmap
     * and its upload record.
     */
    private void deleteResource(boolean alert) {
        if (alert) {
            new AlertDialog.Builder(context)
                    .setMessage("确定删除资源吗？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteResource(false);
                        }
                    }).show();
        }
        else {
            imageView.setImageBitmap(null);
            deleteButton.setVisibility(View.INVISIBLE);
            bitmap = null;
            resource = null;
        }
    }

    /**
     * Handles three cases. A bitmap that is already uploaded is posted at once, for example after
     * an earlier post failed. A bitmap without a record is uploaded first, and the upload's
     * completion handler calls request. With no bitmap, the text must not be empty, otherwise
     * failure text is shown and nothing is sent.
     */
    public void submit() {
        if (bitmap != null) {
            if (resource != null) {
                request(new MyHUD(getActivity()));
            }
            else {
                uploadImage(bitmap);
            }
        }
        else if (TextUtils.isEmpty(editText.getText())) {
            MyHUD.showFailureText(getActivity(), "想干什么");
        }
        else {
            request(new MyHUD(getActivity()));
        }
    }

    /**
     * Builds the form: the text is always sent. An uploaded image adds type "2" and a resource
     * JSON string holding url, width and height as strings; a text-only post uses type "1". The
     * HUD is passed in so that the upload path can keep showing the same one. An exception while
     * building, such as JSONException from put, shows its message on that HUD.
     */
    private void request(final MyHUD hud) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("text", editText.getText().toString());

            if (resource != null) {
                params.put("type", "2");
                JSONObject resourceJSON = new JSONObject();
                resourceJSON.put("url", resource.getUrl());
                resourceJSON.put("width", String.valueOf(resource.getWidth()));
                resourceJSON.put("height", String.valueOf(resource.getHeight()));
                params.put("resource", resourceJSON.toString());
            }
            else {
                params.put("type", "1");
            }

            hud.setupLoading().setText("正在提交...").show();
            execute(new APIRequest("topic/add", params) {
                @Override
                public void onSuccess(APISuccessResponse response) {
                    // After the delayed dismissal, back() leaves the screen, so the composer
                    // closes only on success.
                    hud.setupSuccess().setText("提交成功，请耐心等待审核").dismissDelayed(new WQHUD.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            back();
                        }
                    });
                }
            }, hud);
        } catch (Exception e) {
            hud.setupFailure().setText(e.getMessage()).dismissDelayed();
        }
    }

    /**
     * Works in two stages. A first request asks the server for an upload token for the "topic"
     * bucket. handleResponse pulls out the "token" string, and onSuccess reads it back through
     * getObject.
     */
    private void uploadImage(final Bitmap bitmap) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bucket", "topic");
        final MyHUD hud = MyHUD.showLoadingText(getActivity(), "正在验证...");
        execute(new APIRequest("user/getUploadToken", params) {
            @Override
            public Object handleResponse(JSONObject response) throws Throwable {
                return response.getString("token");
            }

            @Override
            public void onSuccess(APISuccessResponse response) {
                String token = (String)response.getObject();
                // The size argument passed for compression is 2 × 1024 × 1024 = 2,097,152.
                byte[] data = BitmapHelper.compress2ByteArray(bitmap, 2 * 1024 * 1024);
                // The current time in milliseconds becomes the object key, and the same key is
                // later stored as the resource url.
                String key = "" + System.currentTimeMillis();
                hud.setupProgress().setText("正在上传...");

                UploadManager uploadManager = new UploadManager();

                // Progress values are posted with runOnUiThread before they touch the HUD.
                UpProgressHandler progressHandler = new UpProgressHandler() {
                    @Override
                    public void progress(String key, final double percent) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hud.setProgress((float)percent);
                            }
                        });
                    }
                };

                // Only the progress handler is supplied, and the other options are left null or
                // false.
                UploadOptions options = new UploadOptions(null, null, false, progressHandler, null);
                uploadManager.put(data, key, token, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        // A failed upload shows the SDK's error text and leaves resource null, so
                        // the next submit uploads again.
                        if (!info.isOK()) {
                            hud.setupFailure().setText(info.error).dismissDelayed();
                            return;
                        }

                        // Width and height come from the in-memory bitmap, that is, the decoded
                        // and scaled image, not from the compressed bytes.
                        resource = new TopicResource();
                        resource.setUrl(key);
                        resource.setWidth(bitmap.getWidth());
                        resource.setHeight(bitmap.getHeight());
                        request(hud);
                    }
                }, options);
            }
        }, hud);
    }

    /**
     * Decodes with the arguments 1024 and -1. On success it replaces the bitmap, shows the delete
     * button and resets resource, so the next submit uploads the new image.
     */
    @Override
    public void onActivityResultForImageContent(String pathName) {
        // An image that can't be decoded leaves the earlier choice, and its upload, as they are.
        Bitmap decoded = BitmapHelper.decodeFile(pathName, 1024, -1);
        if (decoded == null) {
            MyHUD.showFailureText(getActivity(), "解析图片错误");
        }
        else {
            bitmap = decoded;
            imageView.setImageBitmap(bitmap);
            deleteButton.setVisibility(View.VISIBLE);
            resource = null;
        }
    }

    /**
     * Behaves like the gallery handler, but always returns true, whether or not the image decodes.
     */
    @Override
    public boolean onActivityResultForImageCapture(String pathName) {
        Bitmap decoded = BitmapHelper.decodeFile(pathName, 1024, -1);
        if (decoded == null) {
            MyHUD.showFailureText(getActivity(), "解析图片错误");
        }
        else {
            bitmap = decoded;
            imageView.setImageBitmap(bitmap);
            deleteButton.setVisibility(View.VISIBLE);
            resource = null;
        }
        return true;
    }
}
