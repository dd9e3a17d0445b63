/*
 * Reports whether the view supplied by a ScrollableContainer is scrolled to its top and forwards
 * flings to it, picking the platform scroll call by view type. The container is asked for its view
 * on every call, so that view may change between calls. With no container or no view, isAtTop
 * reports true and fling does nothing.
 */
package com.calbenor.android.ui.widgets;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;

public class ScrollableHelper {
    public interface ScrollableContainer {
        View getScrollableView();
    }

    private ScrollableContainer scrollableContainer;

    public void setScrollableContainer(ScrollableContainer scrollableContainer) {
        this.scrollableContainer = scrollableContainer;
    }

    private View resolveScrollableView() {
        return scrollableContainer == null ? null : scrollableContainer.getScrollableView();
    }

    /**
     * AdapterView, ScrollView, RecyclerView and WebView are checked here; any other view type
     * throws IllegalStateException.
     */
    public boolean isAtTop() {
        View scrollableView = resolveScrollableView();
        if (scrollableView == null) {
            return true;
        }

        if (scrollableView instanceof AdapterView) {
            return isAdapterViewAtTop((AdapterView) scrollableView);
        } else if (scrollableView instanceof ScrollView) {
            return isScrollViewAtTop((ScrollView) scrollableView);
        } else if (scrollableView instanceof RecyclerView) {
            return isRecyclerViewAtTop((RecyclerView) scrollableView);
        } else if (scrollableView instanceof WebView) {
            return isWebViewAtTop((WebView) scrollableView);
        } else {
            throw new IllegalStateException("scrollableView must be a instance of AdapterView|ScrollView|RecyclerView");
        }
    }

    private static boolean isRecyclerViewAtTop(RecyclerView recyclerView) {
        if (recyclerView != null) {
            // An empty list counts as being at the top; otherwise canScrollVertically(-1) checks
            // whether any upward scroll remains.
            return recyclerView.getChildCount() <= 0 || !recyclerView.canScrollVertically(-1);
        } else {
            return false;
        }
    }

    private static boolean isAdapterViewAtTop(AdapterView adapterView) {
        if (adapterView != null) {
            int firstItemPosition = adapterView.getFirstVisiblePosition();
            View child = adapterView.getChildAt(0);
            // No child means nothing is laid out yet, and this is treated as being at the top.
            if (child == null) {
                return true;
            }
            int topOffset = child.getTop();
            // Both checks are needed: position 0 alone is still true while the first row is partly
            // scrolled off, for example with its top at -40.
            return firstItemPosition == 0 && topOffset == 0;
        }
        return false;
    }

    private static boolean isScrollViewAtTop(ScrollView scrollView) {
        if (scrollView != null) {
            return scrollView.getScrollY() <= 0;
        }
        return false;
    }

    private static boolean isWebViewAtTop(WebView webView) {
        if (webView != null) {
            return webView.getScrollY() <= 0;
        } else {
            return false;
        }
    }

    @SuppressLint("NewApi")
    public void fling(int velocityY, int deltaY, int duration) {
        View scrollableView = resolveScrollableView();

        // List views scroll by a distance over a duration and ignore velocityY, while the other
        // types use velocityY alone. Unmatched types, including AdapterViews that are not
        // AbsListView, are ignored.
        if (scrollableView instanceof AbsListView) {
            ((AbsListView) scrollableView).smoothScrollBy(deltaY, duration);
        } else if (scrollableView instanceof ScrollView) {
            ((ScrollView) scrollableView).fling(velocityY);
        } else if (scrollableView instanceof RecyclerView) {
            ((RecyclerView) scrollableView).fling(0, velocityY);
        } else if (scrollableView instanceof WebView) {
            ((WebView) scrollableView).flingScroll(0, velocityY);
        }
    }
}
