/*
 * Decides whether a touch counts as at the top, at the bottom or able to scroll down by walking
 * from a root view down through the child under the touch point. Each level tests the view's own
 * vertical scroll ability with canScrollUp or canScrollDown, and transformPointToChild converts
 * the touch into the child's coordinates before the walk descends. Before API 14 the scroll checks
 * fall back to AbsListView positions or scrollY; later versions use canScrollVertically.
 */
package com.calbenor.android.base.smartrefreshlayout.util;

import android.graphics.PointF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * 滚动处理工具类
 */
@SuppressWarnings("unused")
public class ScrollUtils {


    /**
     * Returns false as soon as any view on the touched path can still scroll up. Returns true when
     * the path ends at a leaf, at a group with no child under the point, or when event is null.
     */
    public static boolean isTouchAtTop(View rootView, MotionEvent event) {
        if (canScrollUp(rootView)) {
            return false;
        }

        if (rootView instanceof ViewGroup && event != null) {
            ViewGroup group = (ViewGroup) rootView;
            int size = group.getChildCount();
            PointF point = new PointF();
            // Children are scanned last to first, so the child drawn on top wins; only the first
            // child containing the point is followed, and its siblings are not checked.
            for (int i = size; i > 0; i--) {
                View child = group.getChildAt(i - 1);
                if (ScrollUtils.transformPointToChild(group, child, event.getX(), event.getY(), point)) {

                    // A copy keeps the caller's event unchanged while its location is shifted into
                    // child coordinates.
                    MotionEvent childEvent = MotionEvent.obtain(event);
                    // point holds the parent-to-child delta; for example, parent scrollX 0, child
                    // left 50 and touch x 80 give a delta of -50, so the child sees x 30.
                    childEvent.offsetLocation(point.x, point.y);
                    return isTouchAtTop(child, childEvent);
                }
            }
        }
        return true;
    }


    /**
     * True when a view on the path is scrolled to the bottom yet can still scroll up, meaning it
     * has content above. A view that cannot scroll either way does not count, and a path that ends
     * without such a view returns false. Children are scanned first to last, unlike in
     * isTouchAtTop.
     */
    public static boolean isTouchAtBottom(View rootView, MotionEvent event) {
        if (!canScrollDown(rootView) && canScrollUp(rootView)) {
            return true;
        }
        if (rootView instanceof ViewGroup && event != null) {
            ViewGroup group = (ViewGroup) rootView;
            int size = group.getChildCount();
            PointF point = new PointF();
            for (int i = 0; i < size; i++) {
                View child = group.getChildAt(i);
                if (ScrollUtils.transformPointToChild(group, child, event.getX(), event.getY(), point)) {

                    MotionEvent childEvent = MotionEvent.obtain(event);
                    childEvent.offsetLocation(point.x, point.y);
                    return isTouchAtBottom(child, childEvent);
                }
            }
        }
        return false;
    }

    /**
     * True if any view on the touched path can scroll down; false when the path ends without one
     * or event is null.
     */
    public static boolean isTouchCanScrollDown(View rootView, MotionEvent event) {
        if (canScrollDown(rootView)) {
            return true;
        }
        if (rootView instanceof ViewGroup && event != null) {
            ViewGroup group = (ViewGroup) rootView;
            int size = group.getChildCount();
            PointF point = new PointF();
            for (int i = 0; i < size; i++) {
                View child = group.getChildAt(i);
                if (ScrollUtils.transformPointToChild(group, child, event.getX(), event.getY(), point)) {

                    MotionEvent childEvent = MotionEvent.obtain(event);
                    childEvent.offsetLocation(point.x, point.y);
                    return isTouchCanScrollDown(child, childEvent);
                }
            }
        }
        return false;
    }

    /**
     * 兼容的检测是否可以向上滚动,滚动到了顶部就不能滚动
     */
    public static boolean canScrollUp(View view) {
        // Below API 14 a list can scroll up when its first visible item is past position 0 or its
        // first child's top lies above the top padding, and other views need scrollY > 0. From API
        // 14 on, canScrollVertically(-1) alone decides.
        if (android.os.Build.VERSION.SDK_INT < 14) {
            if (view instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) view;
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            } else {
                return view.getScrollY() > 0;
            }
        } else {
            return view.canScrollVertically(-1);
        }
    }

    /**
     * 兼容的检测是否可以向下滚动,滚动到了底部就不能滚动
     */
    public static boolean canScrollDown(View view) {
        // From API 14 on, canScrollVertically(1) alone decides; older versions use the list's last
        // child position and bottom edge, or scrollY for other views.
        if (android.os.Build.VERSION.SDK_INT < 14) {
            if (view instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) view;
                return absListView.getChildCount() > 0
                        && (absListView.getLastVisiblePosition() < absListView.getChildCount() - 1
                        || absListView.getChildAt(absListView.getChildCount() - 1).getBottom() > absListView.getPaddingBottom());
            } else {
                return view.getScrollY() < 0;
            }
        } else {
            return view.canScrollVertically(1);
        }
    }

    /**
     * 检查触点缩放是否在View中
     */
    public static boolean isPointInView(View view, float localX, float localY, float slop) {
        // slop widens the box on every side. Left and top edges are inclusive and right and bottom
        // exclusive, so with width 100 and slop 0, x=0 is inside and x=100 is outside.
        float left = -slop;
        float top = -slop;
        float right = view.getWidth() + slop;
        float bottom = view.getHeight() + slop;
        return localX >= left && localX < right && localY >= top && localY < bottom;
    }

    /**
     * 将变换坐标从本地转换为这个视图的子视图。
     */
    public static boolean transformPointToChild(ViewGroup group, View child, float localX, float localY, PointF outLocalPoint) {
        float[] localXY = new float[]{localX, localY};
        // Passing an array lets offsetPointByScroll shift both coordinates in place.
        offsetPointByScroll(group, child, localXY);
        boolean isInView = isPointInView(child, localXY[0], localXY[1], 0f);
        if (isInView && outLocalPoint != null) {
            // Stores the offset (child coordinates minus parent coordinates), not the child-space
            // point, so callers can apply it with offsetLocation. outLocalPoint is left untouched
            // when the point misses the child.
            outLocalPoint.set(localXY[0] - localX, localXY[1] - localY);
        }
        return isInView;
    }

    /**
     * 生成包括parent和child之间视图的滚动偏移量的点坐标
     */
    public static void offsetPointByScroll(ViewGroup group, View child, float[] localXY) {
        // Only the parent's scroll and the child's left and top are applied; for example, parent
        // scrollY 200, child top 300 and touch y 150 give y 50 inside the child.
        localXY[0] += group.getScrollX() - child.getLeft();
        localXY[1] += group.getScrollY() - child.getTop();
    }
}
