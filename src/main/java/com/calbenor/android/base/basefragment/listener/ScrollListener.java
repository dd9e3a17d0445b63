/*
 * Scroll listener for RecyclerView that only forwards both callbacks to the base class. The stored
 * context and the state switch, whose single default branch returns, add no behaviour of their
 * own.
 */
package com.calbenor.android.base.basefragment.listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

public class ScrollListener extends RecyclerView.OnScrollListener {
    private Context context;

    public ScrollListener(Context context) {
        this.context = context;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        switch (newState) {
            default:
                return;
        }
    }
}
