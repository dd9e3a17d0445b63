/*
 * Holds a row view and adds no binding logic of its own.
 */
package com.calbenor.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PlaceholderViewHolder extends RecyclerView.ViewHolder {
    public PlaceholderViewHolder(View itemView) {
        super(itemView);
    }
}
