/*
 * Extends the default footer to show bitmap frames in its icon. In State_Normal it shows one frame
 * chosen by how much of the footer is visible. In State_Pulling and State_Refreshing it shows
 * looping frame animations at the given fps. Every setter stores its array and calls
 * updateStateImage, so the change shows at once in the current state. The resource-id setters
 * decode through WQRefreshStateImageHelper first.
 */
package wq.widget.refresh.ext;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

public class WQRefreshImageFooter extends WQRefreshDefaultFooter{

	protected Bitmap[] mDropingImages;
	protected Bitmap[] mDropingMaxImages;
	protected Bitmap[] mLoadingImages;
	protected float mLoadingfps;
	protected float mDropingMaxfps;
	
	@Override
	public void onVisiableHeightChange(int newVisiableHeight, int oldVisiableHeight) {
		super.onVisiableHeightChange(newVisiableHeight, oldVisiableHeight);
		// State_Normal: dropping, frame follows the visible height
		if(getState() == State_Normal){
			// A new BitmapDrawable is built on every height change, so the previous one has its
			// callback cleared before it is replaced.
			WQRefreshStateImageHelper.release(mInternalView.getStateImageView().getDrawable());
			mInternalView.getStateImageView().setImageDrawable(WQRefreshStateImageHelper.getDrawable(
				getContext(), mDropingImages, getContentHeight(), getVisiableHeight()));
		}
	}
	
	public void setDropingImageResources(int[] ids){
		setDropingImages(WQRefreshStateImageHelper.decodeResources(getContext(), ids));
	}
	
	public void setDropingImages(Bitmap[] bitmaps){
		mDropingImages = bitmaps;
		updateStateImage();
	}
	
	public void setDropingMaxImageResources(int[] ids, float fps){
		setDropingMaxImages(WQRefreshStateImageHelper.decodeResources(getContext(), ids), fps);
	}
	
	public void setDropingMaxImages(Bitmap[] bitmaps, float fps){
		mDropingMaxImages = bitmaps;
		mDropingMaxfps = fps;
		updateStateImage();
	}
	
	public void setLoadingImageResources(int[] ids, float fps){
		setLoadingImages(WQRefreshStateImageHelper.decodeResources(getContext(), ids), fps);
	}
	
	public void setLoadingImages(Bitmap[] bitmaps, float fps){
		mLoadingImages = bitmaps;
		mLoadingfps = fps;
		updateStateImage();
	}
	
	@Override
	protected void updateStateImage() {
		// The base class runs first; this override then replaces its image for the three listed
		// states.
		super.updateStateImage();
		int state = getState();
		// State_Disabling leaves whatever image the base class set.
		if(state != State_Disabling){
			// State_Normal: dropping, State_Pulling: dropped to max, State_Refreshing: loading
			switch(state){
			case State_Normal:
				mInternalView.getStateImageView().setImageDrawable(WQRefreshStateImageHelper.getDrawable(
					getContext(), mDropingImages, getContentHeight(), getVisiableHeight()));
				break;
			case State_Pulling:
				// A null array yields a null drawable, which clears the icon.
				mInternalView.getStateImageView().setImageDrawable(WQRefreshStateImageHelper.getImageAnimationDrawable(
						getContext(), mDropingMaxImages, mDropingMaxfps));
				break;
			case State_Refreshing:
				mInternalView.getStateImageView().setImageDrawable(WQRefreshStateImageHelper.getImageAnimationDrawable(
						getContext(), mLoadingImages, mLoadingfps));
				break;
			}
			// start() does nothing on an animation that is already running, so stopping first
			// makes every state change restart it from the first frame.
			Drawable dw = mInternalView.getStateImageView().getDrawable();
			if(dw instanceof AnimationDrawable){
				((AnimationDrawable) dw).stop();
				((AnimationDrawable) dw).start();
			}
		}
	}
}
