/*
 * Splits a ListView long press by its raw position into a header, footer or cell hook, and each
 * hook gets an index counted within its own group. Whatever the chosen hook returns goes back to
 * Android.
 */
package wq.widget.refresh.listener;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView标准列表项长按事件
 * 
 */
public class WQListViewOnItemLongClickListener implements AdapterView.OnItemLongClickListener {

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// This starts as false, so Android treats the long press as not consumed unless a hook
		// returns true.
		boolean result = false;

		if(parent instanceof ListView) {
			// 防止Header与Footer影响position
			ListView listView = (ListView) parent;
			int headerCount = listView.getHeaderViewsCount();
			int footerCount = listView.getFooterViewsCount();
			int itemCount = listView.getCount();
			if(position < headerCount) {
				result = onHeaderLongClick(parent, view, position, id);
			} else if(position >= (itemCount - footerCount)) {
				// Footers sit after the last cell, so subtracting count minus footers turns
				// position 9 of 10, with one footer, into footer 0.
				result = onFooterLongClick(parent, view, position - (itemCount - footerCount), id);
			} else {
				result = onCellLongClick(parent, view, position - headerCount, id);
			}
		} else {
			result = onCellLongClick(parent, view, position, id);
		}

		return result;
	}

	/** 列表头项目长按事件 */
	public boolean onHeaderLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}
	
	/** 列表尾项目长按事件 */
	public boolean onFooterLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}
	
	/** 列表项目长按事件 */
	public boolean onCellLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}

}
