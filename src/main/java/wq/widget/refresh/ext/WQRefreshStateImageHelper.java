/*
 * Static helpers for the header and footer icon. They turn bitmap arrays into a looping frame
 * animation, one drawable per bitmap, or a single frame picked from pull progress. They also start
 * rotate animations for an arrow or a spinner, decode resource ids into bitmaps, and release
 * drawables by detaching their callbacks.
 */
package wq.widget.refresh.ext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class WQRefreshStateImageHelper {
	
	public static Drawable getImageAnimationDrawable(Context context, Bitmap[] bitmaps, float fps){
		Drawable dw = null;
		if(bitmaps != null){
			if(bitmaps.length > 1){
				AnimationDrawable animationDrawable = new AnimationDrawable();
				animationDrawable.setOneShot(false);
				
				// Frame duration in milliseconds: 12 fps gives (int)(1000/12) = 83 ms per frame.
				int duration = (int)(1000f/fps);
				for (int i = 0; i < bitmaps.length; i++) {
					Bitmap bitmap = bitmaps[i];
					animationDrawable.addFrame(new BitmapDrawable(context.getResources(), bitmap), duration);
				}
				
				dw = animationDrawable;
			}else{
				// A single bitmap becomes a static drawable; an empty array also reaches this
				// branch, and bitmaps[0] then throws ArrayIndexOutOfBoundsException.
				dw = new BitmapDrawable(context.getResources(), bitmaps[0]);
			}
		}
		return dw;
	}
	
	public static Drawable[] getImageDrawables(Context context, Bitmap[] bitmaps){
		Drawable[] dws = null;
		if(bitmaps != null){
			dws  = new Drawable[bitmaps.length];
			for (int i = 0; i < bitmaps.length; i++) {
				Bitmap bitmap = bitmaps[i];
				dws[i] = new BitmapDrawable(context.getResources(), bitmap);
			}
		}
		return dws;
	}
	
	// picks the frame proportional to how far the view has been pulled
	public static Drawable getDrawable(Context context, Bitmap[] bitmaps, int contentHeight, int visiableHeight){
		Drawable dw = null;
		if(bitmaps != null){
			int index = 0;
			if(bitmaps.length > 1){	
				// Example: 30 px visible of 60 px content with 10 frames gives 0.5*10 = 5; fully
				// visible gives 10, which is clamped to the last index, 9.
				index = (int) (((float)visiableHeight / contentHeight) * bitmaps.length);
				if(index >= bitmaps.length){
					index = bitmaps.length - 1;
				}
			}
			dw = new BitmapDrawable(context.getResources(), bitmaps[index]);
		}
		return dw;
	}
	
	
	public static void startArrowAnimation(View view, float fromDegrees, float toDegrees, long duration){
		// Rotates about the view's center; setFillAfter keeps the final angle, so a flipped arrow
		// stays flipped after the animation ends.
		RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(duration);
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}
	
	public static void startLoadingAnimation(View view, long duration){
		// The linear interpolator and infinite RESTART repeat give a steady, endless spin of one
		// full turn per duration.
		RotateAnimation animation = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(duration);
		animation.setFillAfter(true);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatMode(Animation.RESTART);
		animation.setRepeatCount(Animation.INFINITE);
		view.startAnimation(animation);
	}
	
	public static Bitmap[] decodeResources(Context context, int[] resIds){
		// The result matches the ids in length and order; BitmapFactory.decodeResource returns
		// null for an id it cannot decode.
		Bitmap[] bitmaps = new Bitmap[resIds.length];
		for (int i = 0; i < bitmaps.length; i++) {
			bitmaps[i] = BitmapFactory.decodeResource(context.getResources(), resIds[i]);
		}
		return bitmaps;
	}
	
	public static void release(Drawable[] drawables){
		if(drawables != null){
			for (int i = 0; i < drawables.length; i++) {
				Drawable dw = drawables[i];
				release(dw);
			}
		}
	}
	
	/**
	 * Recurses into every frame of an AnimationDrawable and clears each callback. Bitmaps are not
	 * recycled, so the arrays stay usable for building new drawables.
	 */
	public static void release(Drawable drawable){
		if(drawable != null){
			if(drawable instanceof AnimationDrawable){
				for (int i = 0; i < ((AnimationDrawable) drawable).getNumberOfFrames(); i++) {
					Drawable dw = ((AnimationDrawable) drawable).getFrame(i);
					release(dw);
				}
			}else if(drawable instanceof BitmapDrawable){
			}
			drawable.setCallback(null);
		}
	}
	
}
