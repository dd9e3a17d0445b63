package com.calbenor.android.ui.decoration;

import android.support.v7.widget.RecyclerView;

import com.ali.android.record.ui.widget.SpaceItemDecoration;
import com.alibaba.vaka.video.R;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.ScreenUtils;

public class FeedItemSpacing {
    public static RecyclerView.ItemDecoration createListSpacing() {
        return new SpaceItemDecoration(15, (spanCount, spanSize, position) ->
            getItemSpacePixels(spanCount, spanSize, position));
    }

    /**
     * Spacing is 0 only for position 0 with spanCount 2, or position 1 (the passed spanSize) with
     * spanCount 4. RTL swaps which check matches, but together they give the same result. Every
     * other item gets feed_list_item_space.
     */
    private static int getItemSpacePixels(int spanCount, int spanSize, int position) {
        if (isEdgeItem(position, spanCount, 1) || isOppositeEdgeItem(position, spanCount, 1)) {
            return 0;
        } else {
            return AppHolder.getContext().getResources().getDimensionPixelSize(R.dimen.feed_list_item_space);
        }
    }

    public static RecyclerView.ItemDecoration createDividerSpacing() {
        int strokeWidthPx = ScreenUtils.dpToPx(1.0F);
        int dividerSpace = ScreenUtils.dpToPx(0.5f);
        return new SpaceItemDecoration(15, (spanCount, spanSize, position) ->
            pickSpacing(dividerSpace, spanCount, spanSize, position));
    }

    private static int pickSpacing(int spaceDimension, int spanCount, int spanSize, int position) {
        // Same rule as getItemSpacePixels with 2 in place of 1: spacing is 0 for position 0 with
        // spanCount 2, or position 2 with spanCount 4. Otherwise spaceDimension is used.
        if (isEdgeItem(position, spanCount, 2) || isOppositeEdgeItem(position, spanCount, 2)) {
            return 0;
        } else {
            return spaceDimension;
        }
    }

    private static boolean isEdgeItem(int position, int spanCount, int spanSize) {
        if (ActivityUtils.isRtl()) {
            return position == spanSize && spanCount == 4;
        } else {
            return position == 0 && spanCount == 2;
        }
    }

    private static boolean isOppositeEdgeItem(int position, int spanCount, int spanSize) {
        if (ActivityUtils.isRtl()) {
            return position == 0 && spanCount == 2;
        } else {
            return position == spanSize && spanCount == 4;
        }
    }
}
