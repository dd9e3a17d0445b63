/*
 * Adds spacing around RecyclerView items and, when a colour is given, paints that spacing as solid
 * bars. getItemOffsets asks the SpaceProvider for the gap on each edge turned on in edgeFlags,
 * passing the edge, the adapter position and the span index. onDrawOver asks the same provider
 * again to size a bar beside each visible child. For GridLayoutManager items in a right-to-left
 * layout the left and right gaps trade sides. The static isStartEdge and isEndEdge helpers let a
 * provider pick out the outer columns in either direction.
 */
package com.ali.android.record.ui.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.calbenor.base.util.ActivityUtils;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    // Edge flags passed to the SpaceProvider and used in edgeFlags
    private static final int TOP = 1;
    private static final int LEFT = 2;
    private static final int RIGHT = 4;
    private static final int BOTTOM = 8;

    /**
     * Stays null with the two-argument constructor, so onDrawOver paints nothing and only the
     * offsets apply.
     */
    private Drawable divider;

    /**
     * Read once, when the decoration is built; the static helpers below query ActivityUtils on
     * every call instead.
     */
    private boolean isRtl = ActivityUtils.isRtl();

    /**
     * Only narrows the painted bars; the offsets from getItemOffsets are not affected.
     */
    private Rect insets = new Rect();

    private SpaceProvider spaceProvider;

    /**
     * Bit set of the edge flags, e.g. LEFT | RIGHT = 6 turns on only the side gaps.
     */
    private int edgeFlags;

    public SpaceItemDecoration(@ColorInt int color, int edgeFlags, SpaceProvider spaceProvider) {
        this.spaceProvider = spaceProvider;
        this.edgeFlags = edgeFlags;
        divider = new ColorDrawable(color);
    }

    public SpaceItemDecoration(int edgeFlags, SpaceProvider spaceProvider) {
        this.spaceProvider = spaceProvider;
        this.edgeFlags = edgeFlags;
    }

    /**
     * Left and top are added to a bar's bounds, right and bottom subtracted: setInsets(16, 0, 16,
     * 0) on a bar spanning 0..1080 paints 16..1064.
     */
    public void setInsets(int left, int top, int right, int bottom) {
        this.insets.set(left, top, right, bottom);
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Passed to the provider unchanged, including RecyclerView.NO_POSITION (-1) for an item
        // being removed.
        int position = layoutParams.getViewAdapterPosition();
        int itemSpan = getItemSpan(layoutParams);
        // Only GridLayoutManager items are mirrored; staggered grid items still report a span
        // index but keep their left and right as given.
        boolean isGridItem = isGridItem(layoutParams);
        if (hasEdge(LEFT)) {
            // In RTL the provider's LEFT value lands on the right side; with both LEFT and RIGHT
            // on, each side gets the other's value.
            if (isRtl && isGridItem) {
                rect.right = spaceProvider.space(LEFT, position, itemSpan);
            } else {
                rect.left = spaceProvider.space(LEFT, position, itemSpan);
            }
        }
        if (hasEdge(TOP)) {
            rect.top = spaceProvider.space(TOP, position, itemSpan);
        }
        if (hasEdge(RIGHT)) {
            if (isRtl && isGridItem) {
                rect.left = spaceProvider.space(RIGHT, position, itemSpan);
            } else {
                rect.right = spaceProvider.space(RIGHT, position, itemSpan);
            }
        }
        if (hasEdge(BOTTOM)) {
            rect.bottom = spaceProvider.space(BOTTOM, position, itemSpan);
        }
    }

    private boolean hasEdge(int flag) {
        // True only when every bit of flag is set in edgeFlags.
        return (edgeFlags & flag) == flag;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        if (divider == null) {
            return;
        }
        if (hasEdge(TOP) || hasEdge(BOTTOM)) {
            drawVerticalDividers(c, parent);
        }
        if (hasEdge(LEFT) || hasEdge(RIGHT)) {
            drawHorizontalDividers(c, parent);
        }
    }

    /**
     * Paints one full-width bar per visible child, inside the parent's horizontal padding, above
     * the child when TOP is on and below it otherwise.
     */
    private void drawVerticalDividers(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            int itemSpan = getItemSpan(layoutParams);
            int position = layoutParams.getViewAdapterPosition();
            // The edge argument carries only the enabled vertical bits: 1 with just TOP, 8 with
            // just BOTTOM.
            int space = spaceProvider.space((TOP | BOTTOM) & edgeFlags, position, itemSpan);
            if (space > 0) {
                int top, bottom;
                // Child top 200 with space 20 gives a bar from 180 to 200, the strip
                // getItemOffsets reserved.
                if (hasEdge(TOP)) {
                    bottom = child.getTop();
                    top = bottom - space;
                } else {
                    top = child.getBottom();
                    bottom = top + space;
                }
                if (top >= bottom) {
                    continue;
                }
                divider.setBounds(left + insets.left, top + insets.top, right - insets.right, bottom - insets.bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Paints one full-height bar per visible child, inside the parent's vertical padding, on
     * whichever side the offsets put the gap.
     */
    private void drawHorizontalDividers(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            int itemSpan = getItemSpan((RecyclerView.LayoutParams) child.getLayoutParams());
            int position = layoutParams.getViewAdapterPosition();
            int space = spaceProvider.space((LEFT | RIGHT) & edgeFlags, position, itemSpan);
            if (space > 0) {
                int left, right;
                // Grid items swap sides under RTL as in the offsets; LEFT wins when both are
                // set.
                if (hasEdge(LEFT) != (isRtl && isGridItem(layoutParams))) {
                    right = child.getLeft();
                    left = right - space;
                } else {
                    left = child.getRight();
                    right = left + space;
                }
                divider.setBounds(left + insets.left, top + insets.top, right - insets.right, bottom - insets.bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Returns a gap in pixels. It is called once per enabled edge per item during layout, and once
     * per visible child on each draw. A result of zero or less paints no bar.
     */
    public interface SpaceProvider {
        int space(int edge, int position, int itemSpan);
    }

    /**
     * Linear lists always pass 0, so a provider can only tell items apart there by position.
     */
    private int getItemSpan(RecyclerView.LayoutParams layoutParams) {
        if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
            return ((StaggeredGridLayoutManager.LayoutParams) layoutParams).getSpanIndex();
        } else if (layoutParams instanceof GridLayoutManager.LayoutParams) {
            return ((GridLayoutManager.LayoutParams) layoutParams).getSpanIndex();
        } else {
            return 0;
        }
    }

    private boolean isGridItem(RecyclerView.LayoutParams layoutParams) {
        return layoutParams instanceof GridLayoutManager.LayoutParams;
    }

    /**
     * itemCount is the last position, not a count: VideoAlbumFragment passes a span index and 2,
     * the last of its 3 columns.
     */
    public static boolean isStartEdge(int position, int edge, int itemCount) {
        // LTR: isStartEdge(0, LEFT, 2) is true. RTL: the start is the last column, so
        // isStartEdge(2, RIGHT, 2) is true and column 0 is not.
        if (ActivityUtils.isRtl()) {
            return position == itemCount && edge == RIGHT;
        } else {
            return position == 0 && edge == LEFT;
        }
    }

    /**
     * Mirror of isStartEdge: in LTR the end is column itemCount on RIGHT, in RTL column 0 on LEFT.
     */
    public static boolean isEndEdge(int position, int edge, int itemCount) {
        if (ActivityUtils.isRtl()) {
            return position == 0 && edge == LEFT;
        } else {
            return position == itemCount && edge == RIGHT;
        }
    }
}
