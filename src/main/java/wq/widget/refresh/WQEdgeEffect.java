/*
 * An EdgeEffect whose draw paints nothing and returns false, so a list using it for its edge glow
 * shows no overscroll glow.
 */
package wq.widget.refresh;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.widget.EdgeEffect;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class WQEdgeEffect extends EdgeEffect {

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public WQEdgeEffect(Context context) {
		super(context);
	}
	
	@Override
    public boolean draw(Canvas canvas) {
        return false;
    }

}
