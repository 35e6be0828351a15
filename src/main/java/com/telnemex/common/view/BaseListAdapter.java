package com.telnemex.common.view;

import android.widget.BaseAdapter;

/**
 * Base of the app's list adapters. Subclasses give getCount and getView; items are not looked up
 * through the adapter, so getItem returns null and the item id is the position.
 */
public abstract class BaseListAdapter extends BaseAdapter {

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
