/*
 * Swaps a list's private top and bottom edge-glow fields, found by reflection on AbsListView, for
 * WQEdgeEffect instances that draw nothing.
 */
package wq.widget.refresh;

import android.content.Context;
import android.os.Build;
import android.widget.AbsListView;

import java.lang.reflect.Field;

public class WQEdgeGlowHandler {
	private Field mEdgeGlowTopField;
    private Field mEdgeGlowBottomField;
	private WQEdgeEffect mEdgeGlowTop;
	private WQEdgeEffect mEdgeGlowBottom;
	
	public WQEdgeGlowHandler(Context context){
		// Above API level 14 only; otherwise both effects stay null.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			mEdgeGlowTop = new WQEdgeEffect(context);
			mEdgeGlowBottom = new WQEdgeEffect(context);
		}
		
		try {
            mEdgeGlowTopField = AbsListView.class.getDeclaredField("mEdgeGlowTop");
            mEdgeGlowTopField.setAccessible(true);
            mEdgeGlowBottomField = AbsListView.class.getDeclaredField("mEdgeGlowBottom");
            mEdgeGlowBottomField.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	public void draw(Object object){
		// If either field lookup failed in the constructor, nothing is written; errors from set,
		// such as a non-AbsListView object, are printed and ignored.
		if(mEdgeGlowTopField != null && mEdgeGlowBottomField != null){
			try {
	            mEdgeGlowTopField.set(object, mEdgeGlowTop);
				mEdgeGlowBottomField.set(object, mEdgeGlowBottom);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
		}
	}
}
