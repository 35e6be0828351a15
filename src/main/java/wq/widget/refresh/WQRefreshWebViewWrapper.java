/*
 * Wraps a WebView in the refresh container. The helper's top and bottom checks on the page decide
 * when the header or footer may be pulled. The inner view reports clamped over-scrolls to the
 * wrapper, so a fling past an edge can peek the header or footer. Unlike the ListView variant, it
 * keeps the base per-frame height update and registers no auto-load handler.
 */
package wq.widget.refresh;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WQRefreshWebViewWrapper extends WQRefreshWrapper<WebView> {

	public WQRefreshWebViewWrapper(Context context) {
		super(context);
	}

	public WQRefreshWebViewWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WQRefreshWebViewWrapper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public WebView newInternalView(Context context, AttributeSet attrs, int defStyle) {
		// defStyle is not passed on; the page view receives only context and attrs.
		return new InternalWebView(context, attrs);
	}

	@Override
	protected boolean headerIsReadyVisiable() {
		return WQRefreshHelper.isAtTop(getInternalView());
	}
	
	@Override
	protected boolean footerIsReadyVisiable() {
		return WQRefreshHelper.isAtBottom(getInternalView());
	}
	
	/**
	 * 内部包装的WebView
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	class InternalWebView extends WebView {
    	
    	public InternalWebView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

    	@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, 
				int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
				boolean isTouchEvent) {
			boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, 
					 maxOverScrollX, maxOverScrollY, isTouchEvent);
			// Forwarded after super so the wrapper sees whether the scroll was clamped; the return
			// value is passed back unchanged.
			onInternalViewOverScroll(returnValue, deltaY, scrollY, isTouchEvent);
			return returnValue;
		}
	}
}
