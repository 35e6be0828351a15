/*
 * Spinning image icon for WQHUD: onShow starts an endless rotation about the view's centre and
 * onHide clears it, so WQHUD's show and dismiss drive the spin.
 */
package wq.widget.hud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class WQHUDRotateImageIconView extends ImageView implements WQHUDIconView
{
	public WQHUDRotateImageIconView(Context context, Bitmap bitmap)
	{
		super(context);
		this.setImageBitmap(bitmap);
	}
	
	public WQHUDRotateImageIconView(Context context, int drawableResource)
	{
		this(context, BitmapFactory.decodeResource(context.getResources(), drawableResource));
	}
	
	@Override
	public View getView(WQHUD hud)
	{
		return this;
	}
	
	@Override
	public void onShow()
	{
		// Pivots at half the view's width and height; linear timing with endless RESTART repeats
		// gives a steady spin, one turn per IconAnimationDuration.
		Animation animation = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setRepeatMode(Animation.RESTART);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(WQHUDDefine.IconAnimationDuration);
		this.startAnimation(animation);
	}
	
	@Override
	public void onHide()
	{
		// Stops the spin; a later onShow builds a fresh animation.
		this.clearAnimation();
	}
}
