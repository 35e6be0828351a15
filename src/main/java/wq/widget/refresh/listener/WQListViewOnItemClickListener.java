/*
 * Splits a ListView click by its raw position into a header, footer or cell hook, and each hook
 * gets an index counted within its own group. Subclasses override only the hooks they need.
 */
package wq.widget.refresh.listener;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView标准列表项单击事件
 * 
 */
public class WQListViewOnItemClickListener implements AdapterView.OnItemClickListener {

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(parent instanceof ListView) {
			// 防止Header与Footer影响position
			ListView listView = (ListView) parent;
			int headerCount = listView.getHeaderViewsCount();
			int footerCount = listView.getFooterViewsCount();
			int itemCount = listView.getCount();
			// With 2 headers, 1 footer and a count of 10, position 9 becomes footer 0 and position
			// 5 becomes cell 3.
			if(position < headerCount) {
				onHeaderClick(parent, view, position, id);
			} else if(position >= (itemCount - footerCount)) {
				onFooterClick(parent, view, position - (itemCount - footerCount), id);
			} else {
				onCellClick(parent, view, position - headerCount, id);
			}
		} else {
			// Other adapter views are not split, so the position passes through unchanged.
			onCellClick(parent, view, position, id);
		}
	}
	
	/** 列表头项目单击事件 */
	public void onHeaderClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
	
	/** 列表尾项目单击事件 */
	public void onFooterClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
	
	/** 列表项目单击事件 */
	public void onCellClick(AdapterView<?> parent, View view, int position, long id) {
		
	}

}
