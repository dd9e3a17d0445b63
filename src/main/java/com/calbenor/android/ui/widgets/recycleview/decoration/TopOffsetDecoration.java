/*
 * Gives every item a top gap of offset, with the first adapter item getting extraTop more.
 * Example: extraTop 50 and offset 10 give 60 above the first item and 10 above the others.
 */
package com.calbenor.android.ui.widgets.recycleview.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 *
 * Header top offset
 */

public class TopOffsetDecoration extends RecyclerView.ItemDecoration {
  private int extraTop;
  private int offset;

  public TopOffsetDecoration(int extraTop, int itemOffset) {
    this.extraTop = extraTop;
    this.offset = itemOffset;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view);
    if (position == 0) {
      outRect.top = offset + extraTop;
    } else {
      outRect.top = offset;
    }
    // The other sides are zeroed explicitly, so this decoration adds space only on top.
    outRect.left = 0;
    outRect.right = 0;
    outRect.bottom = 0;
  }
}
