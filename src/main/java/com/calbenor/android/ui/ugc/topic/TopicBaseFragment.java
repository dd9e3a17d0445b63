/*
 * Base list fragment for a topic's video lists. It reads the hashtag id and referrer from its
 * arguments and reports vertical scroll direction to an OnScrollListener, so the host can show or
 * hide the record button. It can also preload the first visible videos. Subclasses supply the
 * layout manager and page data, and the listener is dropped in onDestroy.
 */
package com.calbenor.android.ui.ugc.topic;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.calbenor.android.base.basefragment.fragment.BaseListFragment;
import com.calbenor.android.base.basefragment.model.ErrorCustomInfo;
import com.calbenor.android.ui.ugc.UgcUtils;
import com.calbenor.android.ui.widgets.ScrollableHelper;

public abstract class TopicBaseFragment extends BaseListFragment implements ScrollableHelper.ScrollableContainer {
    /**
     * Argument keys written by newInstance in subclasses and read back in onCreate.
     */
    protected static final String UGC_TOPIC_ID = "ugc_topic_id";
    protected static final String UGC_TOPIC_REFER = "ugc_topic_refer";
    /**
     * Column count used by the hot grid's GridLayoutManager.
     */
    protected static final int SPAN_COUNT = 3;
    protected String mHashTagId;
    protected String mRefer;
    protected Bundle mBundle;
    private OnScrollListener onScrollListener;

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBundle = getArguments();
        // Without arguments, mHashTagId and mRefer stay null.
        if (mBundle != null) {
            mHashTagId = mBundle.getString(UGC_TOPIC_ID);
            mRefer = mBundle.getString(UGC_TOPIC_REFER);
        }
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();

        // The scroll listener is attached only when the base class has created the list;
        // subclasses call super first, so it is in place before they set up the grid.
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // 单次竖直滑动超过阈值时，上滑隐藏、下滑显示录制按钮
                    if (dy != 0 && onScrollListener != null) {
                        // The thresholds ignore small movements: dy 12 hides the button, dy -12
                        // shows it, and anything from -10 to 10 changes nothing.
                        if (dy > 10) {
                            onScrollListener.scrollShowRecordView(false);
                        } else if (dy < -10) {
                            onScrollListener.scrollShowRecordView(true);
                        }
                    }
                }
            });

        }

        setPreErrorCustomInfo(new ErrorCustomInfo(88));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * 加载前N个视频
     */
    protected void preloadVideos() {
        // Does nothing until the list view exists.
        if (recyclerView != null) {
            // GridLayoutManager extends LinearLayoutManager, so the cast holds for the hot grid.
            // The call passes findFirstVisibleItemPosition() and a count of 4.
            UgcUtils.preloadFirstN(((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition(), listData.getItems(), 4);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        onScrollListener = null;
    }

    /**
     * Implemented by TopicViewManager. canPullDown reports whether the outer scroll layout is at
     * its top.
     */
    public interface OnScrollListener {

        void scrollShowRecordView(boolean show);

        boolean canPullDown();
    }
}
