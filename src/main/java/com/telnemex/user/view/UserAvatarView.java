/*
 * Shows a user avatar as a circle on top of Fresco's drawee view. Both constructors install a
 * hierarchy that crops to a circle, shows CommonDefine.UserDefaultAvatar while loading and on
 * failure, and has no fade. setImageURL first releases the current controller through recycle,
 * then attaches a new one for the given address. recycle can also be called on its own to let go
 * of the shown image.
 */
package com.telnemex.user.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.GenericDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.telnemex.common.CommonDefine;

/**
 * Describe: 用户头像
 */
public class UserAvatarView extends GenericDraweeView {

    public UserAvatarView(Context context) {
        super(context);
        init(context);
    }

    public UserAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        GenericDraweeHierarchyBuilder builder;
        // The placeholder and the failure image each wrap the same bitmap in a separate drawable.
        builder = new GenericDraweeHierarchyBuilder(getResources())
                .setRoundingParams(RoundingParams.asCircle())
                .setPlaceholderImage(new BitmapDrawable(context.getResources(), CommonDefine.UserDefaultAvatar))
                .setFailureImage(new BitmapDrawable(context.getResources(), CommonDefine.UserDefaultAvatar))
                .setFadeDuration(0);
        GenericDraweeHierarchy hierarchy = builder.build();
        this.setHierarchy(hierarchy);
    }

    public void recycle() {
        DraweeController controller = getController();
        // Only an AbstractDraweeController is released; any other controller is just detached
        // below.
        if (controller != null && controller instanceof AbstractDraweeController) {
            ((AbstractDraweeController) controller).release();
        }
        this.setController(null);
    }

    public void setImageURL(String imageurl) {
        recycle();
        // A null address is parsed as an empty string instead of being passed to Uri.parse as
        // null.
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageurl == null ? "" : imageurl)).build();
        // Animated images start playing as soon as they are loaded.
        DraweeController cc = Fresco.newDraweeControllerBuilder().
                setImageRequest(imageRequest).setAutoPlayAnimations(true).
                setOldController(this.getController()).build();
        this.setController(cc);

        // Clears Fresco's memory caches on every call, for the whole pipeline and not just this
        // view.
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any Throwable from drawing is caught, so it does not propagate out of the draw pass.
        try {
            super.onDraw(canvas);
        } catch (Throwable t) {
        }
    }
}
