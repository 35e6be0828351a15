/*
 * A ListView that lets the user drag a refresh header out past the top and a refresh footer out
 * past the bottom. Each ext's view sits in a FrameLayout container, added as the first fixed
 * header and kept as the last fixed footer. Finger moves change an ext's visible height, which is
 * applied as a top or bottom margin on its view. Release, edge flings seen in overScrollBy, and
 * the begin/end refresh calls hand a target height to that ext's WQScroller, which calls back
 * onComputeScrollOffset on each step and onFinishScroll at the end. Measuring records each ext's
 * content height, and layoutChildren records visible positions and growth of the last row for the
 * footer animation.
 */
package wq.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.LinkedList;

import wq.widget.refresh.ext.WQRefreshAbsFooter;
import wq.widget.refresh.ext.WQRefreshAbsHeader;
import wq.widget.refresh.ext.WQRefreshBounceFooter;
import wq.widget.refresh.ext.WQRefreshBounceHeader;

/**
 * Registers itself as the real scroll listener and forwards each callback to the listener given
 * through setOnScrollListener.
 */
public class WQRefreshListView extends ListView implements AbsListView.OnScrollListener,
		WQRefreshView, WQScroller.ScrollerHandler {
	private WQRefreshAbsHeader mHeader;
	private WQRefreshAbsFooter mFooter;
	private View mHeaderView;
	private View mFooterView;
	private FrameLayout mHeaderContainer;
	private FrameLayout mFooterContainer;
	private FrameLayout.LayoutParams mHeaderLayoutParams;
	private FrameLayout.LayoutParams mFooterLayoutParams;
	/**
	 * Mirrors every fixed header added; the refresh header container is the first entry because
	 * init adds it first.
	 */
	private LinkedList<FixedViewInfo> mHeaderViewInfos = new LinkedList<FixedViewInfo>();
	/**
	 * Mirrors the fixed footers; addFooterView keeps the refresh footer container as the last
	 * entry.
	 */
	private LinkedList<FixedViewInfo> mFooterViewInfos = new LinkedList<FixedViewInfo>();
	private AbsListView.OnScrollListener mOnScrollListener;
	/**
	 * Y of the last applied pull step, or null while no pull is being tracked.
	 */
	private Float mTouchLastY;
	protected WQScroller mHeaderScroller;
	protected WQScroller mFooterScroller;
	/**
	 * Set by layoutChildren and at a header fling; header animation steps are applied only while
	 * this is 0.
	 */
	private int mFirstVisiablePosition;
	private int mTotalItemCount;
	private int mLastVisiablePosition;
	/**
	 * How far the last row's bottom moved since the previous layout; used once by the footer
	 * animation, then reset.
	 */
	private int mContentHeightDelta;
	private View mLastVisiableItem;

	public WQRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public WQRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WQRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Order matters: both scrollers must exist before setRefreshHeader/setRefreshFooter call
	 * setExt on them, and both containers must be added before createView inflates into them.
	 */
	private void init(Context context) {
		// Goes to super because this class's setOnScrollListener only stores the listener.
		super.setOnScrollListener(this);
		mHeaderScroller = new WQScroller(this);
		mHeaderScroller.setHandler(this);
		mFooterScroller = new WQScroller(this);
		mFooterScroller.setHandler(this);
		// add header view
		mHeaderContainer = new FrameLayout(context);
		mHeaderContainer.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		// Goes through the override, so the container is recorded and removeHeaderView will never
		// remove it.
		this.addHeaderView(mHeaderContainer, null, false);
		// add footer view
		mFooterContainer = new FrameLayout(context);
		mFooterContainer.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		// On this call the footer list is empty, so addFooterView only adds the container.
		this.addFooterView(mFooterContainer, null, false);
		// set default refresh view
		this.setRefreshHeader(WQRefreshBounceHeader.class);
		this.setRefreshFooter(WQRefreshBounceFooter.class);
	}

	@Override
	public void addHeaderView(View v, Object data, boolean isSelectable) {
		FixedViewInfo newInfo = new FixedViewInfo();
		newInfo.view = v;
		newInfo.data = data;
		newInfo.isSelectable = isSelectable;
		mHeaderViewInfos.addLast(newInfo);
		super.addHeaderView(newInfo.view, newInfo.data, newInfo.isSelectable);
	}

	@Override
	public boolean removeHeaderView(View v) {
		boolean returnFlag = false;
		for (int i = 0; i < mHeaderViewInfos.size(); i++) {
			FixedViewInfo info = mHeaderViewInfos.get(i);
			// Matches by reference and removes only the first match; the refresh container is
			// refused, so the method returns false for it and for unknown views, else super's
			// result.
			if (info.view == v && info.view != mHeaderContainer) {
				returnFlag = true;
				mHeaderViewInfos.remove(i);
				break;
			}
		}
		if (returnFlag) {
			returnFlag = super.removeHeaderView(v);
		}
		return returnFlag;
	}

	@Override
	public void addFooterView(View v, Object data, boolean isSelectable) {
		// Takes the current last footer (the refresh container once init has run) and re-adds it
		// after the new view so it stays last. Example: footers [C]; adding A gives list [A] and
		// super footers C, A; then C is appended, removed from super and re-added, giving A, C.
		FixedViewInfo refreshFooterInfo = mFooterViewInfos.pollLast();
		FixedViewInfo newInfo = new FixedViewInfo();
		newInfo.view = v;
		newInfo.data = data;
		newInfo.isSelectable = isSelectable;
		mFooterViewInfos.addLast(newInfo);
		super.addFooterView(newInfo.view, newInfo.data, newInfo.isSelectable);
		if (refreshFooterInfo != null) {
			mFooterViewInfos.addLast(refreshFooterInfo);
			super.removeFooterView(refreshFooterInfo.view);
			super.addFooterView(refreshFooterInfo.view, refreshFooterInfo.data,
					refreshFooterInfo.isSelectable);
		}
	}

	@Override
	public boolean removeFooterView(View v) {
		boolean returnFlag = false;
		for (int i = 0; i < mFooterViewInfos.size(); i++) {
			FixedViewInfo info = mFooterViewInfos.get(i);
			if (info.view == v && info.view != mFooterContainer) {
				returnFlag = true;
				mFooterViewInfos.remove(i);
				break;
			}
		}
		if (returnFlag) {
			returnFlag = super.removeFooterView(v);
		}
		return returnFlag;
	}

	@Override
	public <T extends WQRefreshAbsHeader> T setRefreshHeader(Class<T> clazz) {
		return setRefreshHeader(clazz, null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends WQRefreshAbsHeader> T setRefreshHeader(Class<T> clazz,
			WQRefreshAbsHeader.OnHeaderRefreshListener l) {
		// The old ext's view is removed and the ext detached before the new one is built; any
		// exception is printed and null is returned.
		T newInstance = null;
		try {
			if (mHeader != null) {
				mHeaderContainer.removeView(mHeaderView);
				mHeader.onDetach();
			}
			mHeader = (WQRefreshAbsHeader) WQRefreshHelper.newInstanceExt(clazz, getContext(), this);
			mHeaderView = mHeader.createView(mHeaderContainer);
			// The params object kept here is the one updateHeaderLayoutParams later mutates, so it
			// must be the instance actually attached to the view.
			if (mHeaderView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
				mHeaderLayoutParams = (FrameLayout.LayoutParams) mHeaderView
						.getLayoutParams();
			} else {
				mHeaderLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
			}
			mHeaderContainer.addView(mHeaderView, mHeaderLayoutParams);
			mHeader.setOnHeaderRefreshListener(l);
			mHeaderScroller.setExt(mHeader);
			mHeader.onAttach();
			// Triggers onMeasure, where measureHeader records the new content height and sets the
			// rest height.
			this.requestLayout();
			newInstance = (T) mHeader;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newInstance;
	}

	@Override
	public void removeRefreshHeader() {
		// Replaces the ext with the default one rather than clearing it, so mHeader stays non-null
		// for the touch, measure and scroll code that reads it directly.
		setRefreshHeader(WQRefreshBounceHeader.class);
	}

	@Override
	public <T extends WQRefreshAbsFooter> T setRefreshFooter(Class<T> clazz) {
		return setRefreshFooter(clazz, null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends WQRefreshAbsFooter> T setRefreshFooter(Class<T> clazz,
			WQRefreshAbsFooter.OnFooterRefreshListener l) {
		T newInstance = null;
		try {
			if (mFooter != null) {
				mFooterContainer.removeView(mFooterView);
				mFooter.onDetach();
			}
			mFooter = (WQRefreshAbsFooter) WQRefreshHelper.newInstanceExt(clazz, getContext(), this);
			mFooterView = mFooter.createView(mFooterContainer);
			// Same rule as the header: keep the view's FrameLayout params if it has them, else
			// match parent width and wrap height.
			if (mFooterView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
				mFooterLayoutParams = (FrameLayout.LayoutParams) mFooterView
						.getLayoutParams();
			} else {
				mFooterLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
			}
			mFooterContainer.addView(mFooterView, mFooterLayoutParams);
			mFooter.setOnFooterRefreshListener(l);
			mFooterScroller.setExt(mFooter);
			mFooter.onAttach();
			this.requestLayout();
			newInstance = (T) mFooter;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newInstance;
	}

	@Override
	public void removeRefreshFooter() {
		setRefreshFooter(WQRefreshBounceFooter.class);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (WQRefreshConst.DEBUG) {
			Log.d(WQRefreshConst.TAG_TouchEvent, getClass().getSimpleName()
					+ " onTouchEvent: action=" + ev.getAction() + " y="
					+ ev.getY() + ",lastY=" + mTouchLastY);
		}
		// A new touch halts any running animation so the finger continues from the current visible
		// height.
		mHeaderScroller.stopChangeVisiableHeight();
		mFooterScroller.stopChangeVisiableHeight();
		// The list scrolls first; pull handling then works from the resulting position. Every
		// action other than DOWN and MOVE, including UP, CANCEL and pointer actions, counts as a
		// release.
		boolean result = super.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(ev);
			break;
		default:
			onTouchRelease(ev);
		}
		return result;
	}

	private void onTouchDown(MotionEvent ev) {
		// Pull tracking starts only when the list is already at the top or bottom edge.
		if (WQRefreshHelper.isAtTop(this) || WQRefreshHelper.isAtBottom(this)) {
			mTouchLastY = ev.getY();
		}
	}

	private void onTouchMove(MotionEvent ev) {
		// If the finger went down mid-list, tracking starts on the first move that finds the list
		// at an edge.
		if (mTouchLastY == null) {
			if (WQRefreshHelper.isAtTop(this) || WQRefreshHelper.isAtBottom(this)) {
				mTouchLastY = ev.getY();
			}
		} else {
			float curY = ev.getY();
			float dy = curY - mTouchLastY;
			// The header is tried first. lastY advances only when a whole pixel was applied, so
			// small damped moves add up: with damp scale 2, dy 1.5 gives offset 0 and keeps lastY,
			// and a further move to dy 3 gives 1.
			if (headerCanOffset(dy)) {
				if (headerOffset(dy)) {
					mTouchLastY = curY;
				}
			} else if (footerCanOffset(dy)) {
				if (footerOffset(dy)) {
					mTouchLastY = curY;
				}
			} else {
				// Neither end may move, so tracking stops and both ends snap to rest height
				// without animation.
				mTouchLastY = null;
				mHeader.setVisiableHeight(getMinVisiableHeight(mHeader));
				updateHeaderLayoutParams();
				mFooter.setVisiableHeight(getMinVisiableHeight(mFooter));
				updateFooterLayoutParams();
			}
		}
	}

	private void updateHeaderLayoutParams() {
		int headerContentHeight = mHeader.getContentHeight();
		// Visible height minus content height: with content 120, visible 40 gives margin -80 and
		// shows the bottom 40 px; visible 200 gives +80 and leaves a gap above the view.
		mHeaderLayoutParams.topMargin = mHeader.getVisiableHeight()
				- headerContentHeight;
		// Height is pinned to the content height so the view never stretches as the margin grows.
		mHeaderLayoutParams.height = headerContentHeight;
		mHeaderView.setLayoutParams(mHeaderLayoutParams);
		this.postInvalidate();
	}

	private void updateFooterLayoutParams() {
		int footerContentHeight = mFooter.getContentHeight();
		// Mirrors the header with bottomMargin, so a partly visible footer shows its top part.
		mFooterLayoutParams.bottomMargin = mFooter.getVisiableHeight()
				- footerContentHeight;
		mFooterLayoutParams.height = footerContentHeight;
		mFooterView.setLayoutParams(mFooterLayoutParams);
		this.postInvalidate();
	}

	private boolean headerOffset(float dy) {
		boolean returnFlag = false;
		WQRefreshAbsHeader ext = mHeader;
		// dy is divided by the ext's damp scale and truncated toward zero: dy 25 with scale 2
		// gives 12 px of growth.
		int offsetHeight = (int) (dy / ext.getDampScale());
		if (offsetHeight != 0) {
			returnFlag = true;
			if (WQRefreshConst.DEBUG) {
				Log.d(WQRefreshConst.TAG_Offset, "HeaderOffset=" + offsetHeight);
			}
			int minVisiableHeight = getMinVisiableHeight(ext);
			int maxVisiableHeight = getHeight();
			int oldVisiableHeight = ext.getVisiableHeight();
			int newVisiableHeight = oldVisiableHeight + offsetHeight;
			// Result is kept between the rest height and the list's own height.
			if (newVisiableHeight < minVisiableHeight) {
				newVisiableHeight = minVisiableHeight;
			}
			if (newVisiableHeight > maxVisiableHeight) {
				newVisiableHeight = maxVisiableHeight;
			}
			ext.setVisiableHeight(newVisiableHeight);
			updateHeaderLayoutParams();
			// While the header sticks out, the list is kept at its top so the container stays in
			// view.
			if (newVisiableHeight > 0) {
				WQRefreshHelper.scrollToTop(this);
			}
			WQRefreshHelper.extDidOffset(ext);
		}
		return returnFlag;
	}

	private boolean footerOffset(float dy) {
		boolean returnFlag = false;
		WQRefreshAbsFooter ext = mFooter;
		int offsetHeight = (int) (dy / ext.getDampScale());
		if (offsetHeight != 0) {
			returnFlag = true;
			if (WQRefreshConst.DEBUG) {
				Log.d(WQRefreshConst.TAG_Offset, "FooterOffset=" + offsetHeight);
			}
			int minVisiableHeight = getMinVisiableHeight(ext);
			int maxVisiableHeight = getHeight();
			int oldVisiableHeight = ext.getVisiableHeight();
			// Subtracted because pulling up gives negative dy: dy -30 with scale 3 gives offset
			// -10, so the footer grows by 10.
			int newVisiableHeight = oldVisiableHeight - offsetHeight;
			if (newVisiableHeight < minVisiableHeight) {
				newVisiableHeight = minVisiableHeight;
			}
			if (newVisiableHeight > maxVisiableHeight) {
				newVisiableHeight = maxVisiableHeight;
			}
			ext.setVisiableHeight(newVisiableHeight);
			updateFooterLayoutParams();
			if (newVisiableHeight > 0) {
				WQRefreshHelper.scrollToBottom(this);
			}
			WQRefreshHelper.extDidOffset(ext);
		}
		return returnFlag;
	}

	private void onTouchRelease(MotionEvent ev) {
		// Ends tracking; an ext already at its rest height is left untouched below.
		mTouchLastY = null;
		// Header
		if (headerIsOutsideVisiable()) {
			int state = mHeader.getState();
			// States other than State_Pulling and State_Refreshing spring back to the minimum height.
			// In either of those the ext is put in State_Refreshing and, if pulled past its content,
			// settles at its content height.
			if (state != WQRefreshAbsExt.State_Pulling && state != WQRefreshAbsExt.State_Refreshing) {
				mHeaderScroller.startChangeVisiableHeight(
						getMinVisiableHeight(mHeader), WQScroller.State_SpringBack);
			} else {
				mHeader.setState(WQRefreshAbsExt.State_Refreshing);
				if (mHeader.getVisiableHeight() > mHeader.getContentHeight()) {
					mHeaderScroller.startChangeVisiableHeight(
							mHeader.getContentHeight(), WQScroller.State_SpringBack);
				}
			}
		}
		// Footer
		if (footerIsOutsideVisiable()) {
			// Same rule as the header on release.
			int state = mFooter.getState();
			if (state != WQRefreshAbsExt.State_Pulling && state != WQRefreshAbsExt.State_Refreshing) {
				mFooterScroller.startChangeVisiableHeight(
						getMinVisiableHeight(mFooter), WQScroller.State_SpringBack);
			} else {
				mFooter.setState(WQRefreshAbsExt.State_Refreshing);
				if (mFooter.getVisiableHeight() > mFooter.getContentHeight()) {
					mFooterScroller.startChangeVisiableHeight(
							mFooter.getContentHeight(), WQScroller.State_SpringBack);
				}
			}
		}
	}

	public boolean headerIsReadyAutoRefresh() {
		// Auto refresh is not started again while the ext is in State_Refreshing or State_Disabling,
		// or while the opposite end is pulled out.
		return mHeader.isAutoRefreshEnabled()
				&& mHeader.getState() != WQRefreshAbsExt.State_Refreshing
				&& mHeader.getState() != WQRefreshAbsExt.State_Disabling
				&& !footerIsOutsideVisiable();
	}

	/**
	 * Mirror of headerIsReadyAutoRefresh with the two ends swapped.
	 */
	public boolean footerIsReadyAutoRefresh() {
		return mFooter.isAutoRefreshEnabled()
				&& mFooter.getState() != WQRefreshAbsExt.State_Refreshing
				&& mFooter.getState() != WQRefreshAbsExt.State_Disabling
				&& !headerIsOutsideVisiable();
	}

	@Override
	public void beginRefreshHeader() {
		// Ignored while already refreshing. If unmeasured, the flag makes measureHeader call
		// mHeader.beginRefresh() on the next measure.
		int state = mHeader.getState();
		if (state != WQRefreshAbsExt.State_Refreshing) {
			if (!mHeaderScroller.isMeasureFlag()) {
				// not measured yet, refresh once measuring is done
				mHeaderScroller.setInitBeginRefreshFlag(true);
			} else {
				// State is set and the list scrolled to the top at once; the grow animation to
				// content height starts from a runnable posted 10 ms later.
				mHeader.setState(WQRefreshAbsExt.State_Refreshing);
				WQRefreshHelper.scrollToTop(this);
				postDelayed(new Runnable() {
					@Override
					public void run() {
						mHeaderScroller.startChangeVisiableHeight(
								mHeader.getContentHeight(), WQScroller.State_BeginRefresh);
					}
				}, 10L);
			}
		}
	}

	@Override
	public void endRefreshHeader() {
		// Only acts while refreshing: state goes back to Normal first, then the ext animates down
		// to its rest height.
		int state = mHeader.getState();
		if (state == WQRefreshAbsExt.State_Refreshing) {
			mHeader.setState(WQRefreshAbsExt.State_Normal);
			mHeaderScroller.startChangeVisiableHeight(
					getMinVisiableHeight(mHeader), WQScroller.State_EndRefresh);
		}
	}

	@Override
	public void beginRefreshFooter() {
		// Same deferral as beginRefreshHeader, but the list scrolls to the bottom and the footer
		// grows.
		int state = mFooter.getState();
		if (state != WQRefreshAbsExt.State_Refreshing) {
			if (!mFooterScroller.isMeasureFlag()) {
				// not measured yet, refresh once measuring is done
				mFooterScroller.setInitBeginRefreshFlag(true);
			} else {
				mFooter.setState(WQRefreshAbsExt.State_Refreshing);
				WQRefreshHelper.scrollToBottom(this);
				postDelayed(new Runnable() {
					@Override
					public void run() {
						mFooterScroller.startChangeVisiableHeight(
								mFooter.getContentHeight(), WQScroller.State_BeginRefresh);
					}
				}, 10L);
			}
		}
	}

	@Override
	public void endRefreshFooter() {
		// Mirror of endRefreshHeader for the footer.
		int state = mFooter.getState();
		if (state == WQRefreshAbsExt.State_Refreshing) {
			mFooter.setState(WQRefreshAbsExt.State_Normal);
			mFooterScroller.startChangeVisiableHeight(
					getMinVisiableHeight(mFooter), WQScroller.State_EndRefresh);
		}
	}

	/**
	 * True when the header is extended beyond its rest height.
	 */
	public boolean headerIsOutsideVisiable() {
		return mHeader.getVisiableHeight() > getMinVisiableHeight(mHeader);
	}
	
	/**
	 * An extended header takes moves in both directions until it is back at rest; otherwise only a
	 * downward move at the top, and only while the footer is at rest, so both ends are never
	 * pulled at once.
	 */
	private boolean headerCanOffset(float dy) {
		return headerIsOutsideVisiable()
				|| (footerIsOutsideVisiable() ? false : (dy > 0 && WQRefreshHelper.isAtTop(this)));
	}

	public boolean footerIsOutsideVisiable() {
		return mFooter.getVisiableHeight() > getMinVisiableHeight(mFooter);
	}
	
	/**
	 * Mirror of headerCanOffset: upward moves at the bottom, blocked while the header is extended.
	 */
	private boolean footerCanOffset(float dy) {
		return footerIsOutsideVisiable()
				|| (headerIsOutsideVisiable() ? false : (dy < 0 && WQRefreshHelper.isAtBottom(this)));
	}
	
	@Override
	public WQRefreshAbsHeader getRefreshHeader() {
		return mHeader;
	}

	@Override
	public WQRefreshAbsFooter getRefreshFooter() {
		return mFooter;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Passes changed as true to super on every layout.
		super.onLayout(true, l, t, r, b);
		if (!mHeaderScroller.isDisplayFlag()) {
			mHeaderScroller.setDisplayFlag(true);
		}
		if (!mFooterScroller.isDisplayFlag()) {
			mFooterScroller.setDisplayFlag(true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The exts are measured after the list itself so measureChild works against the list's
		// measured size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureHeader();
		measureFooter();
	}

	/**
	 * Marks the header measured, so beginRefreshHeader stops deferring.
	 */
	private void measureHeader() {
		if (!mHeaderScroller.isMeasureFlag()) {
			mHeaderScroller.setMeasureFlag(true);
		}
		// Read before remeasuring so a change in content height can be detected.
		int lastContentHeight = mHeaderView.getMeasuredHeight();
		WQRefreshHelper.measureChild(this, mHeaderView);
		mHeader.setContentHeight(mHeaderView.getMeasuredHeight());
		int minVisiableHeight = getMinVisiableHeight(mHeader);
		// A changed content height or a height below rest resets the header to rest. Example: with
		// auto refresh, content growing from 100 to 140 sets the visible height to 140.
		if (lastContentHeight != mHeaderView.getMeasuredHeight()
				|| mHeader.getVisiableHeight() < minVisiableHeight) {
			mHeader.setVisiableHeight(minVisiableHeight);
			updateHeaderLayoutParams();
		}
		// Runs a refresh that beginRefreshHeader deferred before the first measure.
		if (mHeaderScroller.isInitBeginRefreshFlag()) {
			mHeaderScroller.setInitBeginRefreshFlag(false);
			mHeader.beginRefresh();
		}
	}

	private void measureFooter() {
		if (!mFooterScroller.isMeasureFlag()) {
			mFooterScroller.setMeasureFlag(true);
		}
		// Same detection and reset as measureHeader, applied to the footer view.
		int lastContentHeight = mFooterView.getMeasuredHeight();
		WQRefreshHelper.measureChild(this, mFooterView);
		mFooter.setContentHeight(mFooterView.getMeasuredHeight());
		int minVisiableHeight = getMinVisiableHeight(mFooter);
		if (lastContentHeight != mFooterView.getMeasuredHeight()
				|| mFooter.getVisiableHeight() < minVisiableHeight) {
			mFooter.setVisiableHeight(minVisiableHeight);
			updateFooterLayoutParams();
		}
		// Runs a refresh that beginRefreshFooter deferred before the first measure.
		if (mFooterScroller.isInitBeginRefreshFlag()) {
			mFooterScroller.setInitBeginRefreshFlag(false);
			mFooter.beginRefresh();
		}
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		boolean result = super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
				scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY,
				isTouchEvent);
		if (WQRefreshConst.DEBUG) {
			Log.d(WQRefreshConst.TAG_OverScroll, "result=" + result + ",deltaY=" + deltaY
					+ ",scrollY=" + scrollY + ",isTouchEvent=" + isTouchEvent);
		}
		// Only non-touch overscroll (a fling hitting an edge) bounces an ext; a negative deltaY is
		// past the top, a positive one past the bottom, so at most one end starts.
		if (result && !isTouchEvent) {
			boolean headerFling = mHeader.isFlingEnabled() && deltaY < 0;
			if (headerFling) {
				// Refreshed here so onComputeScrollOffset sees position 0 and applies the fling
				// steps.
				mFirstVisiablePosition = getFirstVisiblePosition();
				// Target is the current height plus the overscroll, capped at half the list
				// height: height 800, visible 0, deltaY -600 gives 600, capped to 400.
				int maxVisiableHeigth = getHeight() / 2;
				int flingFinaY = mHeader.getVisiableHeight() + Math.abs(deltaY);
				if (flingFinaY > maxVisiableHeigth) {
					flingFinaY = maxVisiableHeigth;
				}
				mHeaderScroller.startChangeVisiableHeight(flingFinaY, WQScroller.State_Fling);
			}
			boolean footerFling = mFooter.isFlingEnabled() && deltaY > 0;
			if (footerFling) {
				// Refreshed here so onComputeScrollOffset can tell whether the last item is still
				// visible.
				mLastVisiablePosition = getLastVisiblePosition();
				int maxVisiableHeigth = getHeight() / 2;
				int flingFinaY = mFooter.getVisiableHeight() + Math.abs(deltaY);
				if (flingFinaY > maxVisiableHeigth) {
					flingFinaY = maxVisiableHeigth;
				}
				mFooterScroller.startChangeVisiableHeight(flingFinaY, WQScroller.State_Fling);
			}
		}
		return result;
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		// Kept rather than handed to super, so this view stays the registered listener.
		mOnScrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (WQRefreshConst.DEBUG) {
			Log.d(WQRefreshConst.TAG_OnScrollListener, "onScrollStateChanged: scrollState="
					+ scrollState);
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (WQRefreshConst.DEBUG) {
			Log.d(WQRefreshConst.TAG_OnScrollListener, "onScrollStateChanged: firstVisibleItem="
					+ firstVisibleItem + ", visibleItemCount="
					+ visibleItemCount + ", totalItemCount=" + totalItemCount);
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
		// auto refresh if at the top or bottom
		if (view.getChildCount() != 0) {
			// Auto refresh only fires when the laid-out children fill at least the list height, so
			// a short list never triggers it.
			int contentViewHeight = getContentHeight();
			int listViewHeight = getHeight();
			if (contentViewHeight >= listViewHeight) {
				// Position 0 is the header container. The footer is checked only when the header
				// condition fails, and only when the last visible position is the final one.
				if (firstVisibleItem == 0 && headerIsReadyAutoRefresh()) {
					mHeader.setState(WQRefreshAbsExt.State_Refreshing);
				} else if (firstVisibleItem + visibleItemCount == totalItemCount
						&& footerIsReadyAutoRefresh()) {
					mFooter.setState(WQRefreshAbsExt.State_Refreshing);
				}
			}
		}
	}

	private int getContentHeight() {
		int contentHeight = 0;
		if (getChildCount() != 0) {
			// Span from the first child's top to the last child's bottom, including the containers
			// while they are laid out; 0 when there are no children.
			int lastItemBottom = getChildAt(getChildCount() - 1).getBottom();
			int firstItemTop = getChildAt(0).getTop();
			contentHeight = lastItemBottom - firstItemTop;
		}
		return contentHeight;
	}

	private int getMinVisiableHeight(WQRefreshAbsExt ext) {
		// With auto refresh the ext rests fully shown at its content height; without it, the rest
		// height is 0 and it is hidden.
		return ext.isAutoRefreshEnabled() ? ext.getContentHeight() : 0;
	}

	/**
	 * Clamps a height into the range from the rest height to the list height, the same range a
	 * pull uses.
	 */
	private int getFitVisiableHeight(WQRefreshAbsExt ext, int visiableHeight) {
		int minVisiableHeight = getMinVisiableHeight(ext);
		int maxVisiableHeigth = getHeight();
		if (visiableHeight < minVisiableHeight) {
			visiableHeight = minVisiableHeight;
		} else if (visiableHeight > maxVisiableHeigth) {
			visiableHeight = maxVisiableHeigth;
		}
		return visiableHeight;
	}

	@Override
	public void onComputeScrollOffset(WQScroller scroller) {
		if (scroller == mHeaderScroller) {
			// Steps apply only while the header container is the first visible position; otherwise
			// the animation stops and the header snaps to rest.
			if (mFirstVisiablePosition == 0) {
				int currY = scroller.getInternalScroller().getCurrY();
				mHeader.setVisiableHeight(currY);
				updateHeaderLayoutParams();
				WQRefreshHelper.scrollToTop(this);
			} else {
				scroller.stopChangeVisiableHeight();
				mHeader.setVisiableHeight(getMinVisiableHeight(mHeader));
				updateHeaderLayoutParams();
			}
		} else if (scroller == mFooterScroller) {
			// Footer steps apply only while the last adapter position is visible.
			if (mLastVisiablePosition == mTotalItemCount - 1) {
				int currY = scroller.getInternalScroller().getCurrY();
				mFooter.setVisiableHeight(currY);
				// If the last row moved down since the previous layout, the footer shrinks once by
				// that amount, clamped, and the animation restarts from there to the same final Y
				// and state. Example: currY 200, delta 150, rest 60 gives 50, clamped to 60.
				if (mContentHeightDelta > 0) {
					currY = getFitVisiableHeight(mFooter, currY
							- mContentHeightDelta);
					mFooter.setVisiableHeight(currY);
					mContentHeightDelta = 0;
					if (scroller.getInternalScroller() != null) {
						scroller.startChangeVisiableHeight(scroller
								.getInternalScroller().getFinalY(), scroller
								.getState());
					}
				}
				updateFooterLayoutParams();
				WQRefreshHelper.scrollToBottom(this);
			} else {
				scroller.stopChangeVisiableHeight();
				mFooter.setVisiableHeight(getMinVisiableHeight(mFooter));
				updateFooterLayoutParams();
			}
		}
	}

	@Override
	public void onFinishScroll(WQScroller scroller) {
		// After a fling bounce, the ext returns to its content height while in State_Refreshing,
		// and to its minimum otherwise. Any other finished animation simply stops.
		if (scroller.getState() == WQScroller.State_Fling) {
			// The ext is the one set on this scroller by setRefreshHeader or setRefreshFooter.
			WQRefreshAbsExt ext = scroller.getExt();
			if (ext.getState() == WQRefreshAbsExt.State_Refreshing) {
				scroller.startChangeVisiableHeight(ext.getContentHeight(), WQScroller.State_SpringBack);
			} else {
				scroller.startChangeVisiableHeight(getMinVisiableHeight(ext), WQScroller.State_SpringBack);
			}
		} else {
			// Spring-back, begin and end animations just stop here, leaving the height where the
			// last step set it.
			scroller.stopChangeVisiableHeight();
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		int firstVisiablePosition = getFirstVisiblePosition();
		int lastVisiablePosition = getLastVisiblePosition();
		int itemCount = getCount();
		// Reset on every layout so a delta is only used by animation steps that follow this
		// layout.
		mContentHeightDelta = 0;
		// The final adapter position is the refresh footer container, so this holds only while it
		// is visible.
		if (lastVisiablePosition == itemCount - 1) {
			int headerAndFooterCount = 1;
			// Counts one fixed footer (the refresh container), so this index is the child just
			// before it; index 0 and below are skipped.
			int lastIndex = getChildCount() - headerAndFooterCount - 1;
			if (lastIndex > 0) {
				View currLastVisiableItem = getChildAt(lastIndex);
				if (mLastVisiableItem != currLastVisiableItem) {
					// mLastVisiablePosition still holds the previous layout's value here. If that
					// row is still visible, the delta is its growth plus the divider: old bottom
					// 900, new 1100, divider 2 gives 202.
					if (mLastVisiablePosition >= firstVisiablePosition
							&& mLastVisiablePosition <= lastVisiablePosition) {
						int lastBottom = mLastVisiableItem == null ? 0
								: mLastVisiableItem.getBottom();
						mContentHeightDelta = currLastVisiableItem.getBottom()
								- lastBottom + getDividerHeight();
					} else {
						// The previous last row scrolled out of view, so the delta is the whole
						// list height.
						mContentHeightDelta = getHeight();
					}
				}
				mLastVisiableItem = currLastVisiableItem;
			}
		}
		// Stored after the delta is computed so the next layout compares against this one.
		mFirstVisiablePosition = firstVisiablePosition;
		mLastVisiablePosition = lastVisiablePosition;
		mTotalItemCount = itemCount;
	}

}
