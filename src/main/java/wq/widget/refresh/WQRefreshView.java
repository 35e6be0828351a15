/*
 * Declares what a refresh container offers: swapping its pull-down header and pull-up footer by
 * class, optionally with a listener, reading them back, and starting or finishing each refresh
 * from code.
 */
package wq.widget.refresh;

import wq.widget.refresh.ext.WQRefreshAbsFooter;
import wq.widget.refresh.ext.WQRefreshAbsHeader;

public interface WQRefreshView {

	public <T extends WQRefreshAbsHeader> T setRefreshHeader(Class<T> refreshHeaderClass);
	public <T extends WQRefreshAbsHeader> WQRefreshAbsHeader setRefreshHeader(Class<T> refreshHeaderClass, WQRefreshAbsHeader.OnHeaderRefreshListener listener);
	/**
	 * In WQRefreshWrapper this installs the default bounce header again instead of leaving none.
	 */
	public void removeRefreshHeader();
	
	public <T extends WQRefreshAbsFooter> T setRefreshFooter(Class<T> refreshFooterClass);
	public <T extends WQRefreshAbsFooter> T setRefreshFooter(Class<T> refreshFooterClass, WQRefreshAbsFooter.OnFooterRefreshListener listener);
	public void removeRefreshFooter();

	public WQRefreshAbsHeader getRefreshHeader();
	public WQRefreshAbsFooter getRefreshFooter();

	public void beginRefreshHeader();
	public void endRefreshHeader();
	
	public void beginRefreshFooter();
	public void endRefreshFooter();
}
