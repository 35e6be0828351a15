/*
 * Drawee view that loads a topic image through Fresco, drawing its own edge progress bar with a
 * percentage while loading. setImageUrl requests the low URL first when one is given; if that
 * request fails, the ControllerListener loads the full URL once, guarded by loadUrlFlag. Each load
 * builds a fresh controller that reuses the current one and then empties Fresco's memory caches,
 * and recycle() releases and detaches the controller.
 */
package com.telnemex.topic.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.GenericDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.telnemex.R;
import com.telnemex.common.MyLog;

public class TopicCoverView extends GenericDraweeView {

    private static final String TAG = TopicCoverView.class.getSimpleName();

    private String              lowUrl;

    private String              url;

    /**
     * True once the full URL has been requested, so the failure fallback runs at most once per
     * setImageUrl call.
     */
    private boolean             loadUrlFlag;

    private Paint               paint;
    /**
     * Read from a dimension resource in init(); used as the thickness of each edge bar and the
     * paint's stroke width.
     */
    private float               progressBarWidth;

    // Draws the loading progress along the view's edges plus a percentage text
    private class ProgressDrawable extends Drawable {

        /**
         * Drawable levels run from 0 to 10000, so level 2500 gives 0.25: the left bar rises a
         * quarter from the bottom, the top bar grows from the left, the right bar drops from the
         * top, the bottom bar grows from the right, and "25%" is drawn. The baseline centres the
         * text vertically: height 200, ascent -30 and descent 8 give 100 - 8 + 19 = 111.
         */
        @Override
        public void draw(Canvas canvas) {
            float progress = getLevel() / 10000f;
            if( progress > 0 ) {
                float height = getHeight();
                float width = getWidth();
                canvas.drawRect(new RectF(0, height - height * progress, progressBarWidth, height),
                        paint);
                canvas.drawRect(new RectF(0, 0, width * progress, progressBarWidth), paint);
                canvas.drawRect(new RectF(width - progressBarWidth, 0, width, height * progress),
                        paint);
                canvas.drawRect(new RectF(width - width * progress, height - progressBarWidth,
                        width, height), paint);

                String text = (int) (progress * 100) + "%";
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                float centerBaseline = height / 2f - fontMetrics.descent
                        + (fontMetrics.descent - fontMetrics.ascent) / 2f;
                canvas.drawText(text, width / 2f, centerBaseline, paint);
            }
        }

        /**
         * Alpha and colour filters are ignored; drawing always uses the view's shared paint.
         */
        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }
    }

    /**
     * Logs each controller callback under TAG; only onFailure changes state.
     */
    private class ControllerListener extends BaseControllerListener<ImageInfo> {
        @Override
        public void onSubmit(String id, Object callerContext) {
            MyLog.i(TAG, "onSubmit(" + id + "," + callerContext + ")");
        }

        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            MyLog.i(TAG, "onFinalImageSet(" + id + "," + imageInfo + "," + animatable + ")");
        }

        @Override
        public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
            MyLog.i(TAG, "onIntermediateImageSet(" + id + "," + imageInfo + ")");
        }

        @Override
        public void onIntermediateImageFailed(String id, Throwable throwable) {
            MyLog.i(TAG, "onIntermediateImageFailed(" + id + "," + throwable + ")");
        }

        /**
         * Intermediate failures are only logged; once loadUrlFlag is set, a failing full URL ends
         * loading without another retry.
         */
        @Override
        public void onFailure(String id, Throwable throwable) {
            MyLog.i(TAG, "onFailure(" + id + "," + throwable + ")");

            // Fall back to the full url when the low url fails
            if( !loadUrlFlag ) {
                loadUrlFlag = true;
                execute(url);
            }
        }

        @Override
        public void onRelease(String id) {
            MyLog.i(TAG, "onRelease(" + id + ")");
        }
    }

    public TopicCoverView(Context context) {
        super(context);
        init(context);
    }

    public TopicCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Installs the progress drawable on the hierarchy and sets a fade duration of 0, so the image
     * replaces the placeholder without a crossfade.
     */
    private void init(Context context) {
        setBackgroundColor(context.getResources().getColor(R.color.topicResourceBackground));

        progressBarWidth = context.getResources().getDimension(R.dimen.topicImageProgressBar);
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.tint));
        paint.setStrokeWidth(progressBarWidth);
        paint.setTextSize(context.getResources().getDimension(R.dimen.topicImageProgressText));
        paint.setTextAlign(Paint.Align.CENTER);

        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setProgressBarImage(new ProgressDrawable()).setFadeDuration(0).build();
        setHierarchy(hierarchy);
    }

    /**
     * An empty or null low URL skips straight to the full URL and sets loadUrlFlag, so a later
     * failure is not retried.
     */
    public void setImageUrl(String smallOrLowUrl, String bigOrHighUrl) {
        lowUrl = smallOrLowUrl;
        url = bigOrHighUrl;

        loadUrlFlag = false;
        if( !TextUtils.isEmpty(smallOrLowUrl) ) {
            execute(smallOrLowUrl);
        } else {
            loadUrlFlag = true;
            execute(bigOrHighUrl);
        }
    }

    /**
     * No low URL, so the fallback is disabled from the start.
     */
    public void setImageUrl(String bigOrHighUrl) {
        lowUrl = null;
        url = bigOrHighUrl;

        loadUrlFlag = true;

        execute(bigOrHighUrl);
    }

    /**
     * A null URL is parsed as an empty string rather than passed to Uri.parse. Auto-play lets
     * animated images start on their own, and every call attaches a new listener and clears
     * Fresco's memory caches for the whole app.
     */
    private void execute(String url) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(
                Uri.parse(url == null ? "" : url)).build();
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        DraweeController controller = builder.setImageRequest(request).setAutoPlayAnimations(true)
                .setOldController(getController()).setControllerListener(new ControllerListener())
                .build();
        setController(controller);
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /**
     * Only an AbstractDraweeController can be released here; any controller is still detached
     * afterwards.
     */
    public void recycle() {
        DraweeController controller = getController();

        if( controller != null && controller instanceof AbstractDraweeController ) {
            AbstractDraweeController abstractDraweeController = (AbstractDraweeController) controller;
            abstractDraweeController.release();
        }

        setController(null);
    }

    /**
     * Catching Throwable covers errors as well as exceptions, leaving the frame partly drawn
     * instead of letting drawing failures escape.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch( Throwable t ) {
            // drawing failures are ignored
        }
    }
}
