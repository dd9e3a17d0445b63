/*
 * A panel for picking a capture filter from a horizontal list, with slide-in and slide-out
 * animation. The option list is built once in initView from FilterOption.getFilterList.
 * mSelectPosition indexes that list and is passed to the adapter as the highlighted position. Item
 * taps report the option with TYPE_CLICK, and switchNextFilter/switchLastFilter, which wrap at
 * either end, report it with TYPE_SCROLL. Hiding, started by the confirm button or the blank
 * space, notifies the listener when the slide starts and sets the view GONE when it ends.
 */
package com.ali.android.record.ui.widget;

import android.animation.Animator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ali.android.R;
import com.ali.android.record.bean.FilterOption;
import com.ali.android.record.bean.bubble.PopupSlideAnimator;
import com.ali.android.record.listener.PopupAnimationListener;
import com.ali.android.record.ui.adapter.FilterAdapter;
import com.ali.android.record.ui.adapter.holder.FilterHolder;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.log.DebugLog;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 拍视频时选择滤镜功能
 *
 */

public class FilterView extends LinearLayout implements View.OnClickListener {
    public static final String TAG = "FilterView";
    /**
     * This is the same list object given to the adapter in initView, so field changes on its
     * options apply to the options the adapter was built with.
     */
    private List<FilterOption> mFilterBeans;
    private FilterAdapter mAdapter = null;
    private WeakReference<RecyclerView> mRecyclerViewRef = null;
    private RecyclerView mRecyclerView;
    private int mSelectPosition = 0;
    private OnFilterViewListener mOnFilterViewListener;
    private View mSpaceView;
    private View mImageViewSure;
    private PopupSlideAnimator mPopupBoardAnimation;

    public interface OnFilterViewListener {

        int TYPE_SCROLL = 1;
        int TYPE_CLICK = 2;

        /**
         * 选中滤镜
         *
         * @param type   event  type
         * @param filter selected filter
         */
        void onFilterClick(int type, FilterOption filter);

        /**
         * fliter view 开始隐藏
         */
        void onHide();

        /**
         * 确定选中的滤镜
         */
        void onSureClick();
    }

    public FilterView(Context context) {
        this(context, null);
    }

    public FilterView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.lf_ugc_publish_record_filter, this, true);

        mSpaceView = this.findViewById(R.id.viewSpace);
        mSpaceView.setOnClickListener(this);

        mRecyclerView = (RecyclerView) this.findViewById(R.id.recyclerViewFilter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        HorizontalSpacingDecoration spacingDecoration = new HorizontalSpacingDecoration(ScreenUtils.
                dpToPx(6f), ScreenUtils.dpToPx(5f));
        mRecyclerView.addItemDecoration(spacingDecoration);
        mRecyclerViewRef = new WeakReference<RecyclerView>(mRecyclerView);
        mAdapter = new FilterAdapter(getContext(), buildFilterData(mSelectPosition), mRecyclerViewRef.get());
        mAdapter.setOnItemClickListener(new FilterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, FilterOption filter, int position) {
                // Only the index is stored here. nameKey and tag are overwritten on the shared
                // option object before it goes to the listener, and only when a listener is set.
                mSelectPosition = position;
                if (null != mOnFilterViewListener) {
                    filter.nameKey = "open";
                    filter.tag = "button";
                    mOnFilterViewListener.onFilterClick(OnFilterViewListener.TYPE_CLICK, filter);
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        mImageViewSure = findViewById(R.id.btnSure);
        mImageViewSure.setOnClickListener(this);
    }

    public void showFilterView() {
        if (null == mPopupBoardAnimation) {
            mPopupBoardAnimation = new PopupSlideAnimator(this);
        }
        // The animator is created lazily and shared with hideFilterView. The duration is set again
        // on every show.
        mPopupBoardAnimation.setDuration(300);
        mPopupBoardAnimation.show();
    }


    public void hideFilterView() {
        if (null == mPopupBoardAnimation) {
            mPopupBoardAnimation = new PopupSlideAnimator(this);
        }
        mPopupBoardAnimation.hide(new PopupAnimationListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view becomes GONE only after the slide-out ends, so isShowing stays true
                // during the animation.
                if (getVisibility() == View.VISIBLE) {
                    setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if (mOnFilterViewListener != null) {
                    // Both onHide and onSureClick fire as the slide-out starts, whether the
                    // confirm button or the blank space started it.
                    mOnFilterViewListener.onHide();
                    mOnFilterViewListener.onSureClick();
                }
            }
        });
    }

    public boolean isFirstFilter() {
        return mSelectPosition == 0;
    }


    public void switchNextFilter() {
        // Clears the old option's flag, then advances with wrap-around: with 10 filters, position
        // 9 goes to 0. The list must be non-empty and the current index valid.
        mFilterBeans.get(mSelectPosition).selected = false;
        mSelectPosition++;
        if (mSelectPosition == mFilterBeans.size()) {
            mSelectPosition = 0;
        }
        if (mAdapter != null) {
            mAdapter.setSelectedPosition(mSelectPosition);
        }
        FilterOption filter = mFilterBeans.get(mSelectPosition);
        filter.selected = true;
        if (mOnFilterViewListener != null) {
            filter.nameKey = "select";
            filter.tag = "slide";
            mOnFilterViewListener.onFilterClick(OnFilterViewListener.TYPE_SCROLL, filter);
        }
    }

    public void switchLastFilter() {
        mFilterBeans.get(mSelectPosition).selected = false;
        mSelectPosition--;
        if (mSelectPosition < 0) {
            // Wraps backward: at position 0 with 10 filters, -1 becomes 10 + (-1) = 9.
            mSelectPosition = mFilterBeans.size() + mSelectPosition;
        }
        if (mAdapter != null) {
            mAdapter.setSelectedPosition(mSelectPosition);
        }
        FilterOption filter = mFilterBeans.get(mSelectPosition);
        filter.selected = true;
        if (mOnFilterViewListener != null) {
            filter.nameKey = "select";
            filter.tag = "slide";
            mOnFilterViewListener.onFilterClick(OnFilterViewListener.TYPE_SCROLL, filter);
        }
    }


    public void setFilterIndex(int filterIndex) {
        // Maps a filter id to its list position through FilterOption. The options' selected flags
        // are left unchanged.
        mSelectPosition = FilterOption.indexOfFilter(filterIndex);
        if (mAdapter != null) {
            mAdapter.setSelectedPosition(mSelectPosition);
        }
    }

    public String getCurrentFilterName() {
        return mFilterBeans.get(mSelectPosition).label;
    }

    public int getCurrentFilterResId() {
        DebugLog.log(TAG, "current pos = " + mSelectPosition);
        return mFilterBeans.get(mSelectPosition).iconRes;
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Marks only the option at currentPosition as selected. initView passes 0, so the first filter
     * starts selected.
     */
    private List<FilterOption> buildFilterData(int currentPosition) {
        mFilterBeans = FilterOption.getFilterList();
        for (int i = 0, isize = mFilterBeans.size(); i < isize; i++) {
            FilterOption filter = mFilterBeans.get(i);
            filter.selected = (i == currentPosition);
        }
        return mFilterBeans;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) {
            // If the selected row is already laid out, its name is coloured directly with the
            // highlight colour. Otherwise the position is handed to the adapter.
            FilterHolder holder = (FilterHolder) mRecyclerView.findViewHolderForLayoutPosition(mSelectPosition);
            if (null != holder) {
                holder.filterName.setTextColor(getContext().getResources().getColor(R.color.lf_color_ffd855));
            } else {
                mAdapter.setSelectedPosition(mSelectPosition);
            }
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }


    public void setFilterViewListener(OnFilterViewListener onFilterViewListener) {
        this.mOnFilterViewListener = onFilterViewListener;
    }

    @Override
    public void onClick(View v) {
        // The confirm button and the blank area both just start the hide animation.
        int viewId = v.getId();
        if (mImageViewSure.getId() == viewId) {
            hideFilterView();
        } else if (mSpaceView.getId() == viewId) {
            hideFilterView();
        }
    }

    public void setSureBtnGone() {
        if (null != mImageViewSure) {
            mImageViewSure.setVisibility(GONE);
        }
    }


    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Android also calls this when an ancestor's visibility changes, so it can run when the
        // panel appears as part of its parent.
        if (visibility == View.VISIBLE) {
            if (mRecyclerView != null) {
                // On becoming visible, the list scrolls to the selected filter and every row is
                // rebound.
                mRecyclerView.scrollToPosition(mSelectPosition);
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
