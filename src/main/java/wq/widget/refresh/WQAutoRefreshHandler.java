/*
 * Starts a header or footer refresh automatically when a list comes to rest at an edge. It is the
 * list's scroll listener, and it forwards every callback to an optional outside listener first.
 * When scrolling goes idle and the children fill the list's height, it asks whether the header,
 * then the footer, is ready. It then begins that refresh and sends a cancel event to the list.
 */
package wq.widget.refresh;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import wq.widget.refresh.ext.WQRefreshAbsFooter;
import wq.widget.refresh.ext.WQRefreshAbsHeader;

public class WQAutoRefreshHandler implements OnScrollListener{
	private WQRefreshWrapper mWrapper;
	/**
	 * Outside listener set through setOnScrollListener; while it is null, callbacks are simply not
	 * forwarded.
	 */
	private OnScrollListener mOnScrollListener;
	
	public WQAutoRefreshHandler(WQRefreshWrapper wrapper){
		this.mWrapper = wrapper;
	}
	
	public void setOnScrollListener(OnScrollListener l){
		this.mOnScrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(WQRefreshConst.DEBUG) Log.d(WQRefreshConst.TAG_OnScrollListener, "onScrollStateChanged: scrollState=" + scrollState);
		if(mOnScrollListener != null){
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
		
		if(scrollState == OnScrollListener.SCROLL_STATE_IDLE){
			// An empty list has nothing to measure and never auto-refreshes.
			if(view.getChildCount()==0) return;
			
			int h_content = 0;
			{
				View child_first = view.getChildAt(0);
				View child_last = view.getChildAt(view.getChildCount() - 1);
				h_content = child_last.getBottom() - child_first.getTop();
				// Content shorter than the list, e.g. children spanning 0..600 in a 1000-pixel
				// list, shows both edges at once, so no auto-refresh is started.
				if(h_content < view.getHeight()){	
					return;
				}
			}
		
			boolean isAutoRefresh = false;
			// The header is checked first, so at most one refresh begins per idle event.
			if(headerIsReadyAutoRefresh()){
				isAutoRefresh = true;
				mWrapper.beginRefreshHeader();
			}else if(footerIsReadyAutoRefresh()){
				isAutoRefresh = true;
				mWrapper.beginRefreshFooter();
			}
			
			if(isAutoRefresh){        
				// cancel the touch sequence still in progress on the list
				long now = SystemClock.uptimeMillis();
				MotionEvent motionEvent = MotionEvent.obtain(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0));
				view.dispatchTouchEvent(motionEvent);				
			}
		}
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(WQRefreshConst.DEBUG) Log.d(WQRefreshConst.TAG_OnScrollListener, "onScrollStateChanged: firstVisibleItem=" + firstVisibleItem + ", visibleItemCount=" + visibleItemCount + ", totalItemCount=" + totalItemCount);
		if(mOnScrollListener != null){
			mOnScrollListener.onScroll(view, firstVisibleItem,
					visibleItemCount, totalItemCount);
		}
	}
	
	/**
	 * True only when header auto-refresh is enabled, the header is neither refreshing nor
	 * disabled, the footer is not visible, and the wrapper reports the list at its top edge.
	 */
	public boolean headerIsReadyAutoRefresh(){
		boolean returnValue = false;
		WQRefreshAbsHeader header = mWrapper.getRefreshHeader();
		if(header.isAutoRefreshEnabled()){
			int state = header.getState();
			returnValue = state != WQRefreshAbsHeader.State_Refreshing
						&& state != WQRefreshAbsHeader.State_Disabling
						&& !mWrapper.footerIsVisiable()
						&& mWrapper.headerIsReadyVisiable();
		}
		return returnValue;
	}
	
	
	/**
	 * Mirror of headerIsReadyAutoRefresh with the header and footer roles swapped.
	 */
	public boolean footerIsReadyAutoRefresh(){
		boolean returnValue = false;
		WQRefreshAbsFooter footer = mWrapper.getRefreshFooter();
		if(footer.isAutoRefreshEnabled()){
			int state = footer.getState();
			returnValue = state != WQRefreshAbsFooter.State_Refreshing
						&& state != WQRefreshAbsFooter.State_Disabling
						&& !mWrapper.headerIsVisiable()
						&& mWrapper.footerIsReadyVisiable();
		}
		return returnValue;
	}
	
	
}
