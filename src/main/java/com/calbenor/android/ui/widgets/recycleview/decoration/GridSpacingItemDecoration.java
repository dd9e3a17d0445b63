package com.calbenor.android.ui.widgets.recycleview.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adds equal spacing between the cells of a grid with spanCount columns, splitting each gap
 * between neighbouring cells so every column loses the same width. includeEdge decides whether the
 * outer edges also get spacing.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration{

  private boolean includeEdge;  // 是否包含边缘
  private int spacing;  // 间距
  private int spanCount;  // 列数

  public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
    this.spanCount = spanCount;
    this.spacing = spacing;
    this.includeEdge = includeEdge;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view);
    // Assumes each item fills one column, so the column is the position modulo the span count.
    int column = position % spanCount;

    if (includeEdge) {
      // Example with 3 columns and spacing 30: columns get left/right of 30/10, 20/20 and 10/30,
      // each adding to 40.
      outRect.left = spacing - column * spacing / spanCount;
      outRect.right = (column + 1) * spacing / spanCount;

      if (position < spanCount) {
        outRect.top = spacing;
      }
      // With edges every row gets a bottom gap and only the first row a top gap, so rows are
      // spacing apart and spacing from the edges.
      outRect.bottom = spacing;
    } else {
      // Without edges the same 3-column example gives 0/20, 10/10 and 20/0, each adding to 20, and
      // outer edges stay flush.
      outRect.left = column * spacing / spanCount;
      outRect.right = spacing - (column + 1) * spacing / spanCount;
      if (position >= spanCount) {
        outRect.top = spacing;
      }
    }
  }
}
