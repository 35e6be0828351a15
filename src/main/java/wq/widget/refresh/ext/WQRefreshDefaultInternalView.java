/*
 * Lays out a refresh indicator: an icon and two centered text lines, a state line and a time line.
 * onMeasure measures the three children, then sizes the view to the full width and the taller of
 * the icon or the text block, plus padding above and below. onLayout reuses those measured heights
 * through measureTextHeight to center the text block vertically. It places the icon centered in
 * the left half when any text is visible, otherwise in the full width. Hidden text views get a
 * zero-size layout and add no height. setLasteUpdateTime writes the time line relative to today's
 * date.
 */
package wq.widget.refresh.ext;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WQRefreshDefaultInternalView extends ViewGroup {

	ImageView mStateImageView;
	TextView mStateTextView,mTimeTextView;
	
	/**
	 * mTextSpacing is the gap in pixels between the two text lines; mPadding is added both above
	 * and below the content.
	 */
	int mTextSpacing,mPadding;
	Date mLasteUpdateTime;
	
	public WQRefreshDefaultInternalView(Context context) {
		super(context);
		
		mStateImageView = new ImageView(context);
		addView(mStateImageView);
		
		mStateTextView = new TextView(context);
		mStateTextView.setGravity(Gravity.CENTER);
		mStateTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		mStateTextView.setTextColor(Color.rgb(0x99, 0x99, 0x99));
		addView(mStateTextView);
		
		mTimeTextView = new TextView(context);
		mTimeTextView.setGravity(Gravity.CENTER);
		mTimeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		mTimeTextView.setTextColor(Color.rgb(0x99, 0x99, 0x99));
		addView(mTimeTextView);
		
		// Converts dp to pixels using the screen density, truncated by the cast; at density 2.0
		// this gives 6 px of spacing and 10 px of padding.
		mTextSpacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				3, context.getResources().getDisplayMetrics());
		mPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				5, context.getResources().getDisplayMetrics());
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		int h = b - t;
		
		// Height of the visible text lines plus the spacing between them, used to center them as
		// one block.
		int textHeight = measureTextHeight();
		
		if(isStateTextVisiable()){
			int textWidth = w;
			int textHeight1 = mStateTextView.getMeasuredHeight();
			int textTop = (h - textHeight)/2;
			int textLeft = 0;
			mStateTextView.layout(textLeft, textTop, textLeft + textWidth, textTop + textHeight1);
		}else{
			mStateTextView.layout(0, 0, 0, 0);
		}
		
		if(isTimeTextVisiable()){
			int textWidth = w;
			int textHeight1 = mTimeTextView.getMeasuredHeight();
			// The time line sits below the state line, so the state view must already be laid out
			// above for getBottom to return its new position.
			int textTop = isStateTextVisiable() ? mStateTextView.getBottom() + mTextSpacing 
					: (h - textHeight)/2;
			int textLeft = 0;
			mTimeTextView.layout(textLeft, textTop, textLeft + textWidth, textTop + textHeight1);
		}else{
			mTimeTextView.layout(0, 0, 0, 0);
		}
		
		int iconWidth = mStateImageView.getMeasuredWidth();
		int iconHeight = mStateImageView.getMeasuredHeight();
		// Example with w=400 and a 40 px icon: with text visible it is (200-40)/2 = 80, so
		// centered in the left half; with no text it is (400-40)/2 = 180.
		int iconLeft = textHeight > 0 ? (w/2 - iconWidth)/2 : (w - iconWidth)/2;
		
		int iconTop = (h - iconHeight)/2;
		mStateImageView.layout(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight);
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(widthMeasureSpec);
		// Measured UNSPECIFIED so the icon takes its drawable's natural size.
		mStateImageView.measure(MeasureSpec.makeMeasureSpec(w,  MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));	
		
		// Text views get exactly the full width so Gravity.CENTER centers their text across the
		// whole row.
		mStateTextView.measure(MeasureSpec.makeMeasureSpec(w,  MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
		
		mTimeTextView.measure(MeasureSpec.makeMeasureSpec(w,  MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
		
		int textHeight = measureTextHeight();
		int maxHeight = Math.max(mStateImageView.getMeasuredHeight(), textHeight);
		// Example: icon 40, text block 46, padding 10 each side gives 66.
		int ph = maxHeight + mPadding + mPadding;
		
		setMeasuredDimension(w, ph);
	}

	/**
	 * Reads measured heights, so the result is only meaningful after the text views have been
	 * measured; the spacing counts only when both lines are visible.
	 */
	private int measureTextHeight() {
		int textHeight = (isStateTextVisiable() ? mStateTextView.getMeasuredHeight() : 0) 
				+ (isTimeTextVisiable() ? mTimeTextView.getMeasuredHeight() : 0);
		if(isStateTextVisiable() && isTimeTextVisiable()) textHeight += mTextSpacing;
		return textHeight;
	}

	public boolean isStateTextVisiable(){
		return mStateTextView.getVisibility() == View.VISIBLE;
	}
	
	public boolean isTimeTextVisiable(){
		return mTimeTextView.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Stores the date and rebuilds the time line. Null shows a no-record message. A date today
	 * shows only the time, a date this year shows month-day and time, and an older date shows the
	 * full year.
	 */
	public void setLasteUpdateTime(Date date){
		mLasteUpdateTime = date;
		if(date == null){
			mTimeTextView.setText("最后更新: 无记录");
		}else{
			Date now = new Date();
			Calendar dateCal = Calendar.getInstance();
			dateCal.setTime(date);
			Calendar nowCal = Calendar.getInstance();
			nowCal.setTime(now);
			boolean isSameYear = false;
			if(dateCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR)){
				isSameYear = true;
			}
			boolean isSameDay = false;
			// The day of year is compared only after the year matches, so the same calendar day in
			// another year is not treated as today.
			if(isSameYear && dateCal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR)){
				isSameDay = true;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("最后更新: ");
			if(isSameDay){
				// Calendar.getInstance and SimpleDateFormat both use the default time zone, so the
				// same-day test and the printed time agree.
				SimpleDateFormat nowFormat = new SimpleDateFormat("今天 HH:mm");
				sb.append(nowFormat.format(date));
			}else if(isSameYear){
				SimpleDateFormat nowFormat = new SimpleDateFormat("MM-dd HH:mm");
				sb.append(nowFormat.format(date));
			}else{
				SimpleDateFormat nowFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				sb.append(nowFormat.format(date));
			}
			mTimeTextView.setText(sb.toString());
			requestLayout();
		}
	}
	
	public Date getLasteUpdateTime(){
		return mLasteUpdateTime;
	}
	
	public TextView getStateTextView(){
		return mStateTextView;
	}
	
	public ImageView getStateImageView(){
		return mStateImageView;
	}
	
	public TextView getTimeTextView(){
		return mTimeTextView;
	}
	
}
