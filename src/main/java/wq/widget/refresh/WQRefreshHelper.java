/*
 * Static helpers the wrappers use to judge a wrapped list, grid or web view. They tell whether it
 * is at its top or bottom and how much content lies below its bottom edge, and they scroll it to
 * either end. Items not on screen are inflated from the adapter and measured with measureChild to
 * get their heights. The helpers also set an ext's Normal or Pulling state from its heights and
 * create ext instances by reflection.
 */
package wq.widget.refresh;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

public class WQRefreshHelper {

	/**
	 * Equal heights count as Normal: with content height 80, visible 100 gives Pulling and visible
	 * 80 gives Normal.
	 */
	public static void extDidOffset(WQRefreshAbsExt ext){
		int state = ext.getState();
		int visiableHeight = ext.getVisiableHeight();
		int contentHeight = ext.getContentHeight();
		if(state != WQRefreshAbsExt.State_Refreshing && 
			state != WQRefreshAbsExt.State_Disabling)	{
			if(visiableHeight > contentHeight) {
				ext.setState(WQRefreshAbsExt.State_Pulling);
			}else {
				ext.setState(WQRefreshAbsExt.State_Normal);
			}
		}
	}
	
	/**
	 * Both AdapterView versions do nothing while the view has no children.
	 */
	public static void scrollToTop(AdapterView view){
		if(view.getChildCount() > 0){
			view.setSelection(0);
		}
	}

	public static void scrollToBottom(AdapterView view){
		if(view.getChildCount() > 0){
			view.setSelection(view.getCount() - 1);
		}
	}
	
	public static void scrollToTop(WebView view){
		view.scrollTo(0, 0);
	}

	public static void scrollToBottom(WebView view){
		// Content height is scaled to pixels, so content 2000, scale 1.5 and height 800 scroll to
		// 2200.
		view.scrollTo(0, (int)(view.getContentHeight() * view.getScale() - view.getHeight()));
	}
	
	public static void scrollToTop(View view){
		if(view instanceof AdapterView){
			scrollToTop((AdapterView) view);
		}else if(view instanceof WebView){
			scrollToTop((WebView) view);
		}
	}

	public static void scrollToBottom(View view){
		if(view instanceof AdapterView){
			scrollToBottom((AdapterView) view);
		}else if(view instanceof WebView){
			scrollToBottom((WebView) view);
		}
	}
	
	public static void offsetBy(AbsListView view, int offset){
		if(offset != 0 && view.getChildCount() != 0){
			view.smoothScrollBy(offset, 0);
		}
	}
	
	/**
	 * An empty list counts as at the top. Otherwise the list is at the top when no item above the
	 * first visible one has a positive measured height and the first child's top is not negative.
	 * E.g. first visible 3, with items 0 to 2 measuring 0 high, is at the top if child 0's top is
	 * 0 or more.
	 */
	public static boolean isAtTop(AdapterView view){
		boolean returnValue = true;
		if(view.getChildCount()!=0){
			int firstPosition = view.getFirstVisiblePosition();
			View child_first = null;
			if(firstPosition != 0){
				int i = 0;
				int max = view.getCount()-1;
				Adapter adapter = view.getAdapter();
				// look for the first item above the visible ones that has a height
				for(boolean returnValue_forloop=true; returnValue_forloop; ){
					if(i < firstPosition){
						child_first = adapter.getView(i, null, view);
						measureChild(view, child_first);
						if(child_first.getMeasuredHeight() > 0) break;
						
						if(i == max) returnValue_forloop = false;
						else i++;
					}else{
						child_first = view.getChildAt(0);
						break;
					}
				}
				if(i<firstPosition) returnValue = false;
			}else{
				child_first = view.getChildAt(0);
			}
			
			if(child_first.getTop() < 0) returnValue = false;
		}
		return returnValue;
	}
	
	/**
	 * Mirror of isAtTop from the end: any positive-height item after the last visible one, or a
	 * last child reaching past the view's height, makes it false.
	 */
	public static boolean isAtBottom(AdapterView view){
		boolean returnValue = true;
		if(view.getChildCount()!=0){
			View child_last = null;
			int lastPosition = view.getLastVisiblePosition();
			int _lastPosition = view.getCount()-1;
			if(lastPosition != _lastPosition){
				int i = _lastPosition;
				int min = 0;
				Adapter adapter = view.getAdapter();
				// look for the last item below the visible ones that has a height
				for(boolean returnValue_forloop = true; returnValue_forloop; ){
					if(i > lastPosition){
						child_last = adapter.getView(i, null, view);
						measureChild(view, child_last);
						if(child_last.getMeasuredHeight() > 0) break;
						
						if(i == min) returnValue_forloop = false;
						else i--;
					}else{
						child_last = view.getChildAt(view.getChildCount()-1);
						break;
					}
				}
				if(i>lastPosition) returnValue = false;
			}else{
				child_last = view.getChildAt(view.getChildCount()-1);
			}
			
			if(child_last.getBottom() > view.getHeight()) returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Returns how far content reaches past the list's bottom, capped at defalutValue and at least
	 * 0; expects at least one child. E.g. overhang 50, cap 120, then two unshown 60-pixel items
	 * with 2-pixel dividers: 112, then 174, so 120 is returned.
	 */
	public static int getOverContentHeight(ListView view, int defalutValue) {
		int returnValue = 0;
		View lastChild = view.getChildAt(view.getChildCount()-1);
		returnValue = lastChild.getBottom() - view.getHeight();
		
		if(returnValue <= defalutValue){
			int lastPosition = view.getLastVisiblePosition();
			if(lastPosition == view.getCount()-1){
				returnValue += view.getDividerHeight();
				returnValue = returnValue > 0 ? returnValue :  0;
			}else{
				Adapter adapter = view.getAdapter();
				for(int i = lastPosition + 1; i < adapter.getCount(); i++){
					lastChild = adapter.getView(i, null, view);
					measureChild(view, lastChild);
					returnValue += lastChild.getMeasuredHeight();
					returnValue += view.getDividerHeight();
					if(returnValue > defalutValue) return defalutValue;
				}
				returnValue = returnValue > 0 ? returnValue :  0;
			}
		}else{
			returnValue = defalutValue;
		}
		return returnValue;
	}
	
	/**
	 * Grid variant: same capping, but it adds the vertical spacing instead of a divider and
	 * measures only one item per remaining row.
	 */
	public static int getOverContentHeight(GridView view, int defalutValue) {
		int returnValue = 0;
		View lastChild = view.getChildAt(view.getChildCount()-1);
		returnValue = lastChild.getBottom() - view.getHeight();
		
		if(returnValue <= defalutValue){
			int lastPosition = view.getLastVisiblePosition();
			if(lastPosition == view.getCount()-1){
				returnValue = returnValue > 0 ? returnValue :  0;
			}else{
				Adapter adapter = view.getAdapter();
				int columnCount = view.getNumColumns();
				int count = adapter.getCount();

				for(int i = lastPosition + 1; i < count; i++){
					// measure one item per row: the last column or the last item
					if(i%columnCount == columnCount - 1 || i >= count-1){	
						lastChild = adapter.getView(i, null, view);	
						measureChild(view, lastChild);
						returnValue += lastChild.getMeasuredHeight();
						returnValue += view.getVerticalSpacing();
						if(returnValue > defalutValue) return defalutValue;
					}
				}
				returnValue = returnValue > 0 ? returnValue :  0;
			}
		}else{
			returnValue = defalutValue;
		}
		return returnValue;
	}
	
	public static boolean isAtTop(WebView view){
		 return view.getScrollY() <= 0;
	}
	
	public static boolean isAtBottom(WebView view){
        //检查是否滑动到了底部   
		int height = (int)(view.getContentHeight() * view.getScale());
        int scrollY = view.getScrollY();
		int viewHeight = view.getHeight();
        int _scrollY = scrollY + viewHeight;
		// E.g. content 2000 at scale 1.5 is 3000 pixels, so scrollY 2200 in an 800-high view
		// counts as the bottom.
		return _scrollY >= height;
	}
	
	/**
	 * Lets an item that isn't laid out, such as one fresh from adapter.getView, report a measured
	 * height. Width is the list's measured width less its list padding. Height is exact only for a
	 * positive layout height; otherwise it is unspecified, so wrap_content, match_parent or
	 * missing params give the natural height.
	 */
	public static void measureChild(AbsListView parent, View child){
		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(), MeasureSpec.EXACTLY);
    	int childWidthSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec, parent.getListPaddingLeft() + parent.getListPaddingRight(), ViewGroup.LayoutParams.MATCH_PARENT);

    	int lpHeight;	
    	ViewGroup.LayoutParams params = child.getLayoutParams();
    	if(params != null){
    		lpHeight = params.height;
    	}else{
    		lpHeight = 0;
    	}
    	int childHeightSpec;
    	if (lpHeight > 0) {
    		childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
    	} else {
    		childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    	} 	
    	child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Same as the AbsListView overload but subtracts plain padding; AbsListView arguments pick the
	 * more specific overload.
	 */
	public static void measureChild(ViewGroup parent, View child){
		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(), MeasureSpec.EXACTLY);
    	int childWidthSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec, parent.getPaddingLeft() + parent.getPaddingRight(), ViewGroup.LayoutParams.MATCH_PARENT);
    	int lpHeight;	
    	ViewGroup.LayoutParams params = child.getLayoutParams();
    	if(params != null){
    		lpHeight = params.height;
    	}else{
    		lpHeight = 0;
    	}
    	int childHeightSpec;
    	if (lpHeight > 0) {
    		childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
    	} else {
    		childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    	} 	
    	child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Builds the ext through its no-argument constructor and sets the package-private context and
	 * refresh view; any failure is printed and null returned, so callers must check.
	 */
	public static <T extends WQRefreshAbsExt> WQRefreshAbsExt newInstanceExt(Class<T> clazz, Context context, WQRefreshView refreshView){
		WQRefreshAbsExt instance = null;
        try {
			instance =clazz.newInstance();
			instance.mContext = context;
			instance.mRefreshView = refreshView;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance;
	}

}
