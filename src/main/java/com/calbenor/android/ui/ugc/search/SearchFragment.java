/*
 * Drives the user search screen: the fragment owns the search box, a status view that switches
 * between loading, empty, error and content, and a list with a load-more footer. A keyboard search
 * action or a scroll to the bottom goes through requestData, which first updates the loading UI
 * and may veto the call, then asks SearchViewModel to search. Results and errors come back through
 * the view model's two LiveData streams and are merged into mSearchItems and the adapter. Request
 * types are shared with the view model: 0 replaces the list with a spinner, 1 replaces it after a
 * pull, and 3 appends a page.
 */
package com.calbenor.android.ui.ugc.search;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.basefragment.listener.ScrollListener;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.entity.follow.UGCFollow;
import com.calbenor.android.ui.ugc.userinfo.CurrentUserUtils;
import com.calbenor.android.ui.widgets.edittext.ClearEditTextComponent;
import com.calbenor.android.ui.widgets.pullrefersh.PullRefreshLayoutLottie;
import com.calbenor.android.ui.widgets.recycleview.RecyclerViewWithHeaderAndFooter;
import com.calbenor.android.ui.widgets.recycleview.decoration.TopOffsetDecoration;
import com.calbenor.android.ui.widgets.recycleview.layoutmanager.WrapContentLinearLayoutManager;
import com.calbenor.android.ui.widgets.statelayout.MultipleStatusView;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.common.AppConstants;
import com.calbenor.base.fragment.BaseFragment;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.KeyboardUtils;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.crypto.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment
        extends BaseFragment implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Passed to the result adapter as its refer value for the rows it builds.
     */
    public static final String SEARCH_REFER = "UGCSearch";
    protected Activity mActivity;
    protected MultipleStatusView mMultipleStatusView;
    protected View mMainView;
    protected View mLoadMoreLayout;
    protected View mLoadingBar;
    protected PullRefreshLayoutLottie mPullRefreshLayout;
    protected RecyclerViewWithHeaderAndFooter mRecyclerView;
    /**
     * Holds the same rows as mSearchItems plus the load-more footer, so emptiness is judged by
     * getDataCount rather than by the adapter's raw item count.
     */
    protected SearchResultAdapter mListAdapter;
    protected List<SearchItem> mSearchItems;
    protected RecyclerView.LayoutManager mRecyclerViewLayoutManager;
    private SearchViewModel searchViewModel;
    private EditText etSearch;
    private ImageView ivBack;

    /**
     * Starts true and is cleared by the first text change.
     */
    private boolean isNeedReportInput = true;

    /**
     * The arguments bundle is empty; the fragment needs no input to start.
     */
    public static SearchFragment newInstance() {
        Bundle args = new Bundle();
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the view model and its paging state survive configuration
        // changes and are cleared with the fragment.
        searchViewModel = ViewModelProviders.of(this).get(SearchViewModel.class);
        // Search mode must be on before any query, because requestLoadMoreData refuses to page
        // unless isSearchMode is true.
        searchViewModel.enableSearchMode();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.search_fragment, container, false);
        // initView must run here, before onViewCreated, which registers listeners on etSearch.
        initView();
        return mMainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActivity = getActivity();
        mSearchItems = new ArrayList<>();
        mMultipleStatusView = (MultipleStatusView) mMainView.findViewById(R.id.state_layout);
        mMultipleStatusView.setOnMultipleStatusListener(new MultipleStatusView.OnMultipleStatusListener() {
            @Override
            public void OnEmptyViewListener(View emptyView) {
                setEmptyStatus(emptyView);
            }

            @Override
            public void onErrorViewListener(View errorView) {
                errorView.findViewById(R.id.tv_retry).setOnClickListener(view -> retryRequest(view));
            }

            // The isLoading check stops a second tap on retry from starting an overlapping
            // request.
            private void retryRequest(View view) {
                if (!searchViewModel.isLoading()) {
                    requestData(0, "retry");
                }
            }

            @Override
            public void onContentViewListener(View contentView) {
                // These two fields are set only in this callback, so the recycler setup below
                // depends on the content view having been shown first.
                mPullRefreshLayout = (PullRefreshLayoutLottie) contentView.findViewById(R.id.pullRefreshLayout);
                mRecyclerView = (RecyclerViewWithHeaderAndFooter) contentView.findViewById(R.id.rv_ugc_videos);
            }
        });
        // Shows each state once in turn, ending on content, so every state's listener above gets
        // its view and the list fields are assigned before use.
        mMultipleStatusView.showEmpty();
        mMultipleStatusView.showError();
        mMultipleStatusView.showContent();
        // Inflated with no parent, which is why its layout params are set by hand before it is
        // added as the footer.
        mLoadMoreLayout = LayoutInflater.from(getContext()).inflate(R.layout.loading_more_lottie, null);
        mLoadingBar = mLoadMoreLayout.findViewById(R.id.loading_view);
        mRecyclerViewLayoutManager = new WrapContentLinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mRecyclerViewLayoutManager);
        mRecyclerView.addItemDecoration(new TopOffsetDecoration(ActivityUtils.dpToPx(1.0F, mActivity), 0));
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setMoveDuration(300L);
        mRecyclerView.setItemAnimator(animator);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnScrollListener(new ScrollListener(getContext()));
        mListAdapter = new SearchResultAdapter(getScene(), SEARCH_REFER);
        mListAdapter.setItemEventListener((data, position) -> {
            // A click with no activity or no payload is ignored.
            if (mActivity == null || data == null || data.data == null) return;
            switch (data.type) {
                case SearchItem.TYPE_USER:
                    UGCFollow ugcFollow = (UGCFollow) data.data;
                    // Skips empty ids, the id "0" and the signed-in user's own id, so only other
                    // users' profiles are opened and logged.
                    if (!TextUtils.isEmpty(ugcFollow.mUserId) && !"0".equals(ugcFollow.mUserId) &&
                            !CurrentUserUtils.isCurrentUserId(ugcFollow.mUserId)) {
                        Navigation.openUserInfo(mActivity, ugcFollow.mUserId, getScene());
                        ClickLogInfo clickLogInfo = new ClickLogInfo();
                        clickLogInfo.setArea("content");
                        clickLogInfo.setAction("avatar");
                        clickLogInfo.addParam("avatar_id", ugcFollow.mUserId);
                        clickLogInfo.addParam("avatar_title", ugcFollow.mUserName);
                        // Logged as one-based: the first row is reported as 1.
                        clickLogInfo.addParam("feed_pos", String.valueOf(position + 1));
                        LogDispatcher.logClick(clickLogInfo);
                    }
                    break;
                default:
                    break;
            }
        });
        mLoadMoreLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.WRAP_CONTENT));
        mListAdapter.addFooterView(mLoadMoreLayout);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setOnScrollCallback(new RecyclerViewWithHeaderAndFooter.OnScrollCallback() {
            @Override
            public void onBeforeScrollToBottom() {

            }

            @Override
            public void onScrollToBottom() {
                // Paging is only started here; requestLoadMoreData decides whether a request
                // actually goes out.
                requestLoadMoreData("scroll_to_bottom");
            }

            @Override
            public void onScrollDown(RecyclerView recyclerView, int dy) {

            }

            @Override
            public void onScrollUp(RecyclerView recyclerView, int dy) {

            }

            @Override
            public void onScrollToTop() {

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }
        });
        mPullRefreshLayout.setOnPullDownListener(() -> false);
        etSearch.setOnEditorActionListener(this);
        etSearch.addTextChangedListener(this);
        // Runs for every successful result, first load, refresh or page alike; the status view's
        // top margin is 0 in search mode and 14 dp in recommendation mode.
        searchViewModel.getResultLiveData().observe(this, searchItems -> {
            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) mMultipleStatusView.getLayoutParams();
            if (searchViewModel.isSearchMode()) {
                layoutParams.topMargin = 0;
            } else {
                layoutParams.topMargin = ScreenUtils.dpToPx(14.0F);
            }
            mMultipleStatusView.setLayoutParams(layoutParams);
            try {
                KeyboardUtils.hideSoftInput(etSearch, mActivity);
                // If merging the results throws, the status view is still updated as if zero items
                // had arrived, so the spinner does not stay on.
                handleSuccessResponse(searchItems);
            } catch (Exception e) {
                e.printStackTrace();
                showResult(searchViewModel.getRequestType(), 0);
            }
        });
        // getRequestType is set only on success paths, so this uses the type of the last
        // successful request, or 0 before any.
        searchViewModel.getErrorLiveData().observe(this, error -> {
            showErrorResult(searchViewModel.getRequestType());
        });
        etSearch.requestFocus();
    }

    private void initView(){
        ivBack = mMainView.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(this);
        etSearch = mMainView.findViewById(R.id.etSearch);
        // Registered on the lifecycle, so the clear-text component follows this fragment's start
        // and stop events.
        getLifecycle().addObserver(new ClearEditTextComponent(etSearch, mMainView.findViewById(R.id.iv_clear)));
    }

    // Request types: 0 = first load, 1 = pull to refresh, 3 = load more
    protected boolean updateLoadingLayoutWhenPreLoadData(int requestType) {
        // Returns false only for a load-more when the view model reports no more pages; that hides
        // the footer and requestData then sends nothing.
        switch (requestType) {
            case 3:
                if (mLoadingBar != null) {
                    mLoadingBar.setVisibility(View.VISIBLE);
                }
                if (searchViewModel.isHasMore()) {
                    if (mLoadingBar != null) {
                        mLoadingBar.setVisibility(View.VISIBLE);
                    }
                    if (mLoadMoreLayout != null) {
                        mLoadMoreLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mLoadingBar != null) {
                        mLoadingBar.setVisibility(View.GONE);
                    }
                    if (mLoadMoreLayout != null) {
                        mLoadMoreLayout.setVisibility(View.GONE);
                    }
                    return false;
                }
                break;
            // Type 0 replaces the screen with the loading state; type 1 returns true with no
            // change, as the pull-to-refresh layout shows its own indicator.
            case 0:
                if (mMultipleStatusView != null) {
                    mMultipleStatusView.showLoading();
                }
                break;
        }
        return true;
    }

    protected void updateLoadingLayoutWhenFinishLoadData(int requestType, int dataSize) {
        // Types other than 0, 1 and 3 leave the footer untouched.
        boolean needCheckMore = false;
        switch (requestType) {
            case 0:
                needCheckMore = true;
                break;
            case 1:
                if (mPullRefreshLayout != null) {
                    // Stops the pull-to-refresh animation once a refresh finishes.
                    mPullRefreshLayout.setRefreshing(false, -1);
                }
                needCheckMore = true;
                break;
            case 3:
                if (mLoadingBar != null) {
                    // Back to INVISIBLE, not VISIBLE: requestLoadMoreData treats a visible bar as
                    // a page already in flight.
                    mLoadingBar.setVisibility(View.INVISIBLE);
                }
                needCheckMore = true;
                break;
        }

        if (needCheckMore) {
            // The footer is removed only when this response brought nothing and no more pages
            // remain; e.g. a last page of 20 items with hasMore false keeps the footer with the
            // bar hidden until the next scroll finds nothing more.
            if (dataSize <= 0 && !searchViewModel.isHasMore()) {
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


    protected void showResult(int requestType, int dataSize) {
        if (mListAdapter != null && mMultipleStatusView != null) {
            // The choice rests on the adapter's whole list, not this response: a load-more
            // returning 0 items over 20 shown rows keeps the content view.
            if (mListAdapter.getDataCount() <= 0) {
                mMultipleStatusView.showEmpty();
            } else {
                mMultipleStatusView.showContent();
            }
        }
        updateLoadingLayoutWhenFinishLoadData(requestType, dataSize);
    }

    protected void showErrorResult(int requestType) {
        if (mListAdapter != null && mMultipleStatusView != null) {
            // An error over rows already shown keeps them on screen and only toasts; the error
            // view appears only when the list is empty.
            if (mListAdapter.getDataCount() <= 0) {
                mMultipleStatusView.showError();
            } else {
                mMultipleStatusView.showContent();
            }
        }
        // A failure is treated as a response of zero items, so the footer is hidden only if the
        // view model also reports no more pages.
        updateLoadingLayoutWhenFinishLoadData(requestType, 0);
        Toast.makeText(getContext(), com.calbenor.base.R.string.g_network_error, Toast.LENGTH_SHORT).show();
    }

    protected void requestLoadMoreData(String type) {
        // Three gates: no request in flight, footer present, and the loading bar not visible; the
        // bar is VISIBLE only between a load-more starting and finishing.
        if (!searchViewModel.isLoading() && mLoadingBar != null && mLoadingBar.getVisibility() != View.VISIBLE) {
            // Load-more runs only in search mode and with a network, so scrolling recommendation
            // results never pages.
            if (NetworkUtil.isNetworkAvailable() && searchViewModel.isSearchMode()) {
                requestData(3, type);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only these two references are dropped; the other view fields stay set until the fragment
        // gets a new view.
        mMultipleStatusView = null;
        mMainView = null;
    }

    protected void setEmptyStatus(View emptyView) {
        TextView textView = (TextView) emptyView.findViewById(R.id.tv_message);
        textView.setText(com.calbenor.base.R.string.ugc_search_no_result);
    }

    protected void requestData(final int requestType, final String type) {
        if (updateLoadingLayoutWhenPreLoadData(requestType)) {
            // The query is read from the box at request time, so a load-more pages whatever text
            // is in the box now.
            searchViewModel.search(requestType, etSearch.getText().toString());
        }
    }

    private void handleSuccessResponse(List<SearchItem> items) {
        // 刷新逻辑
        if (searchViewModel.getRequestType() == 0 ||
                searchViewModel.getRequestType() == 1) {
            // Types 0 and 1 replace the rows even when items is null, which leaves an empty list
            // and so the empty view.
            mSearchItems.clear();
            if (items != null) {
                mSearchItems.addAll(items);
            }
            mListAdapter.setItems(mSearchItems);
        } else if (items != null) {
            // Load-more appends to both mSearchItems and the adapter, keeping the two lists in
            // step.
            mSearchItems.addAll(items);
            mListAdapter.appendItems(items);
        }
        // A null result counts as zero items for the footer decision.
        int dataSize = items != null ? items.size() : 0;
        showResult(searchViewModel.getRequestType(), dataSize); // 更新页面状态，自动判断是否已经无数据
    }

    public String getScene() {
        return AppConstants.APP_SCENE.search_result.toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivBack:
                if (getActivity() != null) {
                    // The keyboard is hidden before finishing, while etSearch is still attached to
                    // the window.
                    KeyboardUtils.hideSoftInput(etSearch, mActivity);
                    getActivity().finish();
                    ClickLogInfo clickLogInfo = new ClickLogInfo();
                    clickLogInfo.setArea("top");
                    clickLogInfo.setAction("exit");
                    LogDispatcher.logClick(clickLogInfo);
                }
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Both the search and done keys start a search; any other action returns false so the
        // editor handles it as usual.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
            // An empty box shows a tip and consumes the action without starting a request.
            if (mActivity != null && etSearch.getText().length() == 0) {
                Toast.makeText(mActivity, mActivity.getString(com.calbenor.base.R.string.ugc_search_no_input_tip),
                        Toast.LENGTH_SHORT).show();
                return true;
            }
            // Always type 0, so each submitted query resets paging and shows the loading state.
            requestData(0, "normal");
            ClickLogInfo clickLogInfo = new ClickLogInfo();
            clickLogInfo.setArea("top");
            clickLogInfo.setAction("search");
            clickLogInfo.addParam("query", etSearch.getText().toString());
            LogDispatcher.logClick(clickLogInfo);
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (isNeedReportInput) {
            isNeedReportInput = false;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
