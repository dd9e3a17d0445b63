/*
 * A LinearLayoutManager that catches IndexOutOfBoundsException thrown by the base onLayoutChildren
 * and abandons that layout pass instead of letting the exception propagate. It allows scrolling
 * only while its scrollEnabled flag and the base orientation both permit it.
 */
package com.calbenor.android.ui.widgets.recycleview.layoutmanager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    /**
     * Starts true and is never changed here, so scrolling follows the orientation alone.
     */
    private boolean scrollEnabled = true;

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    public WrapContentLinearLayoutManager(Context context, int orientation,
            boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        }catch (IndexOutOfBoundsException e){
            // skip this layout pass
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        // Both checks must pass: a vertical list never scrolls horizontally, whatever this flag
        // says.
        return scrollEnabled && super.canScrollHorizontally();
    }



    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }
}
