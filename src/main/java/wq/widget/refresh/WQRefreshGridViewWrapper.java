/*
 * Adapts the refresh wrapper to a GridView. An inner grid subclass reports overscroll and scroll
 * events back to the wrapper. The edge tests use WQRefreshHelper. For each scroller frame, the
 * ext's visible height is updated and subviews are laid out. When a footer scroller reaches its
 * end-refresh state while content is hidden below the grid, the grid scrolls by that amount and
 * the footer shrinks to match.
 */
package wq.widget.refresh;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

public class WQRefreshGridViewWrapper extends WQRefreshWrapper<GridView>{

	/**
	 * 创建GridViewWrapper
	 * @param context
	 */
	public WQRefreshGridViewWrapper(Context context) {
		super(context);
	}
	
	/**
	 * 创建GridViewWrapper
	 * 由layout加载时调用
	 * @param context
	 * @param attrs
	 */
	public WQRefreshGridViewWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * 创建GridViewWrapper
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public WQRefreshGridViewWrapper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle); 
	}

	@Override
	public GridView newInternalView(Context context, AttributeSet attrs, int defStyle) {
		// defStyle is not passed on; the grid uses the two-argument constructor.
		return new InternalGridView(context, attrs);
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	class InternalGridView extends GridView{
		private WQAutoRefreshHandler mAutoRefreshHandler = new WQAutoRefreshHandler(WQRefreshGridViewWrapper.this);
		
		public InternalGridView(Context context, AttributeSet attrs){
			super(context, attrs);
			// Registered through super so the override below doesn't replace it; outside listeners
			// are chained behind the handler instead.
			super.setOnScrollListener(mAutoRefreshHandler);
		}
		
		@Override
		protected boolean overScrollBy(int deltaX, int deltaY,
				int scrollX, int scrollY,
				int scrollRangeX, int scrollRangeY,
				int maxOverScrollX, int maxOverScrollY,
				boolean isTouchEvent) {
			boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
			// Runs after the superclass so the wrapper sees the real overscroll result, which is
			// returned unchanged.
			onInternalViewOverScroll(returnValue, deltaY, scrollY, isTouchEvent);
			return returnValue;
		}
		
		@Override
		public void setOnScrollListener(AbsListView.OnScrollListener l) {
			mAutoRefreshHandler.setOnScrollListener(l);
		}
	}
	
	@Override
	protected boolean headerIsReadyVisiable(){
		return WQRefreshHelper.isAtTop(getInternalView());
	}
	
	@Override
	protected boolean footerIsReadyVisiable(){
		return WQRefreshHelper.isAtBottom(getInternalView());
	}

	@Override
	public void onComputeScrollOffset(WQScroller scroller) {
		WQRefreshAbsExt ext = scroller.getExt();
		int offset = 0;
		// fling finished: switch to changing the visible height
		if(scroller.getState() == WQScroller.State_EndRefresh){
			scroller.setState(WQScroller.State_SpringBack);
			if(scroller == mFooterScroller){
				offset = WQRefreshHelper.getOverContentHeight(mInternalView, ext.getVisiableHeight());
			}
		}
		
		if(offset == 0){
			ext.setVisiableHeight(scroller.getInternalScroller().getCurrY());			
			layoutSubviews();	
		}else{
			WQRefreshHelper.offsetBy(mInternalView, offset);
			// E.g. visible height 120 with 50 pixels hidden: the grid scrolls 50, the footer drops
			// to 70 and the scroller restarts toward its final Y. The hidden amount is capped at
			// 120, and reaching it makes the height 0 and stops the scroller.
			int currVisiableHeight = ext.getVisiableHeight() - offset;
			if(currVisiableHeight <= 0){
				ext.setVisiableHeight(0);
				layoutSubviews();			
				scroller.stopChangeVisiableHeight();
			}else{
				ext.setVisiableHeight(currVisiableHeight);
				layoutSubviews();			
				scroller.startChangeVisiableHeight(scroller.getInternalScroller().getFinalY(), scroller.getState());
			}
			
		}
		
	}

}
