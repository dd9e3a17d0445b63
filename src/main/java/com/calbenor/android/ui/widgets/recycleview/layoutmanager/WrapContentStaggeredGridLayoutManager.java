/*
 * A StaggeredGridLayoutManager whose onLayoutChildren catches IndexOutOfBoundsException from the
 * base layout and abandons that pass instead of letting it propagate. In everything else it
 * behaves as its parent, and its constructors pass straight through for XML inflation and for span
 * count plus orientation.
 */
package com.calbenor.android.ui.widgets.recycleview.layoutmanager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;

public class WrapContentStaggeredGridLayoutManager extends StaggeredGridLayoutManager  {

    public WrapContentStaggeredGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WrapContentStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        }catch (IndexOutOfBoundsException e){
            // skip this layout pass
        }
    }
}
