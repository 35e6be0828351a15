package wq.widget.refresh.ext;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * Shows the arrow image in State_Normal and State_Pulling and the loading image in
 * State_Refreshing, and animates them on state changes.
 */
public class WQRefreshArrowHeader extends WQRefreshDefaultHeader
{
	protected Bitmap mArrowImage;
	protected Bitmap mLoadingImage;
	
	protected long mAnimationDurationForArrow;
	protected long mAnimationDurationForLoading;
	
	public WQRefreshArrowHeader()
	{
		super();
	}
	
	@Override
	public void onAttach()
	{
		super.onAttach();
		
		// Set after super.onAttach, and these run on every attach, so values set before attaching
		// are overwritten.
		setAnimationDurationForArrow(250);//设置旋转动画时长
		setAnimationDurationForLoading(1000);//设置加载动画时长
	}
	
	@Override
	protected void onStateChange(int state, int prevState)
	{
		// super clears the running animation and swaps in the new image first, so the animation
		// below starts on the right image.
		super.onStateChange(state, prevState);
		
		//状态: State_Normal 普通, State_Pulling 拉动中, State_Refreshing 刷新中
		if(state == State_Refreshing)
		{
			WQRefreshStateImageHelper.startLoadingAnimation(mInternalView.mStateImageView, mAnimationDurationForLoading);
		}
		else if(prevState == State_Normal && state == State_Pulling)
		{
			// Only State_Normal→State_Pulling and State_Pulling→State_Normal rotate the arrow. Other
			// changes, such as State_Refreshing→State_Normal, show it unrotated.
			WQRefreshStateImageHelper.startArrowAnimation(mInternalView.mStateImageView, 0,-180,mAnimationDurationForArrow);
		}
		else if(prevState == State_Pulling && state == State_Normal)
		{
			WQRefreshStateImageHelper.startArrowAnimation(mInternalView.mStateImageView, -180,0,mAnimationDurationForArrow);
		}
	}

	@Override
	protected void updateStateImage()
	{
		super.updateStateImage();
		
		switch (getState())
		{
		case State_Normal:
		case State_Pulling:
			mInternalView.mStateImageView.setImageDrawable(new BitmapDrawable(getContext().getResources(),mArrowImage));//这里用BitmapDrawable,使得这个图片根据像素密度自动缩放
			break;
		case State_Refreshing:
			mInternalView.mStateImageView.setImageDrawable(new BitmapDrawable(getContext().getResources(),mLoadingImage));//这里用BitmapDrawable,使得这个图片根据像素密度自动缩放
			break;
		// For State_Disabling the base class already cleared and hid the image.
		case State_Disabling:
			break;
		}
	}
	
	public void setAnimationDurationForArrow(long time)
	{
		mAnimationDurationForArrow = time;
	}
	
	public long getAnimationDurationForArrow()
	{
		return mAnimationDurationForArrow;
	}
	
	public void setAnimationDurationForLoading(long time)
	{
		mAnimationDurationForLoading = time;
	}
	
	public long getAnimationDurationForLoading()
	{
		return mAnimationDurationForLoading;
	}
	
	public void setArrowImageResource(int resID)
	{
		setArrowImage(BitmapFactory.decodeResource(getContext().getResources(), resID));
	}
	
	/**
	 * Needs the view to exist, because updateStateImage uses mInternalView.
	 */
	public void setArrowImage(Bitmap image)
	{
		mArrowImage = image;
		updateStateImage();
	}
	
	public void setLoadingImageResource(int loadingImage)
	{
		setLoadingImage(BitmapFactory.decodeResource(getContext().getResources(), loadingImage));
	}
	
	public void setLoadingImage(Bitmap loadingImage)
	{
		mLoadingImage = loadingImage;
		updateStateImage();
	}
}
