/*
 * A ViewGroup that holds one scrollable inner view, with a header laid out above its top edge and
 * a footer below its bottom edge, and reveals either one by scrolling itself. Vertical touch moves
 * are turned into visible heights on the header or footer ext. Two WQScroller instances animate
 * those heights on release, on programmatic begin or end of a refresh, and after a fling that
 * overscrolls the inner view. Every height change goes through layoutSubviews, which derives one
 * scroll position from both heights. Subclasses supply the inner view and report when it sits at
 * its top or bottom.
 */
package wq.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import wq.widget.refresh.ext.WQRefreshAbsFooter;
import wq.widget.refresh.ext.WQRefreshAbsHeader;
import wq.widget.refresh.ext.WQRefreshBounceFooter;
import wq.widget.refresh.ext.WQRefreshBounceHeader;

/**
 * 刷新包装容器
 */
public abstract class WQRefreshWrapper<T extends View> extends
		ViewGroup implements WQRefreshView, WQScroller.ScrollerHandler {

	/**
	 * The visible heights of these exts are the shared state read and written by the touch code,
	 * both scrollers and layoutSubviews.
	 */
	protected WQRefreshAbsHeader mHeader;
	protected WQRefreshAbsFooter mFooter;

	/**
	 * addView compares children against these to keep the header at child index 0 and the footer
	 * at index 1.
	 */
	protected View mHeaderView;
	protected View mFooterView;
	protected T mInternalView;

	/**
	 * Each scroller animates one ext's visible height and calls back into onComputeScrollOffset
	 * and onFinishScroll here.
	 */
	protected WQScroller mHeaderScroller;
	protected WQScroller mFooterScroller;

	/**
	 * While true, onInterceptTouchEvent keeps claiming the gesture so later moves reach
	 * onTouchEvent.
	 */
	private boolean mIsBeingDragged; // 是否在移动
	/**
	 * Boxed so null can mean no gesture; onTouchMove ignores events until ACTION_DOWN fills them.
	 */
	private Float mTouchLastX, mTouchLastY; // 记录Touch事件触发时的坐标

	public WQRefreshWrapper(Context context) {
		this(context, null);
	}

	public WQRefreshWrapper(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WQRefreshWrapper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	protected void init(Context context, AttributeSet attrs, int defStyle) {
		// Scrollers must exist before setRefreshHeader and setRefreshFooter, which hand the new
		// exts to them; header and footer are added before the inner view.
		mHeaderScroller = new WQScroller(this);
		mHeaderScroller.setHandler(this);

		mFooterScroller = new WQScroller(this);
		mFooterScroller.setHandler(this);

		// 初始化Header和Footer
		setRefreshHeader(WQRefreshBounceHeader.class);
		setRefreshFooter(WQRefreshBounceFooter.class);
		
		// 初始化内部的View
		setInternalView(newInternalView(context, attrs, defStyle));
	}

	public T getInternalView() {
		return mInternalView;
	}

	public void setInternalView(T contentView) {
		mInternalView = contentView;
		// ViewGroup.addView(View,int) routes through the three-argument override below, which
		// appends the inner view after the header and footer.
		super.addView(mInternalView, 2);
		requestLayout();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends WQRefreshAbsHeader> T setRefreshHeader(Class<T> refreshHeaderClass) {
		return setRefreshHeader(refreshHeaderClass, null);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends WQRefreshAbsHeader> T setRefreshHeader(Class<T> refreshHeaderClass, WQRefreshAbsHeader.OnHeaderRefreshListener listener) {
		// Any exception while creating or attaching the ext is printed and the method returns null
		// instead of throwing.
		try {
			// 移除Header
			if (mHeader != null) {
				removeView(mHeaderView);
				mHeader.onDetach();
			}
			
			// 添加新的Header
			mHeader = (WQRefreshAbsHeader) WQRefreshHelper.newInstanceExt(refreshHeaderClass, getContext(), this);
			mHeaderView = mHeader.createView(this);
			addView(mHeaderView);
			mHeader.setOnHeaderRefreshListener(listener);
			mHeaderScroller.setExt(mHeader);
			mHeader.onAttach();
			requestLayout();
			return (T) mHeader;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void removeRefreshHeader() {
		// Resets to the bounce header rather than leaving none, since layoutSubviews and the touch
		// code read mHeader without a null check.
		setRefreshHeader(WQRefreshBounceHeader.class);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends WQRefreshAbsFooter> T setRefreshFooter(Class<T> refreshFooterClass) {
		return setRefreshFooter(refreshFooterClass, null);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends WQRefreshAbsFooter> T setRefreshFooter(Class<T> refreshFooterClass, WQRefreshAbsFooter.OnFooterRefreshListener listener) {
		try {
			// 移除Footer
			if (mFooter != null) {
				removeView(mFooterView);
				mFooter.onDetach();
			}
			
			// 添加新的Footer
			mFooter = (WQRefreshAbsFooter) WQRefreshHelper.newInstanceExt(refreshFooterClass, getContext(), this);
			mFooterView = mFooter.createView(this);
			addView(mFooterView);
			mFooter.setOnFooterRefreshListener(listener);
			mFooterScroller.setExt(mFooter);
			mFooter.onAttach();
			requestLayout();
			return (T) mFooter;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void removeRefreshFooter() {
		setRefreshFooter(WQRefreshBounceFooter.class);
	}

	@Override
	public void addView(View child, int index, LayoutParams params) {
		// Pins the header to index 0 and the footer to 1 whatever index the caller asks for; any
		// other child is appended.
		if (child==mHeaderView) {
			super.addView(child, 0, params);
		}
		else if (child==mFooterView) {
			super.addView(child, 1, params);
		}
		else {
			super.addView(child, -1, params);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (WQRefreshConst.DEBUG) {
			Log.d(WQRefreshConst.TAG_TouchEvent, WQRefreshView.class.getSimpleName() + " onInterceptTouchEvent: action=" + ev.getAction()+" y="+ev.getY()+",lastY="+mTouchLastY);
		}
		
		// Events are examined on ACTION_DOWN and whenever no drag is claimed; once a move is
		// claimed, both running animations stop and the gesture is taken from the inner view.
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN || !mIsBeingDragged) {
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				onTouchDown(ev);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				mIsBeingDragged = onTouchMove(ev);
				if (mIsBeingDragged) {
					mHeaderScroller.stopChangeVisiableHeight();
					mFooterScroller.stopChangeVisiableHeight();
					return mIsBeingDragged;
				}
				// An unclaimed move records its position, so the next diff measures only the
				// movement since this event.
				mTouchLastY = ev.getY(); 
				mTouchLastX = ev.getX();
				break;
			}
			// UP, CANCEL and any other action end the gesture and start the settle animation if
			// needed.
			default:
				onTouchRelease(ev);
			}
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (WQRefreshConst.DEBUG) {
			Log.d(WQRefreshConst.TAG_TouchEvent, WQRefreshView.class.getSimpleName() + " onTouchEvent: action=" + ev.getAction()+" y="+ev.getY()+",lastY="+mTouchLastY);
		}
		
		// Both animations stop on every event so the finger alone drives the heights; returning
		// true keeps the rest of the gesture coming here.
		mHeaderScroller.stopChangeVisiableHeight();
		mFooterScroller.stopChangeVisiableHeight();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			onTouchDown(ev);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			mIsBeingDragged = onTouchMove(ev);
			if (!mIsBeingDragged) {
				mTouchLastY = ev.getY(); 
				mTouchLastX = ev.getX();
			}
			break;
		}
		default:
			onTouchRelease(ev);
		}
		return true;
	}

	/**
	 * 根据ACTION_DOWN事件初始化各类数据
	 */
	private void onTouchDown(MotionEvent ev) {
		mIsBeingDragged = false;
		mTouchLastY = ev.getY();
		mTouchLastX = ev.getX();
	}

	/**
	 * 根据ACTION_MOVE事件进行各类处理
	 * 
	 * @return 是否在偏移内容布局
	 */
	private boolean onTouchMove(MotionEvent ev) {
		// The header is tried before the footer. The last position advances only when at least one
		// whole pixel of damped offset was applied, so tiny moves add up in diff until they count;
		// the result stays true even then.
		boolean result = false;
		if (mTouchLastY != null) {
			float y = ev.getY(), x = ev.getX();
			float diff = y - mTouchLastY;
			// 判断是否在移动，以及滑动的方向是否为垂直方向
			if (mIsBeingDragged || scrollDirectionIsVertical(x, y)) {
				if (headerCanOffset(diff)) {
					result = true;
					if (headerOffset(diff)) {
						mTouchLastY = y; 
						mTouchLastX = x;
					}
				} else if (footerCanOffset(diff)) {
					result = true;
					if (footerOffset(diff)) {
						mTouchLastY = y;
						mTouchLastX = x;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 判断滑动方法是否为上下方向
	 */
	private boolean scrollDirectionIsVertical(float x, float y) {
		// Equal movement on both axes counts as not vertical: dx 4 and dy 4 gives false.
		float y_diff = y - mTouchLastY;
		float x_diff = x - mTouchLastX;
		return Math.abs(y_diff)>Math.abs(x_diff);
	}

	/**
	 * 根据{@link #onTouchMove(MotionEvent)}传递的值进行header的位移
	 * 
	 * @param diff 增量
	 * @return 是否进行位移
	 */
	private boolean headerOffset(float diff) {
		WQRefreshAbsHeader ext = mHeader;
		// diff is divided by the damp scale and truncated: with diff 5 and scale 2 the header
		// grows by 2 px, while diff 1 gives 0 and nothing moves.
		int offset = (int) (diff / ext.getDampScale());
		if (offset == 0) {
			return false;
		}
		if (WQRefreshConst.DEBUG) {
			Log.d(WQRefreshConst.TAG_Offset, "HeaderOffset="+offset);
		}
		int visiableHeight = ext.getVisiableHeight();
		// A positive diff (finger moving down) grows the header; the sum is clamped at 0 so
		// pushing up past closed never gives a negative height.
		offset = visiableHeight + offset;
		if (offset < 0) {
			offset = 0;
		}
		ext.setVisiableHeight(offset);
		layoutSubviews();
		WQRefreshHelper.extDidOffset(ext);
		return true;
	}
	
	/**
	 * 根据{@link #onTouchMove(MotionEvent)}传递的值进行footer的位移
	 * 
	 * @param diff 增量
	 * @return 是否进行位移
	 */
	private boolean footerOffset(float diff) {
		WQRefreshAbsFooter ext = mFooter;
		int offset = (int) (diff / ext.getDampScale());
		if (offset == 0) {
			return false;
		}
		if (WQRefreshConst.DEBUG) {
			Log.d(WQRefreshConst.TAG_Offset, "FooterOffset="+offset);
		}
		int visiableHeight = ext.getVisiableHeight();
		// The sign is the reverse of the header's: a finger moving up (negative diff) grows the
		// footer, e.g. diff -6 at scale 2 adds 3 px.
		offset = visiableHeight - offset;
		if (offset < 0) {
			offset = 0;
		}
		ext.setVisiableHeight(offset);
		layoutSubviews();
		WQRefreshHelper.extDidOffset(ext);
		return true;
	}

	/**
	 * 触屏事件释放后进行移位
	 */
	private void onTouchRelease(MotionEvent ev) {
		mIsBeingDragged = false;
		// With the last position cleared, further MOVE events are ignored until the next DOWN.
		mTouchLastY = null;
		mTouchLastX = null;
		if (headerIsVisiable()) {
			int state = mHeader.getState();
			// State_Pulling and State_Refreshing are settled into State_Refreshing and held at the
			// content height if pulled beyond it. Other states collapse to 0.
			if (state==WQRefreshAbsExt.State_Pulling || state==WQRefreshAbsExt.State_Refreshing) {
				mHeader.setState(WQRefreshAbsExt.State_Refreshing);
				// A refresh released below the content height stays where it is; only an overshoot
				// is animated back.
				if (mHeader.getVisiableHeight()>mHeader.getContentHeight()) {
					mHeaderScroller.startChangeVisiableHeight(mHeader.getContentHeight(), WQScroller.State_SpringBack);
				}
			} else {
				mHeaderScroller.startChangeVisiableHeight(0, WQScroller.State_SpringBack);
			}
		}
		if (footerIsVisiable()) {
			int state = mFooter.getState();
			if (state==WQRefreshAbsExt.State_Pulling || state==WQRefreshAbsExt.State_Refreshing) {
				mFooter.setState(WQRefreshAbsExt.State_Refreshing);
				if (mFooter.getVisiableHeight()>mFooter.getContentHeight()) {
					mFooterScroller.startChangeVisiableHeight(mFooter.getContentHeight(), WQScroller.State_SpringBack);
				}
			} else {
				mFooterScroller.startChangeVisiableHeight(0, WQScroller.State_SpringBack);
			}
		}
	}

	/**
	 * 根据headerVisiableHeight的值重置view的占位，header必须存在 (移动内容部分)
	 */
	protected void layoutSubviews() {
		// The header wins when both heights are positive. A negative scroll moves the children
		// down: a header height of 80 gives scrollTo(0, -80), exposing up to 80 px of the header
		// laid out above the top edge.
		int headerVisiableHeight = mHeader.getVisiableHeight();
		if (headerVisiableHeight>0) { // header
			scrollTo(0, -headerVisiableHeight);
		}
		else {
			int footerVisiableHeight = mFooter.getVisiableHeight();
			if (footerVisiableHeight>0) { // footer
				scrollTo(0, footerVisiableHeight);
			}
			else { // none
				scrollTo(0, 0);
			}
		}
	}
	
	@Override
	public void beginRefreshHeader() {
		int state = mHeader.getState();
		// Ignored while already refreshing or while the footer shows. Before the first measure the
		// content height is unknown, so only a flag is set and measureHeader later calls
		// mHeader.beginRefresh().
		if (state!=WQRefreshAbsExt.State_Refreshing && !footerIsVisiable()) {
			if (mHeaderScroller.isMeasureFlag()) {
				mHeader.setState(WQRefreshAbsExt.State_Refreshing);
				// 贴着顶部
				WQRefreshHelper.scrollToTop(getInternalView());
				boolean isChange = true;
				int minVisiableHeight = mHeader.getContentHeight();
				Scroller s = mHeaderScroller.getInternalScroller();
				if (null!=s) {
					int finalHeight = s.getFinalY();
					// An animation whose target already lies beyond the content height is left
					// alone: with a content height of 60 and a final Y of 120 nothing new starts;
					// with no internal Scroller the animation always starts.
					if (finalHeight > minVisiableHeight) {
						isChange = false;
					}
				}
				if (isChange) {
					mHeaderScroller.startChangeVisiableHeight(minVisiableHeight, WQScroller.State_BeginRefresh);
				}
			} else { // 首次调用
				mHeaderScroller.setInitBeginRefreshFlag(true);
			}
		}
	}

	@Override
	public void endRefreshHeader() {
		// Only a refreshing header collapses; in any other state the call does nothing.
		int state = mHeader.getState();
		if (state==WQRefreshAbsExt.State_Refreshing) {
			mHeader.setState(WQRefreshAbsExt.State_Normal);
			// Passing State_EndRefresh lets a subclass such as the ListView wrapper adjust the first
			// frame of this collapse.
			mHeaderScroller.startChangeVisiableHeight(0, WQScroller.State_EndRefresh);
		}
	}

	@Override
	public void beginRefreshFooter() {
		int state = mFooter.getState();
		// Mirrors beginRefreshHeader, blocked instead while the header shows.
		if (state!=WQRefreshAbsExt.State_Refreshing && !headerIsVisiable()) {
			if (mFooterScroller.isMeasureFlag()) {
				mFooter.setState(WQRefreshAbsExt.State_Refreshing);
				// 贴着底部
				WQRefreshHelper.scrollToBottom(getInternalView());
				boolean isChange = true;
				int minVisiableHeight = mFooter.getContentHeight();
				Scroller s = mFooterScroller.getInternalScroller();
				if (null!=s) {
					int finalHeight = s.getFinalY();
					if (finalHeight > minVisiableHeight) {
						isChange = false;
					}
				}
				if (isChange) {
					mFooterScroller.startChangeVisiableHeight(minVisiableHeight, WQScroller.State_BeginRefresh);
				}
			} else { // 首次调用
				mFooterScroller.setInitBeginRefreshFlag(true);
			}
		}
	}

	@Override
	public void endRefreshFooter() {
		// Mirrors endRefreshHeader for the footer, including the State_EndRefresh tag.
		int state = mFooter.getState();
		if (state==WQRefreshAbsExt.State_Refreshing) {
			mFooter.setState(WQRefreshAbsExt.State_Normal);
			mFooterScroller.startChangeVisiableHeight(0, WQScroller.State_EndRefresh);
		}
	}
	
	/**
	 * 判断Header是否可见
	 */
	public boolean headerIsVisiable() {
		// Visible means a positive height; the header and footer checks guard each other so only
		// one is offset at a time.
		return mHeader.getVisiableHeight()>0;
	}
	
	private boolean headerCanOffset(float diff) {
		boolean result = false;
		// The header may move only with the footer hidden and the inner view at its top: on any
		// downward diff, or on an upward diff while header height remains to shrink.
		if (!footerIsVisiable() && headerIsReadyVisiable()) {
			if (diff > 0) { // 下拉 
				result = true;
			}
			else if (headerIsVisiable()){ // 上拉 
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * 判断Footer是否可见
	 */
	public boolean footerIsVisiable() {
		return mFooter.getVisiableHeight()>0;
	}
	
	private boolean footerCanOffset(float diff) {
		boolean result = false;
		// The footer may move only with the header hidden and the inner view at its bottom: on any
		// upward diff, or on a downward diff while footer height remains.
		if (!headerIsVisiable() && footerIsReadyVisiable()) {
			if (diff < 0) { // 上拉 
				result = true;
			}
			else if (footerIsVisiable()){ // 下拉 
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * 获取Header
	 */
	public WQRefreshAbsHeader getRefreshHeader() {
		return mHeader;
	}
	
	/**
	 * 获取Footer
	 */
	public WQRefreshAbsFooter getRefreshFooter() {
		return mFooter;
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are taken as given whatever the mode, and the inner view is measured with the
        // wrapper's own specs.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			if (child==mHeaderView) { // header
				measureHeader();
			}
			else if (child==mFooterView) { // footer
				measureFooter();
			}
			else {
				child.measure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
	
	public void measureHeader() {
		// 初始化计算Header的高度
		if (!mHeaderScroller.isMeasureFlag()) {
			mHeaderScroller.setMeasureFlag(true);
		}
		WQRefreshHelper.measureChild(this, mHeaderView);
		// The content height is re-read on every measure, so the refresh stop height follows the
		// header view's current size.
		mHeader.setContentHeight(mHeaderView.getMeasuredHeight());
		
		// 初始化时调用beginRefreshHeader()，需要在此处再调用一次
		if (mHeaderScroller.isInitBeginRefreshFlag()) {
			mHeaderScroller.setInitBeginRefreshFlag(false);
			mHeader.beginRefresh();
		}
	}
	
	public void measureFooter() {
		// 初始化计算Footer的高度
		if (!mFooterScroller.isMeasureFlag()) {
			mFooterScroller.setMeasureFlag(true);
		}
		WQRefreshHelper.measureChild(this, mFooterView);
		// The content height is re-read on every measure, so the refresh stop height follows the
		// footer view's current size.
		mFooter.setContentHeight(mFooterView.getMeasuredHeight());
		
		// 初始化时调用beginRefreshFooter()，需要在此处再调用一次
		if (mFooterScroller.isInitBeginRefreshFlag()) {
			mFooterScroller.setInitBeginRefreshFlag(false);
			mFooter.beginRefresh();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The header spans -contentHeight to 0 and the footer spans height to height +
		// contentHeight, both outside the visible box until scrolling reveals them; the inner view
		// fills the padded box.
		int width = r - l - getPaddingLeft() - getPaddingRight();
		int height = b - t - getPaddingTop() - getPaddingBottom();
		int childLeft = getPaddingLeft();
		
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			if (child==mHeaderView) { // header 放在内容上方
				int contentHeight = mHeader.getContentHeight();
				int childTop = -contentHeight;
				mHeaderView.layout(childLeft, childTop, childLeft + width, childTop + contentHeight);
			}
			else if (child==mFooterView) { // footer 放在内容下方
				int contentHeight = mFooter.getContentHeight();
				int childTop = height;
				mFooterView.layout(childLeft, childTop, childLeft + width, childTop + contentHeight);
			}
			else {
				int childTop = getPaddingTop();
				child.layout(childLeft, childTop, childLeft + width, childTop + height);
			}
		}
		
		// Display flags record that a layout has happened; they are set here and never cleared
		// here.
		if (!mHeaderScroller.isDisplayFlag()) {
			mHeaderScroller.setDisplayFlag(true);
		}
		if (!mFooterScroller.isDisplayFlag()) {
			mFooterScroller.setDisplayFlag(true);
		}
	}
	
	/**
	 * 创建内部的View
	 */
	public abstract T newInternalView(Context context, AttributeSet attrs, int defStyle);
	
	/**
	 * 判断是否必须要显示Header
	 */
	protected abstract boolean headerIsReadyVisiable();
	
	/**
	 * 判断是否必须要显示Footer	
	 */
	protected abstract boolean footerIsReadyVisiable();

	/**
	 * View.overScrollBy returns true when it clamped the scroll, so a true result outside a touch
	 * means a fling hit an edge. deltaY < 0 past the top peeks the header, and deltaY > 0 past the
	 * bottom peeks the footer. The peek height is |deltaY| capped at half the wrapper height:
	 * height 800 and deltaY -500 give 400. It starts only if larger than the height already shown.
	 */
	public void onInternalViewOverScroll(boolean result, int deltaY, int scrollY, boolean isTouchEvent) {
		if (WQRefreshConst.DEBUG) {
			Log.d(WQRefreshConst.TAG_OverScroll, "result="+result+",deltaY="+deltaY+",scrollY="+scrollY+",isTouchEvent="+isTouchEvent);
		}
		
		// 触屏事件中不处理，由{@link #onTouchRelease()}来处理
		if (result && !isTouchEvent) {
			boolean canFlingHeader = mHeader.isFlingEnabled() && deltaY<0 && headerIsReadyVisiable();
			boolean canFlingFooter = mFooter.isFlingEnabled() && deltaY>0 && footerIsReadyVisiable();
			
			// 划出顶部或底部
			if (canFlingHeader) {
				int maxVisiableHeight = getHeight()/2;
				int visiableHeight = Math.abs(deltaY);
				if (visiableHeight>mHeader.getVisiableHeight() && visiableHeight>0) {
					if (visiableHeight>maxVisiableHeight) {
						visiableHeight = maxVisiableHeight;
					}
					mHeaderScroller.startChangeVisiableHeight(visiableHeight, WQScroller.State_Fling);
				}
			} else if (canFlingFooter) {
				int maxVisiableHeight = getHeight()/2;
				int visiableHeight = Math.abs(deltaY);
				if (visiableHeight>mFooter.getVisiableHeight() && visiableHeight>0) {
					if (visiableHeight>maxVisiableHeight) {
						visiableHeight = maxVisiableHeight;
					}
					mFooterScroller.startChangeVisiableHeight(visiableHeight, WQScroller.State_Fling);
				}
			}
		}
	}

	@Override
	public void onComputeScrollOffset(WQScroller scroller) {
		WQRefreshAbsExt ext = scroller.getExt();
		// Each frame copies the scroller's current Y into the ext's visible height and lays out
		// again; the ListView wrapper overrides this.
		ext.setVisiableHeight(scroller.getInternalScroller().getCurrY());
		layoutSubviews();
	}

	@Override
	public void onFinishScroll(WQScroller scroller) {
		// After a fling peek (State_Fling), the view bounces back to the content height if the ext
		// is in State_Refreshing, or to 0 otherwise.
		if (scroller.getState()==WQScroller.State_Fling) {
			WQRefreshAbsExt ext = scroller.getExt();
			if (ext.getState()==WQRefreshAbsExt.State_Refreshing) {
				scroller.startChangeVisiableHeight(ext.getContentHeight(), WQScroller.State_SpringBack);
			} else {
				scroller.startChangeVisiableHeight(0, WQScroller.State_SpringBack);
			}
		} else {
			// Any other finished animation, including the spring-back started above, simply stops
			// its scroller.
			scroller.stopChangeVisiableHeight();
		}
	}
}
