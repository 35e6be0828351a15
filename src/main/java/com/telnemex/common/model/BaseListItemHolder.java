/*
 * Binds views as its parent does, after casting the root view itself to ListContainer, which
 * throws for any other view type.
 */
package com.telnemex.common.model;

import android.view.View;

import com.telnemex.common.view.ListContainer;

public class BaseListItemHolder extends BaseViewHolder {

    public ListContainer listContainer;

    @Override
    public void findViews(View view) {
        listContainer = (ListContainer) view;
        super.findViews(view);
    }

}
