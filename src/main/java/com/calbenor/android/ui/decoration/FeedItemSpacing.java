package com.calbenor.android.ui.decoration;

import android.support.v7.widget.RecyclerView;

import com.ali.android.record.ui.widget.SpaceItemDecoration;
import com.alibaba.vaka.video.R;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.ScreenUtils;

public class FeedItemSpacing {
    public static RecyclerView.ItemDecoration createListSpacing() {
        return new SpaceItemDecoration(15, (edge, position, spanIndex) ->
            getItemSpacePixels(edge, position, spanIndex));
    }

    /**
     * Spacing is 0 only for the left edge (2) of span 0 and the right edge (4) of span 1, the
     * outer sides of the two columns. RTL swaps which check matches, but together they give the
     * same result. Every other edge gets feed_list_item_space.
     */
    private static int getItemSpacePixels(int edge, int position, int spanIndex) {
        if (isEdgeItem(spanIndex, edge, 1) || isOppositeEdgeItem(spanIndex, edge, 1)) {
            return 0;
        } else {
            return AppHolder.getContext().getResources().getDimensionPixelSize(R.dimen.feed_list_item_space);
        }
    }

    public static RecyclerView.ItemDecoration createDividerSpacing() {
        int strokeWidthPx = ScreenUtils.dpToPx(1.0F);
        int dividerSpace = ScreenUtils.dpToPx(0.5f);
        return new SpaceItemDecoration(15, (edge, position, spanIndex) ->
            pickSpacing(dividerSpace, edge, position, spanIndex));
    }

    private static int pickSpacing(int spaceDimension, int edge, int position, int spanIndex) {
        // Same rule as getItemSpacePixels with 2 in place of 1: spacing is 0 for the left edge of
        // span 0 or the right edge of span 2. Otherwise spaceDimension is used.
        if (isEdgeItem(spanIndex, edge, 2) || isOppositeEdgeItem(spanIndex, edge, 2)) {
            return 0;
        } else {
            return spaceDimension;
        }
    }

    private static boolean isEdgeItem(int spanIndex, int edge, int lastSpanIndex) {
        if (ActivityUtils.isRtl()) {
            return spanIndex == lastSpanIndex && edge == 4;
        } else {
            return spanIndex == 0 && edge == 2;
        }
    }

    private static boolean isOppositeEdgeItem(int spanIndex, int edge, int lastSpanIndex) {
        if (ActivityUtils.isRtl()) {
            return spanIndex == 0 && edge == 2;
        } else {
            return spanIndex == lastSpanIndex && edge == 4;
        }
    }
}
