/*
 * Full-screen image viewer. Given a url, it fetches the decoded image through Fresco's image
 * pipeline and shows the bitmap in a zoomable PhotoView, hiding the progress bar when loading
 * ends. A tap on the image finishes the host activity. Both opening and finishing replace the
 * window transition with the empty animation. The bitmap's reference is kept while the image is
 * shown and is closed in onFinish, after the view has let go of the bitmap.
 */
package com.telnemex.common.controller;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.telnemex.R;
import com.telnemex.common.view.MyHUD;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageFragment extends BaseFragment {

    private PhotoView photoView;
    private ProgressBar progressBar;

    /**
     * Must be set before onActivityCreated, through setUrl or by FragmentActivity copying a url
     * extra.
     */
    private String url;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.image_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        photoView = (PhotoView)view.findViewById(R.id.photoView);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both sides of the pending transition become the empty animation.
        getActivity().overridePendingTransition(R.anim.empty, R.anim.empty);

        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                finish();
            }
        });

        // With no url nothing is fetched, and the progress bar stays as the layout left it.
        if (!TextUtils.isEmpty(url)) {
            final ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(url != null ? url : ""))
                    .build();
            final ImagePipeline imagePipeline = Fresco.getImagePipeline();
            final DataSource<CloseableReference<CloseableImage>>
                    dataSource = imagePipeline.fetchDecodedImage(imageRequest, this);
            // CallerThreadExecutor runs the callbacks on whatever thread delivers the result,
            // which is why the UI updates go through runOnUiThread.
            dataSource.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {

                @Override
                public void onProgressUpdate(DataSource<CloseableReference<CloseableImage>> dataSource) {
                    super.onProgressUpdate(dataSource);
                }

                @Override
                protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                    // Only a finished result is used; intermediate results are ignored.
                    if (dataSource.isFinished()) {
                        // getResult hands out a reference that this code then owns and has to
                        // close.
                        final CloseableReference<CloseableImage> closeableImageRef = dataSource.getResult();
                        if (closeableImageRef != null &&
                            closeableImageRef.get() instanceof CloseableBitmap) {
                            // Kept in a field so the UI runnable can read it and onFinish can
                            // close it.
                            imageRef = closeableImageRef;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    photoView.setImageBitmap(((CloseableBitmap)imageRef.get()).getUnderlyingBitmap());
                                }
                            });
                        } else {
                            // Not shown, so not kept either.
                            CloseableReference.closeSafely(closeableImageRef);
                        }
                    }
                }

                @Override
                public void onFailureImpl(DataSource dataSource) {
                    // Prints the cause, then on the UI thread hides the progress bar and shows a
                    // short failure text through MyHUD.
                    dataSource.getFailureCause().printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            MyHUD.showFailureText(getActivity(), "加载失败");
                        }
                    });
                }

            }, CallerThreadExecutor.getInstance());
        }
    }

    /**
     * Set only for a finished bitmap result; stays null if the load failed or the result was not a
     * bitmap.
     */
    private CloseableReference imageRef;

    @Override
    public void onFinish() {
        super.onFinish();
        if (imageRef != null) {
            // The view drops the bitmap before the reference is closed, so it never draws a
            // released bitmap.
            photoView.setImageBitmap(null);
            CloseableReference.closeSafely(imageRef);
        }
        // Runs after the host's finish(), so this sets the exit transition.
        getActivity().overridePendingTransition(R.anim.empty, R.anim.empty);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
