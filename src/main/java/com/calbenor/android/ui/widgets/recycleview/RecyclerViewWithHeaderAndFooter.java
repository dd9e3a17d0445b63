/*
 * Extends RecyclerView with a scroll listener that forwards scroll events to an OnScrollCallback
 * and caches the first and last visible adapter positions for linear, grid and staggered layouts.
 * After each scroll callScrollToTopOrBottom uses those cached positions to report reaching the
 * top, reaching the bottom, and nearing the bottom. The bottom report is sent once for each
 * distinct item count. setOnScrollCallback must be called for any of this to run, since it
 * installs the listener.
 */
package com.calbenor.android.ui.widgets.recycleview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.View;

public class RecyclerViewWithHeaderAndFooter extends RecyclerView {

  private int mFirstVisibleItemPosition;
  private int mLastVisibleItemPosition;
  private int[] mFirstPositions;
  private int[] mLastPositions;
  private int mPrevTotalItemCount;
  private OnScrollCallback mOnScrollCallback;
  private final OnScrollListener mOnScrollListener = new OnScrollListener() {
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);

      if (mOnScrollCallback != null) {
        mOnScrollCallback.onScrolled(recyclerView, dx, dy);

        // A dy of zero is reported as scrolling up.
        if (dy > 0) {
          mOnScrollCallback.onScrollDown(recyclerView, dy);
        } else {
          mOnScrollCallback.onScrollUp(recyclerView, dy);
        }
      }

      LayoutManager layoutManager = recyclerView.getLayoutManager();
      if (layoutManager == null) {
        return;
      }
      // GridLayoutManager is tested before LinearLayoutManager because it is a subclass of it and
      // would otherwise take the linear branch.
      if (layoutManager instanceof GridLayoutManager) {
        GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
        mFirstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();
        mLastVisibleItemPosition = gridLayoutManager.findLastVisibleItemPosition();
      } else if (layoutManager instanceof LinearLayoutManager) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        mFirstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
        mLastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
      } else if (layoutManager instanceof StaggeredGridLayoutManager) {
        StaggeredGridLayoutManager staggeredGridLayoutManager
                = (StaggeredGridLayoutManager) layoutManager;

        // Both arrays are sized once from getSpanCount() on the first scroll and reused afterwards.
        if (mFirstPositions == null) {
          mFirstPositions = new int[staggeredGridLayoutManager.getSpanCount()];
        }
        staggeredGridLayoutManager.findFirstVisibleItemPositions(mFirstPositions);
        // Across spans, the smallest first position and the largest last position give the visible
        // range.
        mFirstVisibleItemPosition = findMin(mFirstPositions);

        if (mLastPositions == null) {
          mLastPositions = new int[staggeredGridLayoutManager.getSpanCount()];
        }

        staggeredGridLayoutManager.findLastVisibleItemPositions(mLastPositions);
        mLastVisibleItemPosition = findMax(mLastPositions);
      }

      // Always passes dy 0, so the top and bottom checks run on every scroll.
      callScrollToTopOrBottom(recyclerView, 0);
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      super.onScrollStateChanged(recyclerView, newState);
      if (mOnScrollCallback == null) {
        return;
      }
      mOnScrollCallback.onScrollStateChanged(recyclerView, newState);
    }
  };

  public RecyclerViewWithHeaderAndFooter(Context context) {
    super(context);
  }

  public RecyclerViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RecyclerViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setOnScrollCallback(OnScrollCallback onScrollCallback) {
    // Resetting the count lets onBeforeScrollToBottom fire again for a new callback.
    mPrevTotalItemCount = 0;
    mOnScrollCallback = onScrollCallback;
    // setOnScrollListener replaces any listener set that way, so only this one is active.
    setOnScrollListener(mOnScrollListener);
  }

  public int getFirstVisibleItemPosition() {
    return mFirstVisibleItemPosition;
  }

  public int getLastVisibleItemPosition() {
    return mLastVisibleItemPosition;
  }

  public int getVisibleItemCount() {
    // Clamped at zero; before the first scroll both positions are 0, giving 1.
    return Math.max(mLastVisibleItemPosition - mFirstVisibleItemPosition + 1, 0);
  }

  /**
   * Expects a non-empty array; starting from the first element keeps the result one of the given
   * values.
   */
  private int findMin(int[] datas) {
    int min = datas[0];
    for (int data : datas) {
      min = (data < min) ? data : min;
    }
    return min;
  }

  private int findMax(int[] datas) {
    int max = datas[0];
    for (int data : datas) {
      max = (data > max) ? data : max;
    }
    return max;
  }

  private void callScrollToTopOrBottom(RecyclerView recyclerView, int dy) {
    LayoutManager layoutManager = recyclerView.getLayoutManager();
    int mSpanCount = 1;
    if (layoutManager instanceof GridLayoutManager) {
      mSpanCount = ((GridLayoutManager)layoutManager).getSpanCount();
    } else if (layoutManager instanceof StaggeredGridLayoutManager) {
      mSpanCount = ((StaggeredGridLayoutManager)layoutManager).getSpanCount();
    }

    int childCount = layoutManager.getChildCount();
    int itemCount = layoutManager.getItemCount();

    // Needs at least one laid-out child so the position checks refer to real views.
    if (mOnScrollCallback != null && childCount > 0 && dy == 0) {
      if (mFirstVisibleItemPosition == 0) {
        View view = layoutManager.findViewByPosition(mFirstVisibleItemPosition);
        if (view != null) {
          // Top is reported only when item 0 is visible and its top edge sits exactly at the
          // list's top.
          if (view.getTop() == 0) {
            mOnScrollCallback.onScrollToTop();
          }
        }
      }


      // Threshold is the last index of the second-to-last full row. Example: 10 items and 3 spans
      // give (3 - 1) * 3 - 1 = 5; a linear list of 10 gives 8.
      int mLastItemNum = (itemCount/mSpanCount - 1) * mSpanCount - 1;
      // Few items push the formula below zero, for example 2 items in 3 spans gives -4, so the
      // last index is used instead.
      if (mLastItemNum < 0) {
        mLastItemNum = itemCount - 1;
      }
      if (mLastVisibleItemPosition >= mLastItemNum) {
        mOnScrollCallback.onScrollToBottom();
      }

      // Storing the item count makes this fire once per load; it fires again only after the count
      // changes.
      if (itemCount != mPrevTotalItemCount) {
        if (mLastVisibleItemPosition + childCount >= mLastItemNum) {
          mPrevTotalItemCount = itemCount;
          mOnScrollCallback.onBeforeScrollToBottom();
        }
      }
    }
  }

  public interface OnScrollCallback {

    void onScrollDown(RecyclerView recyclerView, int dy);

    void onScrollUp(RecyclerView recyclerView, int dy);

    void onScrolled(RecyclerView recyclerView, int dx, int dy);

    void onScrollStateChanged(RecyclerView recyclerView, int newState);

    void onScrollToBottom();

    void onBeforeScrollToBottom();

    void onScrollToTop();
  }
}
