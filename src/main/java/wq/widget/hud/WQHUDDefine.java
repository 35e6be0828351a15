package wq.widget.hud;

/**
 * MAX_SCALE is the share of screen width the HUD may span.
 */
public class WQHUDDefine
{
	/**
	* Max Scale
	*/
	public static final float MAX_SCALE = 0.618f;
	
	/**
	* Icon Animation Duration
	*/
	public static final long IconAnimationDuration = 1000;
}
