/*
 * WQHUD inserts getView's view and calls onShow and onHide around display.
 */
package wq.widget.hud;

import android.view.View;

public interface WQHUDIconView
{
	View getView(WQHUD hud);
	void onShow();
	void onHide();
}
