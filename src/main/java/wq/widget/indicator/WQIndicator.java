/*
 * Shows a horizontally scrolling strip of tab titles with a bar under the selected one, and can
 * follow a ViewPager. Each adapter item becomes a TextView in a LinearLayout. That row sits in a
 * FrameLayout together with one bar view, which is placed by hand with layout(). Clicks and pager
 * page selections both go through setCurrentPostion: it marks the selected child, asks the pager
 * to move if one is attached and notifies the listener. Pager scroll callbacks move the bar
 * smoothly through the progress form of indicateTo, which turns progress into pixels. The last
 * position and offset are kept so onLayout and the style setters can place the bar again.
 */
package wq.widget.indicator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 可横向滚动的Indicator视图，可与ViewPager联动
 */

public class WQIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener,
		View.OnClickListener {

	/**
	 * indicator底部布局
	 */
	public final static int INDICATOR_GRAVITY_BOTTOM = 0;
	/**
	 * indicator顶部布局
	 */
	public final static int INDICATOR_GRAVITY_TOP = 1;
	/**
	 * indicator居中布局
	 */
	public final static int INDICATOR_GRAVITY_CENTER = 2;
	/**
	 * Log tags used only when DEBUG is true.
	 */
	public static final String TAG_IndicateToOffset = "IndicateToOffset";
	public static final String TAG_IndicateToProgress = "IndicateToProgress";
	public static final String TAG_PageScrolled = "PageScrolled";
	/**
	 * Static and true by default, so every instance logs each bar move and each page scroll until
	 * this is set false.
	 */
	public static boolean DEBUG = true;
	private Drawable mIndicatorBackground;
	private int mIndicatorHeight;
	private int mIndicatorGravity;
	private int mIndicatorOffset;
	/**
	 * Pixel shift of the bar from its centred spot over mCurrentOffsetPostion, as last passed to
	 * indicateTo; onLayout and the style setters replay it.
	 */
	private int mCurrentOffset;
	/**
	 * The item mCurrentOffset is measured from: past a page's halfway point, the next one.
	 */
	private int mCurrentOffsetPostion;
	/**
	 * Both paddings are taken from each side of the item width to get the bar width.
	 */
	private int mIndicatorPadding;
	private int mTextPadding;
	private float mTextSize;
	private ColorStateList mTextColor;
	private FrameLayout mContainer;
	private LinearLayout mItemContainer;
	private View mIndicatorView;
	/**
	 * Selected item index; -1 means none is selected.
	 */
	private int mCurrentPostion;
	private ViewPager mViewPager;
	private WQIndicatorAdapter mAdapter;
	/**
	 * When true, each bar move also scrolls the strip so the bar is centred.
	 */
	private boolean mAutoOffset = true;
	private OnPostionChangeListener mOnPostionChangeListener;

	public WQIndicator(Context context) {
		this(context, null);
	}

	public WQIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WQIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// Starts at -1 so the first setCurrentPostion(0) is not skipped as unchanged.
		mCurrentPostion = -1;
		mContainer = new FrameLayout(context);
		addView(mContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		mItemContainer = new LinearLayout(context);
		mItemContainer.setOrientation(LinearLayout.HORIZONTAL);
		mContainer.addView(mItemContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		mIndicatorView = new View(context);
		// The bar gets 0x0 params and is sized only by explicit layout() calls; index -1 adds it
		// after the item row, so it draws on top of the items.
		mContainer.addView(mIndicatorView, -1, new FrameLayout.LayoutParams(0, 0));

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WQIndicator);
		mTextSize = ta.getDimension(R.styleable.WQIndicator_textSize, TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics()));
		mTextColor = ta.getColorStateList(R.styleable.WQIndicator_textColor);
		mTextPadding = (int) ta.getDimension(R.styleable.WQIndicator_textPadding, 0);
		mIndicatorPadding = (int) ta.getDimension(R.styleable.WQIndicator_indicatorPadding, 0);
		// Default is 2dp rounded to the nearest pixel, e.g. 2dp at density 1.5 gives 3.0 + 0.5,
		// truncated to 3.
		mIndicatorHeight = ta.getLayoutDimension(R.styleable.WQIndicator_indicatorHeight,
				(int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context
						.getResources().getDisplayMetrics()) + .5));
		mIndicatorGravity = ta.getInt(R.styleable.WQIndicator_indicatorGravity, INDICATOR_GRAVITY_BOTTOM);
		mIndicatorOffset = (int) ta.getDimension(R.styleable.WQIndicator_indicatorOffset, 0);
		mIndicatorBackground = ta.getDrawable(R.styleable.WQIndicator_indicatorBackground);
		if (mIndicatorBackground == null) {
			mIndicatorBackground = new ColorDrawable(Color.BLACK);
		}
		mIndicatorView.setBackgroundDrawable(mIndicatorBackground);
		ta.recycle();
	}

	/**
	 * Rebuilds every item view from the adapter with the current text size, padding and colour,
	 * then selects item 0. With no adapter or no items, the strip stays empty and the bar is
	 * collapsed. With a pager attached, selecting item 0 also asks the pager for page 0.
	 */
	private void reloadData() {
		mCurrentPostion = -1;
		mIndicatorView.layout(0, 0, 0, 0);
		mItemContainer.removeAllViews();
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			CharSequence text = mAdapter.getText(i);
			TextView view = new TextView(getContext());
			view.setGravity(Gravity.CENTER);
			view.setText(text);
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			view.setClickable(true);
			view.setOnClickListener(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				view.setBackground(mAdapter.getBackground());
			} else {
				view.setBackgroundDrawable(mAdapter.getBackground());
			}
			int p = getTextPadding();
			view.setPadding(p, 0, p, 0);
			if (mTextColor != null) {
				view.setTextColor(mTextColor);
			}
			// The default WIDTH_WRAP_CONTENT (-2) equals LayoutParams.WRAP_CONTENT, so items are
			// sized to their text unless the adapter gives a width.
			int w = mAdapter.getWidth(i);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w,
					LinearLayout.LayoutParams.MATCH_PARENT);
			mItemContainer.addView(view, params);
		}
		setCurrentPostion(0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Item bounds are only known after layout, so the bar is placed again here from the stored
		// position and offset.
		indicateTo(mCurrentOffsetPostion, mCurrentOffset);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mViewPager != null) {
			// Removing before adding keeps the listener from being registered twice when the view
			// is attached again.
			mViewPager.removeOnPageChangeListener(this);
			mViewPager.addOnPageChangeListener(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(this);
		}
	}

	/**
	 * 移动到指定位置
	 * 
	 * @param postion
	 *            第几个Item
	 * @param offset
	 *            偏移量
	 */
	private void indicateTo(int postion, int offset) {
		// The bar width is the item width minus twice each padding; the bar is centred in the
		// item, then shifted by offset. E.g. an item at left 100 with width 120, indicator padding
		// 10 and text padding 5 gives width 90 and left 100 + 15 = 115, so the bar ends at 205.
		if (checkPostion(postion)) {
			if (DEBUG) {
				Log.d(TAG_IndicateToOffset, "" + postion + "," + offset);
			}
			// State is stored only for valid positions, so a rejected call keeps the last good
			// position and offset.
			mCurrentOffsetPostion = postion;
			mCurrentOffset = offset;
			View itemView = mItemContainer.getChildAt(postion);
			final int iw = itemView.getWidth();
			int width = itemView.getWidth() - mIndicatorPadding * 2 - mTextPadding * 2;
			int left = itemView.getLeft();
			left += (iw - width) / 2;
			left += offset;

			int vh = getHeight();
			int top = 0;
			// Any gravity other than TOP or CENTER is treated as bottom; the offset is then added,
			// so positive values move the bar down. E.g. height 48 with a 3px bar at the bottom
			// gives top 45.
			if (mIndicatorGravity == INDICATOR_GRAVITY_TOP) {
				top = 0;
			} else if (mIndicatorGravity == INDICATOR_GRAVITY_CENTER) {
				top = (vh - mIndicatorHeight) / 2;
			} else {
				top = vh - mIndicatorHeight;
			}
			top += mIndicatorOffset;
			final int right = left + width;
			final int bottom = top + mIndicatorHeight;
			mIndicatorView.layout(left, top, right, bottom);
			if (mAutoOffset) {
				contentOffsetToIndicateCenter();
			}
		}
	}

	/**
	 * 根据progress移动
	 * 
	 * @param postion
	 *            第几个Item
	 * @param progress
	 *            进度
	 */
	private void indicateTo(int postion, float progress) {
		// Turns fractional progress into pixels using the gap between this item's centre and a
		// neighbour's centre. Negative progress uses the previous item and positive uses the next;
		// at either end, or with zero progress, the item's own width is used. E.g. centres 60 and
		// 180 with progress 0.25 give 120 * 0.25 + 0.5 = 30.5, cast to 30.
		if (checkPostion(postion)) {
			View itemView = mItemContainer.getChildAt(postion);
			int offset = itemView.getLeft() + itemView.getWidth() / 2;
			int distance = 0;
			if (progress < 0 && postion > 0) {
				View preView = mItemContainer.getChildAt(postion - 1);
				int preOffset = preView.getLeft() + preView.getWidth() / 2;
				distance = offset - preOffset;
			} else if (progress > 0 && postion < mItemContainer.getChildCount() - 1) {
				View next = mItemContainer.getChildAt(postion + 1);
				int nextOffset = next.getLeft() + next.getWidth() / 2;
				distance = nextOffset - offset;
			} else {
				distance = itemView.getWidth();
			}
			int px = (int) (distance * progress + 0.5);
			if (DEBUG) {
				Log.d(TAG_IndicateToProgress, "postion=" + postion + ",distance=" + distance
						+ ",progress=" + progress + ",offset=" + px);
			}
			indicateTo(postion, px);
		}
	}

	/**
	 * 设置指定位置
	 * 
	 * @param postion
	 *            第几个Item
	 */
	public void setCurrentPostion(int postion) {
		// Skipping unchanged positions also stops the loop from setCurrentItem back through
		// onPageSelected.
		if (checkPostion(postion) && mCurrentPostion != postion) {
			for (int i = 0; i < mItemContainer.getChildCount(); i++) {
				View item = mItemContainer.getChildAt(i);
				item.setSelected(i == postion);
			}
			int prevPosition = mCurrentPostion;
			mCurrentPostion = postion;
			// 首先，尝试使用ViewPager跳转
			boolean isHanle = false;
			if (mViewPager != null) {
				isHanle = true;
				// With a pager attached, the bar is not moved here; it follows the pager's
				// onPageScrolled callbacks instead.
				mViewPager.setCurrentItem(postion, true);
			}
			// 其次，做响应跳转
			if (!isHanle) {
				indicateTo(postion, 0);
			}
			// 最后，执行监听器
			if (mOnPostionChangeListener != null) {
				// Passes the previous position first, which is -1 on the first selection after a
				// reload, and the new position second.
				mOnPostionChangeListener.onPostionChange(prevPosition, postion);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only item TextViews have this listener; a view that is not in the row returns -1 and is
		// ignored.
		int postion = mItemContainer.indexOfChild(v);
		if (postion != -1) {
			setCurrentPostion(postion);
		}
	}

	/**
	 * 检查Postion是否有效
	 */
	private boolean checkPostion(int postion) {
		int count = mItemContainer.getChildCount();
		// False when there are no items or the position is outside 0..count-1.
		return count == 0 ? false : postion >= 0 && postion <= count - 1;
	}

	/**
	 * indicator 高度
	 */
	public int getIndicatorHeight() {
		return mIndicatorHeight;
	}

	/**
	 * 设置 indicator 高度
	 */
	public void setIndicatorHeight(int indicatorHeight) {
		this.mIndicatorHeight = indicatorHeight;
		indicateTo(mCurrentOffsetPostion, mCurrentOffset);
	}

	/**
	 * INDICATOR 左右 padding
	 */
	public int getIndicatorPadding() {
		return mIndicatorPadding;
	}

	/**
	 * 设置 INDICATOR 左右 padding
	 */
	public void setIndicatorPadding(int indicatorPadding) {
		this.mIndicatorPadding = indicatorPadding;
		indicateTo(mCurrentOffsetPostion, mCurrentOffset);
	}

	/**
	 * 根据indicator位置自动移动容器，使indicator居中
	 */
	public void contentOffsetToIndicateCenter() {
		// Scrolls so the bar's centre sits at the middle of the view, limited to
		// 0..contentWidth-width. E.g. a 300px view, 800px content and bar centre 700 give 550,
		// clamped to 500.
		int width = getWidth();

		int contentWidth = mItemContainer.getWidth();

		int to = mIndicatorView.getLeft() + mIndicatorView.getWidth() / 2 - width / 2;

		int min = 0;
		int max = contentWidth - width;
		if (to < min) {
			to = min;
		} else if (to > max) {
			to = max;
		}
		scrollTo(to, 0);
	}

	/**
	 * 设置ViewPager
	 */
	public void setViewPager(ViewPager viewPager) {
		// Detaches from the old pager first, so only the current pager moves the strip.
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(this);
		}
		this.mViewPager = viewPager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(this);
		}
	}

	/**
	 * 获取ViewPager
	 */
	public ViewPager getViewPager() {
		return mViewPager;
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentPostion(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		int p = position;
		float o = positionOffset;
		// Past halfway, the bar is measured from the next item with negative progress, so it stays
		// tied to the nearer item. E.g. position 2 at 0.7 becomes item 3 at -0.3. The last item is
		// never advanced.
		if (positionOffset > 0.5 && position < mItemContainer.getChildCount() - 1) {
			p++;
			o = -(1 - positionOffset);
		}
		if (DEBUG) {
			Log.d(TAG_PageScrolled, position + "," + positionOffset + " -> " + p + "," + o);
		}
		indicateTo(p, o);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * 设置Adapter
	 */
	public void setAdapter(WQIndicatorAdapter adapter) {
		this.mAdapter = adapter;
		reloadData();
	}

	/**
	 * 设置文字大小
	 */
	public void setTextSize(float textSize) {
		this.mTextSize = textSize;
		// Text size and padding are set on item views when they are built, so changing them
		// rebuilds every item and resets the selection to 0.
		reloadData();
	}

	/**
	 * 设置文字颜色
	 */
	public void setTextColor(ColorStateList textColor) {
		this.mTextColor = textColor;
		// Colour is applied to the existing views in place, so the selection is kept.
		for (int i = 0; i < mItemContainer.getChildCount(); i++) {
			TextView textView = (TextView) mItemContainer.getChildAt(i);
			textView.setTextColor(textColor);
		}
	}

	/**
	 * 设置Item TextView 左右 PADDING
	 */
	public void setTextPadding(int textPadding) {
		this.mTextPadding = textPadding;
		reloadData();
	}

	/**
	 * 设置 Indicator 背景
	 */
	public void setIndicatorBackground(Drawable indicatorBackground) {
		this.mIndicatorBackground = indicatorBackground;
		// Only the drawable changes; the bar keeps its current bounds.
		mIndicatorView.setBackgroundDrawable(indicatorBackground);
	}

	/**
	 * 设置 indicator 位置
	 */
	public void setIndicatorGravity(int indicatorGravity) {
		this.mIndicatorGravity = indicatorGravity;
		// The gravity, offset, height and padding setters replay the stored position and offset to
		// place the bar again at once.
		indicateTo(mCurrentOffsetPostion, mCurrentOffset);
	}

	/**
	 * 设置 indicator的偏移
	 */
	public void setIndicatorOffset(int indicatorOffset) {
		this.mIndicatorOffset = indicatorOffset;
		indicateTo(mCurrentOffsetPostion, mCurrentOffset);
	}

	/**
	 * 设置位置改变监听器
	 */
	public void setOnPostionChangeListener(OnPostionChangeListener l) {
		this.mOnPostionChangeListener = l;
	}

	/**
	 * 设置自动滚动 use contentOffsetToIndicateCenter() method
	 */
	public void setAutoOffset(boolean autoOffset) {
		// Affects only later bar moves; it does not scroll now.
		this.mAutoOffset = autoOffset;
	}

	/**
	 * 获取Adapter
	 */
	public WQIndicatorAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * 获取Indicator TextColor
	 */
	public ColorStateList getTextColor() {
		return mTextColor;
	}

	/**
	 * 获取Indicator TextSize
	 */
	public float getTextSize() {
		return mTextSize;
	}

	/**
	 * 获取Indicator TextPadding
	 */
	public int getTextPadding() {
		return mTextPadding;
	}

	/**
	 * 获取Indicator Offset
	 */
	public int getIndicatorOffset() {
		return mIndicatorOffset;
	}

	/**
	 * 获取Indicator Gravity
	 */
	public int getIndicatorGravity() {
		return mIndicatorGravity;
	}

	/**
	 * 获取Indicator Background
	 */
	public Drawable getIndicatorBackground() {
		return mIndicatorBackground;
	}

	/**
	 * 是否自动滚动
	 */
	public boolean isAutoOffset() {
		return mAutoOffset;
	}

	/**
	 * 获取位置改变监听器
	 */
	public OnPostionChangeListener getOnPostionChangeListener() {
		return mOnPostionChangeListener;
	}

	/**
	 * Called with the previous and the new position after each accepted selection.
	 */
	public interface OnPostionChangeListener {
		void onPostionChange(int current, int next);
	}
}
