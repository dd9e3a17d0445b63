/*
 * Adds horizontal spacing before the first item of a RecyclerView and, when the list holds more
 * than ten items, after the last one; every other item gets no horizontal offset.
 */
package com.ali.android.record.ui.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class FirstLastSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    private int itemCount;

    public FirstLastSpacingDecoration(int spacing, int itemCount) {
        this.spacing = spacing;
        this.itemCount = itemCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);
        if (itemPosition == 0) {
            outRect.left = spacing;
            outRect.right = 0;
        } else if (itemCount > 10) {
            if (itemPosition == itemCount - 1) {
                outRect.left = 0;
                outRect.right = spacing;
            } else {
                outRect.left = 0;
                outRect.right = 0;
            }
        } else {
            outRect.left = 0;
            outRect.right = 0;
        }
    }
}
