/*
 * Splits a ListView selection by its raw position into a header, footer or cell hook, and each
 * hook gets an index counted within its own group. Subclasses therefore see cell indices that skip
 * the headers.
 */
package wq.widget.refresh.listener;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView标准列表项选中事件
 * 
 */
public class WQListViewOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if(parent instanceof ListView) {
			// 防止Header与Footer影响position
			ListView listView = (ListView) parent;
			int headerCount = listView.getHeaderViewsCount();
			int footerCount = listView.getFooterViewsCount();
			int itemCount = listView.getCount();
			if(position < headerCount) {
				onHeaderSelected(parent, view, position, id);
			} else if(position >= (itemCount - footerCount)) {
				onFooterSelected(parent, view, position - (itemCount - footerCount), id);
			} else {
				// With 2 headers, position 5 arrives here as cell 3.
				onCellSelected(parent, view, position - headerCount, id);
			}
		} else {
			// Other adapter views are not split, so the position passes through unchanged.
			onCellSelected(parent, view, position, id);
		}
	}
	
	/** 列表头项目选中事件 */
	public void onHeaderSelected(AdapterView<?> parent, View view, int position, long id) {
		
	}
	
	/** 列表尾项目选中事件 */
	public void onFooterSelected(AdapterView<?> parent, View view, int position, long id) {
		
	}
	
	/** 列表项目选中事件 */
	public void onCellSelected(AdapterView<?> parent, View view, int position, long id) {
		
	}

	/**
	 * This is not split by group: clearing the selection reaches this single empty hook.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

}
