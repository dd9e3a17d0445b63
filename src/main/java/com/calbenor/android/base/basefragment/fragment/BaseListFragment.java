/*
 * A base fragment for paged lists: it hosts a pull-to-refresh RecyclerView over a page controller
 * and turns load events into loading, footer and error states. onCreateView returns an empty
 * FrameLayout, and onPageInit later inflates the real layout into it. initUI then builds the
 * controller, adapter and footer, and checkListData posts the first refresh. Load results come
 * back through dataObserver, which drives updateLoadingView, updateErrorView and the footer, and
 * pauses cover prefetching while a load runs. The fields listData, errorView, footerView and
 * preErrorCustomInfo are shared by these steps.
 */
package com.calbenor.android.base.basefragment.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.vaka.video.R;
import com.calbenor.android.adapter.BaseRecyclerAdapter;
import com.calbenor.android.adapter.PlaceholderViewHolder;
import com.calbenor.android.base.basefragment.expose.ExposeTracker;
import com.calbenor.android.base.basefragment.model.ErrorCustomInfo;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.page.BasePageController;
import com.calbenor.android.base.basefragment.page.DataObserver;
import com.calbenor.android.base.basefragment.page.PagedListPage;
import com.calbenor.android.base.basefragment.recyclerview.DefaultLoadingMore;
import com.calbenor.android.base.basefragment.recyclerview.HeaderFooterHelper;
import com.calbenor.android.base.basefragment.recyclerview.IFooterView;
import com.calbenor.android.base.basefragment.recyclerview.PageAdapter;
import com.calbenor.android.base.basefragment.view.BaseListErrorView;
import com.calbenor.android.base.smartrefreshlayout.SmartRefreshLayout;
import com.calbenor.android.base.smartrefreshlayout.api.RefreshHeader;
import com.calbenor.android.base.smartrefreshlayout.api.RefreshLayout;
import com.calbenor.android.base.smartrefreshlayout.listener.SimpleMultiPurposeListener;
import com.calbenor.android.base.smartrefreshlayout.tudourefreshview.MaGeRefreshView;
import com.calbenor.android.base.util.ImagePrefetcher;
import com.calbenor.android.core.receiver.NetStateChangeReceiver;
import com.calbenor.android.ui.ugc.feed.CoverImageUtils;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.fragment.BaseFragment;
import com.calbenor.base.util.ViewUtils;
import com.calbenor.base.util.crypto.NetworkUtil;
import com.calbenor.base.util.ScreenUtils;

import org.greenrobot.eventbus.EventBus;

/*
* list基类，管理列表界面相关功能：error刷新、底部加载、滚动加载、常见事件监听等
 */
public class BaseListFragment extends BaseFragment implements NetStateChangeReceiver.NetStateChangeObserver {

    /**
     * Looked up by the list_root id in initUI, so it stays null until onPageInit has run.
     */
    protected SmartRefreshLayout refreshLayout;
    /**
     * Built by buildPageData; its canRefresh() result chooses between the full-screen loading and
     * error views and the footer states.
     */
    protected BasePageController listData;
    protected BaseRecyclerAdapter listDataAdapter;
    protected RecyclerView recyclerView;
    protected ViewGroup rootView;
    protected HeaderFooterHelper headerFooterHelper;
    protected IFooterView footerView;
    protected MaGeRefreshView headerView;
    /**
     * Created lazily by initErrorView and stacked over the inflated layout. It is set to null in
     * onDestroyView so a fresh one is built for the next view.
     */
    private BaseListErrorView errorView;
    /**
     * Created once and reused on each offline failure when canRefresh is false; dropped in
     * onDestroy.
     */
    private Toast mNoNetworkToast;
    /**
     * Stays null when the layout has no load_fail_retry view; it is hidden after every successful
     * load.
     */
    private ViewStub mBottomRetryViewStub;
    /**
     * Upper bound on covers prefetched per preloadCovers call; 0 prefetches nothing.
     */
    private int mPreloadCoverCount = 0;
    /**
     * Paused during loads and while the page is hidden; resumed after loads, on showing while
     * idle, and on idle or dragging scroll states.
     */
    protected ImagePrefetcher mCoverPreLoader = new ImagePrefetcher(this);
    private View.OnClickListener mBottomLoadFailClickListener;
    /**
     * When set, a successful result shows the Custom error type with this info instead of EMPTY,
     * and its marginTopDP shifts the error content and the loading layout.
     */
    private ErrorCustomInfo preErrorCustomInfo;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the error first, then starts a user-triggered refresh, which shows the error
            // again if it still fails.
            errorView.hideError();
            refresh( true);
        }
    };

    /**
     * Added to listData in initUI and removed in onDestroyView, so events only reach live views.
     */
    private DataObserver dataObserver = new DataObserver() {
        @Override
        public void onLoadStarted(PageRequest pageRequest) {
            updateLoadingView(pageRequest.operate);
            // Only a network refresh that the header is not already showing starts the header; a
            // pull has already set isRefreshing.
            if (pageRequest.operate == Operate.REFRESH) {
                if (!refreshLayout.isRefreshing() && pageRequest.source == DataSource.NETWORK) {
                    refreshLayout.autoRefresh(0, false);
                }
            }
            // Prefetching stays paused until onLoadFinished or onLoadFailed resumes it.
            mCoverPreLoader.pause();
        }

        @Override
        public void onLoadFinished(PageRequest pageRequest) {
            mCoverPreLoader.resume();
            updateLoadingView(pageRequest.operate);
            updateErrorView(true);
            refreshLayout.finishRefresh();
            // A refresh replaces the contents, so the list jumps back to the first position.
            if (pageRequest.operate == Operate.REFRESH) {
                recyclerView.scrollToPosition(0);
            }

            if (mBottomRetryViewStub != null) {
                mBottomRetryViewStub.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoadFailed(PageRequest pageRequest) {
            mCoverPreLoader.resume();
            refreshLayout.finishRefresh();
            // The full-screen state is decided first; after that the footer always switches to its
            // failure layout.
            updateErrorView(false);
            updateLoadingErrorView();
        }

        @Override
        protected void onItemInserted(int index) {
            super.onItemInserted(index);
            // Only a change from 0 to 1 items re-runs updateErrorView(true), so the empty view is
            // reconsidered; later inserts skip it.
            if (listData.getItemCount() == 1) {
                updateErrorView(true);
            }
        }

        @Override
        protected void onItemRemoved(int index) {
            super.onItemRemoved(index);
            // Removing the last item re-runs the success path, which can bring back the empty or
            // custom view.
            if (listData.getItemCount() == 0) {
                updateErrorView(true);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        NetStateChangeReceiver.registerObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made in onCreate.
        NetStateChangeReceiver.unregisterObserver(this);
        EventBus.getDefault().unregister(this);
        ExposeTracker.getInstance().release();
        mCoverPreLoader.clearPending();
        mNoNetworkToast = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare container; the real layout is inflated into it in onPageInit, and the error view
        // is added to it later so it draws on top.
        rootView = new FrameLayout(getContext());
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null checks are needed because onDestroyView can run before onPageInit has built these
        // objects.
        if (listData != null) {
            listData.removeObserver(dataObserver);
        }
        if (listDataAdapter != null) {
            listDataAdapter.release();
            listDataAdapter = null;
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        if (refreshLayout != null) {
            refreshLayout.setOnMultiPurposeListener(null);

        }
        errorView = null;
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        // Must come before initUI, which finds its views by id inside rootView.
        LayoutInflater.from(rootView.getContext()).inflate(getLayoutResId(), rootView, true);
        initUI();
        checkListData();
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        // The tracker is a shared singleton, so it is bound to this page's list every time the
        // page shows.
        ExposeTracker.getInstance().bind(recyclerView, listDataAdapter);
        ExposeTracker.getInstance().start();
        // Resumes only when idle; during a fling the scroll listener resumes it once scrolling
        // stops or is dragged.
        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            mCoverPreLoader.resume();
        }
    }

    @Override
    public void onPageHide() {
        super.onPageHide();
        ExposeTracker.getInstance().stop();
        mCoverPreLoader.pause();
    }

    public void setPreLoadCoverCount(int count) {
        // Negative counts are ignored and keep the previous value.
        if (count >= 0) {
            mPreloadCoverCount = count;
        }
    }

    protected void checkListData() {
        if (listData != null) {
            // The first load happens only when the controller reports canRefresh, and it is not
            // marked as user-triggered.
            if (listData.canRefresh()) {
                AppHolder.post(() -> refresh(false));
            }
        }
    }

    protected void initUI() {
        refreshLayout = (SmartRefreshLayout) rootView.findViewById(R.id.list_root);
        headerView = new MaGeRefreshView(getContext(), refreshLayout);
        refreshLayout.setRefreshHeader(headerView);
        refreshLayout.setHeaderMaxDragRate(2.0f);
        refreshLayout.setHeaderHeight(60);
        refreshLayout.setDragRate(1);
        refreshLayout.setDisableContentWhenRefresh(false);
        refreshLayout.setEnableOverScrollBounce(false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Fixes the list width to the screen width in pixels, whatever the parent's size.
        recyclerView.getLayoutParams().width =
            getResources().getDisplayMetrics().widthPixels;
        recyclerView.requestLayout();
        recyclerView.setItemViewCacheSize(2);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        // With no item animator, inserts and removals redraw at once.
        recyclerView.setItemAnimator(null);

        // Order matters: the controller must exist before the adapter receives it and before the
        // footer wrapper is built.
        listData = buildPageData();
        listData.addObserver(dataObserver);

        listDataAdapter = buildPageDataAdapter();
        listDataAdapter.setData(listData);

        mBottomRetryViewStub = (ViewStub) rootView.findViewById(R.id.load_fail_retry);

        // Wraps the list adapter so a footer row can be added; the RecyclerView gets the wrapper,
        // not listDataAdapter.
        headerFooterHelper = new HeaderFooterHelper<>(listDataAdapter, PlaceholderViewHolder::new);
        // Called after recyclerView is assigned, because the default footer takes its context.
        footerView = buildFooterView();
        footerView.getView().setLayoutParams(
            new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));

        headerFooterHelper.setFooterView(footerView.getView());
        recyclerView.setAdapter(headerFooterHelper.getAdapter());

        refreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
            @Override
            public void onHeaderPulling(RefreshHeader header, float percent, int offset,
                                        int headerHeight, int extendHeight) {
                // The header view is made visible again on each pull.
                headerView.setVisibility(View.VISIBLE);
                super.onHeaderPulling(header, percent, offset, headerHeight, extendHeight);
            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // A pull always counts as user-triggered.
                BaseListFragment.this.refresh(true);
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The settling state after a fling does not resume the loader, so it stays in
                // whatever state it was.
                switch (newState) {
                    // 停止滚动时和手指按到时都加入加载队列
                    case RecyclerView.SCROLL_STATE_IDLE:
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        mCoverPreLoader.resume();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public IFooterView buildFooterView() {
        return new DefaultLoadingMore(recyclerView.getContext().getApplicationContext());
    }

    public BaseRecyclerAdapter buildPageDataAdapter() {
        return new PageAdapter();
    }

    @Override
    public int getTitleById() {
        // -1 is returned as the title id.
        return -1;
    }

    public void refresh(boolean isUserTriggered) {
        // With no network, a toast is posted, the pull header is finished and listData is not
        // asked to refresh.
        if (!NetworkUtil.isNetworkAvailable()) {
            AppHolder.post(() ->
                               Toast.makeText(AppHolder.getContext(), com.calbenor.base.R.string.g_network_error, Toast.LENGTH_SHORT).show()
            );
            if (refreshLayout != null) {
                refreshLayout.finishRefresh();
            }
            if (listData != null && listData.canRefresh()) {
                // The full-screen NET error is shown only when the controller reports canRefresh;
                // otherwise only the toast appears.
                updateErrorView(false);
            }
        } else {
            // With a network, the controller does the work, and progress arrives through
            // dataObserver.
            if (listData != null) {
                listData.refresh(isUserTriggered);
            }
        }
    }

    @Override
    public void onNetConnected(String netType) {
        if (listData != null) {
            // On reconnect, a refresh happens only when canRefresh is true, and it is not
            // user-triggered.
            if (listData.canRefresh()) {
                refresh(false);
            }
        }

    }

    @Override
    public void onNetDisconnected() {
    }


    protected BasePageController buildPageData() {
        return new PagedListPage();
    }

    /**
     * Creates the view only once; preErrorCustomInfo and its margin are applied only at creation,
     * so changes made later are not applied to an existing view.
     */
    protected void initErrorView() {
        if (errorView == null) {
            errorView = new BaseListErrorView(getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            errorView.setLayoutParams(layoutParams);
            rootView.addView(errorView);
            if (preErrorCustomInfo != null) {
                errorView.setErrorCustomInfo(preErrorCustomInfo);
                // A margin of 0 keeps the default padding.
                if (preErrorCustomInfo.marginTopDP != 0) {
                    setTipMargin(preErrorCustomInfo.marginTopDP);
                }
            }
        }
    }

    /**
     * Example: when success is false, canRefresh is true and the network is up, the EMPTY view is
     * shown; offline, the NET view. When canRefresh is false, only an offline toast appears and
     * the list stays. When success is true and canRefresh is true, the Custom or EMPTY view is
     * shown; otherwise needCleanDate gives Custom; otherwise any error is hidden.
     */
    protected void updateErrorView(boolean success) {
        // The center loading view is hidden in every outcome before the error view is chosen.
        setCenterLoadingVisibility(View.GONE);

        if (!success) {
            // This branch reads listData without a null check, so it expects initUI to have run.
            if (listData.canRefresh()) {
                initErrorView();
                if (NetworkUtil.isNetworkAvailable()) {
                    errorView.showError(BaseListErrorView.ErrorType.EMPTY, onClickListener);
                } else {
                    errorView.showError(BaseListErrorView.ErrorType.NET, onClickListener);
                }
            } else {
                if (!NetworkUtil.isNetworkAvailable()) {
                    if (mNoNetworkToast == null) {
                        mNoNetworkToast = Toast.makeText(getActivity(), com.calbenor.base.R.string.g_network_error, Toast.LENGTH_SHORT);
                    }
                    mNoNetworkToast.show();
                }
            }
        } else {
            if (listData != null && listData.canRefresh()) {
                initErrorView();
                if (preErrorCustomInfo != null) {
                    errorView.showError(BaseListErrorView.ErrorType.Custom, preErrorCustomInfo);
                } else {
                    errorView.showError(BaseListErrorView.ErrorType.EMPTY, onClickListener);
                }
            } else if (preErrorCustomInfo != null && preErrorCustomInfo.needCleanDate) {
                initErrorView();
                errorView.showError(BaseListErrorView.ErrorType.Custom, preErrorCustomInfo);
            } else if (errorView != null) {
                errorView.hideError();
            }
        }
    }

    /**
     * The three checks are independent. Example: an ADD when canRefresh is false and canLoadMore
     * is false sets the footer to loading and then to end, and the end layout is the one that
     * stays.
     */
    protected void updateLoadingView(DataObserver.Operate operate) {

        if (listData.canRefresh()) {
            if (operate == DataObserver.Operate.REFRESH) {
                setCenterLoadingVisibility(View.VISIBLE);
            }
        }

        if (!listData.canRefresh() && operate != DataObserver.Operate.REFRESH) {
            footerView.setChangeLoadingLayout();
        }

        if (operate == DataObserver.Operate.ADD && !listData.canLoadMore()) {
            footerView.setChangeEndLoadingLayout();
        }
    }

    private void updateLoadingErrorView() {
        footerView.setChangeLoadingRefreshFailLayout();
    }

    private void setCenterLoadingVisibility(int visibility) {
        // Both the loading layout and its inner view are toggled, so either id may be present in
        // the layout.
        ViewUtils.setChildVisibility(rootView, R.id.rip2_loading_layout, visibility);
        ViewUtils.setChildVisibility(rootView, R.id.rip2_loading_view, visibility);
    }

    protected void setOnBottomLoadFailClickListener(View.OnClickListener onBottomLoadFailClickListener) {
        mBottomLoadFailClickListener = onBottomLoadFailClickListener;
    }

    protected int getLayoutResId() {
        return R.layout.feed_list_fragment;
    }

    public void setPreErrorCustomInfo(ErrorCustomInfo errorCustomInfo) {
        preErrorCustomInfo = errorCustomInfo;
    }

    private void setTipMargin(int topMarginDp) {
        // Posted to rootView so it runs after the current layout pass; errorView is checked again
        // because it may be cleared by then.
        rootView.post(() -> {
            if (errorView != null) {
                View contentView = errorView.findViewById(R.id.content_view);
                setTipMarginTop(contentView, topMarginDp);
            }
            View loadingView = rootView.findViewById(R.id.rip2_loading_layout);
            setTipMarginTop(loadingView, topMarginDp);
        });
    }

    private void setTipMarginTop(View view, int topMarginDp) {
        if (view instanceof LinearLayout) {
            ((LinearLayout) view).setGravity(Gravity.CENTER_HORIZONTAL);
        }
        // Replaces all padding: left, right and bottom become 0, and the top is the dp value
        // converted to pixels.
        view.setPadding(0, ScreenUtils.dpToPx(topMarginDp), 0, 0);
    }

    protected void preloadCovers(int currentFirstItem) {
        // The count is the smaller of the items remaining and mPreloadCoverCount. Example: with 50
        // items, currentFirstItem 45 and a count of 10, the result is 5, so items 45 to 49 are
        // prefetched. If currentFirstItem is past the end, the count is negative and the loop does
        // not run.
        int preloadCount = listData.getItemCount() - currentFirstItem;
        if (mPreloadCoverCount <= preloadCount) {
            preloadCount = mPreloadCoverCount;
        }
        for (int i = 0; i < preloadCount; i++) {
            Model item = listData.getItem(currentFirstItem + i);
            // Null items are skipped; the rest get a local or remote cover path that is handed to
            // the prefetcher.
            if (item != null) {
                String path = CoverImageUtils.getLocalOrRemoteCover(item);
                mCoverPreLoader.prefetch(path);
            }
        }
    }
}
