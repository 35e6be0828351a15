/*
 * Supplies item count and titles; each item's width defaults to wrap-content and its background to
 * none.
 */
package wq.widget.indicator;

import android.graphics.drawable.Drawable;

public abstract class WQIndicatorAdapter {
	public static final int WIDTH_WRAP_CONTENT = -2;

	public abstract int getCount();

	public abstract CharSequence getText(int position);

	public int getWidth(int postion) {
		return WIDTH_WRAP_CONTENT;
	}

	public Drawable getBackground() {
		return null;
	}
}
