/*
 * Gives the first RecyclerView item leftSpacing on its left and every other item none, and sets
 * each item's right offset from its layout position.
 */
package com.ali.android.record.ui.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HorizontalSpacingDecoration extends RecyclerView.ItemDecoration {

    private int leftSpacing = 0;
    private int rightSpacing = 0;

    public HorizontalSpacingDecoration(int leftSpacing, int rightSpacing) {
        this.leftSpacing = leftSpacing;
        this.rightSpacing = rightSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Positions are compared against the layout manager's live item count, so the last-item
        // rule follows the current data rather than a fixed count.
        if (parent.getChildLayoutPosition(view) == 0) {
            outRect.left = leftSpacing;
        } else {
            outRect.left = 0;
        }
        // The item at position getItemCount() - 1 gets leftSpacing on its right. Every other item
        // gets rightSpacing.
        if (parent.getChildLayoutPosition(view) == parent.getLayoutManager().getItemCount() - 1) {
            outRect.right = leftSpacing;
        } else {
            outRect.right = rightSpacing;
        }
    }
}
