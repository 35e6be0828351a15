/*
 * Wraps a ListView in the refresh container. The list decides when the header or footer may be
 * pulled, reports clamped over-scrolls to the wrapper, and feeds its scroll events to an auto-load
 * handler. It replaces the per-frame height update. On the first frame of a footer collapse
 * started by endRefreshFooter, the list is shifted by the helper's over-content amount and the
 * footer height is reduced by that same amount. Every other frame copies the scroller's Y as the
 * base wrapper does.
 */
package wq.widget.refresh;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

public class WQRefreshListViewWrapper extends
		WQRefreshWrapper<ListView> {

	public WQRefreshListViewWrapper(Context context) {
		super(context);
	}

	public WQRefreshListViewWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WQRefreshListViewWrapper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public ListView newInternalView(Context context, AttributeSet attrs, int defStyle) {
		// defStyle is not passed on; the list receives only context and attrs.
		return new InternalListView(context, attrs);
	}

	@Override
	protected boolean headerIsReadyVisiable() {
		return WQRefreshHelper.isAtTop(getInternalView());
	}
	
	@Override
	protected boolean footerIsReadyVisiable() {
		return WQRefreshHelper.isAtBottom(getInternalView());
	}

	@Override
	public void onComputeScrollOffset(WQScroller scroller) {
		WQRefreshAbsExt ext = scroller.getExt();
		int offset = 0;
		// State_EndRefresh is what endRefreshHeader/endRefreshFooter start with. Switching to
		// State_SpringBack makes the shift below run on the first frame only.
		if (scroller.getState()==WQScroller.State_EndRefresh) {
			scroller.setState(WQScroller.State_SpringBack);
			// Only a footer collapse gets the shift; a header collapse keeps offset 0 and takes
			// the plain path below.
			if (scroller==mFooterScroller) {
				offset = WQRefreshHelper.getOverContentHeight(mInternalView, ext.getVisiableHeight());
			}
		}
		if (offset==0) {
			ext.setVisiableHeight(scroller.getInternalScroller().getCurrY());
			layoutSubviews();
		}
		else {
			// 回弹动画偏移
			WQRefreshHelper.offsetBy(mInternalView, offset);
			// Example: a footer height of 100 and an offset of 60 leaves 40, which is stored and
			// the animation restarted toward the same final Y; an offset of 100 or more closes the
			// footer and stops the scroller.
			int visiableHeight = ext.getVisiableHeight();
			visiableHeight -= offset;
			if (visiableHeight<=0) {
				ext.setVisiableHeight(0);
				layoutSubviews();
				scroller.stopChangeVisiableHeight();
			}
			else {
				ext.setVisiableHeight(visiableHeight);
				layoutSubviews();
				// Restarting with the current state (now State_SpringBack) keeps the later frames
				// out of the shift branch.
				scroller.startChangeVisiableHeight(scroller.getInternalScroller().getFinalY(), scroller.getState());
			}
		}
	}

	/**
	 * 内部包装的ListView
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	class InternalListView extends ListView {
    	
    	/**
    	 * Field initializers run before the constructor body, so the handler already exists when
    	 * it is registered below; it is built with the enclosing wrapper.
    	 */
    	private WQAutoRefreshHandler mAutoRefreshHandler = new WQAutoRefreshHandler(WQRefreshListViewWrapper.this);
    	
    	public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			// 自动加载更多
			super.setOnScrollListener(mAutoRefreshHandler);
		}
    	
		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, 
				int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
				boolean isTouchEvent) {
			// super runs first so its clamp result is returned unchanged and also reported to the
			// wrapper, which uses it to start a fling peek.
			boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, 
					 maxOverScrollX, maxOverScrollY, isTouchEvent);
			onInternalViewOverScroll(returnValue, deltaY, scrollY, isTouchEvent);
			return returnValue;
		}
	}
}
