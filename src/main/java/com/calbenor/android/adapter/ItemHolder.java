/*
 * Base view holder whose subclasses bind an item and its position; the start, unbind and recycle
 * hooks do nothing unless overridden.
 */
package com.calbenor.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ItemHolder<D> extends RecyclerView.ViewHolder {
    public ItemHolder(View itemView) {
        super(itemView);
    }

    public void onUnbind() {
    }

    public abstract void bind(D data, int position);

    public void onRecycle() {

    }

    public void onBindStart() {
    }
}
