package wq.widget.refresh.ext;

import wq.widget.refresh.WQRefreshAbsExt;
import wq.widget.refresh.WQRefreshView;

/**
 * Footer ext that notifies its listener when the state becomes State_Refreshing. Begin and end go
 * through the refresh view's footer methods.
 */
public abstract class WQRefreshAbsFooter extends WQRefreshAbsExt
{
	protected OnFooterRefreshListener mOnFooterRefreshListener;
	
	@Override
	protected void onStateChange(int state, int prevState)
	{
		super.onStateChange(state, prevState);
		
		//State_Refreshing: 刷新中
		if(state == State_Refreshing && mOnFooterRefreshListener != null)
		{
			mOnFooterRefreshListener.onFooterRefresh(getRefreshView(), this);
		}
	}
	
	public void setOnFooterRefreshListener(OnFooterRefreshListener onFooterRefreshListener)
	{
		mOnFooterRefreshListener = onFooterRefreshListener;
	}
	
	public OnFooterRefreshListener getOnFooterRefreshListener()
	{
		return mOnFooterRefreshListener;
	}
	
	@Override
	public void endRefresh()
	{
		getRefreshView().endRefreshFooter();
	}
	
	@Override
	public void beginRefresh()
	{
		getRefreshView().beginRefreshFooter();
	}

	/**
	 * T lets a listener receive its own footer subclass without a cast.
	 */
	public static interface OnFooterRefreshListener<T extends WQRefreshAbsFooter>
	{
		public void onFooterRefresh(WQRefreshView refreshView,T footer);
	}
}
