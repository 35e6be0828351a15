/*
 * Animates an ext's visible height by running an Android Scroller frame by frame through posts to
 * mView. startChangeVisiableHeight asks the ext's ScrollerAdapter for a duration and interpolator,
 * based on the state and the distance, and starts the Scroller from the current height.
 * ScrollerRunnable then calls the handler's onComputeScrollOffset on each frame and onFinishScroll
 * once the scroller ends or is dropped. While mDisplayFlag is false a request is only stored in
 * mInitScrollHeight, and setDisplayFlag(true) replays it as State_BeginRefresh.
 */
package wq.widget.refresh;

import android.content.Context;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class WQScroller
{
	/**
	 * Motion codes handed to the adapter and kept in mState; stopChangeVisiableHeight resets to
	 * State_Normal.
	 */
	public static final int State_Normal = 0;
	public static final int State_BeginRefresh = 1;
	public static final int State_EndRefresh = 2;
	public static final int State_SpringBack = 3;
	public static final int State_Fling = 4;

	/**
	 * One instance serves every animation, so removeCallbacks can find a pending frame.
	 */
	private ScrollerRunnable mRunnable = new ScrollerRunnable();
	
	
	private boolean mDisplayFlag;
	private boolean mMeasureFlag;
	private boolean mInitBeginRefreshFlag;
	private WQRefreshAbsExt mExt;
	private Scroller mInternalScroller;
	private ScrollerHandler mHandler;
	private Context mContext;
	private View mView;
	private int mState;
	
	/**
	 * Height requested while hidden; setDisplayFlag replays it only when above zero.
	 */
	private int mInitScrollHeight;
	
	
	public WQScroller(View view)
	{
		mView = view;
		mContext = mView.getContext();
	}
	
	/**
	 * 清理
	 */
	public void clear()
	{
		mInitScrollHeight = 0;
		mMeasureFlag = false;
		mInitBeginRefreshFlag = false;
	}
	
	/**
	 * 改变可见高度
	 * 
	 * @param newVisiableHeight 新的可见高度
	 * @param state 状态
	 */
	public void startChangeVisiableHeight(int newVisiableHeight,int state)
	{
		// Without an ext there is no current height or adapter, so the request is dropped rather
		// than stored.
		if(mExt == null)
		{
			return;
		}
		else if(!mDisplayFlag)
		{
			/*
			 * 这个比较特殊，就是当组件没有显示的时候就不做处理
			 * 而是一旦显示出播放更新
			 */
			mInitScrollHeight = newVisiableHeight;
		}
		else
		{
			/*
			 * 每次都中断滚动
			 */
			stopChangeVisiableHeight();
			
			int originalHeight = mExt.getVisiableHeight();
			int deltaValue = newVisiableHeight - originalHeight;
			
			// Reached after stopChangeVisiableHeight, so an equal target cuts a running animation
			// short and the still-posted runnable reports onFinishScroll.
			if(deltaValue == 0)
			{
				return;
			}
			
			mState = state;
			
			WQRefreshAbsExt.ScrollerAdapter adapter = mExt.getScrollerAdapter();
			
			// Going from 0 to 120 and going from 120 to 0 both give 120, so the adapter sees only
			// the distance; the direction stays in deltaValue for startScroll.
			int absDeltaValue = Math.abs(deltaValue);
			int duration = adapter.getDuration(mExt, state,absDeltaValue);
			Interpolator interpolator = adapter.getInterpolator(mExt, state,absDeltaValue, duration);

			mInternalScroller = new Scroller(mContext,interpolator);
			// Only y is used: currY runs from originalHeight to newVisiableHeight.
			mInternalScroller.startScroll(0, originalHeight, 0, deltaValue, duration);
			// A frame still posted for the interrupted animation is taken off, so one chain of
			// frames runs and onFinishScroll comes once.
			mView.removeCallbacks(mRunnable);
			mView.post(mRunnable);
		}
	}
	
	/**
	 * 停止改变高度
	 */
	public void stopChangeVisiableHeight()
	{
		if(mInternalScroller != null)
		{
			// Nulling the scroller makes a runnable that is still posted take the finish branch
			// and call onFinishScroll once, unless a new animation starts first.
			mInternalScroller.forceFinished(true);
			mInternalScroller = null;
			
			mState = State_Normal;
		}
	}
	
	public WQRefreshAbsExt getExt()
	{
		return mExt;
	}
	
	public void setExt(WQRefreshAbsExt ext)
	{
		mExt = ext;
		// The stored height and flags belonged to the previous ext.
		clear();
	}
	
	
	public ScrollerHandler getHandler()
	{
		return mHandler;
	}
	
	public void setHandler(ScrollerHandler handler)
	{
		mHandler = handler;
	}
	
	public Scroller getInternalScroller()
	{
		return mInternalScroller;
	}
	
	public int getState()
	{
		return mState;
	}
	
	public void setState(int state)
	{
		mState = state;
	}
	
	public boolean isDisplayFlag()
	{
		return mDisplayFlag;
	}
	
	public void setDisplayFlag(boolean flag)
	{
		mDisplayFlag = flag;
		
		if(flag == true && mInitScrollHeight > 0)
		{
			/*
			 * 如果可见了，而且又有高度变化，直接执行高度变化，并清0
			 */
			startChangeVisiableHeight(mInitScrollHeight, WQScroller.State_BeginRefresh);
			// Cleared so a later setDisplayFlag(true) does not replay the same height again.
			mInitScrollHeight = 0;
		}
	}
	
	public boolean isInitBeginRefreshFlag()
	{
		return mInitBeginRefreshFlag;
	}
	
	public void setInitBeginRefreshFlag(boolean flag)
	{
		mInitBeginRefreshFlag = flag;
	}
	
	public boolean isMeasureFlag()
	{
		return mMeasureFlag;
	}
	
	public void setMeasureFlag(boolean flag)
	{
		mMeasureFlag = flag;
	}
	
	public void setInitScrollHeight(int height)
	{
		mInitScrollHeight = height;
	}
	
	public int getInitScrollHeight()
	{
		return mInitScrollHeight;
	}

	private class ScrollerRunnable implements Runnable
	{
		@Override
		public void run()
		{
			// A null scroller, or computeScrollOffset returning false when done, both lead to the
			// finish branch.
			if(mInternalScroller != null && mInternalScroller.computeScrollOffset())
			{
				if(mHandler != null)
				{
					mHandler.onComputeScrollOffset(WQScroller.this);
				}
				
				// Posts itself again for the next frame until the scroller finishes.
				mView.post(this);
			}
			else
			{
				if(mHandler != null)
				{
					mHandler.onFinishScroll(WQScroller.this);
				}
			}
		}
	}
	
	public static interface ScrollerHandler
	{
		public void onComputeScrollOffset(WQScroller scroller);
		public void onFinishScroll(WQScroller scroller);
	}
}
