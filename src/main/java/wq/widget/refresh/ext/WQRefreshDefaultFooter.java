/*
 * Shows the footer's state text and image on a WQRefreshDefaultInternalView built in onCreateView.
 * onAttach fills mTextMap with the four default texts and then shows the current state. Each state
 * change stops the image animation and refreshes text and image. endRefresh stamps the view with
 * the current time, and onDetach releases the drawable.
 */
package wq.widget.refresh.ext;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the text for each state from mTextMap, plus a state image that subclasses fill in.
 * State_Disabling hides the image.
 */
public class WQRefreshDefaultFooter extends WQRefreshAbsFooter
{
	public static final String Text_Refreshing = "正在加载更多...";
	public static final String Text_Normal = "上拉加载更多";
	public static final String Text_Pulling = "松开立即加载更多";
	public static final String Text_Disabling = "已经全部加载完毕";
	
	/**
	 * Keyed by state code; a state without an entry gives null to setText.
	 */
	protected Map<Integer,CharSequence> mTextMap;
	
	protected WQRefreshDefaultInternalView mInternalView;
	
	public WQRefreshDefaultFooter()
	{
		super();
		mTextMap = new HashMap<Integer, CharSequence>();
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		mInternalView = new WQRefreshDefaultInternalView(parent.getContext());
		return mInternalView;
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		//detach的时候释放状态图片，避免资源泄露
		Drawable drawable = mInternalView.mStateImageView.getDrawable();
		// The view lets go of the drawable before WQRefreshStateImageHelper releases it.
		mInternalView.mStateImageView.setImageDrawable(null);
		WQRefreshStateImageHelper.release(drawable);
	}
	
	@Override
	public void onAttach()
	{
		super.onAttach();
		
		//状态: State_Normal 普通, State_Pulling 拉动中, State_Refreshing 刷新中, State_Disabling 禁用
		setStateText(State_Normal, Text_Normal);
		setStateText(State_Pulling, Text_Pulling);
		setStateText(State_Refreshing, Text_Refreshing);
		setStateText(State_Disabling, Text_Disabling);
		
		updateStateText();
		updateStateImage();
		
		// Starts with no update time; endRefresh later sets the current one.
		mInternalView.setLasteUpdateTime(null);
	}
	
	@Override
	public void endRefresh()
	{
		super.endRefresh();
		mInternalView.setLasteUpdateTime(new Date());
	}
	
	@Override
	protected void onStateChange(int state, int prevState)
	{
		super.onStateChange(state, prevState);
		
		// Subclasses call this before starting their own arrow or loading animation, so the
		// previous state's animation is stopped first.
		mInternalView.mStateImageView.clearAnimation();
		updateStateText();
		updateStateImage();
	}
	
	public void setStateText(int state,CharSequence text)
	{
		// Replaces any earlier text for the state and redraws at once, so changing the current
		// state's text shows immediately.
		mTextMap.put(state, text);
		updateStateText();
	}
	
	public CharSequence getStateText(int state)
	{
		return mTextMap.get(state);
	}
	
	protected void updateStateText()
	{
		mInternalView.mStateTextView.setText(mTextMap.get(getState()));
	}
	
	protected void updateStateImage()
	{
		Drawable drawable = mInternalView.mStateImageView.getDrawable();
		// The old drawable is released here, and subclasses set a new one only after calling this.
		WQRefreshStateImageHelper.release(drawable);
		
		if(getState() == State_Disabling)
		{
			mInternalView.mStateImageView.setImageBitmap(null);
			mInternalView.mStateImageView.setVisibility(View.INVISIBLE);
		}
		else
		{
			mInternalView.mStateImageView.setVisibility(View.VISIBLE);
		}
	}
}
