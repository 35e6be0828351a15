/*
 * Static bitmap icon for WQHUD: getView returns the view itself and the show and hide calls do
 * nothing, so the image never animates.
 */
package wq.widget.hud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

public class WQHUDImageIconView extends ImageView implements WQHUDIconView
{
	public WQHUDImageIconView(Context context, Bitmap bitmap)
	{
		super(context);
		this.setImageBitmap(bitmap);
	}
	
	public WQHUDImageIconView(Context context, int drawableResource)
	{
		// Decodes the resource into a bitmap and reuses the bitmap constructor.
		this(context, BitmapFactory.decodeResource(context.getResources(), drawableResource));
	}
	
	@Override
	public View getView(WQHUD hud)
	{
		return this;
	}

	@Override
	public void onShow()
	{
	}

	@Override
	public void onHide()
	{
	}
}
