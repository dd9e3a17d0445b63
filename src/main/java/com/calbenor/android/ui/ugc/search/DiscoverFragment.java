/*
 * Shows a list of recommended search results with a full-screen state view, pull-to-refresh and a
 * load-more footer, and opens a user profile when a follow item is tapped. Requests go through a
 * SearchViewModel, created lazily by initViewModelIfNeeded; its result and error LiveData lead
 * back into handleSuccessResponse, showResult and showErrorResult. Request types are shared by all
 * paths: 0 is the first load or a retry, 1 is pull-to-refresh and 3 is load-more. Each request
 * first passes updateLoadingLayoutWhenPreLoadData and ends in
 * updateLoadingLayoutWhenFinishLoadData. mSearchItems mirrors the adapter's contents.
 */
package com.calbenor.android.ui.ugc.search;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.basefragment.listener.ScrollListener;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.entity.follow.UGCFollow;
import com.calbenor.android.ui.ugc.userinfo.CurrentUserUtils;
import com.calbenor.android.ui.widgets.pullrefersh.PullRefreshLayoutLottie;
import com.calbenor.android.ui.widgets.recycleview.RecyclerViewWithHeaderAndFooter;
import com.calbenor.android.ui.widgets.recycleview.decoration.TopOffsetDecoration;
import com.calbenor.android.ui.widgets.recycleview.layoutmanager.WrapContentLinearLayoutManager;
import com.calbenor.android.ui.widgets.statelayout.MultipleStatusView;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PvLogInfo;
import com.calbenor.base.common.AppConstants;
import com.calbenor.base.fragment.BaseFragment;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.crypto.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class DiscoverFragment extends BaseFragment implements View.OnClickListener {
    protected RecyclerViewWithHeaderAndFooter mRecyclerView;
    protected SearchResultAdapter mListAdapter;
    protected RecyclerView.LayoutManager mRecyclerViewLayoutManager;
    protected View mMainView;
    protected Activity mActivity;

    protected MultipleStatusView mMultipleStatusView;
    protected PullRefreshLayoutLottie mPullRefreshLayout;
    protected View mLoadMoreLayout;
    protected View mLoadingBar;

    protected List<SearchItem> mSearchItems;

    private View etSearch;

    private SearchViewModel searchViewModel;

    /**
     * The arguments Bundle is empty; the fragment takes no parameters.
     */
    public static DiscoverFragment newInstance() {
        Bundle args = new Bundle();

        DiscoverFragment fragment = new DiscoverFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passed to the SearchResultAdapter together with the scene string.
     */
    public static final String SEARCH_REFER = "UGCSearch";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.discover_fragment, container, false);
        initView();
        return mMainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Most views are wired here rather than in onCreateView, which only inflates the layout
        // and hooks up the search bar.
        super.onViewCreated(view, savedInstanceState);

        mActivity = getActivity();
        mSearchItems = new ArrayList<>();

        mMultipleStatusView = mMainView.findViewById(R.id.state_layout);
        mMultipleStatusView.setOnMultipleStatusListener(new MultipleStatusView.OnMultipleStatusListener() {
            @Override
            public void OnEmptyViewListener(View emptyView) {
                setEmptyStatus(emptyView);
            }

            @Override
            public void onErrorViewListener(View errorView) {
                // The retry button starts a type 0 request. That request is ignored while the view
                // model is missing or already loading, so repeated taps do not pile up.
                errorView.findViewById(R.id.tv_retry).setOnClickListener(this::retryRequest);
            }

            private void retryRequest(View view) {
                if (searchViewModel == null) {
                    return;
                }
                if (searchViewModel.isLoading()) {
                    return;
                }
                requestHashTagList(0);
            }

            @Override
            public void onContentViewListener(View contentView) {
                mPullRefreshLayout = contentView.findViewById(R.id.pullRefreshLayout);
                mRecyclerView = contentView.findViewById(R.id.rv_ugc_videos);
            }
        });
        // mRecyclerView and mPullRefreshLayout, which the code below dereferences, are assigned
        // only in onContentViewListener. This sequence must therefore have delivered the content
        // view before those lines run; the empty and error calls likewise let their listeners fill
        // in the message and the retry button.
        mMultipleStatusView.showEmpty();
        mMultipleStatusView.showError();
        mMultipleStatusView.showContent();

        mLoadMoreLayout = LayoutInflater.from(getContext()).inflate(R.layout.loading_more_lottie, null);
        mLoadingBar = mLoadMoreLayout.findViewById(R.id.loading_view);

        mRecyclerViewLayoutManager = new WrapContentLinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mRecyclerViewLayoutManager);
        // Each item is offset from the top by 1dp.
        mRecyclerView.addItemDecoration(new TopOffsetDecoration(ActivityUtils.dpToPx(1, mActivity), 0));

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setMoveDuration(300);
        mRecyclerView.setItemAnimator(itemAnimator);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnScrollListener(new ScrollListener(getContext()));
        mListAdapter = new SearchResultAdapter(getScene(), SEARCH_REFER);

        // Only items of type -1 react; their data is cast to UGCFollow. No profile is opened for
        // an empty id, the id "0" or the signed-in user's own id.
        mListAdapter.setItemEventListener((SearchItem item, int position) -> {
            if (mActivity == null || item == null || item.data == null) {
                return;
            }

            if (item.type == -1) {
                UGCFollow ugcFollow = (UGCFollow) item.data;
                if (!TextUtils.isEmpty(ugcFollow.mUserId) && !"0".equals(ugcFollow.mUserId)
                        && !CurrentUserUtils.isCurrentUserId(ugcFollow.mUserId)) {
                    Navigation.openUserInfo(mActivity, ugcFollow.mUserId, getScene());

                    ClickLogInfo mClickLog = new ClickLogInfo();
                    mClickLog.setType("content");
                    mClickLog.setElement("avatar");
                    mClickLog.putParam("avatar_id", ugcFollow.mUserId);
                    mClickLog.putParam("avatar_title", ugcFollow.mUserName);
                    // The logged position is 1-based: the first row, position 0, is logged as "1".
                    mClickLog.putParam("feed_pos", String.valueOf(position + 1));
                    LogDispatcher.logClick(mClickLog);
                }
            }
        });

        mLoadMoreLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The footer is added before setAdapter; the footer's visibility is later toggled to
        // signal loading and the end of the data.
        mListAdapter.addFooterView(mLoadMoreLayout);
        mRecyclerView.setAdapter(mListAdapter);

        mRecyclerView.setOnScrollCallback(new RecyclerViewWithHeaderAndFooter.OnScrollCallback() {
            @Override
            public void onScrollToBottom() {
                requestLoadMoreData("scroll_to_bottom");
            }

            @Override
            public void onBeforeScrollToBottom() {

            }

            @Override
            public void onScrollToTop() {

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onScrollDown(RecyclerView recyclerView, int scrollDistance) {

            }

            @Override
            public void onScrollUp(RecyclerView recyclerView, int scrollDistance) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
            }
        });
        // A refresh that cannot start, because a request is in flight or the network is down,
        // still has to stop the spinner, or it would keep spinning.
        mPullRefreshLayout.setOnRefreshListener((PullRefreshLayout) -> {
            if (!searchViewModel.isLoading() && NetworkUtil.isConnected()) {
                if (searchViewModel.isSearchMode()) {
                    requestData(1, "pull");
                } else {
                    requestHashTagList(1);
                }
            } else {
                if (mPullRefreshLayout != null) {
                    mPullRefreshLayout.setRefreshing(false, -1);
                }
            }
        });
        mPullRefreshLayout.setOnPullDownListener(() -> {
            return true;
        });
        // This branch only starts a load when the view model already exists, as when the view is
        // recreated. On first creation, initViewModelIfNeeded issues the first load itself.
        if (searchViewModel != null && !searchViewModel.isLoading()) {
            requestHashTagList(0);
        }

    }

    /**
     * Safe to call many times; onScrollToVisible and onPageInit both call it, and only the first
     * call with no view model yet does any work. If ViewModelProviders throws, searchViewModel
     * stays null and a later call tries again.
     */
    private void initViewModelIfNeeded() {
        if (searchViewModel != null) {
            return;
        }
        try {
            searchViewModel = ViewModelProviders.of(this).get(SearchViewModel.class);
            // The observers are tied to the fragment's lifecycle. If handling a result throws, the
            // state view and footer are still settled as for a result with zero items.
            searchViewModel.getResultLiveData().observe(this, searchItems -> {
                try {
                    handleSuccessResponse(searchItems);
                } catch (Exception e) {
                    e.printStackTrace();
                    showResult(searchViewModel.getRequestType(), 0);
                }
            });
            searchViewModel.getErrorLiveData().observe(this, searchExtError -> {
                showErrorResult(searchViewModel.getRequestType());
            });

            requestHashTagList(0);
        } catch (Throwable ignored) {

        }
    }

    public void onScrollToVisible() {
        initViewModelIfNeeded();
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        initViewModelIfNeeded();
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        PvLogInfo pv = new PvLogInfo();
        pv.setPageName("discover");
        // Page start and page end are logged under the same page name "discover", once each time
        // the page is shown and hidden.
        LogDispatcher.logPageStart(pv);
    }

    @Override
    public void onPageHide() {
        super.onPageHide();
        PvLogInfo pv = new PvLogInfo();
        pv.setPageName("discover");
        LogDispatcher.logPageEnd(pv);
    }

    private void initView() {
        etSearch = mMainView.findViewById(R.id.rl_search);
        etSearch.setOnClickListener(this);
    }

    /**
     * Returns false to cancel the request. Type 0 covers the screen with the loading state, while
     * type 1 changes nothing because the pull gesture already shows its own spinner.
     */
    protected boolean updateLoadingLayoutWhenPreLoadData(int requestType) {
        switch (requestType) {
            case 0:
                if (mMultipleStatusView != null) {
                    mMultipleStatusView.showLoading();
                }
                break;
            case 1:

                break;

            case 3:
                if (mLoadingBar != null) {
                    mLoadingBar.setVisibility(View.VISIBLE);

                }
                // Once the view model reports no more data, load-more hides the whole footer and
                // stops; otherwise the footer and its bar are shown while the page loads.
                if (null != searchViewModel && !searchViewModel.isHasMore()) {
                    if (mLoadingBar != null) {
                        mLoadingBar.setVisibility(View.GONE);
                    }
                    if (mLoadMoreLayout != null) {
                        mLoadMoreLayout.setVisibility(View.GONE);
                    }
                    return false;
                }
                if (mLoadingBar != null) {
                    mLoadingBar.setVisibility(View.VISIBLE);
                }
                if (mLoadMoreLayout != null) {
                    mLoadMoreLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
        return true;
    }


    /**
     * update loading data result
     */
    protected void updateLoadingLayoutWhenFinishLoadData(int requestType, int dataCount) {
        // Unknown request types leave the footer untouched. For known types, the footer is hidden
        // only when this load brought no items and the view model reports no more. Example: a type
        // 3 load returning 0 items with no more hides it, while the same load returning 20 items
        // keeps it visible with the bar INVISIBLE.
        boolean success = true;
        switch (requestType) {
            case 0:

                break;
            case 1:
                if (mPullRefreshLayout != null) {
                    mPullRefreshLayout.setRefreshing(false, -1);
                }
                break;
            case 3:
                if (mLoadingBar != null) {
                    mLoadingBar.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                success = false;
                break;
        }

        if (success) {
            if (dataCount <= 0
                    && null != searchViewModel
                    && !searchViewModel.isHasMore()) {
                if (mLoadingBar != null) {
                    mLoadingBar.setVisibility(View.GONE);
                }
                if (mLoadMoreLayout != null) {
                    mLoadMoreLayout.setVisibility(View.GONE);
                }

            } else {
                if (mLoadingBar != null) {
                    mLoadingBar.setVisibility(View.INVISIBLE);
                }
                if (mLoadMoreLayout != null) {
                    mLoadMoreLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Whether the empty or the content view shows depends on the adapter's total item count, not
     * on dataCount; dataCount only decides the footer. After onDestroyView has cleared
     * mMultipleStatusView, the state view is left alone.
     */
    protected void showResult(int requestType, int dataCount) {
        if (mListAdapter != null && mMultipleStatusView != null) {
            if (mListAdapter.getDataCount() <= 0) {
                mMultipleStatusView.showEmpty();
            } else {
                mMultipleStatusView.showContent();
            }
        }
        updateLoadingLayoutWhenFinishLoadData(requestType, dataCount);
    }

    /**
     * Existing items stay on screen after a failed refresh or load-more; the error view only
     * appears when the list is empty. The footer is settled as for a result with zero items.
     */
    protected void showErrorResult(int requestType) {
        if (mListAdapter != null && mMultipleStatusView != null) {
            if (mListAdapter.getDataCount() <= 0) {
                mMultipleStatusView.showError();
            } else {
                mMultipleStatusView.showContent();
            }
        }
        updateLoadingLayoutWhenFinishLoadData(requestType, 0);
        Toast.makeText(getContext(), com.calbenor.base.R.string.g_network_error, Toast.LENGTH_SHORT).show();
    }

    protected void requestLoadMoreData(final String entrance) {
        if (searchViewModel == null) {
            return;
        }
        if (searchViewModel.isLoading()) {
            return;
        }

        // The bar is VISIBLE only while a load-more is in flight, because finishing sets it
        // INVISIBLE or GONE; this check keeps a second load-more from starting. Once the bar is
        // GONE, the call goes on and updateLoadingLayoutWhenPreLoadData then cancels it.
        if (mLoadingBar == null || mLoadingBar.getVisibility() == View.VISIBLE) {
            return;
        }

        if (!NetworkUtil.isConnected()) {
            return;
        }
        // In search mode the request goes through requestData; otherwise the next page of
        // recommendations is requested.
        if (searchViewModel.isSearchMode()) {
            requestData(3, entrance);
        } else {
            requestHashTagList(3);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMultipleStatusView = null;
        mMainView = null;
    }

    protected void setEmptyStatus(View emptyView) {
        TextView tvMessage = emptyView.findViewById(R.id.tv_message);
        tvMessage.setText(com.calbenor.base.R.string.ugc_search_no_result);
    }

    protected void requestData(int requestType, String entrance) {
        if (!updateLoadingLayoutWhenPreLoadData(requestType)) {
            return;
        }
    }

    /**
     * 请求推荐搜索结果
     */
    private void requestHashTagList(int reqType) {
        // The loading UI for reqType is updated before the view model check, and the type is then
        // passed to loadRecommend so that results come back tagged with it.
        if (!updateLoadingLayoutWhenPreLoadData(reqType)) {
            return;
        }

        if (searchViewModel == null) {
            return;
        }
        searchViewModel.loadRecommend(reqType);
    }


    private void handleSuccessResponse(List<SearchItem> list) {

        // Types 0 and 1 replace the whole list, while any other type appends. mSearchItems is kept
        // in step with the adapter in both cases, and a null list clears the items on a replace
        // and changes nothing on an append.
        if (searchViewModel.getRequestType() == 1
                || searchViewModel.getRequestType() == 0) {
            mSearchItems.clear();
            if (list != null) {
                mSearchItems.addAll(list);
            }
            mListAdapter.setItems(mSearchItems);
        } else {
            if (list != null) {
                mSearchItems.addAll(list);
                mListAdapter.appendItems(list);
            }
        }
        // Only the size of this page is reported, so the footer logic sees how many new items
        // arrived, not the total.
        int searchListSize = list == null ? 0 : list.size();
        showResult(searchViewModel.getRequestType(), searchListSize);
    }

    public String getScene() {
        // Used both for the profile navigation and for the adapter, so both share the
        // search_result scene.
        return AppConstants.APP_SCENE.search_result.toString();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rl_search) {
            Navigation.openSearch(mActivity);
        }
    }

    @Override
    public int getTitleById() {
        return R.string.discover_title;
    }
}
