/*
 * Shows the follow feed as a two-column staggered grid backed by a page model taken from
 * PageCacheManager. The fragment observes that model: when a load finishes it sets the empty-state
 * info and preloads covers, either from the top after a refresh or from just past the visible
 * items after an append. On page init it shows cached history and refreshes when the cache is
 * expired. Refresh shows a login prompt instead of loading when the user is not logged in.
 * EventBus events for user changes, follow changes and scroll requests trigger refreshes or
 * scrolling.
 */
package com.calbenor.android.ui.mainframe.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.calbenor.android.adapter.BaseRecyclerAdapter;
import com.calbenor.android.adapter.FollowFeedAdapter;
import com.calbenor.android.analytics.UserPathLog;
import com.calbenor.android.base.basefragment.fragment.BaseListFragment;
import com.calbenor.android.base.basefragment.model.ErrorCustomInfo;
import com.calbenor.android.base.basefragment.page.BasePageController;
import com.calbenor.android.base.basefragment.page.DataObserver;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.PageCacheManager;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.event.RecyclerViewScrollEvent;
import com.calbenor.android.entity.event.SwitchTabHomeEvent;
import com.calbenor.android.entity.event.UGCFollowEvent;
import com.calbenor.android.entity.event.UserEvent;
import com.calbenor.android.ui.decoration.FeedItemSpacing;
import com.calbenor.android.ui.ugc.feed.analytics.FeedTracker;
import com.calbenor.android.ui.widgets.recycleview.layoutmanager.WrapContentStaggeredGridLayoutManager;
import com.calbenor.base.R;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.CollectionUtils;
import com.calbenor.base.util.crypto.NetworkUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainFollowFragment extends BaseListFragment {
    protected RecyclerView.LayoutManager mRecyclerViewLayoutManager;
    protected TabChangeListener tabChangeListener;
    private ImageView mIvContacts;
    private RequestManager mRequestManager;
    /**
     * Action for both the empty-feed and login-required views: it logs a discover-content event
     * and posts SwitchTabHomeEvent.
     */
    private View.OnClickListener onClickListener = v -> {
        FeedTracker.trackDiscoverContent();
        EventBus.getDefault().post(new SwitchTabHomeEvent());
    };
    /**
     * Reacts to each finished load of the follow model; it is added in buildPageData and removed
     * in onDestroy.
     */
    private DataObserver dataObserver = new DataObserver() {
        @Override
        protected void onLoadFinished(DataObserver.PageRequest pageRequest) {
            super.onLoadFinished(pageRequest);
            // A load that brought no items hands the empty-feed text, image and discover action to
            // the base class as its custom error info.
            if (pageRequest.loadedCount == 0) {
                ErrorCustomInfo errorCustomInfo = new ErrorCustomInfo(
                        AppHolder.getContext().getString(R.string.ugc_me_following_empty),
                        AppHolder.getContext().getString(R.string.ugc_me_video_follow_empty_entry),
                        com.alibaba.vaka.video.R.drawable.bg_video_follow_load_empty, 0, onClickListener);
                setPreErrorCustomInfo(errorCustomInfo);
            }
            // After a refresh the preloader state is reset and covers are preloaded from position
            // 0. After an append, preloading starts one past the last visible item.
            if (pageRequest.operate == DataObserver.Operate.REFRESH) {
                mCoverPreLoader.reset();
                preloadCovers(0);
            } else if (pageRequest.operate == DataObserver.Operate.ADD) {
                // findLastVisibleItemPositions returns one entry per span, and the last span's
                // entry is used. With two spans reporting [7, 8], preloading starts at 9.
                int[] lastPositions = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager())
                        .findLastVisibleItemPositions(null);
                if (!CollectionUtils.isEmpty(lastPositions)) {
                    preloadCovers(lastPositions[lastPositions.length - 1] + 1);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        mIvContacts = view.findViewById(com.alibaba.vaka.video.R.id.iv_contacts);
        // This override inflates the layout itself and does not call super.onCreateView, so it
        // assigns rootView here.
        rootView = view.findViewById(com.alibaba.vaka.video.R.id.root_container);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mRequestManager stays null until this runs, and buildPageDataAdapter passes it on to
        // FollowFeedAdapter.
        mRequestManager = Glide.with(this);
    }

    @Override
    protected int getLayoutResId() {
        return com.alibaba.vaka.video.R.layout.follow_list_fragment;
    }

    @Override
    public int getTitleById() {
        return R.string.ugc_tab_Follow;
    }

    @Override
    protected void onPageInit() {
        setPreLoadCoverCount(Integer.MAX_VALUE);
        initUI();
        // If the model allows it, cached history is loaded and an expired cache is refreshed
        // before the grid's layout manager and animator are set up below.
        checkListData();
        recyclerView.addItemDecoration(FeedItemSpacing.createListSpacing());
        mRecyclerViewLayoutManager = new WrapContentStaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mRecyclerViewLayoutManager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setMoveDuration(300L);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setHasFixedSize(true);
        recyclerView.setPadding(0, 0, 0, 0);
        // The listener passed here only logs the reload click.
        setOnBottomLoadFailClickListener(v -> FeedTracker.logClick("reload", "pop"));
        mIvContacts.setOnClickListener(v -> {
            ClickLogInfo clickLogInfo = new ClickLogInfo();
            clickLogInfo.setPage("follow");
            clickLogInfo.setCategory("content");
            clickLogInfo.setTarget("friend");
            LogDispatcher.logClick(clickLogInfo);
            Navigation.openContacts(getContext());
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The follow model is obtained from a cache manager and not created here. Without
        // removeObserver it would keep calling into this destroyed fragment.
        EventBus.getDefault().unregister(this);
        listData.removeObserver(dataObserver);
        dataObserver = null;
    }

    @Override
    public BaseRecyclerAdapter buildPageDataAdapter() {
        return new FollowFeedAdapter(getActivity(), mCoverPreLoader, mRequestManager);
    }

    @Override
    protected BasePageController buildPageData() {
        // The observer is attached before the model is returned to the base class, so the first
        // load already reaches onLoadFinished.
        listData = PageCacheManager.getInstance().getFollowModel();
        listData.addObserver(dataObserver);
        return listData;
    }

    @Override
    protected void checkListData() {
        // Cached items are shown first from history, and an expired cache also starts an animated
        // network refresh. Both can happen in one call, so the stale cache stays visible while
        // fresh data loads.
        if (listData.canRefresh()) {
            if (listData.getLoader().hasCache()) {
                listData.loadFromSource(DataObserver.DataSource.HISTORY, false);
            }
            if (listData.getLoader().isCacheExpired()) {
                refresh(true);
            }
        }
    }

    @Override
    public void refresh(boolean hasAnimationRefresh) {
        // Returns once the fragment is no longer alive, which also covers the refresh posted with
        // a delay after a follow change.
        if (!ActivityUtils.isAlive(MainFollowFragment.this)) {
            return;
        }
        // Without a network the login check is skipped and the base refresh runs directly.
        if (!NetworkUtil.isNetworkAvailable(AppHolder.getContext())) {
            super.refresh(hasAnimationRefresh);
            return;
        }
        //判断是否登录
        boolean isLogin = UserManager.checkLoginValid();
        // The login-required info is built on every call. needCleanDate tells the base class
        // whether to clear the shown list. When logged out, no load runs and the error view is
        // shown. When logged in, the same info is stored with needCleanDate false and the normal
        // refresh runs.
        ErrorCustomInfo errorCustomInfo = new ErrorCustomInfo(
                getResources().getString(R.string.ugc_me_following_need_login),
                getResources().getString(R.string.ugc_me_video_follow_empty_entry),
                com.alibaba.vaka.video.R.drawable.bg_video_follow_load_empty, 0, onClickListener);
        if (!isLogin) {
            initErrorView();
            //清空当前页面
            errorCustomInfo.needCleanDate = true;
            setPreErrorCustomInfo(errorCustomInfo);
            updateErrorView(true);
        } else {
            errorCustomInfo.needCleanDate = false;
            setPreErrorCustomInfo(errorCustomInfo);
            super.refresh(hasAnimationRefresh);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEventMainThread(UserEvent event) {
        // Any non-null user event reloads the feed without the refresh animation.
        if (event != null) {
            refresh(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowEventMainThread(UGCFollowEvent event) {
        if (event != null && recyclerView != null) {
            // Once the view is bound, the refresh runs 500 ms after a follow change. If the
            // fragment is gone by then, the isAlive check in refresh stops it.
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refresh(false);
                }
            }, 500);
        }
    }

    public void setTabChangeListener(TabChangeListener tabChangeListener) {
        this.tabChangeListener = tabChangeListener;
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        FeedTracker.trackPageView("follow");
        UserPathLog.reportPoint("follow_show");
    }

    @Override
    public void onPageHide() {
        super.onPageHide();
        // The enter event is tracked on hide, and only once the model has been built.
        if (listData != null) {
            FeedTracker.trackPageEnter("follow");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scrollPositonEvent(RecyclerViewScrollEvent.Follow event) {
        // Scrolls only when the view exists; the position is taken from the event without a range
        // check.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(event.getPosition());
        }
    }

    public interface TabChangeListener {
        void changeTab(int tabIndex);
    }
}
