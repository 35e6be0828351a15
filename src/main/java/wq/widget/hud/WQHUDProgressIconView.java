/*
 * Pie-style progress icon for WQHUD: a fixed square view that draws a white ring and fills a wedge
 * clockwise from the top in proportion to a clamped progress value. setProgress stores the value
 * and invalidates, so onDraw repaints; show and hide do nothing.
 */
package wq.widget.hud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

public class WQHUDProgressIconView extends View implements WQHUDIconView
{
	private Paint mPaint = new Paint();
	private int mSize;
	private float mStrokeWidth;
	private float mProgress;
	
	public WQHUDProgressIconView(Context context)
	{
		// Default size is 36dp converted to pixels.
		this(context, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36.0f, context.getResources().getDisplayMetrics()));
	}
	
	public WQHUDProgressIconView(Context context, int size)
	{
		super(context);
		
		this.mSize = size;
		this.mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, context.getResources().getDisplayMetrics());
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
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Ignores the parent's measure specs, so the view is always mSize by mSize.
        setMeasuredDimension(mSize, mSize);
    }
	
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
		
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        // Width stands in for height, which relies on the square measure above; the radius is
        // inset by half the stroke so the ring stays inside the view.
        canvas.drawCircle(getWidth() / 2, getWidth() / 2, (getWidth() - 1) / 2 - mStrokeWidth / 2.0f, mPaint);
		
        mPaint.setStyle(Paint.Style.FILL);
		final RectF rectF = new RectF(1, 1, getWidth() - 1, getWidth() - 1);
        // Starts at -90 degrees, the top; progress 0.25 sweeps 90 degrees clockwise.
        canvas.drawArc(rectF, -90, mProgress * 360, true, mPaint);
    }
    
    public void setProgress(float progress)
    {
		if(progress < 0.0f)
		{
			progress = 0.0f;
		}
		
		this.mProgress = progress > 1.0f ? 1.0f : progress;
		
		invalidate();
    }
    
    public float getProgress()
    {
        return this.mProgress;
    }
}
