/*
 * A FrameLayout that draws optional one-pixel top and bottom lines over its children. A private
 * LineView fills the container and draws the lines in onDraw, using the shared paint, padding and
 * line-type fields. addView keeps that line view as the last child, so it draws above any child
 * added later. Each line is hidden, full width, or inset from the left by the padding1 dimension.
 */
package com.telnemex.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telnemex.R;

public class ListContainer extends FrameLayout {

    public static final int LineType_Hidden = 0;

    public static final int LineType_Full = 1;

    public static final int LineType_Padding = 2;

    private int padding;

    private Paint paint;

    private LineView lineView;

    /**
     * Both line types start at 0, so both lines stay hidden until a setter is called.
     */
    private int topLineType;

    private int bottomLineType;

    public ListContainer(Context context) {
        super(context);
        init(context);
    }

    public ListContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Adding the line view goes back through this override, so this branch adds it directly
        // and stops the recursion.
        if (child == lineView) {
            super.addView(child, index, params);
        } else {
            super.addView(child, index, params);
            // Removing and re-adding the line view moves it to the end, above the new child.
            removeView(lineView);
            addView(lineView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    private void init(Context context) {
        lineView = new LineView(context);
        // Fills the container, so its size matches the edges being drawn.
        addView(lineView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.line));
        paint.setStrokeWidth(1);

        // getDimension gives pixels, which are truncated to an int.
        padding = (int) context.getResources().getDimension(R.dimen.padding1);
    }

    private class LineView extends View {

        public LineView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float height = getHeight();
            float width = getWidth();
            if (topLineType != LineType_Hidden) { // 上线条
                float paddingLeft = 0;
                if (topLineType == LineType_Padding) {
                    paddingLeft = padding;
                }
                // The top line covers y 0 to 1. With a padding of 16, a padded line spans x 16 to
                // the full width.
                canvas.drawRect(new RectF(paddingLeft, 0, width, 1), paint);
            }

            if (bottomLineType != LineType_Hidden) { // 下线条
                float paddingLeft = 0;
                if (bottomLineType == LineType_Padding) {
                    paddingLeft = padding;
                }
                // The bottom line takes the last pixel row, from height - 1 to height.
                canvas.drawRect(new RectF(paddingLeft, height - 1, width, height), paint);
            }
        }

    }

    public int getBottomLineType() {
        return bottomLineType;
    }

    public void setBottomLineType(int bottomLineType) {
        this.bottomLineType = bottomLineType;
        // The lines are the line view's drawing, which must be redrawn itself.
        lineView.invalidate();
    }

    public int getTopLineType() {
        return topLineType;
    }

    public void setTopLineType(int topLineType) {
        this.topLineType = topLineType;
        lineView.invalidate();
    }


}
