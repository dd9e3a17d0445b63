/*
 * Hot-videos tab of a topic: a three-column grid backed by a page controller that PageCacheManager
 * keeps per hashtag id. After each page load it preloads the visible videos, and when an upload
 * finishes it refreshes the list while the fragment is still valid. The page-data observer is
 * added in buildPageData and the upload observer in onCreate, and both are removed in onDestroy.
 */
package com.calbenor.android.ui.ugc.topic;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ali.android.record.bridge.upload.bean.UploadBean;
import com.ali.android.record.bridge.upload.manager.UploadManager;
import com.ali.android.record.bridge.upload.inter.UploadObserverAdapter;
import com.calbenor.android.base.basefragment.page.BasePageController;
import com.calbenor.android.base.basefragment.page.DataObserver;
import com.calbenor.android.core.manager.PageCacheManager;
import com.calbenor.android.ui.decoration.FeedItemSpacing;
import com.calbenor.android.ui.ugc.UgcVideoEvent;
import com.calbenor.base.R;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.util.ActivityUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TopicHotFragment extends TopicBaseFragment {
    /**
     * Called after each page request finishes, so preloading follows every load, not just the
     * first.
     */
    private DataObserver dataObserver = new DataObserver() {
        @Override
        protected void onLoadFinished(DataObserver.PageRequest pageRequest) {
            preloadVideos();
        }
    };

    /**
     * The id and referrer travel in the arguments read by TopicBaseFragment.onCreate, while the
     * scroll listener is set directly as a field.
     */
    public static TopicHotFragment newInstance(String hashTagId, String refer, OnScrollListener onScrollListener) {
        TopicHotFragment fragment = new TopicHotFragment();
        Bundle bundle = new Bundle();
        bundle.putString(UGC_TOPIC_ID, hashTagId);
        bundle.putString(UGC_TOPIC_REFER, refer);
        fragment.setArguments(bundle);
        fragment.setOnScrollListener(onScrollListener);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy.
        UploadManager.getInstance().addObserver(mSimpleUploadObserver);
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        // super.onPageInit runs first so the base scroll listener is attached. The grid manager is
        // a LinearLayoutManager subclass, which keeps the cast in preloadVideos valid.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), SPAN_COUNT));
        recyclerView.addItemDecoration(FeedItemSpacing.createDividerSpacing());
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        // Item moves animate over 300 ms.
        itemAnimator.setMoveDuration(300L);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setHasFixedSize(true);
        recyclerView.setPadding(0, 0, 0, 0);
        recyclerView.setAdapter(recyclerView.getAdapter());
        // A tap on the bottom load-failure view logs a "hot"/"reload" click.
        setOnBottomLoadFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClickLogInfo info = new ClickLogInfo();
                info.setModule("hot");
                info.setAction("reload");
                LogDispatcher.logClick(info);
            }
        });
    }

    @Override
    protected BasePageController buildPageData() {
        listData = PageCacheManager.getInstance().getOrCreateTopicPage(mHashTagId);
        listData.addObserver(dataObserver);
        return listData;
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    private UploadObserverAdapter mSimpleUploadObserver = new UploadObserverAdapter() {
        @Override
        public void onFinished(UploadBean uploadBean) {
            super.onFinished(uploadBean);
            // Refreshes only while the fragment is still valid, since the upload can finish after
            // the page has gone.
            if (ActivityUtils.isFragmentValid(TopicHotFragment.this)) {
                refresh(false);
            }
        }
    };

    @Override
    public void onDestroy() {
        // 页面结束,数据结束监听
        if (listData != null) {
            listData.removeObserver(dataObserver);
        }

        if (mSimpleUploadObserver != null) {
            UploadManager.getInstance().removeObserver(mSimpleUploadObserver);
            mSimpleUploadObserver = null;
        }

        super.onDestroy();
    }

    @Override
    public int getTitleById() {
        return R.string.topic_hot;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoEventMainThread(UgcVideoEvent event) {
    }
}
