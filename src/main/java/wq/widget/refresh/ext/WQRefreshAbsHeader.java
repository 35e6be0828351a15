package wq.widget.refresh.ext;

import wq.widget.refresh.WQRefreshAbsExt;
import wq.widget.refresh.WQRefreshView;

/**
 * Header ext that notifies its listener when the state becomes State_Refreshing. Begin and end go
 * through the refresh view's header methods.
 */
public abstract class WQRefreshAbsHeader extends WQRefreshAbsExt
{
	protected OnHeaderRefreshListener mOnHeaderRefreshListener;
	
	public void setOnHeaderRefreshListener(OnHeaderRefreshListener onHeaderRefreshListener)
	{
		mOnHeaderRefreshListener = onHeaderRefreshListener;
	}
	
	public OnHeaderRefreshListener getOnHeaderRefreshListener()
	{
		return mOnHeaderRefreshListener;
	}
	
	@Override
	protected void onStateChange(int state, int prevState)
	{
		super.onStateChange(state, prevState);
		
		//State_Refreshing: 刷新中
		if(state == State_Refreshing && mOnHeaderRefreshListener != null)
		{
			mOnHeaderRefreshListener.onHeaderRefresh(getRefreshView(), this);
		}
	}
	
	@Override
	public void endRefresh()
	{
		getRefreshView().endRefreshHeader();
	}
	
	@Override
	public void beginRefresh()
	{
		getRefreshView().beginRefreshHeader();
	}
	
	/**
	 * T lets a listener receive its own header subclass without a cast.
	 */
	public static interface OnHeaderRefreshListener<T extends WQRefreshAbsHeader>
	{
		public void onHeaderRefresh(WQRefreshView refreshView,T header);
	}
}
