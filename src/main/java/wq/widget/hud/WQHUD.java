package wq.widget.hud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Non-cancelable dialog HUD with optional icon and text. Showing and hiding fade the background
 * view. Setters return this so calls can be chained.
 */
public class WQHUD
{
	private Activity mContext;
	private Dialog mDialog;
	private ViewGroup mRootView;
	private ViewGroup mBackgroundView;
	private TextView mTextView;
	private Animation mShowAnimation;
	private Animation mHideAnimation;
	private WQHUDIconView mIconView;
	/**
	 * Bound to the Looper of the thread that builds the HUD. Delayed dismissals run there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * setText and setIconView calls made during the fade-in, applied in order when it ends.
	 */
	private List<Runnable> mDeferred = new ArrayList<Runnable>();
	
	private boolean mIsShowAnimation;
	private long mAnimationDuration = 300;
	
	private OnShowListener mOnShowListener;
	private OnDismissListener mOnDismissListener;
	
	public WQHUD(Activity context)
	{
		init(context);
	}
	
	private void init(Activity context)
	{
		this.mContext = context;
		
		//Create Dialog
		
		this.mDialog = new Dialog(context, R.style.HUD);
		this.mDialog.setCancelable(false);
		this.mDialog.setContentView(R.layout.hud);
		
		//Find RootView
		this.mRootView = (ViewGroup)mDialog.findViewById(R.id.rootView);
		
		//Find BackgroundView
		this.mBackgroundView = (ViewGroup)mDialog.findViewById(R.id.backgroundView);
		
		//Find TextView
		this.mTextView = (TextView)mDialog.findViewById(R.id.textView);
		
		//Get Width
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE); 
		int width = wm.getDefaultDisplay().getWidth();
		
		//Set Padding Of Root View
		int padding = (int)((width * (1.0f - WQHUDDefine.MAX_SCALE)) / 2.0f);
		// The padding is half the width left over, so the content may span at most MAX_SCALE of
		// the screen width. For example, width 1080 gives padding (1080 * 0.382) / 2 = 206,
		// leaving 668 px.
		this.mRootView.setPadding(padding, padding, padding, padding);
		
		//Create ShowAnimation
		Animation showAnimation = new AlphaAnimation(0.0f, 1.0f);
		// Keeps the final alpha after the animation ends, so the view does not snap back to its
		// starting opacity.
		showAnimation.setFillAfter(true);
		showAnimation.setInterpolator(new LinearInterpolator());
		showAnimation.setDuration(this.mAnimationDuration);
		this.setShowAnimation(showAnimation);
		
		//Create HideAnimation
		Animation hideAnimation = new AlphaAnimation(1.0f, 0.0f);
		hideAnimation.setFillAfter(true);
		hideAnimation.setInterpolator(new LinearInterpolator());
		hideAnimation.setDuration(this.mAnimationDuration);
		this.setHideAnimation(hideAnimation);
	}
	
	//------------------------------------------------------------------
	
	public WQHUD show()
	{
		// Does nothing while the dialog is already showing.
		if(this.mDialog.isShowing() == false)
		{
			//Show Dialog
			this.mDialog.show();
			
			//Call IconView Show
			if(this.mIconView != null)
			{
				this.mIconView.onShow();
			}
			
			//Start Show Animation
			if(this.mShowAnimation != null)
			{
				//Start Show Animation
				this.mIsShowAnimation = true;
				// This flag stays true until ShowAnimationListener.onAnimationEnd. While it is
				// set, setText and setIconView queue their work for that moment.
				this.mBackgroundView.startAnimation(mShowAnimation);
			}
		}
		
		return this;
	}
	
	public WQHUD dismiss()
	{
		if(this.mDialog.isShowing() == true)
		{
			// With a hide animation, onHide, the dialog dismissal and OnDismissListener all run
			// when the animation ends. Without one, the dialog closes at once and
			// OnDismissListener is not called.
			if(this.mHideAnimation != null)
			{
				//Start Hide Animation
				this.mBackgroundView.startAnimation(this.mHideAnimation);
			}
			else
			{
				//Call IconView Hide
				if(this.mIconView != null)
				{
					this.mIconView.onHide();
				}
				
				//Hide Dialog
				this.mDialog.dismiss();
			}
		}
		
		return this;
	}
	
	/**
	 * The posted runnable is never removed. If the HUD is shown again before the delay ends, it
	 * still gets dismissed.
	 */
	public WQHUD dismissDelayed(long delayMillis)
	{
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				dismiss();
			}
		}, delayMillis);
		
		return this;
	}
	
	//------------------------------------------------------------------
	
	public WQHUD setText(final CharSequence text)
	{
		// While the fade-in runs, the update waits in mDeferred until it ends, behind those made
		// before it, so the last text set is the one shown.
		if(mIsShowAnimation == true)
		{
			mDeferred.add(new Runnable()
			{
				@Override
				public void run()
				{
					setText(text);
				}
			});
		}
		else
		{
			this.mTextView.setText(text);
		}
		
		return this;
	}
	
	
	//------------------------------------------------------------------
	
	public void setShowAnimation(Animation showAnimation)
	{
		this.mShowAnimation = showAnimation;
		// The listener clears mIsShowAnimation and fires OnShowListener, so a replacement
		// animation keeps that behaviour. null shows without a fade-in.
		if(showAnimation != null)
		{
			this.mShowAnimation.setAnimationListener(new ShowAnimationListener());
		}
	}
	
	public void setHideAnimation(Animation hideAnimation)
	{
		this.mHideAnimation = hideAnimation;
		// The hide listener does the actual dismissal, so any replacement animation must reach
		// onAnimationEnd. null closes at once.
		if(hideAnimation != null)
		{
			this.mHideAnimation.setAnimationListener(new HideAnimationListener());
		}
	}
	
	/**
	 * BackgroundView 取得
	 */
	public ViewGroup getBackgroundView()
	{
		return mBackgroundView;
	}
	
	/**
	 * Context 取得
	 */
	public Activity getContext()
	{
		return mContext;
	}
	
	/**
	 * RootView 取得
	 */
	public ViewGroup getRootView()
	{
		return mRootView;
	}
	
	/**
	 * TextView 取得
	 */
	public TextView getTextView()
	{
		return mTextView;
	}
	
	/**
	 * ShowAnimation 取得
	 */
	public Animation getShowAnimation()
	{
		return mShowAnimation;
	}
	
	/**
	 * HideAnimation 取得
	 */
	public Animation getHideAnimation()
	{
		return mHideAnimation;
	}
	
	//------------------------------------------------------------------
	
	public WQHUDIconView getIconView()
	{
		return this.mIconView;
	}
	
	public WQHUD setIconView(final WQHUDIconView iconView)
	{
		// This waits in the same queue as setText while the show animation runs.
		if(mIsShowAnimation == true)
		{
			mDeferred.add(new Runnable()
			{
				@Override
				public void run()
				{
					setIconView(iconView);
				}
			});
		}
		else
		{
			// The old icon goes whether or not the dialog shows; only a shown one is stopped.
			if(this.mIconView != null)
			{
				if(this.mDialog.isShowing() == true)
				{
					this.mIconView.onHide();
				}
				this.mBackgroundView.removeView((View)this.mIconView);
			}
			
			this.mIconView = iconView;
			
			if(iconView != null)
			{
				View view = iconView.getView(this);
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
				);
				lp.gravity = Gravity.CENTER_HORIZONTAL;
				// Index 0 places the icon above the text. It is spaced from the text by half the
				// background's top padding.
				lp.bottomMargin = this.mBackgroundView.getPaddingTop() / 2;
				this.mBackgroundView.addView(view, 0, lp);
				
				// show() has already passed its onShow call, so an icon added while visible is
				// started here.
				if(this.mDialog.isShowing() == true)
				{
					iconView.onShow();
				}
			}
		}
		
		return this;
	}
	
	//------------------------------------------------------------------
	
	public void setOnShowListener(OnShowListener l)
	{
		this.mOnShowListener = l;
	}
	
	public OnShowListener getOnShowListener()
	{
		return this.mOnShowListener;
	}
	
	public void setOnDismissListener(OnDismissListener l)
	{
		this.mOnDismissListener = l;
	}
	
	public OnDismissListener getOnDismissListener()
	{
		return this.mOnDismissListener;
	}
	
	//------------------------------------------------------------------
	
	private class ShowAnimationListener implements Animation.AnimationListener
	{
		@Override
		public void onAnimationStart(Animation animation)
		{
		}
	
		@Override
		public void onAnimationEnd(Animation animation)
		{
			// Clearing the flag lets the queued setText and setIconView calls apply, in order.
			mIsShowAnimation = false;
			
			for(Runnable deferred : mDeferred)
			{
				deferred.run();
			}
			mDeferred.clear();
			
			if(mOnShowListener != null)
			{
				mOnShowListener.onShow();
			}
		}
	
		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
	}
	
	private class HideAnimationListener implements Animation.AnimationListener
	{
		@Override
		public void onAnimationStart(Animation animation)
		{
		}
	
		@Override
		public void onAnimationEnd(Animation animation)
		{
			//Call IconView Hide
			if(mIconView != null)
			{
				// The icon stops first, then the dialog closes, and only then is the listener
				// notified.
				mIconView.onHide();
			}
			
			//Hide Dialog
			mDialog.dismiss();
			
			if(mOnDismissListener != null)
			{
				mOnDismissListener.onDismiss();
			}
		}
	
		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
	}
	
	//------------------------------------------------------------------

	/**
	 * 事件接口:WQHUD表示
	 */
	public static interface OnShowListener
	{
		public void onShow();
	}
	
	/**
	 * 事件接口:WQHUD非表示
	 */
	public static interface OnDismissListener
	{
		public void onDismiss();
	}
}
