/*
 * Log tag names and a global debug switch; DEBUG is not final, so logging in the refresh classes
 * can be turned on at runtime.
 */
package wq.widget.refresh;

public class WQRefreshConst {
	public static boolean DEBUG = false;
	public static final String TAG_TouchEvent = "TouchEvent";
	public static final String TAG_Offset ="Offset";
	public static final String TAG_VisiableHeight = "VisiableHeight";
	public static final String TAG_ContentHeight = "ContentHeight";
	public static final String TAG_OnScrollListener = "OnScrollListener";
	public static final String TAG_OverScroll = "OverScroll";
	public static final String TAG_State = "State";
}
