/*
 * A LinearLayoutManager that sizes the RecyclerView to the height of its first item. onMeasure
 * fetches the view for position 0 from the recycler and measures it against the parent specs less
 * padding. It then sets the list's width to the width spec size and its height to that item's
 * measured height. If any of this throws, the default measurement runs instead.
 */
package com.calbenor.android.ui.widgets.recycleview.layoutmanager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class WrapHeightLinearLayoutManager extends LinearLayoutManager{

    public WrapHeightLinearLayoutManager(Context context) {
        super(context);
    }

    public WrapHeightLinearLayoutManager(Context context, int orientation,
                                       boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public WrapHeightLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr,
                                       int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        try {
            // size to the first child's measured height
            View view = recycler.getViewForPosition(0);
            if (view != null) {
                ViewGroup.LayoutParams p = view.getLayoutParams();
                // Padding is subtracted the way ViewGroup does for children, and the spec is
                // combined with the child's LayoutParams size.
                view.measure(ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width),
                        ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height));
                // Only one row's height counts: if the first item measures 120px, the list is
                // 120px tall however many items it holds.
                setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), view.getMeasuredHeight());
            }
        }catch (Exception e) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
        }

    }
}
