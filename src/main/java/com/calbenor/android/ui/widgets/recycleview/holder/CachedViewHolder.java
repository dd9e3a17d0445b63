/*
 * A RecyclerView view holder that keeps an already built view together with its Context and an
 * empty SparseArray of views. The adapter's onCreateViewHolder creates one through the static
 * create method to hold each header and footer view.
 */
package com.calbenor.android.ui.widgets.recycleview.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public class CachedViewHolder extends RecyclerView.ViewHolder {

    private Context context;
    private View itemView;
    private SparseArray<View> views;

    public CachedViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        this.itemView = itemView;
        this.views = new SparseArray<>();
    }

    public static CachedViewHolder create(Context context, View itemView) {
        return new CachedViewHolder(context, itemView);
    }
}
