/*
 * Base for a refresh header or footer. It holds the extension's view, created once on demand, plus
 * its state, content height and visible height. Each of these has a setter that calls a matching
 * on...Change hook only when the value really changes. Subclasses supply onCreateView and may
 * override the hooks, beginRefresh and endRefresh, whose base versions only log or do nothing. It
 * also carries damping, fling and auto-refresh settings and a ScrollerAdapter that gives a
 * duration and interpolator from a pull's start and end values.
 */
package wq.widget.refresh;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;

/**
 * 刷新Extension基类
 *
 */
public abstract class WQRefreshAbsExt implements AbsListView.OnScrollListener{
	/**
	 * WQRefreshHelper.extDidOffset leaves Disabling and Refreshing untouched and switches only
	 * between Normal and Pulling.
	 */
	public static final int State_Disabling = -1;
	public static final int State_Normal = 0;
	public static final int State_Pulling = 1;
	public static final int State_Refreshing = 2;
	
	/**
	 * Package-private so WQRefreshHelper.newInstanceExt can set it right after reflective
	 * construction; null until then.
	 */
	Context mContext;
	WQRefreshView mRefreshView;
	private View mView;
	
	private int mContentHeight;
	private int mVisiableHeight;
	private int mState;

	private float mDampScale = 1.8f;
	private boolean mFlingEnabled = true;
	
	private boolean mAutoRefreshEnabled;
	private ScrollerAdapter mScrollerAdapter = new ScrollerAdapter();
	
	public WQRefreshAbsExt(){
		super();
		mState = State_Normal;
	}
	
	protected abstract View onCreateView(ViewGroup parent);
	public void onAttach(){}
	public void onDetach(){};
	
	public View createView(ViewGroup parent){
		// Later calls return the first view even if a different parent is passed.
		if(mView == null){
			mView = onCreateView(parent);
		}
		return mView;
	}

	public View getView() {
		return mView;
	}

	public void onVisiableHeightChange(int newVisiableHeight, int oldVisiableHeight){
		if(WQRefreshConst.DEBUG) Log.d(WQRefreshConst.TAG_VisiableHeight, getClass().getSimpleName() + ": newVisiableHeight=" + newVisiableHeight + ",oldVisiableHeight=" + oldVisiableHeight );
	}
	protected void onContentHeightChange(int newContentHeight, int oldContentHeight){
		if(WQRefreshConst.DEBUG) Log.d(WQRefreshConst.TAG_ContentHeight, getClass().getSimpleName() + ": newContentHeight=" + newContentHeight + ",oldContentHeight=" + oldContentHeight );
	}
	protected void onStateChange(int newState, int oldState){
		if(WQRefreshConst.DEBUG) Log.d(WQRefreshConst.TAG_State, getClass().getSimpleName() + ": newState=" + newState + ",oldState=" + oldState );
	}
	
	/**
	 * 开始刷新
	 */
	public void beginRefresh() {
		//subclass impl
	}
	
	/**
	 * 结束刷新
	 */
	public void endRefresh() {
		//subclass impl
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		//ignore
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		//ignore
	}

	public Context getContext() {
		return mContext;
	}

	public WQRefreshView getRefreshView() {
		return mRefreshView;
	}

	public final int getContentHeight() {
		return mContentHeight;
	}

	public final void setContentHeight(int contentHeight) {
		if(mContentHeight != contentHeight){
			int oldContentHeight = mContentHeight;
			this.mContentHeight = contentHeight;
			onContentHeightChange(contentHeight, oldContentHeight);
		}
	}

	public final int getState() {
		return mState;
	}

	public final void setState(int state) {
		// Equal values are ignored, so onStateChange fires only on a real transition and receives
		// the previous state.
		if(mState != state){
			int oldState = mState;
			this.mState = state;
			onStateChange(state, oldState);
		}
	}

	public final int getVisiableHeight() {
		return mVisiableHeight;
	}

	public final void setVisiableHeight(int visiableHeight) {
		if(mVisiableHeight != visiableHeight){
			int oldVisiableHeight = mVisiableHeight;
			this.mVisiableHeight = visiableHeight;
			onVisiableHeightChange(visiableHeight, oldVisiableHeight);
		}
	}
	
	public float getDampScale() {
		return mDampScale;
	}

	public void setDampScale(float dampScale) {
		this.mDampScale = dampScale;
	}

	/**
	 * 设置是否启用惯性
	 * @param flingEnabled
	 */
	public void setFlingEnabled(boolean flingEnabled) {
		this.mFlingEnabled = flingEnabled; 
	}
	
	public boolean isFlingEnabled(){
		return mFlingEnabled;
	}
	
	/**
	 * 设置ScrollerAdapter
	 * @param scrollerAdapter
	 */
	public void setScrollerAdapter(ScrollerAdapter scrollerAdapter) {
		// Null resets to a fresh default adapter, so getScrollerAdapter never returns null.
		if(scrollerAdapter != null){
			this.mScrollerAdapter = scrollerAdapter;
		}else{
			this.mScrollerAdapter = new ScrollerAdapter();
		}
	}
	
	/**
	 * 获取ScrollerAdapter
	 */
	public ScrollerAdapter getScrollerAdapter() {
		return mScrollerAdapter;
	}
	
	/**
	 * 是否启用自动刷新
	 */
	public boolean isAutoRefreshEnabled(){
		return mAutoRefreshEnabled;
	}
	
	/**
	 * 设置是否启用自动刷新
	 * @param isEnabled
	 */
	public void setAutoRefreshEnabled(boolean isEnabled){
		// Requires createView to have run, since mView is dereferenced; setting the same value
		// requests no layout.
		if(isEnabled != mAutoRefreshEnabled){
			mAutoRefreshEnabled = isEnabled;
			mView.requestLayout();
		}
	}

	public static class ScrollerAdapter{
		public int getDuration(WQRefreshAbsExt ext, int pullFrom, int pullTo){
			// Duration grows linearly with the target alone, e.g. pullTo 200 gives 500 whatever
			// pullFrom is.
			return (int) (pullTo * 2.5f);
		}
		public Interpolator getInterpolator(WQRefreshAbsExt ext, int pullFrom, int pullTo, int duration){
			return new DecelerateInterpolator();
		}
	}
}
